/*
 * Holds the loaded titles by id; StoryManager walks all of them when a Story completes, and
 * StoryTitleManager looks one up for chat.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The Story titles loaded from the data packs. */
public final class StoryTitleRegistry {
    private static Map<ResourceLocation, StoryTitleDefinition> titles = Map.of();

    private StoryTitleRegistry() {}

    /** A null id finds nothing. */
    public static Optional<StoryTitleDefinition> get(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(titles.get(id));
    }

    static Collection<StoryTitleDefinition> all() {
        return titles.values();
    }

    static void replace(Map<ResourceLocation, StoryTitleDefinition> loaded) {
        // Copies the loaded map in its order and wraps it as unmodifiable, so later changes to the
        // caller's map do not reach it.
        titles = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }
}
