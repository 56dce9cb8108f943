package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Constellation item whitelist in config/constellation_item_whitelist.toml, written with its defaults and re-read together with the hosting config.
 */
public final class ConstellationItemWhitelist {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("constellation_item_whitelist.toml");
    private static ConfigMergeUtil.Values values;

    private ConstellationItemWhitelist() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura constellation item whitelist
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
