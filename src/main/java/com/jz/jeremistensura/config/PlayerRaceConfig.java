package com.jz.jeremistensura.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Player race settings in config/jeremistensura/player_race.toml, written with its defaults and re-read on reload.
 */
public final class PlayerRaceConfig {

    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("player_race.toml");
    private static ConfigMergeUtil.Values values;

    private PlayerRaceConfig() {
    }

    public static synchronized void reload() {
        values = ConfigMergeUtil.load(PATH, defaultFile());
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Player race configuration
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
