/*
 * Describes one conflict rule and tests whether two category sets sit on opposite sides of it;
 * parse builds a rule from JSON with fallback values.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * When two Stories clash, read from data/&lt;namespace&gt;/story_conflicts/&lt;path&gt;.json:
 * {"minimum_grade", "minimum_combat_seconds", "cooldown_ticks", "first": [...], "second": [...]}.
 * One Story must carry a "first" category and the other a "second" one, in either order.
 */
public record StoryConflictRule(ResourceLocation id, StoryGrade minimumGrade, int minimumCombatSeconds,
                                int cooldownTicks, Set<StoryCategory> first, Set<StoryCategory> second) {

    public boolean opposes(Set<StoryCategory> a, Set<StoryCategory> b) {
        // This check works in both directions: with first {COMBAT} and second {LAW}, a={LAW,TIME}
        // and b={COMBAT} match through the second branch. An empty first or second set never
        // matches.
        return (!Collections.disjoint(a, first) && !Collections.disjoint(b, second))
                || (!Collections.disjoint(a, second) && !Collections.disjoint(b, first));
    }

    static StoryConflictRule parse(ResourceLocation id, JsonObject json) {
        // The arrays go under a "categories" key so that StoryDefinition.categories can read them;
        // a missing key gives an empty set.
        JsonObject first = new JsonObject(), second = new JsonObject();
        if (json.has("first")) first.add("categories", json.get("first"));
        if (json.has("second")) second.add("categories", json.get("second"));
        // When a key is missing, the grade falls back to HISTORICAL, the minimum to 5 seconds and
        // the cooldown to 6000 ticks.
        return new StoryConflictRule(id, StoryGrade.parse(StoryDefinition.string(json, "minimum_grade", ""), StoryGrade.HISTORICAL),
                number(json, "minimum_combat_seconds", 5), number(json, "cooldown_ticks", 6000),
                Set.copyOf(StoryDefinition.categories(first)), Set.copyOf(StoryDefinition.categories(second)));
    }

    private static int number(JsonObject json, String key, int fallback) {
        try {
            // Negative values are clamped to 0, and values Gson cannot read as an int fall back.
            return json.has(key) ? Math.max(0, json.get(key).getAsInt()) : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
