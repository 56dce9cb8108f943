package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Reloads every Story definition from the data packs: stories, giant_stories, story_conflicts,
 * story_titles and story_effects (caps). Each registry is replaced whole, so a file removed from
 * the data is gone after the reload. A file that fails to parse is skipped.
 */
public final class StoryReloadListener implements ResourceManagerReloadListener {

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        StoryRegistry.replace(load(manager, "stories", StoryDefinition::parse));
        GiantStoryRegistry.replace(load(manager, "giant_stories", GiantStoryDefinition::parse));
        StoryConflictRegistry.replace(load(manager, "story_conflicts", StoryConflictRule::parse));
        StoryTitleRegistry.replace(load(manager, "story_titles", StoryTitleDefinition::parse));
        Map<String, Double> caps = new LinkedHashMap<>();
        load(manager, "story_effects", (id, json) -> json.has("cap") ? json.get("cap").getAsDouble() : null)
                .forEach((id, cap) -> caps.put(id.getPath(), cap));
        StoryEffectRegistry.replace(caps);
    }

    /**
     * Turns data/&lt;ns&gt;/&lt;folder&gt;/&lt;path&gt;.json into the id &lt;ns&gt;:&lt;path&gt; and parses each object.
     */
    private static <T> Map<ResourceLocation, T> load(ResourceManager manager, String folder,
                                                     BiFunction<ResourceLocation, JsonObject, T> parser) {
        Map<ResourceLocation, T> loaded = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry
                : manager.listResources(folder, file -> file.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path);
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                T value = json.isJsonObject() ? parser.apply(id, json.getAsJsonObject()) : null;
                if (value != null) loaded.put(id, value);
            } catch (Exception ignored) {
                // A broken file leaves the others loading.
            }
        }
        return loaded;
    }
}
