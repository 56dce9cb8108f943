package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * One goal of a Story: amount events of the given type. target, when set, must equal the event's
 * resource id (full id or path); flag, when set, must be raised on the event.
 */
public record StoryObjective(String key, StoryEventType event, String target, String flag, int amount) {

    boolean matches(StoryEventContext context) {
        if (context.type() != event) return false;
        if (!flag.isBlank() && !context.flag(flag)) return false;
        if (target.isBlank()) return true;
        return context.resourceId() != null
                && (target.equals(context.resourceId().toString()) || target.equals(context.resourceId().getPath()));
    }

    /** Returns null when the entry names no known event type. */
    static StoryObjective parse(JsonObject json, int index) {
        StoryEventType event;
        try {
            event = StoryEventType.valueOf(StoryDefinition.string(json, "event", "").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        int amount = 1;
        try {
            if (json.has("amount")) amount = Math.max(1, json.get("amount").getAsInt());
        } catch (RuntimeException ignored) {
        }
        return new StoryObjective(StoryDefinition.string(json, "key", "objective_" + index), event,
                StoryDefinition.string(json, "target", ""), StoryDefinition.string(json, "flag", ""), amount);
    }
}
