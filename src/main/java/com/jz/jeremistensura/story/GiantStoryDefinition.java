package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * A Giant Story, read from data/&lt;namespace&gt;/giant_stories/&lt;path&gt;.json: {"name", "grade",
 * "categories", "required_stories", "minimum_contributors", "effects"}. It forms from the completed
 * Stories of several players; an effect may carry "levels" keyed by the holder's authority grade.
 */
public record GiantStoryDefinition(ResourceLocation id, String name, OriginGrade originGrade,
                                   Set<StoryCategory> categories, Set<ResourceLocation> requiredStories,
                                   int minimumContributors, List<StoryEffectDefinition> effects) {

    /** The grade the Giant Story was born with, before any holder's authority. */
    public record OriginGrade(StoryGrade storyGrade) {}

    static GiantStoryDefinition parse(ResourceLocation id, JsonObject json) {
        int contributors = 1;
        try {
            if (json.has("minimum_contributors")) contributors = Math.max(1, json.get("minimum_contributors").getAsInt());
        } catch (RuntimeException ignored) {
        }
        return new GiantStoryDefinition(id, StoryDefinition.string(json, "name", id.getPath()),
                new OriginGrade(StoryGrade.parse(StoryDefinition.string(json, "grade", ""), StoryGrade.NARRATIVE)),
                StoryDefinition.categories(json), Set.copyOf(StoryDefinition.ids(json, "required_stories")),
                contributors, StoryEffectDefinition.parseList(json));
    }
}
