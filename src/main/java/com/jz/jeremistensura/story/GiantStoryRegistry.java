/*
 * Holds the Giant Story definitions by id in a static map; replace swaps the whole map at once,
 * and all and get read whichever map is current.
 */
package com.jz.jeremistensura.story;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The Giant Stories loaded from the data packs. */
public final class GiantStoryRegistry {
    private static Map<ResourceLocation, GiantStoryDefinition> giants = Map.of();

    private GiantStoryRegistry() {}

    public static Collection<GiantStoryDefinition> all() {
        return giants.values();
    }

    /** A null id finds nothing. */
    public static Optional<GiantStoryDefinition> get(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(giants.get(id));
    }

    static void replace(Map<ResourceLocation, GiantStoryDefinition> loaded) {
        // The LinkedHashMap copy keeps the loaded order and cuts the link to the caller's map.
        giants = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }
}
