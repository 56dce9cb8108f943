/*
 * Carries one story event as an immutable record built through Builder. The builder starts from
 * the event type and player, and callers set only the fields they need. build copies flags and
 * contributors into unmodifiable collections, so one context can go to several listeners without
 * one changing what the next one sees.
 */
package com.jz.jeremistensura.story;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * One story event: who did it, what kind it was, and the details a listener may match on.
 * resourceId is what was acted on (an entity type, block or item id), relatedId the thing the
 * event belongs to (a scenario run, a hosted scenario). Unset values are null, 0 or empty.
 */
public record StoryEventContext(StoryEventType type, ServerPlayer player, LivingEntity target, Entity source,
                                double value, String grade, ResourceLocation resourceId, ResourceLocation relatedId,
                                String unique, Map<String, Boolean> flags, Set<UUID> contributors) {

    public static Builder builder(StoryEventType type, ServerPlayer player) {
        return new Builder(type, player);
    }

    public boolean flag(String name) {
        // Flags that were never set read as false.
        return flags.getOrDefault(name, false);
    }

    public static final class Builder {
        private final StoryEventType type;
        private final ServerPlayer player;
        private LivingEntity target;
        private Entity source;
        private double value;
        /**
         * grade and unique start as "" and their setters turn null into "", so a built context
         * never holds null there; target, source and both ids stay null when unset.
         */
        private String grade = "";
        private ResourceLocation resourceId;
        private ResourceLocation relatedId;
        private String unique = "";
        private final Map<String, Boolean> flags = new LinkedHashMap<>();
        /**
         * LinkedHashSet drops repeated UUIDs.
         */
        private final Set<UUID> contributors = new LinkedHashSet<>();

        private Builder(StoryEventType type, ServerPlayer player) {
            this.type = type;
            this.player = player;
        }

        public Builder target(LivingEntity target) { this.target = target; return this; }
        public Builder source(Entity source) { this.source = source; return this; }
        public Builder value(double value) { this.value = value; return this; }
        public Builder grade(String grade) { this.grade = grade == null ? "" : grade; return this; }
        public Builder resource(ResourceLocation id) { this.resourceId = id; return this; }
        public Builder related(ResourceLocation id) { this.relatedId = id; return this; }
        public Builder unique(String unique) { this.unique = unique == null ? "" : unique; return this; }
        public Builder flag(String name, boolean value) { flags.put(name, value); return this; }
        /**
         * Null ids are ignored.
         */
        public Builder contributor(UUID id) { if (id != null) contributors.add(id); return this; }

        public StoryEventContext build() {
            // Each call takes a fresh snapshot, so later builder calls leave contexts already
            // built unchanged; Map.copyOf rejects null keys, so flag(null, ...) makes build throw.
            return new StoryEventContext(type, player, target, source, value, grade, resourceId, relatedId,
                    unique, Map.copyOf(flags), Set.copyOf(contributors));
        }
    }
}
