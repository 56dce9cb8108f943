/*
 * Prefixes chat with the player's displayed title in aqua brackets when titles are enabled.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Puts a player's displayed Story title in front of their chat messages. */
public final class StoryTitleManager {
    private StoryTitleManager() {}

    public static Component decorateChat(ServerPlayer player, Component message) {
        if (player == null || message == null || !FeatureConfig.storyTitlesEnabled()) return message;
        // A missing or unknown displayed title, or null input, leaves the message as it was; for
        // example, a title named Bloodied puts "[Bloodied] " before the text.
        return StoryTitleRegistry.get(PlayerStoryData.get(player).displayedTitle())
                .<Component>map(title -> Component.literal("[" + title.name() + "] ").withStyle(ChatFormatting.AQUA).append(message))
                .orElse(message);
    }
}
