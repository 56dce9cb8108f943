/*
 * Keeps each player's Constellation or Demon King awakening in a sub-compound of the player's
 * persistent NBT, and decides when a player may start, finish, switch or lose it.
 * awakenConstellation and awakenDemonKing check world, race and sponsor gates plus Story,
 * fragment, kill and EP counts before handing off to CosmicAwakeningTrialManager;
 * finishTrialAwakening and evolveRaceAfterTrial are the package-level steps that complete a trial.
 * Every change follows a read-copy, edit, save cycle on that compound, so later steps re-read it
 * after anything else may have saved. tick re-applies the EP bonus, aura skill, legacy keys, grade
 * notices and Demon King rank, while the kill, death and reset hooks feed and clear the progress
 * counters.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.constellation.CosmicStigmaAuthority;
import com.jz.jeremistensura.gui.CosmicAwakeningMenus;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.CosmicPlayerRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.race.TranscendentRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Authoritative cosmic-awakening state, progression requirements, grading and modifier handling.
 */
public final class CosmicAwakeningManager {
    /**
     * NBT keys for the awakening state; persisted and save keep each of them inside the
     * PlayerPersisted sub-compound of the player's persistent data, so renaming a key orphans
     * values already saved under the old name.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ALIGNMENT = "JeremisCosmicAlignment";
    private static final String MODIFIER = "JeremisCosmicModifier";
    private static final String NOTICE_GRADE = "JeremisCosmicNoticeGrade";
    private static final String EARLY_MODIFIER_USED = "JeremisCosmicEarlyModifierUsed";
    private static final String MYTHICAL_REROLL = "JeremisCosmicMythicalModifierReroll";
    private static final String DEMON_KILL_STREAK = "JeremisDemonKingFiveMillionKillStreak";

    /**
     * Manual progress overrides and bookkeeping flags. The four Story and fragment override keys
     * are only present after editProgress writes them, and awaken and onCharacterReset remove them
     * through clearProgressOverrides; the sponsor and EP-bonus flags outlive a plain
     * clearAwakening.
     */
    private static final String COMPLETED_STORY_PROGRESS = "JeremisConstellationCompletedStoryProgress";
    private static final String LEGENDARY_STORY_PROGRESS = "JeremisConstellationLegendaryStoryProgress";
    private static final String MYTHICAL_STORY_PROGRESS = "JeremisConstellationMythicalStoryProgress";
    private static final String FOREIGN_FRAGMENT_PROGRESS = "JeremisCosmicForeignFragmentProgress";
    private static final String AWAKENED_FROM_PLAYER = "JeremisCosmicPlayerLineage";
    private static final String EP_BONUS_GUARD = "JeremisCosmicEpBonusGuard";
    private static final String PREVIOUS_SPONSOR = "JeremisCosmicPreviousSponsor";
    private static final String COSMIC_EP_TRIPLED = "JeremisCosmicEpTripled";
    private static final String RESET_OLD_SPONSOR_IGNORED = "JeremisCosmicResetOlderSponsorIgnored";

    /**
     * Thresholds read by Requirements, grade and recordEligibleKill. EP figures are compared with
     * maximum EP, and a previous sponsor adds FORMER_SPONSOR_EP_PENALTY to either awakening, e.g.
     * 5,000,000 + 2,500,000 = 7,500,000 for a Constellation.
     */
    public static final double COSMIC_EP_CAPACITY_MULTIPLIER = 3.0D;
    public static final double COSMIC_SCENARIO_EP_MULTIPLIER = 1.5D;
    public static final int REQUIRED_COMPLETED_STORIES = 50;
    public static final int REQUIRED_LEGENDARY_STORIES = 10;
    public static final int REQUIRED_MYTHICAL_STORIES = 3;
    public static final int CONSTELLATION_KILLS = 3;
    public static final double CONSTELLATION_EP = 5_000_000.0D;
    public static final double FORMER_SPONSOR_EP_PENALTY = 2_500_000.0D;
    public static final double DEMON_KING_EP = 7_500_000.0D;
    public static final double NARRATIVE_EP = 50_000_000.0D;
    public static final double MYTHICAL_EP = 125_000_000.0D;
    public static final int CONSTELLATION_FRAGMENTS = 0;
    public static final int DEMON_KING_FRAGMENTS = 25;
    public static final int DEMON_KING_KILLS = 5;
    public static final double DEMON_KING_VICTIM_EP = 3_000_000.0D;

    /**
     * Category sets used by requirements to tally good and evil Stories; a Story counts once per
     * set if any of its categories is in it, so one tagged SACRIFICE and BETRAYAL raises both
     * tallies, which convertByMorality compares.
     */
    private static final Set<StoryCategory> EVIL = EnumSet.of(StoryCategory.BETRAYAL,
            StoryCategory.DESTRUCTION, StoryCategory.MONSTER);
    private static final Set<StoryCategory> GOOD = EnumSet.of(StoryCategory.SACRIFICE,
            StoryCategory.LEADERSHIP, StoryCategory.DIVINITY, StoryCategory.MIRACLE, StoryCategory.LAW);

    /**
     * Word lists for generateModifier; each alignment draws one prefix and one suffix from its own
     * pair of six-entry lists, giving 36 phrase combinations per side before the four-digit sigil
     * is appended.
     */
    private static final String[] CONSTELLATION_PREFIX = {"Witness of", "Chronicler of", "Guardian of",
            "Reader of", "Architect of", "Pilgrim of"};
    private static final String[] CONSTELLATION_SUFFIX = {"the Unwritten Ending", "the Starlit Archive",
            "Tomorrow's Fable", "the Last Page", "the Azure Firmament", "the Unbroken Narrative"};
    private static final String[] DEMON_PREFIX = {"Tyrant of", "Devourer of", "Calamity of", "Sovereign of",
            "Executioner of", "Usurper of"};
    private static final String[] DEMON_SUFFIX = {"the Ruined Epilogue", "the Blackened Chronicle",
            "Fallen Stars", "the Final Scenario", "the Crimson Abyss", "the Broken Stream"};

    private CosmicAwakeningManager() {
    }

    /**
     * The constant names are what awaken and switchAlignment store under ALIGNMENT and what
     * alignment parses back, so renaming a constant makes saved players read as NONE; display is
     * only used in chat text.
     */
    public enum Alignment {
        NONE("Unawakened"),
        CONSTELLATION("Constellation"),
        DEMON_KING("Demon King");

        private final String display;

        Alignment(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    /**
     * Level numbers are persisted as NOTICE_GRADE and mirrored into the legacy rank keys, and tick
     * compares them to detect advancement, so they must keep rising in the order NONE, HISTORICAL,
     * NARRATIVE, MYTHICAL.
     */
    public enum Grade {
        NONE(0, "Unranked"),
        HISTORICAL(1, "Historical-grade"),
        NARRATIVE(2, "Narrative-grade"),
        MYTHICAL(3, "Mythical-grade");

        private final int level;
        private final String display;

        Grade(int level, String display) {
            this.level = level;
            this.display = display;
        }

        public int level() {
            return level;
        }

        public String display() {
            return display;
        }
    }


    /**
     * Sets the sponsor-history flag that adds the EP penalty. It returns early only when the flag
     * is set and no reset marker is present; otherwise it sets the flag and drops the marker, so
     * after a character reset an explicit call re-enables sponsor history.
     */
    public static void markPreviousSponsor(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = persisted(player);
        if (data.getBoolean(PREVIOUS_SPONSOR) && !data.getBoolean(RESET_OLD_SPONSOR_IGNORED)) return;
        data.putBoolean(PREVIOUS_SPONSOR, true);
        data.remove(RESET_OLD_SPONSOR_IGNORED);
        save(player, data);
    }

    /**
     * A player counts as sponsored through either a current NPC sponsor or a permanent sponsor
     * record kept by RegressorCommand.
     */
    private static boolean hasActiveSponsor(ServerPlayer player) {
        return NpcSponsorManager.sponsor(player).isPresent()
                || RegressorCommand.hasPermanentSponsorRecord(player);
    }

    /**
     * True when the sponsor-history flag is stored, or when a sponsor is active and no character
     * reset has asked for older sponsorship to be ignored. After onCharacterReset a still-active
     * sponsor therefore adds no penalty until markPreviousSponsor runs again.
     */
    public static boolean previouslySponsored(ServerPlayer player) {
        return player != null && (persisted(player).getBoolean(PREVIOUS_SPONSOR)
                || (!persisted(player).getBoolean(RESET_OLD_SPONSOR_IGNORED) && hasActiveSponsor(player)));
    }

    /**
     * Raises maximum and current EP once per character after awakening, toward targets computed by
     * CosmicEpPayoutMath from the live values and the values captured when the trial began. Three
     * stored markers guard it: COSMIC_EP_TRIPLED once it succeeded, an in-progress flag saved
     * before any EP change, and a retry time that spaces failed attempts. tick calls it
     * repeatedly, so a failure simply retries; clearAwakening keeps COSMIC_EP_TRIPLED, so
     * re-awakening pays nothing until a character reset.
     */
    private static void applyInitialCosmicEpBoost(ServerPlayer player) {
        if (player == null || !isAwakened(player)) return;
        CompoundTag data = persisted(player);
        if (data.getBoolean(COSMIC_EP_TRIPLED) || data.getBoolean("JeremisCosmicEpApplying")) return;
        long now = player.level().getGameTime();
        // A failed attempt stores now + 100 game ticks; until that time passes each call returns
        // here without touching EP.
        if (data.contains("JeremisCosmicEpRetryAfter") && now < data.getLong("JeremisCosmicEpRetryAfter")) return;

        double beforeBase = EnergyHelper.getBaseMaxEP(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double beforeCurrent = existence.getEP();
        // Values recorded when the trial started; fall back to the present values if missing.
        double gainedBase = CosmicAwakeningTrialManager.initialBaseEp(player);
        double gainedCurrent = CosmicAwakeningTrialManager.initialCurrentEp(player);
        if (!Double.isFinite(gainedBase)) gainedBase = beforeBase;
        if (!Double.isFinite(gainedCurrent)) gainedCurrent = beforeCurrent;
        // Targets from the first attempt are stored and reused, so a retry aims at the same
        // figures even after a partial attempt has already moved base or current EP.
        double wantedBase = CosmicEpPayoutMath.targetMaximum(beforeBase, gainedBase);
        double wantedCurrent = CosmicEpPayoutMath.targetCurrent(beforeCurrent, gainedCurrent);
        if (data.contains("JeremisCosmicEpTargetBase", 6)
                && data.contains("JeremisCosmicEpTargetCurrent", 6)) {
            wantedBase = data.getDouble("JeremisCosmicEpTargetBase");
            wantedCurrent = data.getDouble("JeremisCosmicEpTargetCurrent");
        } else {
            data.putDouble("JeremisCosmicEpTargetBase", wantedBase);
            data.putDouble("JeremisCosmicEpTargetCurrent", wantedCurrent);
        }
        // Any negative or non-finite figure aborts before the in-progress flag is written; the
        // targets put above are then dropped with this unsaved copy and recomputed on the next
        // call.
        if (!Double.isFinite(beforeBase) || !Double.isFinite(beforeCurrent)
                || beforeBase < 0.0D || beforeCurrent < 0.0D
                || !Double.isFinite(wantedBase) || !Double.isFinite(wantedCurrent)
                || wantedBase < 0.0D || wantedCurrent < 0.0D) return;
        // The flag is saved before EP changes, so any call made while it is stored returns at the
        // guard above instead of starting a second payout.
        data.putBoolean("JeremisCosmicEpApplying", true);
        save(player, data);
        boolean applied = false;
        try {
            // Base maximum is never lowered by this step: setBaseMaxEP runs only when the target
            // exceeds the current base by more than the 0.01 tolerance, so a player already above
            // it keeps the higher value.
            if (beforeBase + 0.01D < wantedBase) EnergyHelper.setBaseMaxEP(player, wantedBase);
            double afterBase = EnergyHelper.getBaseMaxEP(player);
            // Top up only the remaining delta, then verify both values.
            if (afterBase + 0.01D < wantedBase) {
                EnergyHelper.increaseMaxEP(player, wantedBase - afterBase);
                afterBase = EnergyHelper.getBaseMaxEP(player);
            }
            if (Double.isFinite(afterBase) && afterBase + 0.01D >= wantedBase) {
                // Current EP is capped at the verified maximum; with afterBase 15,000,000 and
                // wantedCurrent 18,000,000, current EP is raised to 15,000,000 and success is
                // judged against that.
                double requiredCurrent = Math.min(afterBase, wantedCurrent);
                if (existence.getEP() + 0.01D < requiredCurrent) {
                    existence.setEP(requiredCurrent);
                    existence.markDirty();
                }
                applied = existence.getEP() + 0.01D >= requiredCurrent;
            }
        } catch (RuntimeException ignored) {
        }
        // Re-read rather than reusing data, so anything saved to the compound since the flag was
        // written is not overwritten. An exception in the try block leaves applied false and takes
        // the retry branch below.
        data = persisted(player);
        data.remove("JeremisCosmicEpApplying");
        if (applied) {
            data.putBoolean(COSMIC_EP_TRIPLED, true);
            data.remove("JeremisCosmicEpRetryAfter");
            data.remove("JeremisCosmicEpTargetBase");
            data.remove("JeremisCosmicEpTargetCurrent");
            save(player, data);
            player.sendSystemMessage(Component.literal("Cosmic awakening EP: " + Math.round(beforeBase)
                    + " -> " + Math.round(EnergyHelper.getBaseMaxEP(player))
                    + " maximum EP.").withStyle(ChatFormatting.GOLD));
        } else {
            // 100 game ticks is five seconds at the normal 20 ticks per second; the stored targets
            // stay in place for the retry.
            data.putLong("JeremisCosmicEpRetryAfter", now + 100L);
            save(player, data);
            player.displayClientMessage(Component.literal("Cosmic EP bonus could not be verified "
                    + "(check EP limit gamerule). Retrying.").withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Awakened players of either alignment get 1.5 times scenario EP; everyone else gets 1.0.
     */
    public static double scenarioEpMultiplier(ServerPlayer player) {
        return isAwakened(player) ? COSMIC_SCENARIO_EP_MULTIPLIER : 1.0D;
    }

    /**
     * Snapshot of a player's progress built by requirements; demonKingKills holds the shared kill
     * streak, which both readiness checks compare against different counts.
     */
    public record Requirements(int completedStories, int legendaryStories, int mythicalStories,
            int foreignFragments, int demonKingKills, double ep, int goodStories, int evilStories,
            boolean previouslySponsored) {
        /**
         * Needs 50 counted Stories plus either 3 Mythical or 10 Legendary ones; e.g. 50 completed,
         * 1 Mythical and 10 Legendary passes, while 49 completed fails whatever the grades.
         */
        public boolean storyRequirement() {
            return completedStories >= REQUIRED_COMPLETED_STORIES
                    && (mythicalStories >= REQUIRED_MYTHICAL_STORIES
                    || legendaryStories >= REQUIRED_LEGENDARY_STORIES);
        }

        /**
         * 5,000,000 EP, or 7,500,000 for a previously sponsored player.
         */
        public double constellationEpRequired() {
            return CONSTELLATION_EP + (previouslySponsored ? FORMER_SPONSOR_EP_PENALTY : 0.0D);
        }

        /**
         * 7,500,000 EP, or 10,000,000 with the sponsor penalty.
         */
        public double demonKingEpRequired() {
            return DEMON_KING_EP + (previouslySponsored ? FORMER_SPONSOR_EP_PENALTY : 0.0D);
        }

        /**
         * A Constellation needs 3 qualifying kills and no foreign fragments.
         */
        public boolean constellationReady() {
            return storyRequirement() && ep >= constellationEpRequired()
                    && demonKingKills >= CONSTELLATION_KILLS;
        }

        /**
         * A Demon King adds 25 foreign fragments and needs 5 kills, which is also the cap
         * recordEligibleKill puts on the streak.
         */
        public boolean demonKingReady() {
            return storyRequirement() && foreignFragments >= DEMON_KING_FRAGMENTS
                    && ep >= demonKingEpRequired() && demonKingKills >= DEMON_KING_KILLS;
        }
    }

    /**
     * A missing or unrecognised stored name falls to NONE through the caught
     * IllegalArgumentException; a null player is NONE as well, which makes isAwakened and the
     * other checks null-tolerant.
     */
    public static Alignment alignment(ServerPlayer player) {
        if (player == null) return Alignment.NONE;
        String raw = persisted(player).getString(ALIGNMENT);
        try {
            return Alignment.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return Alignment.NONE;
        }
    }

    public static boolean isAwakened(ServerPlayer player) {
        return alignment(player) != Alignment.NONE;
    }

    public static boolean isConstellation(ServerPlayer player) {
        return alignment(player) == Alignment.CONSTELLATION;
    }

    public static boolean isDemonKing(ServerPlayer player) {
        return alignment(player) == Alignment.DEMON_KING;
    }

    /**
     * Grade comes from live maximum EP, not stored data, so it can drop again when maximum EP
     * falls; e.g. 60,000,000 is Narrative and 130,000,000 Mythical, while any awakened player
     * below 50,000,000 is Historical.
     */
    public static Grade grade(ServerPlayer player) {
        if (!isAwakened(player)) return Grade.NONE;
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        if (ep >= MYTHICAL_EP) return Grade.MYTHICAL;
        if (ep >= NARRATIVE_EP) return Grade.NARRATIVE;
        return Grade.HISTORICAL;
    }

    public static String gradeName(ServerPlayer player) {
        return grade(player).display();
    }

    public static int gradeLevel(ServerPlayer player) {
        return grade(player).level();
    }

    /**
     * Demon Kings use a red-to-black palette and everyone else an aqua-to-gold one; unawakened
     * players reach the GRAY default because their grade is NONE.
     */
    public static ChatFormatting gradeColor(ServerPlayer player) {
        if (isDemonKing(player)) {
            return switch (grade(player)) {
                case HISTORICAL -> ChatFormatting.RED;
                case NARRATIVE -> ChatFormatting.DARK_RED;
                case MYTHICAL -> ChatFormatting.BLACK;
                default -> ChatFormatting.GRAY;
            };
        }
        return switch (grade(player)) {
            case HISTORICAL -> ChatFormatting.AQUA;
            case NARRATIVE -> ChatFormatting.DARK_AQUA;
            case MYTHICAL -> ChatFormatting.GOLD;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Falls back to the account name when no modifier is stored, so chat text and the legacy sync
     * still have a name to show.
     */
    public static String modifier(ServerPlayer player) {
        if (player == null) return "Unknown Star";
        String value = persisted(player).getString(MODIFIER);
        return value.isBlank() ? player.getGameProfile().getName() : value;
    }

    /**
     * Returns 0 for a null player, a missing server or anyone not aligned as Demon King; otherwise
     * the server-wide DemonKingRankData supplies the number.
     */
    public static int demonKingRank(ServerPlayer player) {
        return player == null || player.getServer() == null || !isDemonKing(player) ? 0
                : DemonKingRankData.get(player.getServer()).rank(player.getUUID());
    }

    /**
     * Counts the player's completed Stories and awakened Giant Stories, then lets any override
     * keys replace the counted values. A null player gets an all-zero snapshot with
     * previouslySponsored false.
     */
    public static Requirements requirements(ServerPlayer player) {
        if (player == null) return new Requirements(0, 0, 0, 0, 0, 0.0D, 0, 0, false);
        PlayerStoryData data = PlayerStoryData.get(player);
        int completed = 0;
        int legendary = 0;
        int mythical = 0;
        int good = 0;
        int evil = 0;
        // Ids whose Story is no longer registered are skipped entirely, so they add to no count.
        for (ResourceLocation id : data.completedStories()) {
            StoryDefinition story = StoryRegistry.get(id).orElse(null);
            if (story == null) continue;
            completed++;
            if (story.grade() == StoryGrade.LEGENDARY) legendary++;
            if (story.grade() == StoryGrade.MYTHICAL) mythical++;
            if (story.categories().stream().anyMatch(GOOD::contains)) good++;
            if (story.categories().stream().anyMatch(EVIL::contains)) evil++;
        }
        // Awakened Giant Stories add to the Legendary, Mythical, good and evil counts by their
        // origin grade and categories, but never to the completed total.
        for (ResourceLocation id : data.awakenedGiantStories()) {
            GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
            if (giant == null) continue;
            if (giant.originGrade().storyGrade() == StoryGrade.LEGENDARY) legendary++;
            if (giant.originGrade().storyGrade() == StoryGrade.MYTHICAL) mythical++;
            if (giant.categories().stream().anyMatch(GOOD::contains)) good++;
            if (giant.categories().stream().anyMatch(EVIL::contains)) evil++;
        }
        // Foreign fragments are those whose original owner is someone else; the player's own
        // fragments never count, matching what consumeForeignFragments is willing to spend.
        int fragments = data.fragmentRecords().stream()
                .filter(value -> !player.getUUID().equals(value.originalOwner()))
                .mapToInt(PlayerStoryData.FragmentRecord::count)
                .sum();
        CompoundTag progress = persisted(player);
        // Counts set with /tensura edit awakening take the place of the counted ones.
        if (progress.contains(COMPLETED_STORY_PROGRESS)) completed = progress.getInt(COMPLETED_STORY_PROGRESS);
        if (progress.contains(LEGENDARY_STORY_PROGRESS)) legendary = progress.getInt(LEGENDARY_STORY_PROGRESS);
        if (progress.contains(MYTHICAL_STORY_PROGRESS)) mythical = progress.getInt(MYTHICAL_STORY_PROGRESS);
        if (progress.contains(FOREIGN_FRAGMENT_PROGRESS)) fragments = progress.getInt(FOREIGN_FRAGMENT_PROGRESS);
        // The kill streak and maximum EP are clamped to zero or above; the streak needs no
        // override step because editProgress writes the streak key itself.
        return new Requirements(completed, legendary, mythical, fragments,
                Math.max(0, progress.getInt(DEMON_KILL_STREAK)),
                Math.max(0.0D, EnergyHelper.getMaxEP(player)), good, evil, previouslySponsored(player));
    }

    /**
     * Entry for the Constellation path: base gates, then requirements, then a refusal if a trial
     * is already running, and finally CosmicAwakeningTrialManager.start. It returns 1 only when
     * the trial starts; the awakening itself is written later by finishTrialAwakening.
     */
    public static int awakenConstellation(ServerPlayer player) {
        if (!baseAwakeningAllowed(player)) return 0;
        Requirements requirements = requirements(player);
        if (!requirements.constellationReady()) {
            return fail(player, "Constellation awakening requires " + REQUIRED_COMPLETED_STORIES + " Stories, " + REQUIRED_LEGENDARY_STORIES + " Legendary or "
                    + REQUIRED_MYTHICAL_STORIES + " Mythical Stories, " + CONSTELLATION_KILLS + " qualifying 3M+ EP kills, and "
                    + Math.round(requirements.constellationEpRequired()) + " max EP.");
        }
        if (CosmicAwakeningTrialManager.active(player)) {
            return fail(player, "Your cosmic awakening trial is already running.");
        }
        return CosmicAwakeningTrialManager.start(player, Alignment.CONSTELLATION) ? 1 : 0;
    }

    /**
     * Same flow as awakenConstellation with the Demon King requirements, which add the 25 foreign
     * fragments and a higher EP bar.
     */
    public static int awakenDemonKing(ServerPlayer player) {
        if (!baseAwakeningAllowed(player)) return 0;
        Requirements requirements = requirements(player);
        if (!requirements.demonKingReady()) {
            return fail(player, "Demon King awakening requires " + REQUIRED_COMPLETED_STORIES + " Stories, " + REQUIRED_LEGENDARY_STORIES + " Legendary or "
                    + REQUIRED_MYTHICAL_STORIES + " Mythical Stories, " + DEMON_KING_FRAGMENTS + " foreign fragments, " + DEMON_KING_KILLS
                    + " qualifying 3M+ EP kills, and "
                    + Math.round(requirements.demonKingEpRequired()) + " max EP.");
        }
        if (CosmicAwakeningTrialManager.active(player)) {
            return fail(player, "Your cosmic awakening trial is already running.");
        }
        return CosmicAwakeningTrialManager.start(player, Alignment.DEMON_KING) ? 1 : 0;
    }

    /**
     * Rechecks gates and requirements for the alignment being trialled; baseAwakeningAllowed
     * reports its own failures, so a failing recheck also tells the player why.
     */
    static boolean trialRequirementsStillMet(ServerPlayer player, Alignment alignment) {
        if (player == null || alignment == null || alignment == Alignment.NONE
                || !baseAwakeningAllowed(player)) return false;
        Requirements requirements = requirements(player);
        return alignment == Alignment.CONSTELLATION ? requirements.constellationReady()
                : requirements.demonKingReady();
    }

    /**
     * Completes a running trial: requirements are checked again because counts or EP may have
     * changed during the trial, then fragments are spent before awaken writes the alignment.
     * Constellations spend zero fragments, which succeeds without removing any.
     */
    static int finishTrialAwakening(ServerPlayer player, Alignment alignment) {
        if (!CosmicAwakeningTrialManager.active(player)
                || !trialRequirementsStillMet(player, alignment)) return 0;
        if (!consumeForeignFragments(player, alignment == Alignment.DEMON_KING ? DEMON_KING_FRAGMENTS : 0)) {
            return fail(player, "The required foreign Story fragments could not be consumed.");
        }
        // Race evolution is deferred; evolveRaceAfterTrial applies it later.
        return awaken(player, alignment, true);
    }

    /**
     * Applies the deferred race change only if the player still holds the trialled alignment, so a
     * switch or clear in between skips it.
     */
    static void evolveRaceAfterTrial(ServerPlayer player, Alignment alignment) {
        if (player != null && alignment(player) == alignment) {
            evolveSpecialRace(player, alignment);
        }
    }

    /**
     * Zeroes the kill streak instead of removing it; requirements reads either as 0.
     */
    static void resetTrialKillProgress(ServerPlayer player) {
        if (player == null) return;
        CompoundTag data = persisted(player);
        data.putInt(DEMON_KILL_STREAK, 0);
        save(player, data);
    }

    /**
     * Administrative awakening: only the world rule, Dokkaebi and 7th-stage Transcendent gates
     * apply, so Paid Service, requirements and True Hero or Demon Lord status are not checked. A
     * running trial is cancelled and an existing awakening cleared before awaken runs with
     * immediate race evolution.
     */
    public static int forceAwaken(ServerPlayer player, Alignment next) {
        if (player == null || next == null || next == Alignment.NONE) return 0;
        if (!awakeningSystemEnabled(player)) return fail(player, "Awakenings are disabled in this world.");
        if (DokkaebiRace.currentStage(player) != null) {
            return fail(player, "Dokkaebis are part of the Bureau and may not awaken as Constellations or Demon Kings.");
        }
        if (!TranscendenceManager.canChooseCosmicRace(player)) {
            return fail(player, "A 7th-stage Transcendent has passed beyond Constellation and Demon King awakening.");
        }
        CosmicAwakeningTrialManager.cancel(player);
        if (isAwakened(player)) clearAwakening(player);
        clearBaseAwakeningPaths(player);
        return awaken(player, next);
    }

    /**
     * Sets or adds to one progress count and stores it as an override that requirements then
     * prefers over the counted value. Unknown metrics return 0 without saving, and the kill metric
     * is editable only for the Demon King alignment; otherwise the current value comes back
     * unchanged.
     */
    public static int editProgress(ServerPlayer player, Alignment alignment, String metric, boolean add, int amount) {
        if (player == null || alignment == null || alignment == Alignment.NONE || metric == null) return 0;
        Requirements current = requirements(player);
        int currentValue = switch (metric) {
            case "completedStories" -> current.completedStories();
            case "legendaryStories" -> current.legendaryStories();
            case "mythicalStories" -> current.mythicalStories();
            case "foreignFragments" -> current.foreignFragments();
            case "fiveMillionKills" -> current.demonKingKills();
            default -> 0;
        };
        // Computed in long so adding cannot overflow int, then clamped to 0..1,000,000; e.g.
        // 999,998 plus 5 stores 1,000,000 and 3 plus -10 stores 0.
        long requested = add ? (long) currentValue + amount : amount;
        int next = (int) Math.max(0L, Math.min(1_000_000L, requested));
        CompoundTag data = persisted(player);
        switch (metric) {
            case "completedStories" -> data.putInt(COMPLETED_STORY_PROGRESS, next);
            case "legendaryStories" -> data.putInt(LEGENDARY_STORY_PROGRESS, next);
            case "mythicalStories" -> data.putInt(MYTHICAL_STORY_PROGRESS, next);
            case "foreignFragments" -> data.putInt(FOREIGN_FRAGMENT_PROGRESS, next);
            case "fiveMillionKills" -> {
                if (alignment != Alignment.DEMON_KING) return currentValue;
                data.putInt(DEMON_KILL_STREAK, next);
            }
            default -> {
                return currentValue;
            }
        }
        save(player, data);
        player.displayClientMessage(Component.literal(alignment.display() + " " + metric + ": " + next).withStyle(ChatFormatting.AQUA), true);
        return next;
    }

    /**
     * Setting awakened delegates to forceAwaken; clearing acts only when the player holds that
     * exact alignment and returns 0 otherwise.
     */
    public static int setAwakened(ServerPlayer player, Alignment target, boolean awakened) {
        if (player == null || target == null || target == Alignment.NONE) return 0;
        if (awakened) return forceAwaken(player, target);
        if (alignment(player) != target) return 0;
        clearAwakening(player);
        return 1;
    }


    /**
     * Reads the world game rule; a null player counts as disabled.
     */
    public static boolean awakeningSystemEnabled(ServerPlayer player) {
        return player != null && player.level().getGameRules()
                .getBoolean(ModGameRules.AWAKENINGS_ENABLED);
    }

    /**
     * Hook for the base True Hero and True Demon Lord paths, where hero selects which one. It
     * vetoes the step when awakenings are disabled or the player is cosmically awakened, clearing
     * that path's True flag; otherwise it allows the step and closes the opposite path. A null
     * player is allowed.
     */
    public static boolean allowBaseAwakening(ServerPlayer player, boolean hero) {
        if (player == null) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!awakeningSystemEnabled(player) || isAwakened(player)) {
            // Block the True awakening that was about to happen.
            if (hero) {
                existence.setTrueHero(false);
            } else {
                existence.setTrueDemonLord(false);
            }
            existence.markDirty();
            fail(player, !awakeningSystemEnabled(player)
                    ? "Awakenings are disabled in this world."
                    : "Your cosmic awakening permanently blocks True Hero and True Demon Lord awakening.");
            return false;
        }

        // Taking one base path closes the opposite one.
        if (hero) {
            existence.setDemonLordSeed(false);
            existence.setTrueDemonLord(false);
        } else {
            existence.setHeroEgg(false);
            existence.setTrueHero(false);
        }
        existence.markDirty();
        return true;
    }

    /**
     * Shared gate for trial-based awakening; checks run in a fixed order and only the first
     * failure is reported. Unlike forceAwaken it also requires Paid Service and refuses already
     * awakened players and True Heroes or True Demon Lords.
     */
    private static boolean baseAwakeningAllowed(ServerPlayer player) {
        if (player == null) return false;
        if (!awakeningSystemEnabled(player)) {
            fail(player, "Awakenings are disabled in this world.");
            return false;
        }
        if (!PaidServiceManager.isActive(player)) {
            fail(player, "Cosmic awakening is unavailable until Paid Service begins.");
            return false;
        }
        if (DokkaebiRace.currentStage(player) != null) {
            fail(player, "Dokkaebis are part of the Bureau and may not awaken as Constellations or Demon Kings.");
            return false;
        }
        if (!TranscendenceManager.canChooseCosmicRace(player)) {
            fail(player, "A 7th-stage Transcendent has passed beyond Constellation and Demon King awakening.");
            return false;
        }
        if (isAwakened(player)) {
            fail(player, "You have already completed a cosmic awakening. Use the Fruit of Good and Evil to change sides.");
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.isTrueHero() || existence.isTrueDemonLord()) {
            fail(player, "True Hero and True Demon Lord awakenings permanently block cosmic awakening.");
            return false;
        }
        return true;
    }

    private static int awaken(ServerPlayer player, Alignment next) {
        return awaken(player, next, false);
    }

    /**
     * Writes a new awakening. State is saved before the follow-up calls because
     * applyInitialCosmicEpBoost, reconcileAura, syncLegacyConstellationData and the message all
     * read the alignment back from the stored compound.
     */
    private static int awaken(ServerPlayer player, Alignment next, boolean deferRaceEvolution) {
        clearBaseAwakeningPaths(player);
        CompoundTag data = persisted(player);
        // Overrides from editProgress are dropped so they cannot carry into later checks, and the
        // choice flags below are reset so the new awakening gets fresh modifier choices.
        clearProgressOverrides(data);
        data.putString(ALIGNMENT, next.name());
        data.putString(MODIFIER, generateModifier(player, next));
        // Starting the notice grade at Historical means tick announces only later rises to
        // Narrative or Mythical.
        data.putInt(NOTICE_GRADE, Grade.HISTORICAL.level());
        // Recorded before evolveSpecialRace can change the race, so
        // preparePlayerLineageForManualEvolution still knows the player came from a Player race.
        data.putBoolean(AWAKENED_FROM_PLAYER, PlayerRaceStats.isPlayerRace(player));
        data.remove(MYTHICAL_REROLL);
        data.remove(EARLY_MODIFIER_USED);
        save(player, data);

        if (next == Alignment.DEMON_KING && player.getServer() != null) {
            DemonKingRankData.get(player.getServer()).join(player.getUUID());
        }
        if (player.level().getGameRules().getBoolean(ModGameRules.COSMIC_AWAKENING_STIGMA_OBTAIN)) {
            CosmicStigmaAuthority.grantRandom(player);
        }
        evolveResistances(player);
        // With deferRaceEvolution true the race is left alone here for evolveRaceAfterTrial.
        if (!deferRaceEvolution) evolveSpecialRace(player, next);
        applyInitialCosmicEpBoost(player);
        reconcileAura(player);
        syncLegacyConstellationData(player);

        player.sendSystemMessage(Component.literal("The Star Stream recognizes "
                        + modifier(player) + " as a "
                        + (next == Alignment.CONSTELLATION
                        ? "Historical-grade Constellation." : "Historical-grade Demon King, rank #"
                        + demonKingRank(player) + ".")).withStyle(gradeColor(player)));
        if (player.level().getGameRules().getBoolean(ModGameRules.HISTORICAL_MODIFIER_CHOICE)) {
            CosmicAwakeningMenus.openModifierForm(player);
        }
        return 1;
    }


    /**
     * Mythical grade always unlocks the choice; below that only the HISTORICAL_MODIFIER_CHOICE
     * game rule does, and chooseMythicalModifier still limits each stage to one use.
     */
    public static boolean canChooseModifier(ServerPlayer player) {
        return isAwakened(player) && (grade(player) == Grade.MYTHICAL
                || player.level().getGameRules().getBoolean(ModGameRules.HISTORICAL_MODIFIER_CHOICE));
    }

    /**
     * A Constellation may fall only when evil Stories strictly outnumber good ones; 4 evil against
     * 4 good is refused.
     */
    public static int convertByMorality(ServerPlayer player) {
        if (!isConstellation(player)) return fail(player, "Only a Constellation can fall through accumulated evil Stories.");
        Requirements requirements = requirements(player);
        if (requirements.evilStories() <= requirements.goodStories()) {
            return fail(player, "Evil Stories must outnumber good Stories before the Star Stream recognizes a fall.");
        }
        return switchAlignment(player, Alignment.DEMON_KING, false);
    }

    /**
     * Flips the alignment either way; the held stack shrinks by one only when the player lacks
     * creative instant building and the stack is the fruit item.
     */
    public static boolean consumeFruit(ServerPlayer player, InteractionHand hand) {
        if (player == null || !isAwakened(player)) return false;
        Alignment next = isConstellation(player) ? Alignment.DEMON_KING : Alignment.CONSTELLATION;
        if (switchAlignment(player, next, true) == 0) return false;
        ItemStack held = player.getItemInHand(hand);
        if (!player.getAbilities().instabuild && held.is(ModItems.FRUIT_OF_GOOD_AND_EVIL.get())) {
            held.shrink(1);
        }
        return true;
    }

    /**
     * Moves an awakened player to the other alignment, updating the Demon King rank table on both
     * leave and join. A fresh random modifier replaces any chosen one, while the stage choice
     * flags stay set. Returns 0 for unawakened players or a switch to the current alignment.
     */
    private static int switchAlignment(ServerPlayer player, Alignment next, boolean fruit) {
        Alignment old = alignment(player);
        if (old == Alignment.NONE || old == next) return 0;
        if (player.getServer() != null) {
            DemonKingRankData ranks = DemonKingRankData.get(player.getServer());
            if (old == Alignment.DEMON_KING) ranks.leave(player.getUUID());
            if (next == Alignment.DEMON_KING) ranks.join(player.getUUID());
        }
        CompoundTag data = persisted(player);
        data.putString(ALIGNMENT, next.name());
        data.putString(MODIFIER, generateModifier(player, next));
        save(player, data);
        preparePlayerLineageForManualEvolution(player, next);
        reconcileAura(player);
        syncLegacyConstellationData(player);
        player.sendSystemMessage(Component.literal((fruit ? "The Fruit of Good and Evil" : "Your evil Stories")
                + " rewrote your modifier: " + modifier(player)
                + ". You are now a " + next.display() + ".").withStyle(gradeColor(player)));
        return 1;
    }

    /**
     * Always refuses with a pointer to the menu; choosing goes through chooseMythicalModifier.
     */
    public static int rerollMythicalModifier(ServerPlayer player) {
        return fail(player, "Mythical-grade beings choose their modifier directly from the Cosmic Awakening menu.");
    }

    /**
     * Validates and stores a player-chosen modifier, then registers it as a nickname so later
     * checks treat it as taken.
     */
    public static int chooseMythicalModifier(ServerPlayer player, String requested) {
        if (!canChooseModifier(player)) {
            return fail(player, "A custom modifier unlocks at Mythical grade.");
        }
        CompoundTag data = persisted(player);
        // Each stage has its own once-only flag: below Mythical the early flag, at Mythical the
        // reroll flag, so a player can choose once early and once more on reaching Mythical.
        String choiceKey = grade(player) == Grade.MYTHICAL
                ? MYTHICAL_REROLL : EARLY_MODIFIER_USED;
        if (data.getBoolean(choiceKey)) {
            return fail(player, "You already used your modifier choice for this stage.");
        }
        // Trims and collapses whitespace runs before the length check; '  Star   Eater ' becomes
        // 'Star Eater', 10 characters, within 3..48.
        String next = requested == null ? ""
                : requested.trim().replaceAll("\\s+", " ");
        if (next.length() < 3 || next.length() > 48) {
            return fail(player, "Modifiers must be between 3 and 48 characters.");
        }
        // The section sign is Minecraft's formatting-code marker, so it and control characters are
        // refused to keep chat styling out of names.
        if (next.indexOf('\u00A7') >= 0 || next.codePoints().anyMatch(Character::isISOControl)) {
            return fail(player, "Modifiers may not contain formatting codes or control characters.");
        }
        // NPC Constellation names and ids block a choice only while the sponsor system is enabled;
        // the comparison ignores case.
        if (NpcSponsorManager.sponsorSystemEnabled(player) && Arrays.stream(NpcConstellation.values())
                .anyMatch(npc -> npc.displayName().equalsIgnoreCase(next) || npc.id().equalsIgnoreCase(next))) {
            return fail(player, "That modifier belongs to an enabled NPC Constellation Sponsor.");
        }
        if (RegressorCommand.isNicknameTaken(player, next)) {
            return fail(player, "Another player already uses that modifier.");
        }
        // Only online awakened players are scanned here, ignoring case; isNicknameTaken above is
        // the other duplicate check.
        for (ServerPlayer other : player.getServer().getPlayerList().getPlayers()) {
            if (other != player && isAwakened(other) && modifier(other).equalsIgnoreCase(next)) {
                return fail(player, "Another player already uses that modifier.");
            }
        }

        data.putString(MODIFIER, next);
        data.putBoolean(choiceKey, true);
        RegressorCommand.registerNickname(player, next);
        save(player, data);
        syncLegacyConstellationData(player);
        player.sendSystemMessage(Component.literal("The Star Stream recognizes your chosen modifier: "
                + next + ".").withStyle(gradeColor(player)));
        return 1;
    }

    /**
     * Upkeep for one player. It records sponsor history, strips an awakening from a Dokkaebi, and
     * for awakened players retries the EP bonus, re-syncs aura and legacy keys, announces grade
     * rises and re-joins a Demon King missing from the rank table.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) return;
        if (!persisted(player).getBoolean(PREVIOUS_SPONSOR)
                && !persisted(player).getBoolean(RESET_OLD_SPONSOR_IGNORED)
                && hasActiveSponsor(player)) markPreviousSponsor(player);
        if (DokkaebiRace.currentStage(player) != null && isAwakened(player)) {
            clearAwakening(player);
            return;
        }
        if (!isAwakened(player)) return;
        applyInitialCosmicEpBoost(player);
        reconcileAura(player);
        syncLegacyConstellationData(player);
        Grade reached = grade(player);
        CompoundTag data = persisted(player);
        // NOTICE_GRADE only ever rises here, so a grade lost and regained is not announced twice.
        int old = Math.max(0, data.getInt(NOTICE_GRADE));
        if (reached.level() > old) {
            data.putInt(NOTICE_GRADE, reached.level());
            save(player, data);
            player.sendSystemMessage(Component.literal("Your cosmic grade advanced to " + reached.display() + ".")
                    .withStyle(gradeColor(player)));
        }
        // A rank of 0 from the table leads to a join, restoring Demon Kings whose entry is absent.
        if (isDemonKing(player) && player.getServer() != null
                && DemonKingRankData.get(player.getServer()).rank(player.getUUID()) == 0) {
            DemonKingRankData.get(player.getServer()).join(player.getUUID());
        }
    }

    /**
     * Removes alignment, modifier, notice grade, reroll flag and lineage, leaves the rank table
     * and forgets both aura skills. The EP-bonus marker, sponsor flags and early choice flag are
     * kept.
     */
    private static void clearAwakening(ServerPlayer player) {
        CompoundTag data = persisted(player);
        if (player.getServer() != null) DemonKingRankData.get(player.getServer()).leave(player.getUUID());
        data.remove(ALIGNMENT);
        data.remove(MODIFIER);
        data.remove(NOTICE_GRADE);
        data.remove(MYTHICAL_REROLL);
        data.remove(AWAKENED_FROM_PLAYER);
        save(player, data);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.forgetSkill(ModSkills.CONSTELLATION_AURA.get().getRegistryName());
        skills.forgetSkill(ModSkills.DEMON_KING_AURA.get().getRegistryName());
        skills.markDirty();
    }

    /**
     * Full wipe for a character reset. The RESET_OLD_SPONSOR_IGNORED marker makes
     * previouslySponsored and tick disregard a sponsor that is still active, so the new character
     * starts without the EP penalty.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) return;
        CosmicAwakeningTrialManager.cancel(player);
        clearAwakening(player);
        // Re-read after clearAwakening saved its own copy, so these removals build on that state.
        CompoundTag data = persisted(player);
        clearProgressOverrides(data);
        // The EP bonus memory and sponsor-history marker do not survive the reset.
        data.remove(EP_BONUS_GUARD);
        data.remove(PREVIOUS_SPONSOR);
        data.putBoolean(RESET_OLD_SPONSOR_IGNORED, true);
        data.remove(COSMIC_EP_TRIPLED);
        data.remove("JeremisCosmicEpApplying");
        data.remove("JeremisCosmicEpRetryAfter");
        data.remove("JeremisCosmicEpTargetBase");
        data.remove("JeremisCosmicEpTargetCurrent");
        data.remove("JeremisCosmicStigmaAuthority");
        data.remove(EARLY_MODIFIER_USED);
        save(player, data);
    }

    /**
     * Feeds the kill streak for unawakened killers and updates Demon King duels. Nothing is
     * recorded before Paid Service or for self-kills.
     */
    public static void recordEligibleKill(ServerPlayer killer, LivingEntity victim) {
        if (killer == null || victim == null || killer == victim || !PaidServiceManager.isActive(killer)) return;
        if (!isAwakened(killer) && EnergyHelper.getMaxEP(victim) >= DEMON_KING_VICTIM_EP) {
            CompoundTag data = persisted(killer);
            // The streak stops at DEMON_KING_KILLS: with a stored 5, a further 3,000,000+ EP kill
            // leaves 5.
            data.putInt(DEMON_KILL_STREAK, Math.min(DEMON_KING_KILLS,
                    Math.max(0, data.getInt(DEMON_KILL_STREAK)) + 1));
            save(killer, data);
        }

        // Ranks change only when the killer and a player victim are both Demon Kings; messages go
        // out only if recordVictory reports a change, quoting the rank read before the call.
        if (!isDemonKing(killer) || !(victim instanceof ServerPlayer defeated) || !isDemonKing(defeated)
                || killer.getServer() == null) return;
        DemonKingRankData ranks = DemonKingRankData.get(killer.getServer());
        int before = ranks.rank(killer.getUUID());
        if (ranks.recordVictory(killer.getUUID(), defeated.getUUID())) {
            killer.sendSystemMessage(Component.literal("You rose from Demon King rank #" + before
                            + " to #" + ranks.rank(killer.getUUID()) + ".")
                    .withStyle(ChatFormatting.DARK_RED));
            defeated.sendSystemMessage(Component.literal("Your Demon King rank fell to #"
                    + ranks.rank(defeated.getUUID()) + ".").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * A real death of an unawakened player resets the kill streak, so qualifying kills must come
     * within one life; the save is skipped when it is already 0.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (player == null || isAwakened(player)) return;
        CompoundTag data = persisted(player);
        if (data.getInt(DEMON_KILL_STREAK) != 0) {
            data.putInt(DEMON_KILL_STREAK, 0);
            save(player, data);
        }
    }

    /**
     * Returns 1.0 for every player, so callers multiplying by it see no change.
     */
    public static double epGainMultiplier(ServerPlayer player) {
        return 1.0D;
    }

    /**
     * Only a manifestation whose constellation id is scribe_of_heaven drops the fruit, and only
     * while either scenario manager counts it as a boss.
     */
    public static boolean dropsFruit(LivingEntity victim) {
        return victim instanceof ConstellationManifestationEntity constellation
                && ("scribe_of_heaven".equals(constellation.getConstellationId())
                && (ScenarioManager.isScenarioBoss(victim)
                || WorldScenarioManager.isScenarioBoss(victim)));
    }

    /**
     * Spends foreign fragments for a trial and returns false when fewer than amount are available.
     */
    private static boolean consumeForeignFragments(ServerPlayer player, int amount) {
        // A count set with /tensura edit awakening is what requirements read, so it is spent instead.
        CompoundTag progress = persisted(player);
        if (progress.contains(FOREIGN_FRAGMENT_PROGRESS)) {
            if (progress.getInt(FOREIGN_FRAGMENT_PROGRESS) < amount) return false;
            progress.putInt(FOREIGN_FRAGMENT_PROGRESS, progress.getInt(FOREIGN_FRAGMENT_PROGRESS) - amount);
            save(player, progress);
            return true;
        }
        PlayerStoryData data = PlayerStoryData.get(player);
        List<PlayerStoryData.FragmentRecord> records = new ArrayList<>(data.fragmentRecords());
        // Sorted by ascending grade power, then story id and owner text, so the weakest fragments
        // are spent first and the order is the same between calls.
        records.sort(Comparator.comparing((PlayerStoryData.FragmentRecord value) -> value.grade().power())
                .thenComparing(value -> value.story().toString())
                .thenComparing(value -> value.originalOwner().toString()));
        int physical = records.stream()
                .filter(record -> !player.getUUID().equals(record.originalOwner()))
                .mapToInt(PlayerStoryData.FragmentRecord::count).sum();
        if (physical < amount) return false;
        // Records from the player's own Stories are skipped; a failed removal for one record moves
        // on to the next, and any shortfall left afterwards returns false before data.save runs.
        int remaining = amount;
        for (PlayerStoryData.FragmentRecord record : records) {
            if (remaining <= 0) break;
            if (player.getUUID().equals(record.originalOwner())) continue;
            int take = Math.min(remaining, record.count());
            if (take <= 0 || !data.removeStoryFragments(record.story(), record.originalOwner(), take, true)) continue;
            remaining -= take;
        }
        if (remaining > 0) return false;
        data.save();
        return true;
    }

    private static void clearProgressOverrides(CompoundTag data) {
        data.remove(COMPLETED_STORY_PROGRESS);
        data.remove(LEGENDARY_STORY_PROGRESS);
        data.remove(MYTHICAL_STORY_PROGRESS);
        data.remove(FOREIGN_FRAGMENT_PROGRESS);
        data.remove(DEMON_KILL_STREAK);
    }

    /**
     * Evolves each learned skill of the RESISTANCE type to nullification. Iteration runs over a
     * copy, so changes evolveToNullification makes to the storage do not disturb the loop, and a
     * failure on one skill is swallowed so the rest still evolve.
     */
    private static void evolveResistances(ServerPlayer player) {
        List<ManasSkillInstance> owned = new ArrayList<>();
        SkillAPI.getSkillsFrom(player).getLearnedSkills().forEach(owned::add);
        for (ManasSkillInstance instance : owned) {
            if (instance.getSkill() instanceof ResistSkill resistance
                    && resistance.getResistType() == ResistSkill.ResistType.RESISTANCE) {
                try {
                    resistance.evolveToNullification(instance, player);
                } catch (RuntimeException ignored) {
                }
            }
        }
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Picks the race change for an awakening: Transcendents below stage 7 and Player races move to
     * the Constellation or Demon King race and are marked as Player lineage, while other races
     * change only on a matched registry path.
     */
    private static void evolveSpecialRace(ServerPlayer player, Alignment next) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (current == null) return;
        ResourceLocation id = current.getRaceId();
        if (current.getRace() instanceof TranscendentRace transcendent) {
            // Stage 7 or above keeps the current race.
            if (transcendent.stage().number() >= 7) return;
            CompoundTag data = persisted(player);
            data.putBoolean(AWAKENED_FROM_PLAYER, true);
            save(player, data);
            setRace(player, next == Alignment.CONSTELLATION ? ModRaces.CONSTELLATION.get()
                    : ModRaces.DEMON_KING.get(), "Cosmic awakening ended further Transcendence and changed your Player-race branch.");
            return;
        }
        if (PlayerRaceStats.isPlayerRace(player)) {
            CompoundTag data = persisted(player);
            data.putBoolean(AWAKENED_FROM_PLAYER, true);
            save(player, data);
            setRace(player, next == Alignment.CONSTELLATION ? ModRaces.CONSTELLATION.get()
                    : ModRaces.DEMON_KING.get(), "Cosmic awakening changed your Player-race branch.");
            return;
        }
        // Only the path of the race id is matched, so any namespace with human, vampire or
        // lizardman maps to Human Saint, Vampire Lord or True Dragonewt; all other races keep
        // their current race.
        ManasRace race = switch (id == null ? "" : id.getPath()) {
            case "human" -> TensuraRaces.HUMAN_SAINT.get();
            case "vampire" -> TensuraRaces.VAMPIRE_LORD.get();
            case "lizardman" -> TensuraRaces.TRUE_DRAGONEWT.get();
            default -> null;
        };
        if (race != null) setRace(player, race, "Cosmic awakening evolved your race.");
    }

    /**
     * Used on alignment switch: a player of Player lineage, stored or current, is marked as such,
     * and a current cosmic Player race of the other kind is swapped for the matching one. Players
     * without that lineage keep their race.
     */
    private static void preparePlayerLineageForManualEvolution(ServerPlayer player, Alignment next) {
        CompoundTag data = persisted(player);
        boolean lineage = data.getBoolean(AWAKENED_FROM_PLAYER)
                || PlayerRaceStats.isPlayerRace(player);
        if (!lineage) return;
        data.putBoolean(AWAKENED_FROM_PLAYER, true);
        save(player, data);
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (current != null && current.getRace() instanceof CosmicPlayerRace cosmic
                && ((next == Alignment.CONSTELLATION && cosmic.kind() != CosmicPlayerRace.Kind.CONSTELLATION)
                || (next == Alignment.DEMON_KING && cosmic.kind() != CosmicPlayerRace.Kind.DEMON_KING))) {
            setRace(player, next == Alignment.CONSTELLATION ? ModRaces.CONSTELLATION.get()
                    : ModRaces.DEMON_KING.get(), "The Fruit of Good and Evil changed your cosmic Player-race branch.");
        }
    }

    /**
     * Clears the seed and egg as well as both True flags, closing both base paths at once.
     */
    private static void clearBaseAwakeningPaths(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setDemonLordSeed(false);
        existence.setTrueDemonLord(false);
        existence.setHeroEgg(false);
        existence.setTrueHero(false);
        existence.markDirty();
    }

    /**
     * Does nothing for a null race; markDirty runs only when setRace reports the change was made.
     */
    private static void setRace(ServerPlayer player, ManasRace race, String reason) {
        if (race == null) return;
        try {
            if (RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal(reason))) {
                RaceAPI.getRaceFrom(player).markDirty();
            }
        } catch (RuntimeException ignored) {
            // A rejected race change leaves the awakening itself in place.
        }
    }

    /**
     * Leaves exactly the alignment's aura: Demon Kings keep the Demon King aura and any other
     * player the Constellation aura, forgetting the other first and learning the desired one only
     * if missing. The callers here run it only for awakened players.
     */
    private static void reconcileAura(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        ResourceLocation desired = (isDemonKing(player)
                ? ModSkills.DEMON_KING_AURA : ModSkills.CONSTELLATION_AURA).get().getRegistryName();
        ResourceLocation other = (isDemonKing(player)
                ? ModSkills.CONSTELLATION_AURA : ModSkills.DEMON_KING_AURA).get().getRegistryName();
        if (skills.getSkill(other).isPresent()) skills.forgetSkill(other);
        if (skills.getSkill(desired).isEmpty()) {
            skills.learnSkill(SkillAPI.getSkillRegistry().get(desired));
        }
        skills.markDirty();
    }

    private static void syncLegacyConstellationData(ServerPlayer player) {
        // Mirrors the cosmic state into the older constellation data keys.
        CompoundTag data = persisted(player);
        // Grade level and display text are recomputed from live maximum EP on each call, so the
        // legacy keys follow drops as well as rises.
        int grade = gradeLevel(player);
        data.putInt("JeremisConstellationUnlockedRank", grade);
        data.putInt("JeremisConstellationNoticeRank", grade);
        data.putString("JeremisConstellationDisplayRank", switch (grade(player)) {
            case HISTORICAL -> "historical-grade";
            case NARRATIVE -> "narrative-grade";
            case MYTHICAL -> "mythical-grade";
            default -> "none";
        });
        data.putString("JeremisConstellationNickname", modifier(player));
        data.putInt("JeremisConstellationNicknameRank", Integer.MAX_VALUE);
        save(player, data);
    }

    /**
     * Builds a random modifier such as 'Witness of the Last Page [0042]'.
     */
    private static String generateModifier(ServerPlayer player, Alignment alignment) {
        long salt = player.getRandom().nextLong()
                ^ player.getUUID().getMostSignificantBits()
                ^ player.level().getGameTime();
        String[] prefix = alignment == Alignment.DEMON_KING ? DEMON_PREFIX : CONSTELLATION_PREFIX;
        String[] suffix = alignment == Alignment.DEMON_KING ? DEMON_SUFFIX : CONSTELLATION_SUFFIX;
        // The low 32 bits of salt pick the prefix and the high 32 bits the suffix; floorMod keeps
        // a negative int inside 0..5.
        int first = Math.floorMod((int) salt, prefix.length);
        int second = Math.floorMod((int) (salt >>> 32), suffix.length);
        // The sigil is 0..9999 and zero-padded to four digits, so 42 prints as 0042.
        int sigil = Math.floorMod(player.getUUID().hashCode() ^ (int) salt, 10_000);
        return prefix[first] + " " + suffix[second] + " [" + String.format(Locale.ROOT, "%04d", sigil) + "]";
    }

    /**
     * Returns a copy of the sub-compound, or a fresh one, so edits have no effect until save; a
     * copy held across another save is stale and writing it back would undo that save, which is
     * why several methods re-read before saving.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    /**
     * Replaces the whole sub-compound with the given tag, including any keys the tag lacks.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    /**
     * Shows the message on the action bar in red and returns 0, so command paths can return its
     * result directly.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return 0;
    }
}
