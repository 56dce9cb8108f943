package com.jz.jeremistensura.story;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-type caps of Story effects, read from data/&lt;namespace&gt;/story_effects/&lt;type&gt;.json as
 * {"cap": number}. A type without a cap file uses the caller's fallback.
 */
public final class StoryEffectRegistry {
    private static Map<String, Double> caps = Map.of();

    private StoryEffectRegistry() {}

    public static double cap(String type, double fallback) {
        return type == null ? fallback : caps.getOrDefault(type, fallback);
    }

    static void replace(Map<String, Double> loaded) {
        caps = Map.copyOf(new HashMap<>(loaded));
    }
}
