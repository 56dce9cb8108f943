/*
 * Connects game events to Nebulas: it looks up a player's Nebula through NebulaSavedData, routes
 * and tags chat, cancels damage between members, moves respawns to the headquarters, applies
 * headquarters regeneration, and turns damage, healing, kills, survivals and scenarios into score.
 * Every score gain passes through earn, which keeps each player's fractional remainder and adds
 * only whole points to the saved score. The server tick is forwarded to the scenario and war
 * managers.
 */
package com.jz.jeremistensura.nebula;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class NebulaManager {
    /** Fractions of a score point carried between records, per player. */
    private static final Map<UUID, Double> PENDING_POINTS = new ConcurrentHashMap<>();
    static final double HEADQUARTERS_RADIUS = 16.0D;

    private NebulaManager() {}

    /**
     * Returns null for a null player or one with no server, so callers treat a missing player and
     * a player without a Nebula alike.
     */
    public static Nebula nebula(ServerPlayer player) {
        return player == null || player.getServer() == null ? null
                : NebulaSavedData.get(player.getServer()).membership(player.getUUID());
    }

    /** "!text" from a member goes to the members of their Nebula only. */
    public static boolean handlePrivateChat(ServerPlayer player, Component message) {
        Nebula nebula = nebula(player);
        String text = message == null ? "" : message.getString();
        // A lone '!', a '!' followed only by spaces, and any text from a player without a Nebula
        // are not taken; false leaves the message unhandled here.
        if (nebula == null || !text.startsWith("!") || text.substring(1).isBlank()) return false;
        tell(player.getServer(), nebula, "[Nebula " + nebula.name() + "] " + player.getGameProfile().getName() + ": "
                + text.substring(1).trim(), ChatFormatting.DARK_PURPLE);
        return true;
    }

    /** Public chat of a member carries the Nebula's name in front. */
    public static Component decoratePublicChat(ServerPlayer player, Component message) {
        Nebula nebula = nebula(player);
        if (nebula == null) return message;
        return Component.literal("[" + nebula.name() + "] ").withStyle(ChatFormatting.DARK_PURPLE).append(message);
    }

    public static void onLogin(ServerPlayer player) {
        Nebula nebula = nebula(player);
        if (nebula == null) return;
        player.sendSystemMessage(Component.literal("Nebula " + nebula.name() + ": " + nebula.members().size()
                + " member(s), score " + nebula.score() + ". Talk to it with '!message'.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    /** Members respawn at their headquarters when it is in the level they respawn in. */
    public static void onRespawn(ServerPlayer player) {
        Nebula nebula = nebula(player);
        if (nebula == null || nebula.headquarters() == null
                || !player.level().dimension().location().toString().equals(nebula.headquartersDimension())) return;
        BlockPos hq = nebula.headquarters();
        // Centres the player on the headquarters block and places them one block above it.
        player.teleportTo(hq.getX() + 0.5D, hq.getY() + 1.0D, hq.getZ() + 0.5D);
    }

    /** Membership and score live in the world's Nebula data, by UUID, so a respawn keeps them. */
    public static void copyPlayerData(ServerPlayer original, ServerPlayer clone) {
    }

    /** Members of one Nebula cannot hurt each other. */
    public static float modifyIncomingDamage(LivingEntity victim, Entity attacker, float amount) {
        // Self-damage and damage from non-players keep their amount; only a hit between two
        // different players is checked.
        if (victim instanceof ServerPlayer target && attacker instanceof ServerPlayer source && target != source) {
            Nebula nebula = nebula(target);
            // The attacker must be a member of the victim's Nebula for the damage to drop to 0.
            if (nebula != null && nebula.members().contains(source.getUUID())) return 0.0F;
        }
        return amount;
    }

    /** One point per 100 damage dealt. */
    public static void recordDamage(ServerPlayer player, LivingEntity target, float amount) {
        if (target != null && amount > 0.0F) earn(player, amount / 100.0D);
    }

    /** One point per 50 health healed. */
    public static void recordHealing(ServerPlayer player, float amount) {
        if (amount > 0.0F) earn(player, amount / 50.0D);
    }

    public static void recordFatalSurvival(ServerPlayer player) {
        earn(player, 5.0D);
    }

    public static void onEligibleKill(ServerPlayer player, LivingEntity victim, boolean boss) {
        // A boss kill adds 10 points and any other eligible kill adds 1.
        earn(player, boss ? 10.0D : 1.0D);
    }

    /** Scenario points grow with the grade name's rank; a world scenario counts double. */
    public static void onScenarioCompleted(ServerPlayer player, String gradeName, boolean worldScenario) {
        // Grade names compare case-insensitively; null or an unknown grade counts as rank 1.
        // Example: grade b in a world scenario gives 4 × 5 × 2 = 40 points, and an unknown grade
        // outside one gives 5.
        int rank = switch (gradeName == null ? "" : gradeName.toUpperCase(java.util.Locale.ROOT)) {
            case "E", "D" -> 2; case "C" -> 3; case "B" -> 4; case "A" -> 5; case "S" -> 6;
            case "HISTORICAL" -> 8; case "NARRATIVE" -> 10; case "MYTHICAL" -> 15; default -> 1;
        };
        earn(player, rank * 5.0D * (worldScenario ? 2.0D : 1.0D));
    }

    /** +1% EP gain per 1,000 Nebula score, up to +20%. */
    public static double epGainBonus(ServerPlayer player) {
        Nebula nebula = nebula(player);
        // Dividing by 100,000 gives 0.01 per 1,000 score; 12,500 score yields 0.125, and from
        // 20,000 on the cap of 0.20 holds.
        return nebula == null ? 0.0D : Math.min(0.20D, nebula.score() / 100_000.0D);
    }

    public static void onPlayerDeath(ServerPlayer player) {
        Nebula nebula = nebula(player);
        if (nebula != null) {
            tell(player.getServer(), nebula, "[Nebula " + nebula.name() + "] " + player.getGameProfile().getName() + " has fallen.", ChatFormatting.GRAY);
        }
    }

    public static void tick(MinecraftServer server) {
        if (server == null) return;
        NebulaScenarioManager.tick(server);
        NebulaWarManager.tick(server);
    }

    /** Once a second, members inside their own headquarters regenerate. */
    public static void tickPlayer(ServerPlayer player) {
        // tickCount modulo 20 runs the check once a second for each player.
        if (player.tickCount % 20 != 0) return;
        Nebula nebula = nebula(player);
        if (nebula != null && insideHeadquarters(nebula, player.level().dimension().location().toString(), player.blockPosition())) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
        }
    }

    static boolean insideHeadquarters(Nebula nebula, String dimension, BlockPos pos) {
        BlockPos hq = nebula.headquarters();
        // The squared distance is compared with 16², a sphere around the headquarters block: an
        // offset of (10, 0, 12) gives 244 ≤ 256 and counts, while (12, 0, 12) gives 288 and does
        // not.
        return hq != null && dimension.equals(nebula.headquartersDimension())
                && hq.distSqr(pos) <= HEADQUARTERS_RADIUS * HEADQUARTERS_RADIUS;
    }

    static void tell(MinecraftServer server, Nebula nebula, String text, ChatFormatting color) {
        for (UUID id : nebula.members()) {
            // Offline members are skipped, and nothing is kept to be sent to them later.
            ServerPlayer member = server.getPlayerList().getPlayer(id);
            if (member != null) member.sendSystemMessage(Component.literal(text).withStyle(color));
        }
    }

    /** Whole points go to the Nebula's score; fractions wait. */
    static void earn(ServerPlayer player, double points) {
        Nebula nebula = nebula(player);
        // Written as !(points > 0) so that NaN is rejected along with zero and negative amounts.
        if (nebula == null || !(points > 0.0D)) return;
        // Remainders are keyed by player and held only in memory, so a fraction below one point is
        // lost on restart. Example: 150 damage adds 1.5, scoring 1 and keeping 0.5; a later 50
        // damage adds 0.5, reaching 1.0 and scoring another point with 0 kept.
        double total = PENDING_POINTS.merge(player.getUUID(), points, Double::sum);
        long whole = (long) Math.floor(total);
        if (whole <= 0L) return;
        PENDING_POINTS.put(player.getUUID(), total - whole);
        NebulaSavedData.get(player.getServer()).addScore(nebula, whole);
    }
}
