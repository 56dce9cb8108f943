/*
 * Runs any number of regional scenarios per server at once, each a Region keyed by a random ID.
 * adminStartAt registers a region, spawns Incarnations and challenge enemies around the anchor,
 * and enrols players in range; tick enrols newcomers who walk in, then ends a region when every
 * tracked enemy is gone or time runs out. finish splits the grade's EP pool among participants
 * still alive and inside and pays them coins, while decline removes a player for that region for
 * good. A selection naming a saved custom scenario bypasses regions and starts it per player
 * instead.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Regional scenarios: foes around an anchor for every player within RADIUS who doesn't decline; those
 * still there when all fall in time share the grade's EP pool. A saved custom scenario named as the
 * selection is instead started for each player in the region.
 */
public final class RegionalScenarioManager {
    /**
     * Enrolment radius in blocks; 64² = 4096 is the squared-distance bound.
     */
    private static final int RADIUS = 64;
    /**
     * 12,000 ticks is ten minutes, measured on overworld game time.
     */
    private static final long TIME_LIMIT = 12_000L;
    /**
     * Per server, regions by ID in start order.
     */
    private static final Map<MinecraftServer, Map<UUID, Region>> ACTIVE = new WeakHashMap<>();

    private static final class Region {
        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final BlockPos center;
        final WorldScenarioManager.Grade grade;
        final String challenge;
        final long deadline;
        final List<UUID> enemies = new ArrayList<>();
        final Set<UUID> participants = new LinkedHashSet<>();
        /**
         * Players who left; tick consults this so walking back in does not re-enrol them.
         */
        final Set<UUID> declined = new LinkedHashSet<>();

        Region(ServerLevel level, BlockPos center, WorldScenarioManager.Grade grade, String challenge, long deadline) {
            this.level = level;
            this.center = center;
            this.grade = grade;
            this.challenge = challenge;
            this.deadline = deadline;
        }

        boolean inside(ServerPlayer player) {
            // Compares the level object itself, so a player in another dimension is never inside.
            return player.level() == level && player.blockPosition().distSqr(center) <= (double) RADIUS * RADIUS;
        }

        /**
         * An enemy the level no longer finds, for example unloaded or discarded, counts as
         * defeated just like a dead one.
         */
        int remaining() {
            int alive = 0;
            for (UUID id : enemies) {
                Entity enemy = level.getEntity(id);
                if (enemy != null && enemy.isAlive()) alive++;
            }
            return alive;
        }
    }

    private RegionalScenarioManager() {}

    public static int adminStart(ServerPlayer player, String grade, String selection) {
        return adminStartAt(player, player.serverLevel(), player.blockPosition(), grade, selection);
    }

    public static int adminStartAt(ServerPlayer player, ServerLevel level, BlockPos pos, String rawGrade, String selection) {
        if (!ScenarioRules.requireEnabled(player) || !PaidServiceManager.requireActive(player, "Regional Scenarios")) return 0;
        Optional<WorldScenarioManager.Grade> grade = WorldScenarioManager.Grade.parse(rawGrade);
        if (grade.isEmpty()) {
            player.sendSystemMessage(Component.literal("Choose f, d, c, b, a, s, historical, narrative, or mythical.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Gathered around pos in the chosen level, which may differ from the admin's own position.
        List<ServerPlayer> inRange = new ArrayList<>();
        for (ServerPlayer candidate : level.players()) {
            if (!candidate.isCreative() && !candidate.isSpectator() && candidate.blockPosition().distSqr(pos) <= (double) RADIUS * RADIUS) {
                inRange.add(candidate);
            }
        }
        // Custom scenarios register no Region; the result is the sum of what startCustomNow
        // returns for each player in range.
        if (selection != null && HostingConfig.customScenario(selection).isPresent()) {
            int started = 0;
            for (ServerPlayer candidate : inRange) started += HostingConfig.startCustomNow(candidate, selection, rawGrade);
            player.sendSystemMessage(Component.literal("Started custom scenario '" + selection + "' for " + started
                    + " player(s) in the region.").withStyle(ChatFormatting.AQUA));
            return started;
        }
        Optional<String> challenge = WorldScenarioManager.regionalChallenge(level.getServer(), grade.get(), selection);
        if (challenge.isEmpty()) {
            player.sendSystemMessage(Component.literal("No " + grade.get().display() + " Regional Scenario matches '" + selection
                    + "'. Use random, boss, kill_entities, survival, pvp, a challenge ID or a custom scenario name.").withStyle(ChatFormatting.RED));
            return 0;
        }
        Region region = new Region(level, pos, grade.get(), WorldScenarioManager.describeChallenge(level.getServer(), rawGrade, challenge.get()),
                level.getServer().overworld().getGameTime() + TIME_LIMIT);
        // Registered first: the join handler lets a regional Incarnation in only while its scenario is active.
        Map<UUID, Region> regions = ACTIVE.computeIfAbsent(level.getServer(), ignored -> new LinkedHashMap<>());
        regions.put(region.id, region);
        // One more Incarnation every three grade ordinals: 0–2 give 1, 3–5 give 2, 6–8 give 3.
        int count = 1 + grade.get().ordinal() / 3;
        for (int i = 0; i < count; i++) {
            // Alternates east and west of the anchor while stepping south: i = 0 is (+6, 0, 0), i
            // = 1 is (−6, 0, 3), i = 2 is (+6, 0, 6).
            BlockPos spot = pos.offset(6 * (i % 2 == 0 ? 1 : -1), 0, 3 * i);
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, spot, grade.get(), NpcIncarnationData.ScenarioScope.REGIONAL, region.id);
            // A failed spawn is skipped instead of aborting the start.
            if (npc != null) region.enemies.add(npc.getUUID());
        }
        region.enemies.addAll(WorldScenarioManager.spawnRegionalChallenge(player, pos, grade.get(), challenge.get(), region.id));
        // Unregistered here because an empty region would report zero remaining enemies and be
        // cleared on the next tick.
        if (region.enemies.isEmpty()) {
            regions.remove(region.id);
            player.sendSystemMessage(Component.literal("No enemy could be summoned for the Regional Scenario.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Enrolled only after spawning so the announcement can report the enemy count.
        for (ServerPlayer participant : inRange) {
            region.participants.add(participant.getUUID());
            announce(participant, region);
        }
        player.sendSystemMessage(Component.literal("Regional Scenario started (" + grade.get().display() + ") at " + pos.getX() + ", "
                + pos.getY() + ", " + pos.getZ() + " with " + region.participants.size() + " participant(s).").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int status(ServerPlayer player) {
        Region region = regionOf(player);
        if (region == null) {
            player.sendSystemMessage(Component.literal("You are not in a Regional Scenario.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // Rounds remaining ticks up to whole seconds, so 21 ticks show as 2 s.
        long seconds = Math.max(0L, (region.deadline - player.getServer().overworld().getGameTime() + 19L) / 20L);
        player.sendSystemMessage(Component.literal("[Regional Scenario] " + region.grade.display() + " | Enemies left: "
                + region.remaining() + "/" + region.enemies.size() + " | Time left: " + seconds / 60L + "m " + seconds % 60L
                + "s | You are " + (region.inside(player) ? "inside" : "outside") + " the region.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int decline(ServerPlayer player) {
        Region region = regionOf(player);
        if (region == null) {
            player.sendSystemMessage(Component.literal("You are not in a Regional Scenario.").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        // finish pays only participants, so leaving forfeits any reward.
        region.participants.remove(player.getUUID());
        region.declined.add(player.getUUID());
        player.sendSystemMessage(Component.literal("You left the Regional Scenario. No reward will be granted.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public static boolean isActiveParticipant(ServerPlayer player) {
        return regionOf(player) != null;
    }

    public static boolean isActiveScenario(MinecraftServer server, UUID scenarioId) {
        Map<UUID, Region> regions = ACTIVE.get(server);
        return regions != null && regions.containsKey(scenarioId);
    }

    /** Once a second: newcomers join, then cleared or expired regions end. */
    public static void tick(MinecraftServer server) {
        Map<UUID, Region> regions = ACTIVE.get(server);
        long now = server.overworld().getGameTime();
        if (regions == null || now % 20L != 0L) return;
        // Iterates a copy because finish removes regions from the map mid-loop.
        for (Region region : List.copyOf(regions.values())) {
            for (ServerPlayer player : region.level.players()) {
                // Set.add returns true only for a new member, so each newcomer is announced once.
                if (!player.isCreative() && !player.isSpectator() && region.inside(player) && !region.declined.contains(player.getUUID())
                        && region.participants.add(player.getUUID())) announce(player, region);
            }
            // Clearing is checked first, so a region whose last enemy falls on the deadline tick
            // still counts as cleared.
            if (region.remaining() == 0) finish(server, region, true);
            else if (now >= region.deadline) finish(server, region, false);
        }
    }

    public static void shutdown(MinecraftServer server) {
        Map<UUID, Region> regions = ACTIVE.remove(server);
        // Enemies are removed without rewards or story events.
        if (regions != null) regions.values().forEach(RegionalScenarioManager::discardEnemies);
    }

    private static void finish(MinecraftServer server, Region region, boolean cleared) {
        ACTIVE.get(server).remove(region.id);
        discardEnemies(region);
        List<ServerPlayer> winners = new ArrayList<>();
        // Winners are participants online, alive and inside; they are gathered even on failure,
        // but won below also requires cleared.
        for (UUID id : region.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.isAlive() && region.inside(player)) winners.add(player);
        }
        double cap = WorldScenarioRewardConfig.playerEpCap(region.grade.name());
        // The pool is split evenly and then capped: a pool of 1000 among 4 winners gives 250, cut
        // to 200 by a cap of 200. With no winners the share is 0, avoiding a division by zero.
        double share = winners.isEmpty() ? 0 : Math.min(cap, WorldScenarioRewardConfig.rewardPool(region.grade.name()) / winners.size());
        long coins = WorldScenarioRewardConfig.participantCoins(region.grade.name());
        for (UUID id : region.participants) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Offline participants get neither message nor story event.
            if (player == null) continue;
            boolean won = cleared && winners.contains(player);
            if (won) {
                if (share > 0) ScenarioStatRewardHelper.addCappedWorldScenarioExistencePoints(player, share);
                CoinManager.add(player, coins);
            }
            // The cleared-but-left message also reaches participants who are dead at the end.
            player.sendSystemMessage(Component.literal(won ? "[Regional Scenario] Cleared. Reward: " + Math.round(share) + " EP and " + coins + " Coins."
                    : cleared ? "[Regional Scenario] Cleared, but you had left the region." : "[Regional Scenario] Failed: the time limit ran out.")
                    .withStyle(won ? ChatFormatting.GOLD : ChatFormatting.RED));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(won ? StoryEventType.SCENARIO_COMPLETED : StoryEventType.SCENARIO_FAILED, player)
                    .grade(region.grade.name()).related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "regional/" + region.id)).build());
        }
    }

    /**
     * Only living enemies the level still finds are discarded.
     */
    private static void discardEnemies(Region region) {
        for (UUID id : region.enemies) {
            Entity enemy = region.level.getEntity(id);
            if (enemy != null && enemy.isAlive()) enemy.discard();
        }
    }

    private static void announce(ServerPlayer player, Region region) {
        player.sendSystemMessage(Component.literal("[Regional Scenario] " + region.grade.display() + " — " + region.challenge + ": defeat the "
                + region.enemies.size() + " enemies within " + RADIUS + " blocks of " + region.center.getX() + ", " + region.center.getY() + ", "
                + region.center.getZ() + " in " + TIME_LIMIT / 1200L + " minutes. /jeremistensura scenario regional decline to leave.")
                .withStyle(ChatFormatting.AQUA));
    }

    private static Region regionOf(ServerPlayer player) {
        Map<UUID, Region> regions = player == null ? null : ACTIVE.get(player.getServer());
        if (regions == null) return null;
        // Returns the first region in start order listing the player; overlapping regions can
        // enrol the same player in more than one.
        for (Region region : regions.values()) if (region.participants.contains(player.getUUID())) return region;
        return null;
    }
}
