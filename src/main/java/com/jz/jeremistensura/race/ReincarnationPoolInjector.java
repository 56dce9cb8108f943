package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.ReturnerConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Seeds this mod's entry races and starter uniques into Tensura's reincarnation config. */
public final class ReincarnationPoolInjector {
    /**
     * Managed ids. Reconcile removes any of these that are disabled and re-adds the enabled ones
     * in this order.
     */
    private static final List<String> STARTER_UNIQUES = List.of(
            "jeremis_tensura:awakener", "jeremis_tensura:false_mirage", "jeremis_tensura:collector",
            "jeremis_tensura:manslaughter", "jeremis_tensura:equivalent_exchange", "jeremis_tensura:adaptor",
            "jeremis_tensura:reader", "jeremis_tensura:returner", "jeremis_tensura:the_world",
            "jeremis_tensura:heavenly_acceleration", "jeremis_tensura:divine_blessing",
            "jeremis_tensura:restless_gambler", "jeremis_tensura:evil_kitchen", "jeremis_tensura:rulebook",
            "jeremis_tensura:judgement", "jeremis_tensura:deadly_sentencing", "jeremis_tensura:avatar",
            "jeremis_tensura:ocean_memory", "jeremis_tensura:one_for_all");
    private static final String DOKKAEBI_EGG = "jeremis_tensura:dokkaebi_egg";
    private static final String OCEAN_SPIRIT_ENTRY = "jeremis_tensura:lesser_ocean_spirit";
    private static final String PLAYER = "jeremis_tensura:player";
    /**
     * Entry races are appended to every race list, in this order.
     */
    private static final List<String> ENTRY_RACES = List.of(DOKKAEBI_EGG, OCEAN_SPIRIT_ENTRY, PLAYER);
    /**
     * Each suffix is appended to the full config file name, giving a file beside the config.
     */
    private static final String BACKUP_SUFFIX = ".jeremis_backup";

    /**
     * Once this marker exists the race lists are never seeded again. Deleting it would seed them
     * again.
     */
    private static final String RACE_SEED_MARKER_SUFFIX = ".jeremis_races_seed_v1";

    /**
     * This file exists from the start of a seed until it is recorded as done. On the next start it
     * forces FRESH, so an interrupted seed is retried.
     */
    private static final String RACE_SEED_PENDING_SUFFIX = ".jeremis_races_seed_v1.pending";

    /**
     * UNAVAILABLE means the config path could not be resolved, so race seeding never runs.
     */
    private enum RaceSeedState { FRESH, LEGACY, DONE, UNAVAILABLE }

    private ReincarnationPoolInjector() {
    }

    /**
     * Reconciles the managed starter uniques with the current feature toggles and seeds the entry
     * races into the race lists at most once, tracked by marker files beside the config.
     */
    public static synchronized void inject() {
        ReincarnationConfig config;
        // Any failure while getting the config, including linkage errors, skips injection
        // entirely.
        try { config = ConfigRegistry.getConfig(ReincarnationConfig.class); }
        catch (Throwable ignored) { return; }
        if (config == null || config.Skills == null || config.Races == null) return;

        RaceSeedState raceSeedState = inspectRaceSeedState(config);
        if (raceSeedState == RaceSeedState.LEGACY) {
            // A backup without a seed marker means an earlier version already patched this config;
            // the race lists are left alone and only the starter skills reconcile.
            completeRaceSeed(config);
            raceSeedState = RaceSeedState.DONE;
        }
        // DONE and UNAVAILABLE leave the race lists untouched. Starter skills still reconcile on
        // every start.
        boolean raceSeedPending = raceSeedState == RaceSeedState.FRESH;
        // Without a pending marker the seed could not be tracked, so race seeding is skipped.
        if (raceSeedPending && !beginRaceSeed(config)) raceSeedPending = false;

        // Because this runs on every start, turning a feature off removes its unique from the
        // lists at the next start.
        boolean changed = reconcileStarterSkills(config);
        boolean raceChanged = false;
        if (raceSeedPending) {
            raceChanged = seedRaceLists(config);
            changed |= raceChanged;
        }

        boolean saved = true;
        if (changed) {
            // Keep a copy of the original file before the first change.
            createBackup(config);
            saved = save(config);
        }
        // When nothing changed, saved stays true and the seed is still marked done, for example
        // when every list already held the entry races.
        if (raceSeedPending && saved) {
            // Retire the seed only once the change was saved.
            completeRaceSeed(config);
        }
    }

    /**
     * Replaces only the entries this mod manages in the starting and second skill lists, so disabled
     * skills disappear while every third-party entry is preserved.
     */
    private static boolean reconcileStarterSkills(ReincarnationConfig config) {
        boolean changed = false;
        List<String> enabledStarterUniques = STARTER_UNIQUES.stream()
                .filter(id -> !id.equals("jeremis_tensura:returner") || ReturnerConfig.starterPoolEnabled())
                .filter(id -> FeatureConfig.skillEnabled(ResourceLocation.tryParse(id))).toList();
        List<String> newStartingSkills = reconcile(config.Skills.startingSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.startingSkills, newStartingSkills)) {
            config.Skills.startingSkills = newStartingSkills;
            changed = true;
        }
        List<String> newSecondSkills = reconcile(config.Skills.secondSkills, STARTER_UNIQUES, enabledStarterUniques);
        if (!sameList(config.Skills.secondSkills, newSecondSkills)) {
            config.Skills.secondSkills = newSecondSkills;
            changed = true;
        }
        return changed;
    }

    /** Adds the entry races to each of Tensura's race lists. */
    private static boolean seedRaceLists(ReincarnationConfig config) {
        boolean changed = false;
        List<String> startingRaces = append(config.Races.startingRaces, ENTRY_RACES);
        if (!sameList(config.Races.startingRaces, startingRaces)) {
            config.Races.startingRaces = startingRaces;
            changed = true;
        }

        List<String> randomRaces = append(config.Races.randomRaces, ENTRY_RACES);
        if (!sameList(config.Races.randomRaces, randomRaces)) {
            config.Races.randomRaces = randomRaces;
            changed = true;
        }

        List<String> reincarnationRaces = append(config.Races.reincarnationRaces, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRaces, reincarnationRaces)) {
            config.Races.reincarnationRaces = reincarnationRaces;
            changed = true;
        }

        List<String> reincarnationRandomRaces =
                append(config.Races.reincarnationRandomRaces, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRandomRaces, reincarnationRandomRaces)) {
            config.Races.reincarnationRandomRaces = reincarnationRandomRaces;
            changed = true;
        }

        List<String> reincarnationRacesMastered =
                append(config.Races.reincarnationRacesMastered, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRacesMastered, reincarnationRacesMastered)) {
            config.Races.reincarnationRacesMastered = reincarnationRacesMastered;
            changed = true;
        }

        List<String> reincarnationRandomRacesMastered =
                append(config.Races.reincarnationRandomRacesMastered, ENTRY_RACES);
        if (!sameList(config.Races.reincarnationRandomRacesMastered, reincarnationRandomRacesMastered)) {
            config.Races.reincarnationRandomRacesMastered = reincarnationRandomRacesMastered;
            changed = true;
        }
        return changed;
    }

    /**
     * Distinguishes a fresh config, an interrupted seed (pending marker) and a config already
     * patched by an earlier version (backup without any marker).
     */
    private static RaceSeedState inspectRaceSeedState(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return RaceSeedState.UNAVAILABLE;
        Path marker = sibling(original, RACE_SEED_MARKER_SUFFIX);
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        Path backup = sibling(original, BACKUP_SUFFIX);
        // The marker beats a pending file, and a pending file beats a backup. That way an
        // interrupted seed is retried instead of being treated as legacy.
        if (Files.exists(marker)) return RaceSeedState.DONE;
        if (Files.exists(pending)) return RaceSeedState.FRESH;
        return Files.exists(backup) ? RaceSeedState.LEGACY : RaceSeedState.FRESH;
    }

    /** Writes the pending marker before the race lists are patched. */
    private static boolean beginRaceSeed(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return false;
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        // A pending file left by an interrupted run is reused as it is.
        if (Files.exists(pending)) return true;
        try {
            Path parent = pending.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(pending, "Orwin's Tensura race seed v1 pending\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /** Records that the seed is done so the race lists are never patched again. */
    private static void completeRaceSeed(ReincarnationConfig config) {
        Path original = configPath(config);
        if (original == null) return;
        Path marker = sibling(original, RACE_SEED_MARKER_SUFFIX);
        Path pending = sibling(original, RACE_SEED_PENDING_SUFFIX);
        try {
            Path parent = marker.getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(marker,
                    "Orwin's Tensura race seed v1 complete. Tensura reincarnation_config.toml now owns race availability.\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            Files.deleteIfExists(pending);
        } catch (IOException ignored) {
            // Keeping the pending file lets the next start retry the seed.
        }
    }

    private static Path configPath(ReincarnationConfig config) {
        try { return config.getConfigPath(); } catch (Throwable ignored) { return null; }
    }

    private static Path sibling(Path original, String suffix) {
        // For example, reincarnation_config.toml gives reincarnation_config.toml.jeremis_backup in
        // the same directory.
        return original.resolveSibling(original.getFileName().toString() + suffix);
    }

    private static boolean save(ReincarnationConfig config) {
        try { config.save(); return true; } catch (Throwable ignored) { return false; }
    }

    /**
     * Trims values and drops nulls, blanks and duplicates, keeping first-seen order. A null
     * original counts as empty. For example, [" a", "b", "a"] plus ["b", "c"] gives [a, b, c].
     */
    private static List<String> append(List<String> original, List<String> additions) {
        Set<String> values = new LinkedHashSet<>();
        if (original != null) for (String value : original) if (value != null && !value.isBlank()) {
            values.add(value.trim());
        }
        for (String value : additions) if (value != null && !value.isBlank()) values.add(value.trim());
        return new ArrayList<>(values);
    }

    /**
     * Drops the managed entries and re-adds only the enabled ones. Any unmanaged value keeps its
     * place in the list.
     */
    private static List<String> reconcile(List<String> original, List<String> managed, List<String> enabled) {
        Set<String> managedIds = new LinkedHashSet<>(managed);
        List<String> preserved = new ArrayList<>();
        if (original != null) for (String value : original) {
            // Values are matched after trimming, so " jeremis_tensura:reader" also counts as
            // managed and is removed.
            if (value != null && !value.isBlank() && !managedIds.contains(value.trim())) preserved.add(value.trim());
        }
        // Enabled ids go after the preserved ones, so managed entries end up at the end of the
        // list.
        return append(preserved, enabled);
    }

    private static boolean sameList(List<String> first, List<String> second) {
        // A null list equals an empty result, so a null section is not replaced with an empty
        // list.
        if (first == null) return second == null || second.isEmpty();
        return first.equals(second);
    }

    private static void createBackup(ReincarnationConfig config) {
        try {
            Path original = config.getConfigPath();
            // With no file on disk there is nothing to back up.
            if (original == null || !Files.exists(original)) return;
            Path backup = sibling(original, BACKUP_SUFFIX);
            // An existing backup is never overwritten.
            if (Files.exists(backup)) return;
            Files.copy(original, backup, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (Throwable ignored) {
            // A failed backup must not stop startup.
        }
    }

}
