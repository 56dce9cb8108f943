package com.jz.jeremistensura.scenario;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Main Scenario #4, the subway, held in the World Scenario arena dimension. Its state is
 * SubwayScenarioData: a run has a phase (idle and complete mean no run), six stations with their
 * owners and flags, and the players with their station, kills and king titles. While a run is on,
 * the arena is protected, members of one station cannot hurt each other, station flags stay with
 * their bearer, and a king rises once from death. The run ends when its phase runs out.
 */
public final class SubwayScenarioManager {
    private static final String NPC_TAG = "JeremisSubwayNpc";
    private static final String FORFEIT = "JeremisSubwayPortalForfeit";
    private static final String RESURRECTED = "JeremisSubwayKingResurrectedRun";
    private static final String FLAG_PREFIX = "Station ";

    private SubwayScenarioManager() {}

    public static boolean hasActive(MinecraftServer server) {
        if (server == null) return false;
        String phase = SubwayScenarioData.get(server).phase();
        return !"idle".equals(phase) && !"complete".equals(phase);
    }

    public static boolean hasParticipants(MinecraftServer server) {
        return server != null && !SubwayScenarioData.get(server).players().isEmpty();
    }

    /** Ends the run once its phase has run out. */
    public static void tick(MinecraftServer server) {
        if (!hasActive(server)) return;
        SubwayScenarioData data = SubwayScenarioData.get(server);
        long now = server.overworld().getGameTime();
        if (data.phaseEnds() <= 0L || now < data.phaseEnds()) return;
        data.begin("complete", now);
        data.players().clear();
        data.changed();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #4] The subway scenario has ended.")
                .withStyle(ChatFormatting.GOLD), false);
    }

    public static boolean protectsBlock(Level level, BlockPos pos) {
        return inActiveArena(level);
    }

    /** Non-players may not change the arena during a run. */
    public static boolean blocksEntityGriefing(Entity entity, Level level, BlockPos pos) {
        return !(entity instanceof Player) && inActiveArena(level);
    }

    public static boolean permitsSubwayNpc(ServerLevel level) {
        return inActiveArena(level);
    }

    public static boolean allowScenarioArenaEntity(Entity entity) {
        return entity.getPersistentData().getBoolean(NPC_TAG) && inActiveArena(entity.level());
    }

    /** Players of the same station cannot hurt each other. */
    public static boolean onIncomingDamage(LivingEntity victim, Entity attacker, float amount) {
        if (!(victim instanceof ServerPlayer target) || !(attacker instanceof ServerPlayer source) || target == source
                || !hasActive(target.getServer())) return false;
        SubwayScenarioData data = SubwayScenarioData.get(target.getServer());
        SubwayScenarioData.PlayerState first = data.players().get(target.getUUID()), second = data.players().get(source.getUUID());
        return first != null && second != null && first.station == second.station;
    }

    /** A subway NPC remembers who provoked it. */
    public static void recordPassiveAttacked(LivingEntity victim, Entity attacker) {
        if (attacker instanceof ServerPlayer player && victim.getPersistentData().getBoolean(NPC_TAG) && inActiveArena(victim.level())) {
            victim.getPersistentData().putUUID("JeremisSubwayProvokedBy", player.getUUID());
        }
    }

    public static void onDeath(LivingEntity dead, Entity killer) {
        if (!(killer instanceof ServerPlayer player) || !hasActive(player.getServer())) return;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        if (state == null || (!data.players().containsKey(dead.getUUID()) && !dead.getPersistentData().getBoolean(NPC_TAG))) return;
        state.kills++;
        data.changed();
    }

    /** A king of the current run rises once from death. */
    public static boolean tryKingResurrection(ServerPlayer player) {
        if (!hasActive(player.getServer())) return false;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        String run = String.valueOf(data.runId());
        if (state == null || state.kingTitle == null || state.kingTitle.isBlank()
                || run.equals(player.getPersistentData().getString(RESURRECTED))) return false;
        player.getPersistentData().putString(RESURRECTED, run);
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #4] The " + state.kingTitle
                + " " + player.getGameProfile().getName() + " rises again!").withStyle(ChatFormatting.DARK_RED), false);
        return true;
    }

    public static boolean isSubwayFlag(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("_banner")
                && stack.getHoverName().getString().startsWith(FLAG_PREFIX);
    }

    public static boolean preventFlagToss(ServerPlayer player, ItemStack stack) {
        if (!isSubwayFlag(stack) || !hasActive(player.getServer())) return false;
        player.sendSystemMessage(Component.literal("A station flag can't be thrown away.").withStyle(ChatFormatting.RED));
        return true;
    }

    /** Talking to a subway NPC shows the player's station. */
    public static boolean interact(ServerPlayer player, Entity target, boolean sneaking) {
        if (!target.getPersistentData().getBoolean(NPC_TAG) || !inActiveArena(target.level())) return false;
        SubwayScenarioData.PlayerState state = SubwayScenarioData.get(player.getServer()).players().get(player.getUUID());
        player.sendSystemMessage(Component.literal(state == null ? "[Main Scenario #4] You have no station in this run."
                : "[Main Scenario #4] Station " + state.station + " | Kills: " + state.kills + " | Captures: " + state.captures)
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** Outsiders cannot use anything in the arena during a run. */
    public static boolean rightClickBlock(ServerPlayer player, BlockPos pos) {
        return inActiveArena(player.level()) && !SubwayScenarioData.get(player.getServer()).players().containsKey(player.getUUID());
    }

    /** A portal forfeit is settled by the death it caused; it is cleared when the player is back. */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(FORFEIT) && player.isAlive()) player.getPersistentData().remove(FORFEIT);
    }

    public static void copyPersistentOnClone(ServerPlayer original, ServerPlayer clone) {
        CompoundTag from = original.getPersistentData(), to = clone.getPersistentData();
        if (from.contains(RESURRECTED)) to.putString(RESURRECTED, from.getString(RESURRECTED));
    }

    private static boolean inActiveArena(Level level) {
        return level != null && !level.isClientSide() && level.dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)
                && hasActive(level.getServer());
    }
}
