package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Star Stream settings in config/jeremistensura/star_stream.toml, written with its defaults and re-read on reload.
 */
public final class StarStreamConfig {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("star_stream.toml");
    private static ConfigMergeUtil.Values values;

    private StarStreamConfig() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Star Stream configuration
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
