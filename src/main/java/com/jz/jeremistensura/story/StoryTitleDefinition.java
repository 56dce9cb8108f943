package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A title shown before a player's chat, read from data/&lt;namespace&gt;/story_titles/&lt;path&gt;.json:
 * {"name", "story", "effects"}. Completing the named Story earns the title.
 */
public record StoryTitleDefinition(ResourceLocation id, String name, ResourceLocation story,
                                   List<StoryEffectDefinition> effects) {

    static StoryTitleDefinition parse(ResourceLocation id, JsonObject json) {
        return new StoryTitleDefinition(id, StoryDefinition.string(json, "name", id.getPath()),
                ResourceLocation.tryParse(StoryDefinition.string(json, "story", "")), StoryEffectDefinition.parseList(json));
    }
}
