/*
 * Runs at most one Green Zone per server: start fixes a 24-block sphere around the starter and
 * enrols the non-creative, non-spectator players online at that moment. While the zone exists,
 * blockIncomingDamage protects players inside it, and onBlockBroken and onExplosion wear its
 * integrity down by one per block inside. tick ends it at the deadline, paying participants alive
 * inside and passing them to SubwayScenarioManager.start; wear ends it as a failure at zero
 * integrity; cancel ends it without outcome. Every deadline is measured on overworld game time,
 * whichever dimension the zone is in.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Main Scenario #3, the Green Zone, where no one can be harmed. Those inside when time runs out
 * clear it and go on to the subway (#4); broken blocks wear the zone down, and at zero all fail.
 */
public final class GreenZoneScenarioManager {
    private static final int RADIUS = 24;
    private static final long DURATION = 6000L;
    private static final int INTEGRITY = 100;
    private static final long REWARD_COINS = 1000L;
    /**
     * Keyed by server so each server holds at most one zone; weak keys let a stopped server's
     * entry be collected.
     */
    private static final Map<MinecraftServer, Zone> ZONES = new WeakHashMap<>();

    private static final class Zone {
        /**
         * Random per run so each run's story events carry a distinct related ID.
         */
        final UUID id = UUID.randomUUID();
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final long deadline;
        final Set<UUID> participants = new LinkedHashSet<>();
        /**
         * Starts at 100; each broken or exploded block inside subtracts one.
         */
        int integrity = INTEGRITY;

        Zone(ResourceKey<Level> dimension, BlockPos center, long deadline) {
            this.dimension = dimension;
            this.center = center;
            this.deadline = deadline;
        }

        boolean contains(Level level, BlockPos pos) {
            // Same dimension and squared block distance at most 24² = 576; a block 20 east and 14
            // up gives 400 + 196 = 596, just outside.
            return level.dimension().equals(dimension) && pos.distSqr(center) <= (double) RADIUS * RADIUS;
        }
    }

    private GreenZoneScenarioManager() {}

    public static boolean start(ServerPlayer player) {
        if (!ScenarioRules.requireEnabled(player) || !PaidServiceManager.requireActive(player, "Main Scenario #3")) return false;
        MinecraftServer server = player.getServer();
        if (ZONES.containsKey(server)) {
            player.sendSystemMessage(Component.literal("A Green Zone scenario is already running.").withStyle(ChatFormatting.RED));
            return false;
        }
        // 6000 ticks is five minutes, shown in the broadcast as 6000 / 1200 = 5.
        Zone zone = new Zone(player.level().dimension(), player.blockPosition(), server.overworld().getGameTime() + DURATION);
        // Players who join later are never enrolled, and creative or spectator players are left
        // out.
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (!candidate.isCreative() && !candidate.isSpectator()) zone.participants.add(candidate.getUUID());
        }
        ZONES.put(server, zone);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #3 — Green Zone] Reach the Green Zone at "
                + zone.center.getX() + ", " + zone.center.getY() + ", " + zone.center.getZ() + " (radius " + RADIUS + ") within "
                + DURATION / 1200L + " minutes. Inside it no one can be harmed. Reward: " + REWARD_COINS + " Coins.")
                .withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    public static int status(ServerPlayer player) {
        Zone zone = ZONES.get(player.getServer());
        if (zone == null) {
            player.sendSystemMessage(Component.literal("No Green Zone scenario is active.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // Rounds remaining ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2, and
        // a passed deadline is clamped to 0.
        long seconds = Math.max(0L, (zone.deadline - player.getServer().overworld().getGameTime() + 19L) / 20L);
        player.sendSystemMessage(Component.literal("[Main Scenario #3 — Green Zone] Center " + zone.center.getX() + ", "
                + zone.center.getY() + ", " + zone.center.getZ() + " (radius " + RADIUS + ") | Time left: " + seconds / 60L + "m "
                + seconds % 60L + "s | Integrity: " + zone.integrity + "% | You are "
                + (zone.contains(player.level(), player.blockPosition()) ? "inside" : "outside") + " the zone.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int cancel(MinecraftServer server) {
        // Ends the zone with no rewards, story events or subway scenario.
        if (ZONES.remove(server) == null) return 0;
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #3] The Green Zone scenario was cancelled.")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    public static void tick(MinecraftServer server) {
        Zone zone = ZONES.get(server);
        if (zone == null || server.overworld().getGameTime() < zone.deadline) return;
        // Removed before settling so the next tick does not settle the same zone again.
        ZONES.remove(server);
        List<ServerPlayer> cleared = new ArrayList<>();
        for (UUID id : zone.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Participants offline now get neither reward nor story event.
            if (player == null) continue;
            // A dead player never counts as inside, wherever they stand.
            boolean inside = player.isAlive() && zone.contains(player.level(), player.blockPosition());
            if (inside) {
                cleared.add(player);
                CoinManager.add(player, REWARD_COINS);
                player.sendSystemMessage(Component.literal("[Main Scenario #3] You reached the Green Zone in time. +" + REWARD_COINS + " Coins.")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                player.sendSystemMessage(Component.literal("[Main Scenario #3] You were outside the Green Zone when time ran out.")
                        .withStyle(ChatFormatting.RED));
            }
            story(player, zone, inside);
        }
        // Called with the cleared players even when the list is empty.
        SubwayScenarioManager.start(server, cleared);
    }

    /**
     * Checks enrolment only, not whether the player stands inside the zone.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        Zone zone = player == null ? null : ZONES.get(player.getServer());
        return zone != null && zone.participants.contains(player.getUUID());
    }

    public static boolean blockIncomingDamage(LivingEntity victim, Entity attacker) {
        // Only player victims hit by another entity are protected; damage with no attacker entity
        // or from the victim itself goes through.
        if (!(victim instanceof ServerPlayer) || attacker == null || attacker == victim) return false;
        Zone zone = ZONES.get(victim.getServer());
        // The victim's position decides, so a player inside can still hit one outside.
        return zone != null && zone.contains(victim.level(), victim.blockPosition());
    }

    public static void onBlockBroken(ServerPlayer player, BlockPos pos) {
        Zone zone = ZONES.get(player.getServer());
        // The broken block's position is tested against the player's current dimension.
        if (zone != null && zone.contains(player.level(), pos)) wear(player.getServer(), zone, 1);
    }

    public static void onExplosion(ServerLevel level, List<BlockPos> affected) {
        Zone zone = ZONES.get(level.getServer());
        if (zone == null) return;
        // Each affected position inside costs one point: an explosion touching 30 zone blocks
        // takes integrity from 100 to 70.
        int inside = (int) affected.stream().filter(pos -> zone.contains(level, pos)).count();
        if (inside > 0) wear(level.getServer(), zone, inside);
    }

    private static void wear(MinecraftServer server, Zone zone, int damage) {
        // Clamped at 0 so a large explosion can't drive it negative; reaching 0 ends the scenario.
        zone.integrity = Math.max(0, zone.integrity - damage);
        if (zone.integrity > 0) return;
        // A collapse grants no coins and starts no subway scenario; online participants get a
        // failure story event.
        ZONES.remove(server);
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Main Scenario #3] The Green Zone collapsed. The scenario has failed.")
                .withStyle(ChatFormatting.DARK_RED), false);
        for (UUID id : zone.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) story(player, zone, false);
        }
    }

    private static void story(ServerPlayer player, Zone zone, boolean cleared) {
        // Every event is graded F and tied to this run through green_zone/ plus the zone ID.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(cleared ? StoryEventType.SCENARIO_COMPLETED : StoryEventType.SCENARIO_FAILED, player)
                .grade(Scenario.Difficulty.F.name()).related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "green_zone/" + zone.id))
                .build());
    }
}
