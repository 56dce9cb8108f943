// Stand-in for ManasCore's ConfigRegistry: one loaded instance per config class, made on first request.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new HashMap<>();

    private ConfigRegistry() {
    }

    public static synchronized <T> T getConfig(Class<T> type) {
        Object config = CONFIGS.get(type);
        if (config == null) {
            try {
                config = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No config registered for " + type.getName(), e);
            }
            CONFIGS.put(type, config);
        }
        return type.cast(config);
    }
}
