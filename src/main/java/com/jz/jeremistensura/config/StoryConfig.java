/*
 * Reads story settings from stories.toml through a shared Values reader: on/off switches, bonus
 * caps, conflict timing, narration limits and Probability allowances. Each getter passes its
 * section, key, fallback and range straight to the reader with no caching, so values follow the
 * last reload(). Every fallback equals the value in the default text, so a missing key reads the
 * same as a fresh file.
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class StoryConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("stories.toml"), StoryConfig::defaultFile);

    private StoryConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    public static boolean storiesEnabled() {
        return FILE.bool("stories", "enabled", true);
    }

    /**
     * Caps are fractions, as the default text says (0.5 is +50%); the range passed is 0 to 10, up
     * to +1000%.
     */
    public static double epGainCap() {
        return FILE.decimal("caps", "ep_gain", 0.5D, 0.0D, 10.0D);
    }

    public static double masteryGainCap() {
        return FILE.decimal("caps", "mastery_gain", 1.0D, 0.0D, 10.0D);
    }

    public static double damageBonusCap() {
        return FILE.decimal("caps", "damage_bonus", 0.5D, 0.0D, 10.0D);
    }

    /**
     * The upper bound passed is 0.95, a 95% reduction, where the gain caps pass 10.
     */
    public static double damageReductionCap() {
        return FILE.decimal("caps", "damage_reduction", 0.5D, 0.0D, 0.95D);
    }

    /**
     * Same 0.95 bound as damage reduction.
     */
    public static double cooldownReductionCap() {
        return FILE.decimal("caps", "cooldown_reduction", 0.5D, 0.0D, 0.95D);
    }

    public static boolean conflictsEnabled() {
        return FILE.bool("conflicts", "enabled", true);
    }

    /**
     * Seconds, fallback 5; 0 is inside the range passed.
     */
    public static int conflictStartDelaySeconds() {
        return FILE.integer("conflicts", "start_delay_seconds", 5, 0, 3600);
    }

    /**
     * Distance in blocks, fallback 64, with 1 to 10,000 passed.
     */
    public static double conflictMaxDistance() {
        return FILE.decimal("conflicts", "max_distance", 64.0D, 1.0D, 10_000.0D);
    }

    public static int conflictCombatTimeoutSeconds() {
        return FILE.integer("conflicts", "combat_timeout_seconds", 30, 1, 3600);
    }

    /**
     * Fallback 300 seconds, five minutes; 86,400 seconds, one day, is the upper bound passed.
     */
    public static int conflictMaximumDurationSeconds() {
        return FILE.integer("conflicts", "maximum_duration_seconds", 300, 1, 86_400);
    }

    /**
     * The upper bound passed is 604,800 seconds, one week; 0 is allowed.
     */
    public static int sameOpponentRewardCooldownSeconds() {
        return FILE.integer("conflicts", "same_opponent_reward_cooldown_seconds", 3600, 0, 604_800);
    }

    public static boolean naturalNarrationEnabled() {
        return FILE.bool("narration", "natural_enabled", true);
    }

    public static int narrationDurationSeconds() {
        return FILE.integer("narration", "duration_seconds", 30, 1, 3600);
    }

    /**
     * Fallback 600 seconds, ten minutes.
     */
    public static int narrationCooldownSeconds() {
        return FILE.integer("narration", "cooldown_seconds", 600, 0, 86_400);
    }

    /**
     * Fallback 10, with 0 to 100,000 passed; the clash count below uses the same range with
     * fallback 3.
     */
    public static int controlNarrationsRequired() {
        return FILE.integer("narration", "control_narrations_required", 10, 0, 100_000);
    }

    public static int controlClashesRequired() {
        return FILE.integer("narration", "control_clashes_required", 3, 0, 100_000);
    }

    public static boolean probabilityLawEnabled() {
        return FILE.bool("probability", "law_enabled", true);
    }

    /**
     * Probability amounts, with 1.0E12 as the upper bound passed.
     */
    public static double freeProbabilityAllowance() {
        return FILE.decimal("probability", "free_allowance", 5000.0D, 0.0D, 1.0E12D);
    }

    public static double scenarioProbabilityAllowance() {
        return FILE.decimal("probability", "scenario_allowance", 1000.0D, 0.0D, 1.0E12D);
    }

    /**
     * Fallback 50; the key name marks it as a per-second amount.
     */
    public static double probabilityDebtRecovery() {
        return FILE.decimal("probability", "debt_recovery_per_second", 50.0D, 0.0D, 1.0E12D);
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura story configuration
                # Reload while the server is running with: /jeremistensura admin config reload

                [stories]
                enabled = true

                [caps]
                # Highest total bonus that story effects may give, as a fraction (0.5 = +50%).
                ep_gain = 0.5
                mastery_gain = 1.0
                damage_bonus = 0.5
                damage_reduction = 0.5
                cooldown_reduction = 0.5

                [conflicts]
                enabled = true
                start_delay_seconds = 5
                max_distance = 64.0
                combat_timeout_seconds = 30
                maximum_duration_seconds = 300
                same_opponent_reward_cooldown_seconds = 3600

                [narration]
                natural_enabled = true
                duration_seconds = 30
                cooldown_seconds = 600
                control_narrations_required = 10
                control_clashes_required = 3

                [probability]
                law_enabled = true
                free_allowance = 5000.0
                scenario_allowance = 1000.0
                debt_recovery_per_second = 50.0
                """;
    }
}
