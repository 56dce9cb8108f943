/*
 * Runs a timed team scenario in the World Scenario arena. start deals participants into up to six
 * stations held in SubwayScenarioData, gives each station's first player a flag, sets each
 * station's target and teleports everyone in; tick ends the run once the phase deadline passes.
 * The other static methods answer event hooks: block protection, same-station damage, kill
 * counting, one resurrection per run for titled kings and keeping flags. Most of them act only
 * while the phase is neither idle nor complete, and the arena checks also need the server-side
 * arena dimension.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.levelgen.Heightmap;

/** Main Scenario #4, the subway: a run in the World Scenario arena for those who cleared the Green Zone (#3). */
public final class SubwayScenarioManager {
    /**
     * Persistent-data boolean that marks an entity as a subway NPC for the arena checks below.
     */
    private static final String NPC_TAG = "JeremisSubwayNpc";
    private static final String FORFEIT = "JeremisSubwayPortalForfeit";
    /**
     * Holds the run id, as a string, of the last run in which the player was resurrected.
     */
    private static final String RESURRECTED = "JeremisSubwayKingResurrectedRun";
    /**
     * Run length in game ticks: 6000 ticks at 20 per second is five minutes.
     */
    private static final long DURATION = 6000L;
    /**
     * Station n is placed at x = (n - 1) * 16, so station 1 is at x 0 and station 6 at x 80, all
     * on z 0.5.
     */
    private static final int STATION_SPACING = 16;

    private SubwayScenarioManager() {}

    public static boolean hasActive(MinecraftServer server) {
        if (server == null) return false;
        String phase = SubwayScenarioData.get(server).phase();
        // A run counts as active in every phase except idle and complete; a null server is never
        // active.
        return !"idle".equals(phase) && !"complete".equals(phase);
    }

    public static boolean hasParticipants(MinecraftServer server) {
        return server != null && !SubwayScenarioData.get(server).players().isEmpty();
    }

    /**
     * Stations are dealt 1 to 6 in turn; a station's first player holds its flag, and each station
     * targets the next one held by another station.
     */
    public static void start(MinecraftServer server, List<ServerPlayer> participants) {
        ServerLevel arena = server.getLevel(WorldScenarioManager.WORLD_SCENARIO_ARENA);
        // Nothing happens with no participants, no loaded arena, or a run already in progress.
        if (participants.isEmpty() || arena == null || hasActive(server)) return;
        SubwayScenarioData data = SubwayScenarioData.get(server);
        long now = server.overworld().getGameTime();
        data.resetRun();
        // The run gets a fresh state and a deadline on the overworld clock, which is the same
        // clock tick compares against.
        data.begin("stations", now + DURATION);
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer player = participants.get(i);
            // Players are dealt round-robin: indices 0 to 5 go to stations 1 to 6, and index 6
            // goes to station 1 again, so 8 players fill stations 1 and 2 with two each.
            SubwayScenarioData.StationState station = data.station(data.player(player.getUUID(), i % 6 + 1).station);
            // Only the first player dealt to a station becomes its representative and flag holder
            // and gets a flag item.
            if (station.representative == null) {
                station.representative = station.flagHolder = player.getUUID();
                station.flagHoldStarted = now;
                player.getInventory().add(new ItemStack(ModItems.SUBWAY_FLAG.get()));
            }
            int x = (station.number - 1) * STATION_SPACING;
            // Each player lands on the highest motion-blocking, non-leaf block at their station's
            // x and z 0.
            player.teleportTo(arena, x + 0.5D, arena.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, 0), 0.5D,
                    player.getYRot(), player.getXRot());
        }
        // Targets are set only after every player is dealt, because findNextEnemy looks up the
        // owners of other stations; a missing station number reports owner 0.
        for (SubwayScenarioData.StationState station : data.stations().values()) {
            station.targetStation = SubwayStationTargeting.findNextEnemy(station.ownerStation, station.number,
                    number -> data.stations().containsKey(number) ? data.stations().get(number).ownerStation : 0);
        }
        data.changed();
        for (ServerPlayer player : participants) {
            // Messages are sent after targeting so that each one can name the station's target.
            SubwayScenarioData.StationState station = data.stations().get(data.players().get(player.getUUID()).station);
            player.sendSystemMessage(Component.literal("[Main Scenario #4] The subway opens. You are on Station " + station.number
                    + (station.targetStation == SubwayStationTargeting.NO_TARGET ? "." : ", target: Station " + station.targetStation + ".")
                    + (player.getUUID().equals(station.flagHolder) ? " You hold its flag." : "")).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Ends the run once its phase has run out; participants still in the arena go to the world spawn. */
    public static void tick(MinecraftServer server) {
        if (!hasActive(server)) return;
        SubwayScenarioData data = SubwayScenarioData.get(server);
        long now = server.overworld().getGameTime();
        // A phase end of 0 or below means no deadline, so such a run never ends here.
        if (data.phaseEnds() <= 0L || now < data.phaseEnds()) return;
        // Switching to complete makes hasActive false, which turns off every hook of this class at
        // once.
        data.begin("complete", now);
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        for (SubwayScenarioData.PlayerState state : data.players().values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(state.player);
            // Players who are offline get no summary and are not moved.
            if (player == null) continue;
            player.sendSystemMessage(Component.literal("[Main Scenario #4] Station " + state.station + " | Kills: " + state.kills
                    + " | Captures: " + state.captures).withStyle(ChatFormatting.AQUA));
            if (player.level().dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)) {
                player.teleportTo(server.overworld(), spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, player.getYRot(), player.getXRot());
            }
        }
        // Clearing the players makes hasParticipants false; station data is left as it is.
        data.players().clear();
        data.changed();
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #4] The subway scenario has ended.")
                .withStyle(ChatFormatting.GOLD), false);
    }

    public static boolean protectsBlock(Level level, BlockPos pos) {
        // The position is not checked: every block in the arena is protected while a run is
        // active.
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
        // An entity is allowed only if it carries the subway NPC tag and the arena is active.
        return entity.getPersistentData().getBoolean(NPC_TAG) && inActiveArena(entity.level());
    }

    /** Players of the same station cannot hurt each other. */
    public static boolean onIncomingDamage(LivingEntity victim, Entity attacker, float amount) {
        // This returns false unless a registered player hurts another registered player and a run
        // is active; self-damage never counts.
        if (!(victim instanceof ServerPlayer target) || !(attacker instanceof ServerPlayer source) || target == source
                || !hasActive(target.getServer())) return false;
        SubwayScenarioData data = SubwayScenarioData.get(target.getServer());
        SubwayScenarioData.PlayerState first = data.players().get(target.getUUID()), second = data.players().get(source.getUUID());
        return first != null && second != null && first.station == second.station;
    }

    /** A subway NPC remembers who provoked it. */
    public static void recordPassiveAttacked(LivingEntity victim, Entity attacker) {
        if (attacker instanceof ServerPlayer player && victim.getPersistentData().getBoolean(NPC_TAG) && inActiveArena(victim.level())) {
            // Each new attack overwrites the stored UUID, so the NPC keeps only its latest
            // attacker.
            victim.getPersistentData().putUUID("JeremisSubwayProvokedBy", player.getUUID());
        }
    }

    public static void onDeath(LivingEntity dead, Entity killer) {
        if (!(killer instanceof ServerPlayer player) || !hasActive(player.getServer())) return;
        SubwayScenarioData data = SubwayScenarioData.get(player.getServer());
        SubwayScenarioData.PlayerState state = data.players().get(player.getUUID());
        // A kill counts only if the killer is registered and the victim is a registered player or
        // a tagged NPC; the victim's station is not checked.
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
        // Resurrection is refused for unregistered players, players without a king title, and
        // players already resurrected in this run, which is tracked by comparing run id strings.
        if (state == null || state.kingTitle == null || state.kingTitle.isBlank()
                || run.equals(player.getPersistentData().getString(RESURRECTED))) return false;
        player.getPersistentData().putString(RESURRECTED, run);
        // Health is set to half of the maximum and never below 1: a maximum of 20 gives 10, and a
        // maximum of 1 gives 1.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.5F));
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #4] The " + state.kingTitle
                + " " + player.getGameProfile().getName() + " rises again!").withStyle(ChatFormatting.DARK_RED), false);
        return true;
    }

    public static boolean isSubwayFlag(ItemStack stack) {
        return stack.is(ModItems.SUBWAY_FLAG.get());
    }

    public static boolean preventFlagToss(ServerPlayer player, ItemStack stack) {
        if (!isSubwayFlag(stack) || !hasActive(player.getServer())) return false;
        // The thrown flag is put back into the inventory, and true is returned to report the toss
        // as handled.
        player.getInventory().add(stack);
        player.sendSystemMessage(Component.literal("A station flag can't be thrown away.").withStyle(ChatFormatting.RED));
        return true;
    }

    /** Talking to a subway NPC shows the player's station. */
    public static boolean interact(ServerPlayer player, Entity target, boolean sneaking) {
        // Only tagged NPCs in an active arena are handled; every other interaction is passed on
        // with false.
        if (!target.getPersistentData().getBoolean(NPC_TAG) || !inActiveArena(target.level())) return false;
        SubwayScenarioData.PlayerState state = SubwayScenarioData.get(player.getServer()).players().get(player.getUUID());
        player.sendSystemMessage(Component.literal(state == null ? "[Main Scenario #4] You have no station in this run."
                : "[Main Scenario #4] Station " + state.station + " | Kills: " + state.kills + " | Captures: " + state.captures)
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** Outsiders cannot use anything in the arena during a run. */
    public static boolean rightClickBlock(ServerPlayer player, BlockPos pos) {
        // True means the player is an outsider clicking in the arena during a run.
        return inActiveArena(player.level()) && !SubwayScenarioData.get(player.getServer()).players().containsKey(player.getUUID());
    }

    /** A portal forfeit is settled by the death it caused; it is cleared when the player is back. */
    public static void onLoginOrRespawn(ServerPlayer player) {
        // The forfeit marker is removed only once the player is alive again.
        if (player.getPersistentData().getBoolean(FORFEIT) && player.isAlive()) player.getPersistentData().remove(FORFEIT);
    }

    public static void copyPersistentOnClone(ServerPlayer original, ServerPlayer clone) {
        CompoundTag from = original.getPersistentData(), to = clone.getPersistentData();
        // The resurrection marker is carried to the new body so that the once-per-run limit
        // survives respawning.
        if (from.contains(RESURRECTED)) to.putString(RESURRECTED, from.getString(RESURRECTED));
        // A flag that did not drop at death goes back to its holder.
        if (!hasActive(clone.getServer()) || clone.getInventory().countItem(ModItems.SUBWAY_FLAG.get()) > 0) return;
        // One flag is given for each station that names the clone as its holder; this is skipped
        // if the clone already has a flag.
        for (SubwayScenarioData.StationState station : SubwayScenarioData.get(clone.getServer()).stations().values()) {
            if (clone.getUUID().equals(station.flagHolder)) clone.getInventory().add(new ItemStack(ModItems.SUBWAY_FLAG.get()));
        }
    }

    private static boolean inActiveArena(Level level) {
        // Arena checks need a non-null, server-side level in the arena dimension while a run is
        // active.
        return level != null && !level.isClientSide() && level.dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)
                && hasActive(level.getServer());
    }
}
