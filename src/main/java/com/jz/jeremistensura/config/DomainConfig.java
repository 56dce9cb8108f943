/*
 * Reads Domain settings from a file in the config folder, written from defaultFile when absent and
 * merged with new default keys otherwise. Each getter reads the cached section on every call, so
 * values change after reload. Each getter passes its own fallback and range.
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class DomainConfig {

    public static final String FILE_NAME = "jeremis_tensura-domains.toml";
    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve(FILE_NAME), DomainConfig::defaultFile);

    private DomainConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    public static double radius() {
        return FILE.decimal("domain", "radius", 16.0D, 2.0D, 128.0D);
    }

    public static int durationSeconds(boolean advanced) {
        // The flag chooses which key is read; both use a range of 1 to 3600 seconds.
        return advanced ? FILE.integer("domain", "advanced_duration_seconds", 60, 1, 3600)
                : FILE.integer("domain", "empty_duration_seconds", 30, 1, 3600);
    }

    public static int cooldownSeconds() {
        // The cooldown may be 0, unlike the durations, whose minimum is 1.
        return FILE.integer("domain", "cooldown_seconds", 300, 0, 86_400);
    }

    public static int clashSeconds() {
        return FILE.integer("domain", "clash_seconds", 10, 1, 600);
    }

    public static double sureHitMultiplier(boolean mastered) {
        // The lower bound of 1.0 keeps both multipliers from falling below 1.
        return mastered ? FILE.decimal("domain", "mastered_sure_hit_multiplier", 1.5D, 1.0D, 100.0D)
                : FILE.decimal("domain", "sure_hit_multiplier", 1.25D, 1.0D, 100.0D);
    }

    public static double emptyDomainReduction() {
        // A share between 0 and 1; for example, 0.5 removes half of the sure-hit damage while an
        // Empty Domain is open.
        return FILE.decimal("domain", "empty_damage_reduction", 0.5D, 0.0D, 1.0D);
    }

    /** 0 when that progress is not required. */
    public static double required(String section, String progress) {
        // Reads any section and key; for example, required("mastery", "blazing_kills") gives 100
        // with the default file, and a missing key gives 0.
        return FILE.decimal(section, progress, 0.0D, 0.0D, 1.0E15D);
    }

    private static String defaultFile() {
        // The empty, advanced and mastery sections are read only through required.
        return """
                # Jeremi's Tensura Domain configuration
                # Reload while the server is running with: /jeremistensura admin config reload

                [domain]
                radius = 16.0
                empty_duration_seconds = 30
                advanced_duration_seconds = 60
                cooldown_seconds = 300
                clash_seconds = 10
                # Damage multiplier of the owner's hits inside their Advanced Domain.
                sure_hit_multiplier = 1.25
                mastered_sure_hit_multiplier = 1.5
                # Share of Domain sure-hit damage an open Empty Domain removes.
                empty_damage_reduction = 0.5

                [empty]
                # Progress needed to unlock the Empty Domain.
                training = 100
                s_plus_scenarios = 1
                survived_other_seconds = 60

                [advanced]
                # Progress needed to unlock the Advanced Domain.
                empty_uses = 10
                empty_active_seconds = 300

                [mastery]
                # Progress needed to master each Cursed Energy Type.
                blazing_damage = 100000
                blazing_kills = 100
                umbral_dark_seconds = 3600
                umbral_kills = 100
                storm_damage = 100000
                storm_travel = 50000
                crimson_low_hp_survivals = 25
                crimson_healing = 10000
                reflected_attacks = 500
                reflection_kills = 100
                gravity_damage = 100000
                gravity_kills = 100
                spiritual_damage = 100000
                spiritual_kills = 100
                """;
    }
}
