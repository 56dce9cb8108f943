/*
 * Maps a scenario grade name to its EP reward pool, per-player EP cap and participant coins,
 * reading world_scenario_rewards.toml through a shared Values reader with one section per grade.
 * GRADES and the three fallback arrays are parallel, so index i ties a grade to its own defaults,
 * and defaultFile writes those same numbers into each grade's section.
 */
package com.jz.jeremistensura.config;

import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/** World and player-boss scenario rewards per grade; an unknown grade gives none. */
public final class WorldScenarioRewardConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("world_scenario_rewards.toml"), WorldScenarioRewardConfig::defaultFile);
    private static final String[] GRADES = {"f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    private static final double[] POOLS = {50_000, 100_000, 200_000, 400_000, 900_000, 2_000_000, 5_000_000,
            10_000_000, 25_000_000, 60_000_000};
    private static final double[] CAPS = {15_000, 30_000, 60_000, 120_000, 250_000, 600_000, 1_500_000,
            3_000_000, 8_000_000, 20_000_000};
    private static final long[] COINS = {10, 20, 40, 80, 150, 300, 600, 1000, 2000, 4000};

    private WorldScenarioRewardConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    /**
     * Trimmed, lowercased lookup; null or unmatched grades give -1. E.g. " S " gives 6 and "z"
     * gives -1.
     */
    private static int index(String grade) {
        String key = grade == null ? "" : grade.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < GRADES.length; i++) {
            if (GRADES[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** Total EP shared by the winners of one scenario. */
    public static double rewardPool(String grade) {
        int i = index(grade);
        // E.g. grade "a" falls back to 2,000,000 EP when its section lacks reward_pool; an unknown
        // grade returns 0 without asking the reader.
        return i < 0 ? 0.0D : FILE.decimal(GRADES[i], "reward_pool", POOLS[i], 0.0D, 1.0E15D);
    }

    public static double playerEpCap(String grade) {
        int i = index(grade);
        return i < 0 ? 0.0D : FILE.decimal(GRADES[i], "player_ep_cap", CAPS[i], 0.0D, 1.0E15D);
    }

    public static long participantCoins(String grade) {
        int i = index(grade);
        // Read as a long; e.g. "mythical" falls back to 4000 coins.
        return i < 0 ? 0L : FILE.longValue(GRADES[i], "participant_coins", COINS[i], 0L, 9_000_000_000_000_000L);
    }

    private static String defaultFile() {
        StringBuilder text = new StringBuilder("""
                # Jeremi's Tensura world scenario rewards, one section per grade
                # Reload while the server is running with: /jeremistensura admin config reload
                """);
        for (int i = 0; i < GRADES.length; i++) {
            // The long cast writes pools and caps as whole numbers, e.g. 50000 rather than
            // 50000.0.
            text.append("\n[").append(GRADES[i]).append("]\n")
                    .append("reward_pool = ").append((long) POOLS[i]).append('\n')
                    .append("player_ep_cap = ").append((long) CAPS[i]).append('\n')
                    .append("participant_coins = ").append(COINS[i]).append('\n');
        }
        return text.toString();
    }
}
