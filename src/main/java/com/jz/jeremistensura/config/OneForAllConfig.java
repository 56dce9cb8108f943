package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * One for All settings in config/jeremistensura/one_for_all.toml, written with its defaults and re-read on reload.
 */
public final class OneForAllConfig {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("one_for_all.toml");
    private static ConfigMergeUtil.Values values;

    private OneForAllConfig() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura One for All configuration
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
