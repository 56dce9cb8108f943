/*
 * Runs a personal, timed boss fight. start checks scenario rules and the paid service, moves the
 * player into the theatre dimension if it is loaded, spawns a grade B NPC Incarnation 8 blocks
 * along +x, and records a Run keyed by the player's UUID. handleDeath and tick end runs on the
 * player's death, the boss's death, the deadline or the player going offline. finish removes the
 * boss, pays coins on a clear, sends the player back if they are still in the theatre, and
 * dispatches a story event. Runs live in a static in-memory map that is emptied whenever a
 * different server is seen.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Theatre Dungeon: beat its boss, an NPC Incarnation, in time; in the theatre_dungeon dimension
 * when it is loaded, otherwise where the player stands.
 */
public final class TheatreDungeonManager {
    public static final ResourceKey<Level> THEATRE = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "theatre_dungeon"));
    private static final String BOSS_TAG = "JeremisTheatreDungeonBoss";
    /**
     * 12000 ticks; the start message divides by 1200 ticks per minute and shows 10 minutes.
     */
    private static final long TIME_LIMIT = 12_000L;
    private static final long REWARD_COINS = 2_000L;
    /**
     * In-memory runs keyed by player UUID, so a player can have at most one run at a time.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    private static MinecraftServer runtimeServer;

    /**
     * The id is also the scope id given to the boss spawn, and the deadline is in overworld game
     * time.
     */
    private record Run(UUID id, UUID boss, long deadline, ResourceKey<Level> returnDimension, Vec3 returnPosition) {}

    private TheatreDungeonManager() {}

    public static int start(ServerPlayer player) {
        if (!ScenarioRules.requireEnabled(player) || !PaidServiceManager.requireActive(player, "the Theatre Dungeon")) return 0;
        // Called before RUNS is read, so runs left from an earlier server are cleared first.
        runs(player.getServer());
        if (RUNS.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.literal("You are already in the Theatre Dungeon.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The return point is captured before any teleport.
        ResourceKey<Level> returnDimension = player.level().dimension();
        Vec3 returnPosition = player.position();
        ServerLevel theatre = player.getServer().getLevel(THEATRE);
        // Without a loaded theatre dimension the player stays where they are and the fight happens
        // there.
        if (theatre != null) player.teleportTo(theatre, 0.5D, 65.0D, 0.5D, Set.of(), player.getYRot(), player.getXRot());
        // The level is read after the teleport, so the boss spawns in the same level as the
        // player.
        ServerLevel level = player.serverLevel();
        UUID runId = UUID.randomUUID();
        BlockPos stage = player.blockPosition().offset(8, 0, 0);
        NpcIncarnationEntity boss = NpcIncarnationManager.spawn(level, stage, WorldScenarioManager.Grade.B,
                NpcIncarnationData.ScenarioScope.PERSONAL, runId, BOSS_TAG);
        // If the spawn fails, the player is sent back only if they were moved, and no run is
        // recorded.
        if (boss == null) {
            ServerLevel home = player.getServer().getLevel(returnDimension);
            if (theatre != null && home != null) player.teleportTo(home, returnPosition.x, returnPosition.y, returnPosition.z, Set.of(), player.getYRot(), player.getXRot());
            player.sendSystemMessage(Component.literal("The Theatre Dungeon's boss could not take the stage.").withStyle(ChatFormatting.RED));
            return 0;
        }
        RUNS.put(player.getUUID(), new Run(runId, boss.getUUID(), player.getServer().overworld().getGameTime() + TIME_LIMIT,
                returnDimension, returnPosition));
        player.sendSystemMessage(Component.literal("[Theatre Dungeon] The curtain rises. Defeat " + boss.getName().getString()
                + " within " + TIME_LIMIT / 1200L + " minutes.").withStyle(ChatFormatting.DARK_PURPLE));
        return 1;
    }

    public static boolean isActiveParticipant(ServerPlayer player) {
        return player != null && runs(player.getServer()).containsKey(player.getUUID());
    }

    public static boolean isTheatreDimension(Level level) {
        return level != null && level.dimension().equals(THEATRE);
    }

    /** A fallen participant loses the run; the boss's death clears it and is settled here alone (true). */
    public static boolean handleDeath(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return false;
        runs(entity.getServer());
        // A participant's own death ends the run as a failure and returns false.
        if (entity instanceof ServerPlayer player && RUNS.containsKey(player.getUUID())) {
            finish(player, RUNS.remove(player.getUUID()), false);
            return false;
        }
        if (!entity.getPersistentData().getBoolean(BOSS_TAG)) return false;
        // The map is iterated over a copy so that entries can be removed during the loop; a boss
        // that matches no run still returns true.
        for (Map.Entry<UUID, Run> entry : Map.copyOf(RUNS).entrySet()) {
            if (!entry.getValue().boss().equals(entity.getUUID())) continue;
            RUNS.remove(entry.getKey());
            ServerPlayer player = entity.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null) finish(player, entry.getValue(), true);
        }
        return true;
    }

    /** Ends runs whose time ran out or whose player left. */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Iterating over a copy allows removal; runs() here also resets the map for a new server.
        for (Map.Entry<UUID, Run> entry : Map.copyOf(runs(server)).entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                // A player who went offline loses the run silently: the boss is removed, but there
                // is no message, reward or story event.
                RUNS.remove(entry.getKey());
                discardBoss(server, entry.getValue());
            } else if (now >= entry.getValue().deadline()) {
                RUNS.remove(entry.getKey());
                finish(player, entry.getValue(), false);
            }
        }
    }

    private static void finish(ServerPlayer player, Run run, boolean cleared) {
        discardBoss(player.getServer(), run);
        if (cleared) CoinManager.add(player, REWARD_COINS);
        player.sendSystemMessage(Component.literal(cleared ? "[Theatre Dungeon] The play is over. You cleared it. +" + REWARD_COINS + " Coins."
                : "[Theatre Dungeon] The curtain falls. You failed the Theatre Dungeon.").withStyle(cleared ? ChatFormatting.GOLD : ChatFormatting.RED));
        ServerLevel home = player.getServer().getLevel(run.returnDimension());
        // Only a living player who is still in the theatre dimension is moved back to the saved
        // point.
        if (player.isAlive() && home != null && isTheatreDimension(player.level())) {
            player.teleportTo(home, run.returnPosition().x, run.returnPosition().y, run.returnPosition().z, Set.of(), player.getYRot(), player.getXRot());
        }
        // Every finished run dispatches a completed or failed story event graded B, tagged with
        // theatre/ and the run id.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(cleared ? StoryEventType.SCENARIO_COMPLETED : StoryEventType.SCENARIO_FAILED, player)
                .grade(Scenario.Difficulty.B.name()).related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "theatre/" + run.id())).build());
    }

    private static void discardBoss(MinecraftServer server, Run run) {
        // Every level is searched, because the boss may be in the theatre or wherever the player
        // stood at the start.
        for (ServerLevel level : server.getAllLevels()) {
            Entity boss = level.getEntity(run.boss());
            if (boss != null && boss.isAlive()) boss.discard();
        }
    }

    private static Map<UUID, Run> runs(MinecraftServer server) {
        // When the server instance changes, the old runs are dropped and the new server is
        // recorded.
        if (server != runtimeServer) {
            RUNS.clear();
            runtimeServer = server;
        }
        return RUNS;
    }
}
