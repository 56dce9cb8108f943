/*
 * Runs timed player-versus-player "Story Conflicts" between two players whose clash stories are
 * opposed by a registered rule. Hits between an eligible pair are collected as a candidate, and
 * the periodic tick turns the candidate into an active conflict once both sides have struck and
 * the required delay has passed. While a conflict is active, damage and themed story events add to
 * each side's score. Death, logout, distance, timeouts or interruptions then end it through
 * finish, which records the result, sets cooldowns, rewards the winner and suppresses the loser's
 * story. All state lives in static maps shared by every entry point and is wiped whenever a
 * different server instance shows up.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.SkillFeedback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class StoryConflictManager {
    private StoryConflictManager() {}
    /**
     * Keyed by an order-independent Pair, so A hitting B and B hitting A update the same
     * candidate.
     */
    private static final Map<Pair, Candidate> CANDIDATES = new HashMap<>();
    /**
     * Each conflict is stored twice, once under each participant's UUID, so lookups work from
     * either side and removal must clear both keys.
     */
    private static final Map<UUID, Conflict> ACTIVE = new HashMap<>();
    /**
     * Lets the candidate sweep in tick run at most once per game-time value per server, even
     * though tick is called for every player; weak keys let a discarded server be collected.
     */
    private static final Map<net.minecraft.server.MinecraftServer, Long> LAST_CANDIDATE_TICK = new WeakHashMap<>();
    private static net.minecraft.server.MinecraftServer activeRuntimeServer;

    /**
     * A null server leaves state untouched, while a server different from the last one seen clears
     * all three maps so entries from an earlier server cannot leak into the new one.
     */
    private static void ensureRuntimeServer(net.minecraft.server.MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) return;
        CANDIDATES.clear();
        ACTIVE.clear();
        LAST_CANDIDATE_TICK.clear();
        activeRuntimeServer = server;
    }

    /**
     * When the attacker is already in a conflict with this target, the hit refreshes lastCombat
     * and scores floor(amount / 5), at least 1: 12 damage gives floor(2.4) = 2, and 3 damage gives
     * 0, raised to 1. Otherwise an eligible pair gets or updates a candidate.
     */
    public static void onCombatDamage(ServerPlayer attacker, ServerPlayer target, double amount) {
        if (!StoryConfig.conflictsEnabled() || attacker == null || target == null || attacker == target || attacker.getServer() == null || attacker.getServer() != target.getServer()) return;
        ensureRuntimeServer(attacker.getServer());
        StoryManager.markCombat(attacker); StoryManager.markCombat(target);
        Conflict existing = ACTIVE.get(attacker.getUUID());
        if (existing != null && existing.includes(target.getUUID())) { existing.lastCombat = attacker.level().getGameTime(); addScore(existing, attacker.getUUID(), Math.max(1, (int) Math.floor(amount / 5.0))); return; }
        if (!eligiblePair(attacker, target)) return;
        Pair pair = Pair.of(attacker.getUUID(), target.getUUID()); long now = attacker.level().getGameTime();
        Candidate contact = CANDIDATES.computeIfAbsent(pair, ignored -> new Candidate(now));
        // pair.first is the smaller UUID, so firstHit always belongs to that player whoever struck
        // first; each hit time is set only once, on that side's first hit.
        if (pair.first.equals(attacker.getUUID())) { if (contact.firstHit < 0) contact.firstHit = now; }
        else if (contact.secondHit < 0) contact.secondHit = now;
        // Every hit pushes back the 200-tick expiry check that tick applies to idle candidates.
        contact.lastContact = now;
    }

    /**
     * Points go only to the event's own player, and only while that player is in a conflict;
     * events with no matching theme score nothing.
     */
    public static void onStoryEvent(StoryEventContext context) {
        if (context == null || context.player() == null || context.player().getServer() == null) return;
        ensureRuntimeServer(context.player().getServer());
        Conflict conflict = ACTIVE.get(context.player().getUUID()); if (conflict == null) return;
        int points = thematicPoints(context);
        if (points > 0) addScore(conflict, context.player().getUUID(), points);
    }

    public static void onDeath(ServerPlayer dead, ServerPlayer killer) {
        if (dead == null || dead.getServer() == null) return;
        ensureRuntimeServer(dead.getServer());
        Conflict conflict = ACTIVE.get(dead.getUUID()); if (conflict == null) return;
        // A killer who is a participant wins; any other cause of death, such as a mob or a third
        // player, gives the win to the opponent.
        UUID winner = killer != null && conflict.includes(killer.getUUID()) ? killer.getUUID() : conflict.other(dead.getUUID());
        finish(dead.getServer(), conflict, winner, "death");
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        ensureRuntimeServer(player.getServer());
        Conflict conflict = ACTIVE.get(player.getUUID());
        // The player who stays online wins; candidates involving the leaving player are dropped
        // either way.
        if (conflict != null) finish(player.getServer(), conflict, conflict.other(player.getUUID()), "disconnect");
        CANDIDATES.keySet().removeIf(pair -> pair.includes(player.getUUID()));
    }


    /**
     * Ends a conflict without going through finish, so no result is recorded, no cooldown is set
     * and no reward is given; only a broadcast announces it.
     */
    public static void cancelTransient(ServerPlayer player, String reason) {
        if (player == null) return;
        if (player.getServer() != null) ensureRuntimeServer(player.getServer());
        CANDIDATES.keySet().removeIf(pair -> pair.includes(player.getUUID()));
        Conflict conflict = ACTIVE.remove(player.getUUID());
        if (conflict == null) return;
        // Both keys are removed because the conflict was stored under each participant.
        ACTIVE.remove(conflict.first); ACTIVE.remove(conflict.second);
        if (player.getServer() != null) { player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("Story Conflict dissolved" + (reason == null || reason.isBlank() ? "." : " (" + reason + ").")).withStyle(ChatFormatting.DARK_PURPLE), false); }
    }

    public static void tick(ServerPlayer player) {
        // Uses the player's own tickCount, so the work runs once per second per player, but
        // players reach it at different game times.
        if (!StoryConfig.conflictsEnabled() || player == null || player.tickCount % 20 != 0 || player.getServer() == null) return;
        MinecraftServer server = player.getServer(); ensureRuntimeServer(server); long now = player.level().getGameTime();
        Long lastCandidateTick = LAST_CANDIDATE_TICK.get(server);
        // The first player to tick at a given game time does the sweep, and players reaching this
        // line later at the same time skip it.
        if (lastCandidateTick == null || lastCandidateTick != now) {
            LAST_CANDIDATE_TICK.put(server, now);
            // Iterates over a copy because entries are removed during the loop.
            for (Map.Entry<Pair, Candidate> entry : new ArrayList<>(CANDIDATES.entrySet())) {
                Pair pair = entry.getKey(); Candidate contact = entry.getValue();
                // 200 ticks (10 seconds) without a hit discards the candidate.
                if (now - contact.lastContact > 200) { CANDIDATES.remove(pair); continue; }
                ServerPlayer first = server.getPlayerList().getPlayer(pair.first), second = server.getPlayerList().getPlayer(pair.second);
                if (first == null || second == null || !eligiblePair(first, second)) { CANDIDATES.remove(pair); continue; }
                // A candidate waits until both sides have landed at least one hit.
                if (contact.firstHit < 0 || contact.secondHit < 0) continue;
                StoryConflictRule rule = matchingRule(first, second); if (rule == null) { CANDIDATES.remove(pair); continue; }
                // The delay is the larger of the config delay and the rule minimum, counted from
                // the later first hit. With a config of 3 s, a rule of 5 s and hits at 1000 and
                // 1040, the conflict starts at tick 1140 or later.
                int requiredSeconds = Math.max(StoryConfig.conflictStartDelaySeconds(), rule.minimumCombatSeconds());
                if (now - Math.max(contact.firstHit, contact.secondHit) >= requiredSeconds * 20L) { start(first, second); CANDIDATES.remove(pair); }
            }
        }
        // Only the conflict's first participant drives the checks below, so they run once per
        // second per conflict instead of twice.
        Conflict conflict = ACTIVE.get(player.getUUID()); if (conflict == null || !conflict.first.equals(player.getUUID())) return;
        ServerPlayer first = player.getServer().getPlayerList().getPlayer(conflict.first), second = player.getServer().getPlayerList().getPlayer(conflict.second);
        if (first == null || second == null) { finish(player.getServer(), conflict, first == null ? conflict.second : conflict.first, "disconnect"); return; }
        // Total is at least 1 to avoid dividing by zero. Scores of 30 and 10 show 75% against 25%;
        // scores of 0 and 0 show 0% against 100%.
        long total = Math.max(1L, (long) conflict.firstScore + conflict.secondScore); int firstPct = (int) Math.round(conflict.firstScore * 100.0 / total);
        String display = name(conflict.firstStory) + " " + firstPct + "%  ⚔  " + (100 - firstPct) + "% " + name(conflict.secondStory);
        SkillFeedback.status(first, Component.literal(display).withStyle(ChatFormatting.LIGHT_PURPLE)); SkillFeedback.status(second, Component.literal(display).withStyle(ChatFormatting.LIGHT_PURPLE));
        first.serverLevel().sendParticles(ParticleTypes.WITCH, first.getX(), first.getY()+1, first.getZ(), 5, .45, .8, .45, .01);
        second.serverLevel().sendParticles(ParticleTypes.ENCHANT, second.getX(), second.getY()+1, second.getZ(), 5, .45, .8, .45, .01);
        // Passing a null winner makes finish fall back to the score leader, so an interruption can
        // still produce a winner.
        if (ScenarioManager.hasActiveScenario(first) || ScenarioManager.hasActiveScenario(second) || WorldScenarioManager.isActiveParticipant(first) || WorldScenarioManager.isActiveParticipant(second)) { finish(player.getServer(), conflict, null, "scenario interruption"); return; }
        if (DomainManager.isInClash(first) || DomainManager.isInClash(second)) { finish(player.getServer(), conflict, null, "Domain Clash interruption"); return; }
        // Zero in outOfRangeSince means in range. After 400 ticks (20 s) continuously beyond the
        // configured distance, the conflict ends as an escape.
        double maximum = StoryConfig.conflictMaxDistance(); if (first.distanceToSqr(second) > maximum * maximum) { if (conflict.outOfRangeSince == 0) conflict.outOfRangeSince = now; if (now - conflict.outOfRangeSince >= 400) finish(player.getServer(), conflict, scoreWinner(conflict), "escape"); } else conflict.outOfRangeSince = 0;
        // finish does nothing for a conflict already removed, so this check is harmless after an
        // escape in the same tick. The combat timeout is tested before the overall time limit.
        if (now - conflict.lastCombat >= StoryConfig.conflictCombatTimeoutSeconds() * 20L) finish(player.getServer(), conflict, scoreWinner(conflict), "combat ended");
        else if (now - conflict.started >= StoryConfig.conflictMaximumDurationSeconds() * 20L) finish(player.getServer(), conflict, scoreWinner(conflict), "time limit");
    }

    /**
     * Skips the candidate phase, but start still requires eligibility, expired cooldowns and a
     * matching rule.
     */
    public static boolean forceStart(ServerPlayer first, ServerPlayer second) { if (first == null || second == null || first == second || first.getServer() == null || first.getServer() != second.getServer()) return false; ensureRuntimeServer(first.getServer()); if (ACTIVE.containsKey(first.getUUID()) || ACTIVE.containsKey(second.getUUID())) return false; return start(first, second); }
    public static String summary(ServerPlayer player) { if (player == null || player.getServer() == null) return "No active Story Conflict"; ensureRuntimeServer(player.getServer()); Conflict c = ACTIVE.get(player.getUUID()); return c == null ? "No active Story Conflict" : name(c.firstStory) + ": " + c.firstScore + " | " + name(c.secondStory) + ": " + c.secondScore; }

    /**
     * The edge (own - enemy) / (own + enemy) lies in [-1, 1] and is scaled by 0.15 and clamped to
     * 0.85–1.15. With scores of 30 and 10 the attacker gets 1.075 and the defender 0.925. Anyone
     * outside a shared conflict gets 1.
     */
    public static double combatMultiplier(ServerPlayer attacker, ServerPlayer target) { if (attacker == null || target == null || attacker.getServer() != target.getServer()) return 1; Conflict c = ACTIVE.get(attacker.getUUID()); if (c == null || !c.includes(target.getUUID())) return 1; long own = attacker.getUUID().equals(c.first) ? c.firstScore : c.secondScore, enemy = attacker.getUUID().equals(c.first) ? c.secondScore : c.firstScore; double edge = (double) (own - enemy) / Math.max(1, own + enemy); return Math.max(.85, Math.min(1.15, 1.0 + edge * .15)); }

    public static boolean isActive(ServerPlayer player) { if (player == null || player.getServer() == null) return false; ensureRuntimeServer(player.getServer()); return ACTIVE.containsKey(player.getUUID()); }

    /**
     * Each side starts with (grade power + 1) * 8 points, for example 24 at power 2. Both UUIDs
     * are put into ACTIVE before scoring, so the conflict is visible to any other caller from then
     * on.
     */
    private static boolean start(ServerPlayer first, ServerPlayer second) {
        if (!eligiblePair(first, second) || ACTIVE.containsKey(first.getUUID()) || ACTIVE.containsKey(second.getUUID())) return false;
        ResourceLocation firstStory = StoryNarrationManager.clashStory(first), secondStory = StoryNarrationManager.clashStory(second);
        StoryConflictRule rule = matchingRule(first, second); if (rule == null) return false;
        long now = first.level().getGameTime(); Conflict conflict = new Conflict(first.getUUID(), second.getUUID(), firstStory, secondStory, rule.id(), now);
        ACTIVE.put(first.getUUID(), conflict); ACTIVE.put(second.getUUID(), conflict);
        addScore(conflict, first.getUUID(), (grade(first, firstStory).power() + 1) * 8);
        addScore(conflict, second.getUUID(), (grade(second, secondStory).power() + 1) * 8);
        StoryNarrationManager.recordClash(first); StoryNarrationManager.recordClash(second);
        String announcement = "The Story “" + name(firstStory) + "” opposes “" + name(secondStory) + ".”";
        first.getServer().getPlayerList().broadcastSystemMessage(Component.literal(announcement).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        first.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, .7f, 1.2f); second.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, .7f, 1.2f); return true;
    }

    /**
     * Removing under conflict.first acts as the once-only guard: a second call for the same
     * conflict returns immediately.
     */
    private static void finish(MinecraftServer server, Conflict conflict, UUID winner, String reason) {
        if (server == null || conflict == null || ACTIVE.remove(conflict.first) == null) return; ACTIVE.remove(conflict.second);
        ServerPlayer first = server.getPlayerList().getPlayer(conflict.first), second = server.getPlayerList().getPlayer(conflict.second);
        // A null winner is replaced by the score leader; a tie leaves it null, which counts as an
        // impasse.
        if (winner == null) winner = scoreWinner(conflict);
        // won is a Boolean where null records a draw; scores are passed from the recorded player's
        // point of view.
        if (first != null) record(first, conflict, winner == null ? null : conflict.first.equals(winner), conflict.firstScore, conflict.secondScore, conflict.second, conflict.secondStory);
        if (second != null) record(second, conflict, winner == null ? null : conflict.second.equals(winner), conflict.secondScore, conflict.firstScore, conflict.first, conflict.firstStory);
        // Start cooldowns are set only if the rule is still registered, and only for players who
        // are online.
        StoryConflictRegistry.get(conflict.rule).ifPresent(rule -> { if (first != null) markConflictCooldown(first, conflict.second, rule.cooldownTicks()); if (second != null) markConflictCooldown(second, conflict.first, rule.cooldownTicks()); });
        // The loser is worked out only when the winner is online; an offline loser stays null.
        ServerPlayer winningPlayer = winner == null ? null : server.getPlayerList().getPlayer(winner), losingPlayer = winningPlayer == null ? null : winner.equals(conflict.first) ? second : first;
        // The reward is limited by a per-rival cooldown, so repeated wins against the same
        // opponent do not keep paying out.
        if (winningPlayer != null && canReward(winningPlayer, winner.equals(conflict.first) ? conflict.second : conflict.first)) { reward(winningPlayer, winner.equals(conflict.first) ? conflict.firstStory : conflict.secondStory); markReward(winningPlayer, winner.equals(conflict.first) ? conflict.second : conflict.first); }
        server.getPlayerList().broadcastSystemMessage(Component.literal("Story Conflict ended (" + reason + "). " + (winningPlayer == null ? "The narratives reached an impasse." : winningPlayer.getGameProfile().getName() + " prevailed.")).withStyle(ChatFormatting.GOLD), false);
        // Triggers the chronicle climax only when the winning story's id is a registered giant
        // story.
        if (winningPlayer != null) for (GiantStoryDefinition giant : GiantStoryRegistry.all()) if (giant.id().equals(winner.equals(conflict.first) ? conflict.firstStory : conflict.secondStory)) GiantStoryChronicle.get(server).climax(winningPlayer, giant.id());
        // 200 ticks matches the 10 seconds in the message.
        if (losingPlayer != null) { ResourceLocation lostStory = winner.equals(conflict.first) ? conflict.secondStory : conflict.firstStory; StoryNarrationManager.suppress(losingPlayer, lostStory, 200L); losingPlayer.sendSystemMessage(Component.literal("[Story Clash] Your defeated Story is suppressed for 10 seconds.").withStyle(ChatFormatting.DARK_PURPLE)); }
        // The conflict has already been removed from ACTIVE, so this event adds no conflict score
        // through onStoryEvent.
        if (losingPlayer != null) StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PLAYER_DAMAGED, losingPlayer).flag("story_conflict_loss", true).build());
    }

    private static void record(ServerPlayer player, Conflict conflict, Boolean won, int own, int other, UUID rival, ResourceLocation rivalStory) {
        // The player's own story is picked by checking which side of the conflict they were on.
        PlayerStoryData data = PlayerStoryData.get(player); ResourceLocation ownStory = player.getUUID().equals(conflict.first) ? conflict.firstStory : conflict.secondStory;
        data.recordConflict(ownStory, rivalStory, rival, won, own, other, player.level().getGameTime()); data.save();
    }

    /**
     * For a giant story, the fragment comes from the winner's completed story that shares a
     * category and has the highest grade power; for any other id it comes from that story itself.
     * If no source is found, nothing is granted.
     */
    private static void reward(ServerPlayer winner, ResourceLocation giantId) {
        GiantStoryDefinition giant = GiantStoryRegistry.get(giantId).orElse(null);
        StoryDefinition source = giant == null ? StoryRegistry.get(giantId).orElse(null) : PlayerStoryData.get(winner).completedStories().stream().map(StoryRegistry::get).flatMap(Optional::stream).filter(story -> !Collections.disjoint(story.categories(), giant.categories())).max(Comparator.comparingInt(story -> story.grade().power())).orElse(null);
        if (source == null) return; PlayerStoryData data = PlayerStoryData.get(winner);
        data.addStoryFragments(source.id(), winner.getUUID(), source.grade(), source.categories(), 1, true); data.save(); StoryEffectManager.reapply(winner);
    }
    /**
     * The reward is allowed once the stored cooldown time for this rival is at or before the
     * current game time.
     */
    private static boolean canReward(ServerPlayer winner, UUID rival) { PlayerStoryData data = PlayerStoryData.get(winner); return data.cooldown("ConflictReward_" + rival) <= winner.level().getGameTime(); }
    private static void markReward(ServerPlayer winner, UUID rival) { PlayerStoryData data = PlayerStoryData.get(winner); data.setCooldown("ConflictReward_" + rival, winner.level().getGameTime() + StoryConfig.sameOpponentRewardCooldownSeconds() * 20L); data.save(); }

    /**
     * Requires the same level, a distance of at most 32 blocks (1024 is 32 squared), neither
     * player in a domain clash, expired start cooldowns in both directions and a matching rule.
     */
    private static boolean eligiblePair(ServerPlayer first, ServerPlayer second) { if (first == null || second == null || first.level() != second.level() || first.distanceToSqr(second) > 1024 || DomainManager.isInClash(first) || DomainManager.isInClash(second)) return false; long now = first.level().getGameTime(); return PlayerStoryData.get(first).cooldown(conflictCooldownKey(second.getUUID())) <= now && PlayerStoryData.get(second).cooldown(conflictCooldownKey(first.getUUID())) <= now && matchingRule(first, second) != null; }

    private static void markConflictCooldown(ServerPlayer player, UUID rival, int ticks) {
        PlayerStoryData data = PlayerStoryData.get(player);
        // Negative tick counts are clamped to 0, which makes the cooldown expire immediately.
        data.setCooldown(conflictCooldownKey(rival), player.level().getGameTime() + Math.max(0, ticks));
        data.save();
    }

    private static String conflictCooldownKey(UUID rival) { return "ConflictStart_" + rival; }

    /**
     * Returns the first rule, in registry order, whose minimum grade both players meet and which
     * opposes their category sets.
     */
    private static StoryConflictRule matchingRule(ServerPlayer first, ServerPlayer second) {
        PlayerStoryData.get(first); PlayerStoryData.get(second);
        ResourceLocation firstId = StoryNarrationManager.clashStory(first), secondId = StoryNarrationManager.clashStory(second);
        // Equal stories never conflict. A null second story passes this check but yields no
        // categories, so it is rejected just below.
        if (firstId == null || firstId.equals(secondId)) return null;
        Set<StoryCategory> a = categories(firstId), b = categories(secondId);
        if (a.isEmpty() || b.isEmpty()) return null;
        for (StoryConflictRule rule : StoryConflictRegistry.all()) if (grade(first, firstId).power() >= rule.minimumGrade().power() && grade(second, secondId).power() >= rule.minimumGrade().power() && rule.opposes(a, b)) return rule;
        return null;
    }
    /**
     * A giant story's categories take precedence over a regular story with the same id; unknown or
     * null ids give an empty set.
     */
    private static Set<StoryCategory> categories(ResourceLocation id) { if (id == null) return Set.of(); GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null); if (giant != null) return giant.categories(); return StoryRegistry.get(id).map(StoryDefinition::categories).orElse(Set.of()); }
    /**
     * A giant story uses the player's own authority grade; an unknown id falls back to HISTORICAL.
     */
    private static StoryGrade grade(ServerPlayer player, ResourceLocation id) { if (GiantStoryRegistry.get(id).isPresent()) return PlayerStoryData.get(player).authorityGrade(id); return StoryRegistry.get(id).map(StoryDefinition::grade).orElse(StoryGrade.HISTORICAL); }

    private static int thematicPoints(StoryEventContext context) {
        ResourceLocation active = StoryNarrationManager.clashStory(context.player()); Set<StoryCategory> themes = categories(active); if (themes.isEmpty()) return 0;
        // base is ceil(max(1, value) / 10), at least 1: a value of 25 gives 3, and a value of 0
        // gives 1.
        StoryEventType type = context.type(); int base = Math.max(1, (int) Math.ceil(Math.max(1.0, context.value()) / 10.0));
        // The first matching branch wins, so a story with several themes earns only the bonus of
        // the earliest one that fits the event.
        if ((themes.contains(StoryCategory.SACRIFICE) || themes.contains(StoryCategory.LEADERSHIP)) && (type == StoryEventType.PLAYER_PROTECTED || type == StoryEventType.PLAYER_HEALED || type == StoryEventType.PLAYER_REVIVED)) return base + 2;
        if ((themes.contains(StoryCategory.DESTRUCTION) || themes.contains(StoryCategory.COMBAT)) && (type == StoryEventType.DAMAGE_DEALT || type == StoryEventType.BLOCK_DESTROYED || type == StoryEventType.ENTITY_KILLED)) return base;
        if (themes.contains(StoryCategory.SURVIVAL) && (type == StoryEventType.FATAL_DAMAGE_SURVIVED || type == StoryEventType.PLAYER_DAMAGED)) return base + 1;
        if (themes.contains(StoryCategory.KNOWLEDGE) && (type == StoryEventType.APPRAISAL_USED || type == StoryEventType.HIDDEN_STAT_REVEALED)) return base + 1;
        if (themes.contains(StoryCategory.DOMAIN) && type == StoryEventType.DOMAIN_BARRIER_BROKEN) return base + 3;
        return 0;
    }
    /**
     * Negative amounts count as 0, sums stop at Integer.MAX_VALUE, and a UUID outside the conflict
     * is ignored.
     */
    private static void addScore(Conflict conflict, UUID player, int amount) { long adjusted = Math.max(0, amount); if (player.equals(conflict.first)) conflict.firstScore = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, conflict.firstScore) + adjusted); else if (player.equals(conflict.second)) conflict.secondScore = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, conflict.secondScore) + adjusted); }
    /**
     * Equal scores give null, which callers treat as an impasse.
     */
    private static UUID scoreWinner(Conflict conflict) { if (conflict.firstScore == conflict.secondScore) return null; return conflict.firstScore > conflict.secondScore ? conflict.first : conflict.second; }
    private static String name(ResourceLocation id) { return StoryNarrationManager.name(id); }

    /**
     * Orders the two UUIDs with compareTo so either argument order produces an equal key.
     */
    private record Pair(UUID first, UUID second) { private static Pair of(UUID a, UUID b) { return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a); } private boolean includes(UUID id) { return first.equals(id) || second.equals(id); } }

    /**
     * -1 in a hit field means that side has not hit yet; lastContact starts at creation time.
     */
    private static final class Candidate { private final long started; private long firstHit = -1, secondHit = -1, lastContact; private Candidate(long started) { this.started = started; this.lastContact = started; } }

    private static final class Conflict {
        private final UUID first, second; private final ResourceLocation firstStory, secondStory, rule;
        /**
         * outOfRangeSince is 0 while in range, and lastCombat starts at the start time so the
         * combat timeout counts from the start.
         */
        private final long started; private long lastCombat, outOfRangeSince; private int firstScore, secondScore;
        private Conflict(UUID first, UUID second, ResourceLocation firstStory, ResourceLocation secondStory, ResourceLocation rule, long started) { this.first = first; this.second = second; this.firstStory = firstStory; this.secondStory = secondStory; this.rule = rule; this.started = started; lastCombat = started; }
        private boolean includes(UUID id) { return first.equals(id) || second.equals(id); }
        /**
         * Returns second for first and first for any other id, including a UUID that is not in the
         * conflict.
         */
        private UUID other(UUID id) { return first.equals(id) ? second : first; }
    }
}
