/*
 * Holds the constellation item whitelist file in the config folder, created from a comment-only
 * default text; reload rereads it.
 */
package com.jz.jeremistensura.config;

import net.neoforged.fml.loading.FMLPaths;

public final class ConstellationItemWhitelist {

    /**
     * The file is created or merged on the first reload or read, not when the class loads.
     */
    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(
            FMLPaths.CONFIGDIR.get().resolve("constellation_item_whitelist.toml"), ConstellationItemWhitelist::defaultFile);

    private ConstellationItemWhitelist() {
    }

    public static void reload() {
        FILE.reload();
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura constellation item whitelist
                # Reload while the server is running with: /jeremistensura admin config reload
                """;
    }
}
