package com.jz.jeremistensura.config;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Returner settings in config/jeremistensura/returner.toml: whether Returner is in the starter
 * pool, the Otherworld boundary and forbidden blocks, and the Holy Weapon's strength.
 */
public final class ReturnerConfig {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("returner.toml");
    private static ConfigMergeUtil.Values values;

    private ReturnerConfig() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static synchronized ConfigMergeUtil.Values values() {
        if (values == null) {
            reload();
        }
        return values;
    }

    public static boolean starterPoolEnabled() {
        return values().bool("returner", "starter_pool_enabled", true);
    }

    public static int boundaryRadius() {
        return values().integer("otherworld", "boundary_radius", 2000, 16, 30_000_000);
    }

    public static List<String> forbiddenBlocks() {
        return values().list("otherworld", "forbidden_blocks",
                List.of("minecraft:respawn_anchor", "minecraft:ender_chest", "minecraft:tnt"));
    }

    public static double holyWeaponDamageMultiplier() {
        return values().decimal("holy_weapon", "damage_multiplier", 1.5D, 1.0D, 100.0D);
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
