/*
 * Sends a story event to the four Story listeners in a fixed order. The event is dropped when it
 * has no player, the player has no server, or stories are off in config.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;

import net.minecraft.server.level.ServerPlayer;

public final class StoryEventDispatcher {
    private StoryEventDispatcher() {}

    public static void dispatch(StoryEventContext context) {
        if (context == null || context.player() == null || context.player().getServer() == null
                || !StoryConfig.storiesEnabled()) return;
        StoryManager.onEvent(context);
        StoryNarrationManager.onEvent(context);
        StoryConflictManager.onStoryEvent(context);
        GiantStoryChronicle.onEvent(context);
    }

    public static void fire(ServerPlayer player, StoryEventType type) {
        // Sends an event that carries only its type and player.
        if (player != null) dispatch(StoryEventContext.builder(type, player).build());
    }
}
