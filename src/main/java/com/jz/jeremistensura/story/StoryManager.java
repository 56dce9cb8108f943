/*
 * Drives a player's Story progress on the server: matching events advance objectives, and a
 * finished Story grants its fragment, titles and chronicle points, which may then form Giant
 * Stories. It also keeps scenario-grade counters and a per-player combat clock. onEvent calls
 * onStoryCompleted, which ends with checkGiantAvailability, and login and respawn run the same
 * Giant check. LAST_COMBAT is filled by markCombat, read by tick to decide low-health buffs, and
 * emptied on death and logout.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.scenario.Scenario;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class StoryManager {
    /** A hit within this many ticks keeps a player in combat. */
    private static final long COMBAT_TICKS = 200L;
    /**
     * Last game time each player was hit or marked, keyed by UUID; entries are removed only on
     * death and logout.
     */
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();

    private StoryManager() {}

    /** Counts the event toward every unfinished Story whose objectives it matches. */
    static void onEvent(StoryEventContext context) {
        ServerPlayer player = context.player();
        PlayerStoryData data = PlayerStoryData.get(player);
        boolean changed = false;
        for (StoryDefinition story : StoryRegistry.all()) {
            // Stories with no objectives never complete here, and completed ones stop counting.
            if (story.objectives().isEmpty() || data.isCompleted(story.id())) continue;
            boolean advanced = false, done = true;
            for (StoryObjective objective : story.objectives()) {
                int current = data.objectiveProgress(story.id(), objective.key());
                // Each objective rises by at most one per event and stops at its amount.
                if (current < objective.amount() && objective.matches(context)) {
                    data.setObjectiveProgress(story.id(), objective.key(), ++current);
                    advanced = true;
                }
                // done is judged after the increment, so the event that fills the last objective
                // completes the Story; for example, amounts 3 and 1 at progress 3 and 0 become 3
                // and 1, and done stays true.
                if (current < objective.amount()) done = false;
            }
            // Completion is only checked when this event moved something, so an event matching
            // nothing cannot finish a Story.
            if (!advanced) continue;
            changed = true;
            // The rewards are granted only when complete reports true.
            if (done && data.complete(story.id(), player.level().getGameTime())) {
                data.setRelated(story.id(), context.resourceId(), context.relatedId());
                onStoryCompleted(player, data, story);
            }
        }
        // One save covers every Story this event touched.
        if (changed) data.save();
    }

    /** Grants what a completed Story gives: one fragment of it, its titles and chronicle points. */
    public static void onStoryCompleted(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        if (player == null || data == null || story == null) return;
        data.addStoryFragments(story.id(), player.getUUID(), story.grade(), story.categories(), 1, false);
        data.addCounter("StoriesCompleted", 1);
        Component message = Component.literal("[Story] " + player.getGameProfile().getName() + " completed the "
                + display(story.grade()) + " Story '" + story.name() + "'.").withStyle(ChatFormatting.GOLD);
        // Grades from LEGENDARY up are announced to every player; lower grades, or a player with
        // no server, tell only the player.
        if (story.grade().power() >= StoryGrade.LEGENDARY.power() && player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(message, false);
        } else {
            player.sendSystemMessage(message);
        }
        for (StoryTitleDefinition title : StoryTitleRegistry.all()) {
            // A title is announced only when unlockTitle reports true, so one already held stays
            // silent.
            if (story.id().equals(title.story()) && data.unlockTitle(title.id())) {
                player.sendSystemMessage(Component.literal("[Story] Title earned: " + title.name()).withStyle(ChatFormatting.AQUA));
            }
        }
        data.save();
        GiantStoryChronicle.onStoryCompleted(player, story);
        StoryEffectManager.reapply(player);
        // Runs last, after the chronicle has counted this Story, so a climax it just reached can
        // form a Giant Story at once.
        checkGiantAvailability(player);
    }

    /**
     * Forms every Giant Story whose chronicle has reached its climax with enough contributors.
     * A holder with at least half of the chronicle's points holds it at its origin grade, others one
     * grade lower.
     */
    public static void checkGiantAvailability(ServerPlayer player) {
        if (player == null || player.getServer() == null || !FeatureConfig.giantStoriesEnabled()) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        GiantStoryChronicle chronicle = GiantStoryChronicle.get(player.getServer());
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            // An awakened Giant Story is skipped, so each one forms at most once per player.
            if (data.isGiantAwakened(giant.id()) || !GiantStoryChronicle.canForm(player, giant)) continue;
            StoryGrade origin = giant.originGrade().storyGrade();
            // Example: an origin of MYTHICAL with a 30.0 share gives QUASI_MYTHICAL, while a 50.0
            // share keeps MYTHICAL; an origin of power 0 has no grade below it and is kept.
            StoryGrade authority = chronicle.share(player, giant.id()) >= 50.0D || origin.power() == 0
                    ? origin : StoryGrade.values()[origin.power() - 1];
            data.awakenGiant(giant.id(), authority);
            data.save();
            chronicle.recognize(player, giant.id());
            player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[Giant Story] '" + giant.name()
                    + "' has formed. " + player.getGameProfile().getName() + " holds it with " + display(authority)
                    + " authority.").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
            StoryEffectManager.reapply(player);
        }
    }

    /**
     * True when the scenario grade is at least two grades above the highest World Scenario grade
     * the player has cleared before (F when none).
     */
    public static boolean isTwoGradesAboveNormal(ServerPlayer player, String grade) {
        int level = gradeLevel(grade);
        if (player == null || level < 0) return false;
        // The counter stores level plus one, so 0 means none cleared. Example: a highest cleared
        // level of 3 is stored as 4, normal is 3, and only levels of 5 or more count; with none
        // cleared, normal is 0 and level 2 is enough.
        int normal = Math.max(0, PlayerStoryData.get(player).counter("HighestScenarioGrade") - 1);
        return level >= normal + 2;
    }

    public static void onGlobalScenarioCompletion(ServerPlayer player, String grade) {
        if (player == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        int level = gradeLevel(grade);
        // An unknown grade gives level -1, stored as 0, which cannot raise a counter already at 0
        // or above; it still counts toward GlobalScenariosCompleted.
        if (level + 1 > data.counter("HighestScenarioGrade")) data.setCounter("HighestScenarioGrade", level + 1);
        data.addCounter("GlobalScenariosCompleted", 1);
        data.save();
    }

    public static void markCombat(ServerPlayer player) {
        if (player != null) LAST_COMBAT.put(player.getUUID(), player.level().getGameTime());
    }

    public static void onDamaged(ServerPlayer player) {
        markCombat(player);
    }

    /** A blow that should have killed the player was survived. */
    public static void recordFatalSurvival(ServerPlayer player, Entity source) {
        if (player == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        data.addCounter("FatalSurvivals", 1);
        data.save();
        StoryEffectManager.onFatalSurvival(player);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.FATAL_DAMAGE_SURVIVED, player).source(source).build());
    }

    public static void onActualDeath(ServerPlayer player) {
        if (player == null) return;
        // Dropping the combat time keeps low-health buffs from carrying past the death.
        LAST_COMBAT.remove(player.getUUID());
        StoryNarrationManager.clear(player);
        StoryEffectManager.clearTransient(player);
    }

    public static void onLoginOrRespawn(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        StoryEffectManager.reapply(player);
        GiantStoryChronicle.migrateOwned(player);
        checkGiantAvailability(player);
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null) return;
        LAST_COMBAT.remove(player.getUUID());
        StoryNarrationManager.clear(player);
        StoryEffectManager.clearTransient(player);
    }

    /** Every tick: narration upkeep; once a second: regeneration-type effects and, in combat, low-health buffs. */
    public static void tick(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        StoryNarrationManager.tick(player);
        // At 20 ticks a second, only every twentieth tick of the player's own counter goes on.
        if (player.tickCount % 20 != 0) return;
        StoryEffectManager.tickSpecialEffects(player);
        Long last = LAST_COMBAT.get(player.getUUID());
        long now = player.level().getGameTime();
        // Example: a hit at game time 1000 keeps combat through 1200 but not at 1201; now >= last
        // keeps a stored time ahead of the clock from counting.
        if (last != null && now >= last && now - last <= COMBAT_TICKS) StoryEffectManager.tickLowHealth(player);
    }

    /** Scenario grade level (F 0 .. Mythical 9) of a grade name, -1 when unknown. */
    private static int gradeLevel(String grade) {
        if (grade == null) return -1;
        try {
            return Scenario.Difficulty.valueOf(grade.trim().toUpperCase(Locale.ROOT)).level;
        } catch (IllegalArgumentException exception) {
            return -1;
        }
    }

    static String display(StoryGrade grade) {
        // Example: QUASI_MYTHICAL becomes quasi-mythical and then Quasi-mythical.
        String lower = grade.name().toLowerCase(Locale.ROOT).replace('_', '-');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
