package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One effect a Story grants. The whole JSON entry is kept as config, so an effect reads any extra
 * key it needs ("entity", "effect", "duration", "levels", ...); "value" is its strength.
 */
public record StoryEffectDefinition(String type, Stacking stacking, JsonObject config) {

    /** How several effects of the same type combine. */
    public enum Stacking { ADDITIVE, MULTIPLICATIVE, HIGHEST_ONLY, LOWEST_ONLY, NON_STACKING }

    public double value(double fallback) {
        try {
            return config.has("value") ? config.get("value").getAsDouble() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /** Reads an "effects" array; entries without a type are skipped and stacking defaults to additive. */
    static List<StoryEffectDefinition> parseList(JsonObject json) {
        List<StoryEffectDefinition> effects = new ArrayList<>();
        if (json == null || !json.has("effects") || !json.get("effects").isJsonArray()) return effects;
        for (JsonElement element : json.getAsJsonArray("effects")) {
            if (!element.isJsonObject()) continue;
            JsonObject entry = element.getAsJsonObject();
            String type = StoryDefinition.string(entry, "type", "").toLowerCase(Locale.ROOT);
            if (type.isBlank()) continue;
            Stacking stacking;
            try {
                stacking = Stacking.valueOf(StoryDefinition.string(entry, "stacking", "additive").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                stacking = Stacking.ADDITIVE;
            }
            effects.add(new StoryEffectDefinition(type, stacking, entry.deepCopy()));
        }
        return List.copyOf(effects);
    }
}
