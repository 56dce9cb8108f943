/*
 * Binds one_for_all.toml in the jeremistensura config folder to a shared Values reader; the class
 * exposes only reload(), and no getter reads a key yet.
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class OneForAllConfig {

    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("jeremistensura").resolve("one_for_all.toml"), OneForAllConfig::defaultFile);

    private OneForAllConfig() {
    }

    public static void reload() {
        FILE.reload();
    }

    /**
     * Default text handed to the reader holds only header comments, with no sections or keys.
     */
    private static String defaultFile() {
        return """
                # Jeremi's Tensura One for All configuration
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
