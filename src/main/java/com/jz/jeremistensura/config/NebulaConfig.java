/*
 * Keeps a nebula file in the jeremistensura config subfolder, created from a comment-only default
 * text; reload rereads it.
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class NebulaConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("nebula.toml"), NebulaConfig::defaultFile);

    private NebulaConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Nebula configuration
                # Reload while the server is running with: /reload
                """;
    }
}
