package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Nebula settings in config/jeremistensura/nebula.toml, written with its defaults and re-read on reload.
 */
public final class NebulaConfig {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("nebula.toml");
    private static ConfigMergeUtil.Values values;

    private NebulaConfig() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Nebula configuration
                # Reload while the server is running with: /reload
                """;
    }
}
