/*
 * Reads the Regressor offer settings from regressor.toml through a shared Values reader. Each
 * getter passes its section, key, fallback and range straight to the reader and caches nothing, so
 * values follow the last reload().
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class RegressorConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("regressor.toml"), RegressorConfig::defaultFile);

    private RegressorConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    /**
     * Fallback 0.05 matches the default text; the range passed is 0 to 3600.
     */
    public static double naturalOfferChancePerHour() {
        return FILE.decimal("offer", "natural_chance_per_hour", 0.05D, 0.0D, 3600.0D);
    }

    /**
     * Offer window in seconds, fallback 60, with 5 to 86,400 (one day) passed as the range.
     */
    public static int offerWindowSeconds() {
        return FILE.integer("offer", "window_seconds", 60, 5, 86_400);
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Regressor configuration
                # Reload while the server is running with: /jeremistensura admin config reload

                [offer]
                # Chance per hour that an unsponsored Paid-Service player is offered Regressor by the Oldest Dream.
                natural_chance_per_hour = 0.05
                # How long an offer waits for /jeremistensura regression accept | decline.
                window_seconds = 60
                """;
    }
}
