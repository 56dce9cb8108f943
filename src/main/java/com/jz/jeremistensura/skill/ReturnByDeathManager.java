/*
 * Grants one player at a time a death-undo tied to a moving save point. A single Data record in
 * the overworld's saved data holds the owner, their save point, the return count and everyone an
 * admin has released. tickPlayer gives the record to the first unreleased player sponsored by the
 * Witch, and for the owner it moves the save point after quiet spells. handleDeath puts the owner
 * back at the save point instead of letting them die. Two in-memory maps hold the grasp end times
 * set by censorCommand and the last-combat times that handleIncomingDamage, recordKill and
 * tickPlayer read.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Return by Death: one owner per world, the first sponsored by the Witch; their death is undone at
 * the save point. Speaking of it in a chat command brings the Witch's hand, holding them 5 seconds.
 */
public final class ReturnByDeathManager {
    private static final String FILE = "jeremis_tensura_return_by_death";
    /**
     * The save point moves at most once per 6000 ticks, and only after 600 ticks without combat; a
     * grasp lasts 100 ticks.
     */
    private static final long SAVE_POINT_INTERVAL = 6000L;
    private static final long COMBAT_TICKS = 600L;
    private static final long GRASP_TICKS = 100L;
    /**
     * Roots of commands that carry chat to others; namespaced forms such as minecraft:tell match
     * once the prefix is cut.
     */
    private static final Set<String> CHAT_COMMANDS = Set.of("msg", "tell", "w", "whisper", "r", "reply", "me", "say", "teammsg", "tm");
    /**
     * Neither map is saved, so grasps and combat times reset with the server.
     */
    private static final Map<UUID, Long> GRASPED_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();

    private ReturnByDeathManager() {
    }

    /**
     * Server-wide record; owner is null when unclaimed, and released players are never claimed
     * again by tickPlayer.
     */
    static final class Data extends SavedData {
        private static final SavedData.Factory<Data> FACTORY = new SavedData.Factory<>(Data::new, Data::load);
        UUID owner;
        String ownerName = "";
        String dimension = "";
        double x;
        double y;
        double z;
        long savedAt;
        int returns;
        final Set<UUID> released = new HashSet<>();

        static Data get(MinecraftServer server) {
            // Stored through the overworld's storage under FILE, so every dimension shares one
            // record.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
        }

        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            data.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
            data.ownerName = tag.getString("OwnerName");
            data.dimension = tag.getString("Dimension");
            data.x = tag.getDouble("X");
            data.y = tag.getDouble("Y");
            data.z = tag.getDouble("Z");
            data.savedAt = tag.getLong("SavedAt");
            data.returns = tag.getInt("Returns");
            // Released ids are saved as strings and parsed back into UUIDs.
            ListTag released = tag.getList("Released", Tag.TAG_STRING);
            for (int i = 0; i < released.size(); i++) {
                data.released.add(UUID.fromString(released.getString(i)));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // No Owner key is written while unclaimed, which matches load's null default.
            if (owner != null) tag.putUUID("Owner", owner);
            tag.putString("OwnerName", ownerName);
            tag.putString("Dimension", dimension);
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
            tag.putLong("SavedAt", savedAt);
            tag.putInt("Returns", returns);
            ListTag list = new ListTag();
            released.forEach(id -> list.add(StringTag.valueOf(id.toString())));
            tag.put("Released", list);
            return tag;
        }

        void savePoint(ServerPlayer player) {
            dimension = player.level().dimension().location().toString();
            x = player.getX();
            y = player.getY();
            z = player.getZ();
            // savedAt is game time, which tickPlayer compares against SAVE_POINT_INTERVAL.
            savedAt = player.level().getGameTime();
            setDirty();
        }
    }

    private static boolean isOwner(LivingEntity entity) {
        // Reads the saved record on every call; non-players and entities with no server are never
        // owners.
        return entity instanceof ServerPlayer player && player.getServer() != null
                && player.getUUID().equals(Data.get(player.getServer()).owner);
    }

    private static void claim(ServerPlayer player, Data data) {
        data.owner = player.getUUID();
        data.ownerName = player.getName().getString();
        data.savePoint(player);
        player.sendSystemMessage(Component.literal("Return by Death is yours. Your save point is here.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    public static int adminRelease(CommandSourceStack source) {
        Data data = Data.get(source.getServer());
        if (data.owner == null) {
            source.sendFailure(Component.literal("No one holds Return by Death."));
            return 0;
        }
        String name = data.ownerName;
        // The released player is barred from claiming again; the save point is left as is and is
        // overwritten by the next claim.
        data.released.add(data.owner);
        GRASPED_UNTIL.remove(data.owner);
        LAST_COMBAT.remove(data.owner);
        data.owner = null;
        data.ownerName = "";
        data.returns = 0;
        data.setDirty();
        source.sendSuccess(() -> Component.literal("Released Return by Death from " + name + ".").withStyle(ChatFormatting.DARK_PURPLE), true);
        return 1;
    }

    public static boolean censorCommand(ServerPlayer player, String raw) {
        if (raw == null || !isOwner(player)) {
            return false;
        }
        String line = raw.strip().toLowerCase(Locale.ROOT).replaceFirst("^/", "");
        String root = line.split("\\s+")[0];
        // indexOf gives -1 when there is no colon, so the whole token is kept.
        root = root.substring(root.indexOf(':') + 1);
        if (!CHAT_COMMANDS.contains(root)
                || !(line.contains("return by death") || line.contains("returnbydeath") || line.contains("died"))) {
            return false;
        }
        // True tells the caller the command was caught; the owner is held until the current game
        // time plus 100.
        GRASPED_UNTIL.put(player.getUUID(), player.level().getGameTime() + GRASP_TICKS);
        player.sendSystemMessage(Component.literal("A black hand closes around your heart. You cannot speak of it.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        return true;
    }

    public static boolean isGrasped(LivingEntity entity) {
        Long until = GRASPED_UNTIL.get(entity.getUUID());
        return until != null && until > entity.level().getGameTime();
    }

    /** Nothing reaches the owner while the hand holds them; any other hit counts as combat. */
    public static boolean handleIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        if (!isOwner(entity)) {
            return false;
        }
        if (isGrasped(entity)) {
            return true;
        }
        // Any unblocked hit restarts the quiet period that tickPlayer waits for.
        LAST_COMBAT.put(entity.getUUID(), entity.level().getGameTime());
        return false;
    }

    public static boolean handleDeath(LivingEntity entity, DamageSource source) {
        if (!isOwner(entity) || !(entity instanceof ServerPlayer player)) {
            return false;
        }
        Data data = Data.get(player.getServer());
        // Uses the saved dimension, falling back to the owner's current level when that dimension
        // is not loaded on this server.
        ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(data.dimension)));
        if (level == null) {
            level = player.serverLevel();
        }
        // Full health and no effects are set before the teleport, and the rotation is kept.
        player.setHealth(player.getMaxHealth());
        player.removeAllEffects();
        player.teleportTo(level, data.x, data.y, data.z, player.getYRot(), player.getXRot());
        data.returns++;
        data.setDirty();
        // A return clears any grasp and combat mark, so afterwards the save point waits only on
        // the 6000-tick interval and any new combat.
        GRASPED_UNTIL.remove(player.getUUID());
        LAST_COMBAT.remove(player.getUUID());
        player.sendSystemMessage(Component.literal("Return by Death. You wake at your save point (return " + data.returns + ").")
                .withStyle(ChatFormatting.DARK_PURPLE));
        // True means the death was turned into a return.
        return true;
    }

    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        if (isOwner(player)) {
            LAST_COMBAT.put(player.getUUID(), player.level().getGameTime());
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        long now = player.level().getGameTime();
        if (!isGrasped(player)) {
            // Expired grasps are pruned on every tick, for every player passed in.
            GRASPED_UNTIL.remove(player.getUUID());
        }
        // Claiming and save-point moves run once per 20 of this player's ticks.
        if (player.tickCount % 20 != 0) {
            return;
        }
        Data data = Data.get(player.getServer());
        // A claim needs no current owner, a player never released, and the Witch as sponsor;
        // orElse(null) lets an unsponsored player simply fail the comparison.
        if (data.owner == null && !data.released.contains(player.getUUID())
                && NpcSponsorManager.sponsor(player).orElse(null) == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD) {
            claim(player, data);
        }
        if (!player.getUUID().equals(data.owner)) {
            return;
        }
        Long combat = LAST_COMBAT.get(player.getUUID());
        // Example: saved at 10000, last combat at 15500. At 16000 only 500 quiet ticks have
        // passed, so the move waits for a check at 16100 or later.
        if (now - data.savedAt >= SAVE_POINT_INTERVAL && (combat == null || now - combat >= COMBAT_TICKS)) {
            data.savePoint(player);
            player.displayClientMessage(Component.literal("Your save point moved here.").withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }
}
