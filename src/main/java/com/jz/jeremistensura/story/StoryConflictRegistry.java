/*
 * Holds the loaded conflict rules by id in a static map that replace swaps out as a whole. all()
 * returns them in the loaded map's order, and the map is empty until the first load.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The Story conflict rules, in load order; the first rule that matches a pair wins. */
public final class StoryConflictRegistry {
    private static Map<ResourceLocation, StoryConflictRule> rules = Map.of();

    private StoryConflictRegistry() {}

    public static Collection<StoryConflictRule> all() {
        return rules.values();
    }

    public static Optional<StoryConflictRule> get(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(rules.get(id));
    }

    static void replace(Map<ResourceLocation, StoryConflictRule> loaded) {
        // Copying detaches the registry from later changes to the caller's map and keeps its
        // iteration order.
        rules = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }
}
