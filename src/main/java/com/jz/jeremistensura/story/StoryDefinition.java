/*
 * Models one ordinary Story and holds lenient JSON helpers. parse reads the objectives, grade,
 * categories and effects and skips malformed entries instead of failing. string and categories are
 * also used by the conflict and effect parsers.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * One ordinary Story, read from data/&lt;namespace&gt;/stories/&lt;path&gt;.json:
 * {"name", "grade", "categories": [...], "objectives": [{"key", "event", "target", "flag", "amount"}],
 * "effects": [{"type", "stacking", "value", ...}]}. Completing every objective completes the Story.
 */
public record StoryDefinition(ResourceLocation id, String name, StoryGrade grade, Set<StoryCategory> categories,
                              List<StoryObjective> objectives, List<StoryEffectDefinition> effects) {

    /** A string member of the object, or the fallback when it is missing or not a plain value. */
    public static String string(JsonObject json, String key, String fallback) {
        // A JSON null is not a primitive and gives the fallback; numbers and booleans come back as
        // their text.
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) return fallback;
        return json.get(key).getAsString();
    }

    static StoryDefinition parse(ResourceLocation id, JsonObject json) {
        List<StoryObjective> objectives = new ArrayList<>();
        if (json.has("objectives") && json.get("objectives").isJsonArray()) {
            // Entries that are not objects take no index, but an entry that StoryObjective.parse
            // rejects still does, because index++ runs before the null check.
            int index = 0;
            for (JsonElement element : json.getAsJsonArray("objectives")) {
                if (!element.isJsonObject()) continue;
                StoryObjective objective = StoryObjective.parse(element.getAsJsonObject(), index++);
                if (objective != null) objectives.add(objective);
            }
        }
        // The name falls back to the id's path, and the grade falls back to HISTORICAL.
        return new StoryDefinition(id, string(json, "name", id.getPath()),
                StoryGrade.parse(string(json, "grade", ""), StoryGrade.HISTORICAL), categories(json),
                List.copyOf(objectives), StoryEffectDefinition.parseList(json));
    }

    static Set<StoryCategory> categories(JsonObject json) {
        Set<StoryCategory> categories = EnumSet.noneOf(StoryCategory.class);
        // Because this is an EnumSet, duplicates collapse and iteration follows declaration order.
        if (json == null || !json.has("categories") || !json.get("categories").isJsonArray()) return categories;
        for (JsonElement element : json.getAsJsonArray("categories")) {
            try {
                // " combat " becomes COMBAT; unknown names and entries that are not strings throw
                // and are skipped.
                categories.add(StoryCategory.valueOf(element.getAsString().trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException ignored) {
            }
        }
        return categories;
    }

    static Set<ResourceLocation> ids(JsonObject json, String key) {
        // Keeps first-seen order and drops repeats; entries that are not primitives, or that
        // tryParse rejects, are skipped.
        Set<ResourceLocation> ids = new java.util.LinkedHashSet<>();
        if (json == null || !json.has(key) || !json.get(key).isJsonArray()) return ids;
        for (JsonElement element : json.getAsJsonArray(key)) {
            ResourceLocation id = element.isJsonPrimitive() ? ResourceLocation.tryParse(element.getAsString()) : null;
            if (id != null) ids.add(id);
        }
        return ids;
    }
}
