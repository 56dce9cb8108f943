/*
 * Reads Returner, Otherworld and Holy Weapon settings from returner.toml through a shared Values
 * reader, one getter per key with its fallback and range given at the call. No getter caches a
 * value, so each reflects the last reload().
 */
package com.jz.jeremistensura.config;

import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public final class ReturnerConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("returner.toml"), ReturnerConfig::defaultFile);

    private ReturnerConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    public static boolean starterPoolEnabled() {
        return FILE.bool("returner", "starter_pool_enabled", true);
    }

    /**
     * Radius in blocks, fallback 2000, with 16 and 30,000,000 passed as the range.
     */
    public static int boundaryRadius() {
        return FILE.integer("otherworld", "boundary_radius", 2000, 16, 30_000_000);
    }

    /**
     * The fallback list equals the one in the default text, so a missing key reads like a fresh
     * file.
     */
    public static List<String> forbiddenBlocks() {
        return FILE.list("otherworld", "forbidden_blocks",
                List.of("minecraft:respawn_anchor", "minecraft:ender_chest", "minecraft:tnt"));
    }

    /**
     * Fallback 1.5 matches the default text; the range passed is 1.0 to 100.0.
     */
    public static double holyWeaponDamageMultiplier() {
        return FILE.decimal("holy_weapon", "damage_multiplier", 1.5D, 1.0D, 100.0D);
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Returner configuration
                # Reload while the server is running with: /reload

                [returner]
                # Whether Returner can be rolled as a starting unique skill.
                starter_pool_enabled = true

                [otherworld]
                # Blocks at or beyond this distance from the Otherworld's centre can't be broken.
                boundary_radius = 2000
                forbidden_blocks = ["minecraft:respawn_anchor", "minecraft:ender_chest", "minecraft:tnt"]

                [holy_weapon]
                # Damage multiplier of a Returner's own Holy Weapon (doubled against the Demon Lord).
                damage_multiplier = 1.5
                """;
    }
}
