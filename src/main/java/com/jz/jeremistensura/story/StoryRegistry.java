/*
 * Holds the loaded Stories by id; each replace swaps in a new unmodifiable copy that keeps load
 * order.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The ordinary Stories loaded from the data packs; StoryReloadListener refills it on each reload. */
public final class StoryRegistry {
    private static Map<ResourceLocation, StoryDefinition> stories = Map.of();

    private StoryRegistry() {}

    public static Optional<StoryDefinition> get(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(stories.get(id));
    }

    public static Set<ResourceLocation> ids() {
        // ids and all return views of the map current at the time of the call, so a later replace
        // does not change them; all's order is the order onEvent walks.
        return stories.keySet();
    }

    static Collection<StoryDefinition> all() {
        return stories.values();
    }

    static void replace(Map<ResourceLocation, StoryDefinition> loaded) {
        stories = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }
}
