/*
 * Tracks which of a player's stories are currently "narrating" and picks new ones when story
 * events arrive. onEvent maps the event type to themes, scores the player's completed stories and
 * awakened giant stories against them with relevance, and hands the best of each kind to activate.
 * Active narrations and suppressions live only in the two static maps keyed by player UUID;
 * readers filter by game time, while tick, activate and suppress prune entries. Every change to
 * the active set is followed by StoryEffectManager.reapply. The natural-narration and clash
 * counters kept in PlayerStoryData feed tryUnlock, which grants the STORY_CONTROL skill once all
 * thresholds are met.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class StoryNarrationManager {
    private StoryNarrationManager() {}

    /**
     * strength holds the relevance score at activation, and expiresAt is the game tick from which
     * the entry counts as ended. Expired entries can stay in the list until the next prune, so
     * every reader must also check expiresAt > now.
     */
    private record Narration(ResourceLocation id, boolean giant, double strength, long expiresAt) {}

    /**
     * Per-player list of narrations, ordinary and giant mixed. The map is a plain HashMap held in
     * memory only, so nothing here survives a server restart.
     */
    private static final Map<UUID, List<Narration>> ACTIVE = new HashMap<>();
    /**
     * Per-player map from story id to the game tick until which that story may neither start
     * narrating nor be picked for a clash.
     */
    private static final Map<UUID, Map<ResourceLocation, Long>> SUPPRESSED = new HashMap<>();
    private static MinecraftServer runtimeServer;

    /**
     * When a MinecraftServer object other than the remembered one is passed, both maps are wiped
     * so entries from the earlier server are dropped. Only onEvent and tick call this; the query
     * methods read the maps as they are.
     */
    private static void server(MinecraftServer server) {
        if (server != null && runtimeServer != server) {
            ACTIVE.clear();
            SUPPRESSED.clear();
            runtimeServer = server;
        }
    }

    public static boolean hasControl(ServerPlayer player) {
        return player != null && SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.STORY_CONTROL.get()).isPresent();
    }

    public static int naturalCount(ServerPlayer player) {
        return PlayerStoryData.get(player).counter("NaturalNarrations");
    }

    public static int clashCount(ServerPlayer player) {
        return PlayerStoryData.get(player).counter("NarrativeClashesExperienced");
    }

    /**
     * Event types not listed here get an empty set, which makes onEvent return before scoring
     * anything.
     */
    static Set<StoryCategory> themes(StoryEventType type) {
        return switch (type) {
            case PLAYER_KILLED, ENTITY_KILLED, DAMAGE_DEALT, SHP_DAMAGE_DEALT -> EnumSet.of(
                    StoryCategory.COMBAT, StoryCategory.DESTRUCTION, StoryCategory.MONSTER);
            case BOSS_KILLED -> EnumSet.of(StoryCategory.COMBAT, StoryCategory.MONSTER, StoryCategory.SCENARIO);
            case FATAL_DAMAGE_SURVIVED, PLAYER_DAMAGED, PLAYER_HEALED, SHP_HEALED -> EnumSet.of(
                    StoryCategory.SURVIVAL, StoryCategory.MIRACLE);
            case PLAYER_PROTECTED, PLAYER_REVIVED -> EnumSet.of(
                    StoryCategory.SACRIFICE, StoryCategory.LEADERSHIP, StoryCategory.SURVIVAL);
            case SCENARIO_COMPLETED, SCENARIO_FAILED -> EnumSet.of(
                    StoryCategory.SCENARIO, StoryCategory.LEADERSHIP, StoryCategory.SURVIVAL);
            case DOMAIN_CLASH_WON, DOMAIN_CLASH_LOST, DOMAIN_OPENED, DOMAIN_BARRIER_BROKEN -> EnumSet.of(
                    StoryCategory.DOMAIN, StoryCategory.LAW, StoryCategory.COMBAT);
            case SPONSOR_SUMMONED, SPONSOR_FAVOR_GAINED -> EnumSet.of(StoryCategory.SPONSOR, StoryCategory.DIVINITY);
            case REGRESSION -> EnumSet.of(StoryCategory.REGRESSION, StoryCategory.TIME);
            case BLOCK_PLACED, ITEM_CRAFTED -> EnumSet.of(StoryCategory.CREATION, StoryCategory.KNOWLEDGE);
            case BLOCK_DESTROYED -> EnumSet.of(StoryCategory.DESTRUCTION, StoryCategory.COMBAT);
            case CONTRACT_ACCEPTED -> EnumSet.of(StoryCategory.LEADERSHIP, StoryCategory.SPONSOR, StoryCategory.LAW);
            case CONTRACT_BROKEN, SPONSOR_REJECTED -> EnumSet.of(StoryCategory.BETRAYAL, StoryCategory.LAW);
            case SKILL_OBTAINED, SKILL_MASTERED -> EnumSet.of(StoryCategory.KNOWLEDGE, StoryCategory.CREATION);
            case SCENARIO_HOSTED -> EnumSet.of(StoryCategory.DOKKAEBI, StoryCategory.SCENARIO, StoryCategory.LEADERSHIP);
            case TRUE_HERO_AWAKENED, TRUE_DEMON_LORD_AWAKENED -> EnumSet.of(StoryCategory.DIVINITY, StoryCategory.MIRACLE);
            case APPRAISAL_USED, HIDDEN_STAT_REVEALED -> EnumSet.of(StoryCategory.KNOWLEDGE);
            case PROBABILITY_SPENT -> EnumSet.of(StoryCategory.DIVINITY, StoryCategory.LAW);
            default -> Set.of();
        };
    }

    public static void onEvent(StoryEventContext context) {
        // Natural narration needs both the config switch and an active paid service for the
        // player; otherwise events are ignored entirely.
        if (context == null || context.player() == null || !StoryConfig.naturalNarrationEnabled()) return;
        ServerPlayer player = context.player();
        if (!PaidServiceManager.isActive(player)) return;
        Set<StoryCategory> themes = themes(context.type());
        if (themes.isEmpty() || player.getServer() == null) return;
        server(player.getServer());

        PlayerStoryData data = PlayerStoryData.get(player);
        long now = player.level().getGameTime();
        StoryDefinition best = null;
        double bestScore = 0;
        List<Narration> current = ACTIVE.getOrDefault(player.getUUID(), List.of());
        // Both flags are computed from the list as it was before this event, so an ordinary
        // activation below cannot block the giant pass in the same call.
        boolean ordinaryActive = current.stream().anyMatch(n -> !n.giant && n.expiresAt > now);
        boolean giantActive = current.stream().anyMatch(n -> n.giant && n.expiresAt > now);
        // While any unexpired ordinary narration exists, the loop runs over an empty set, so at
        // most one ordinary story narrates at a time.
        for (ResourceLocation id : ordinaryActive ? Set.<ResourceLocation>of() : data.completedStories()) {
            StoryDefinition story = StoryRegistry.get(id).orElse(null);
            // A candidate is skipped if the player holds no fragments of it, its "Narration_"
            // cooldown (set in activate) has not passed, it is already active, or it is
            // suppressed.
            if (story == null || data.fragmentCount(id) <= 0 || data.cooldown("Narration_" + id) > now
                    || isActive(player, id) || isSuppressed(player, id)) continue;
            double score = relevance(story.categories(), data.relatedEntity(id), data.relatedScenario(id), themes, context);
            // bestScore starts at 0, so a story scoring 0 is never chosen. Equal scores go to the
            // higher grade power; otherwise the first story met wins.
            if (score > bestScore || (score == bestScore && best != null && story.grade().power() > best.grade().power())) {
                best = story; bestScore = score;
            }
        }
        // relevance returns either 0 or at least 0.6, so every story that shares a theme with the
        // event passes this 0.5 check.
        if (best != null && bestScore >= 0.5) {
            activate(player, data, best.id(), false, bestScore, now, best.name());
        }

        // Giant stories are scored without an origin entity or scenario, so their score tops out
        // at 0.9 (0.8 + 0.1). On equal scores the first one iterated is kept.
        if (FeatureConfig.giantStoriesEnabled() && !giantActive) {
            GiantStoryDefinition bestGiant = null;
            double bestGiantScore = 0.0;
            for (ResourceLocation id : data.awakenedGiantStories()) {
                GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
                if (giant == null || data.cooldown("Narration_" + id) > now
                        || isActive(player, id) || isSuppressed(player, id)) continue;
                double score = relevance(giant.categories(), null, null, themes, context);
                if (score > bestGiantScore) {
                    bestGiant = giant; bestGiantScore = score;
                }
            }
            if (bestGiant != null && bestGiantScore >= 0.5) {
                activate(player, data, bestGiant.id(), true, bestGiantScore, now, bestGiant.name());
            }
        }
    }

    /**
     * Score is 0.60 for one shared category and 0.80 for two or more. Each origin match adds 0.20,
     * and boss kills or surviving fatal damage add 0.10, capped at 1.0. Example: BOSS_KILLED
     * against a story with categories {MONSTER} and a matching origin entity gives 0.60 + 0.20 +
     * 0.10 = 0.90.
     */
    private static double relevance(Set<StoryCategory> categories, ResourceLocation originEntity,
                                    ResourceLocation originScenario, Set<StoryCategory> themes, StoryEventContext event) {
        int matches = 0;
        for (StoryCategory theme : themes) if (categories.contains(theme)) matches++;
        if (matches == 0) return 0.0;
        double score = matches >= 2 ? 0.80 : 0.60;
        if (originEntity != null && originEntity.equals(event.resourceId())) score += 0.20;
        if (originScenario != null && originScenario.equals(event.relatedId())) score += 0.20;
        if (event.type() == StoryEventType.BOSS_KILLED || event.type() == StoryEventType.FATAL_DAMAGE_SURVIVED) score += 0.10;
        return Math.min(1.0, score);
    }

    /**
     * Durations come from config in seconds and are converted at 20 ticks per second. For example,
     * a 30-second duration at tick 1000 gives expiresAt 1600. The cooldown key matches the one
     * onEvent checks.
     */
    private static void activate(ServerPlayer player, PlayerStoryData data, ResourceLocation id, boolean giant,
                                 double score, long now, String name) {
        List<Narration> active = ACTIVE.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>());
        // Expired entries of this player are pruned here as well as in tick, so the list does not
        // grow between ticks.
        active.removeIf(n -> n.expiresAt <= now);
        active.add(new Narration(id, giant, score, now + StoryConfig.narrationDurationSeconds() * 20L));
        data.setCooldown("Narration_" + id, now + StoryConfig.narrationCooldownSeconds() * 20L);
        // The counter is saved before tryUnlock runs, so this activation can be the one that
        // reaches the unlock threshold.
        data.addCounter("NaturalNarrations", 1);
        data.save();
        StoryEffectManager.reapply(player);
        // Passing true shows the text in the action bar rather than chat. Giant stories are purple
        // and use a lower page-turn pitch.
        player.displayClientMessage(Component.literal("[Story] '" + name + "' has begun its storytelling!")
                .withStyle(giant ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GOLD), true);
        player.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.65f, giant ? 0.7f : 1.15f);
        tryUnlock(player);
    }

    public static void tick(ServerPlayer player) {
        // This only does work on every 20th tick of the player's own tickCount, so an entry can
        // outlive its expiry by up to 19 ticks here, although readers already ignore it.
        if (player == null || player.getServer() == null || player.tickCount % 20 != 0) return;
        server(player.getServer());
        long now = player.level().getGameTime();
        List<Narration> active = ACTIVE.get(player.getUUID());
        // Turning natural narration off in config wipes all of the player's active narrations at
        // the next check, expired or not.
        boolean changed = active != null && active.removeIf(
                n -> n.expiresAt <= now || !StoryConfig.naturalNarrationEnabled());
        // Empty per-player containers are removed so the maps only hold players with live state.
        if (active != null && active.isEmpty()) ACTIVE.remove(player.getUUID());
        Map<ResourceLocation, Long> suppressed = SUPPRESSED.get(player.getUUID());
        if (suppressed != null) {
            changed |= suppressed.entrySet().removeIf(e -> e.getValue() <= now);
            if (suppressed.isEmpty()) SUPPRESSED.remove(player.getUUID());
        }
        // Effects are recomputed only when something was actually removed.
        if (changed) StoryEffectManager.reapply(player);
    }

    /** Drops all transient narration and suppression state held for the player. */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        // Effects are reapplied only if the player had any entry in either map.
        boolean changed = ACTIVE.remove(player.getUUID()) != null;
        changed |= SUPPRESSED.remove(player.getUUID()) != null;
        if (changed) StoryEffectManager.reapply(player);
    }

    public static void suppress(ServerPlayer player, ResourceLocation id, long ticks) {
        if (player == null || id == null) return;
        SUPPRESSED.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .put(id, player.level().getGameTime() + Math.max(1L, ticks));
        List<Narration> active = ACTIVE.get(player.getUUID());
        // All entries with this id are dropped, giant or ordinary, so the story stops narrating
        // immediately rather than at its expiry.
        if (active != null) active.removeIf(n -> n.id.equals(id));
        StoryEffectManager.reapply(player);
    }

    public static boolean isSuppressed(ServerPlayer player, ResourceLocation id) {
        // A missing entry defaults to tick 0, which never exceeds a game time of 0 or more, so
        // unknown ids count as not suppressed.
        return player != null && id != null && SUPPRESSED.getOrDefault(
                player.getUUID(), Map.of()).getOrDefault(id, 0L) > player.level().getGameTime();
    }

    public static boolean isActive(ServerPlayer player, ResourceLocation id) {
        if (id == null || player == null) return false;
        List<Narration> active = ACTIVE.get(player.getUUID());
        long now = player.level().getGameTime();
        return active != null && active.stream().anyMatch(n -> n.id.equals(id) && n.expiresAt > now);
    }

    public static List<ResourceLocation> ordinary(ServerPlayer player) {
        if (player == null) return List.of();
        List<Narration> active = ACTIVE.get(player.getUUID());
        if (active == null) return List.of();
        long now = player.level().getGameTime();
        // distinct collapses repeated ids, since an entry for a story can still sit in the list
        // alongside a newer one for the same id.
        return active.stream().filter(n -> !n.giant && n.expiresAt > now).map(Narration::id).distinct().toList();
    }

    public static double strength(ServerPlayer player, ResourceLocation id) {
        if (player == null || id == null) return 0.0;
        List<Narration> active = ACTIVE.get(player.getUUID());
        if (active == null) return 0.0;
        long now = player.level().getGameTime();
        // When several unexpired entries share the id, the strongest wins; with none, the result
        // is 0.0.
        return active.stream().filter(n -> n.id.equals(id) && n.expiresAt > now)
                .mapToDouble(Narration::strength).max().orElse(0.0);
    }

    public static ResourceLocation giant(ServerPlayer player) {
        if (player == null) return null;
        List<Narration> active = ACTIVE.get(player.getUUID());
        if (active == null) return null;
        long now = player.level().getGameTime();
        // Returns the strongest unexpired giant narration, or null when none is active.
        return active.stream().filter(n -> n.giant && n.expiresAt > now)
                .max(Comparator.comparingDouble(Narration::strength))
                .map(Narration::id).orElse(null);
    }

    /** Picks the player's story for a narrative clash: equipped stories first when controlled, then active narrations. */
    public static ResourceLocation clashStory(ServerPlayer player) {
        if (player == null) return null;
        PlayerStoryData data = PlayerStoryData.get(player);
        // With control, equipped stories are tried in order: giant, then majors, then minors.
        // These need not be narrating; the first one not suppressed wins.
        if (hasControl(player)) {
            if (data.equippedGiant() != null && !isSuppressed(player, data.equippedGiant()))
                return data.equippedGiant();
            for (ResourceLocation id : data.equippedMajor()) if (!isSuppressed(player, id)) return id;
            for (ResourceLocation id : data.equippedMinor()) if (!isSuppressed(player, id)) return id;
        }
        // The fallback order is the strongest active giant, then the active ordinary ones in list
        // order.
        ResourceLocation giant = giant(player);
        if (giant != null && !isSuppressed(player, giant)) return giant;
        for (ResourceLocation id : ordinary(player)) if (!isSuppressed(player, id)) return id;
        return null;
    }

    public static boolean isGiant(ResourceLocation id) {
        // This looks only in the giant registry, so an ordinary story id gives false.
        return id != null && GiantStoryRegistry.get(id).isPresent();
    }

    public static String name(ResourceLocation id) {
        if (id == null) return "Unknown Story";
        // The giant registry is tried first, then the ordinary one, and finally the raw id string.
        return GiantStoryRegistry.get(id).map(GiantStoryDefinition::name)
                .orElseGet(() -> StoryRegistry.get(id).map(StoryDefinition::name).orElse(id.toString()));
    }

    public static void recordClash(ServerPlayer player) {
        if (player == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        // The counter is saved before tryUnlock checks it, the same order as in activate.
        data.addCounter("NarrativeClashesExperienced", 1);
        data.save();
        tryUnlock(player);
    }

    public static void tryUnlock(ServerPlayer player) {
        // Players who already have the skill return at once, so calls from activate and
        // recordClash after unlocking cost little.
        if (player == null || hasControl(player)) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        // Counts as powerful with any awakened giant story, or with a completed story whose grade
        // power is at least LEGENDARY's. Ids not in the registry are skipped by the flatMap.
        boolean powerful = !data.awakenedGiantStories().isEmpty() || data.completedStories().stream()
                .map(StoryRegistry::get).flatMap(Optional::stream)
                .anyMatch(s -> s.grade().power() >= StoryGrade.LEGENDARY.power());
        if (!powerful || data.counter("NaturalNarrations") < StoryConfig.controlNarrationsRequired()
                || data.counter("NarrativeClashesExperienced") < StoryConfig.controlClashesRequired()) return;
        // The earned flag is saved before learnSkill, so it is set even if learning the skill does
        // not succeed.
        data.setCounter("StoryControlEarned", 1);
        data.save();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // The storage is marked dirty and the message sent only when learnSkill reports success.
        if (storage.learnSkill((ManasSkill) ModSkills.STORY_CONTROL.get())) {
            storage.markDirty();
            player.sendSystemMessage(Component.literal("[Story Control] You can now consciously equip your Stories.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
