/*
 * Sends skill messages to entities, turning recognised activation failures for server players into
 * throttled action-bar messages. A per-player record of the last failure's text and game tick is
 * read by failure to suppress repeats and by status to avoid overwriting a recent failure. Which
 * messages count as failures, and the timing rules, come from SkillFeedbackPolicy.
 */
package com.jz.jeremistensura.skill;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SkillFeedback {
    /**
     * Weak keys let a player's record be dropped once the player object is no longer referenced
     * elsewhere.
     */
    private static final Map<ServerPlayer, Recent> RECENT = new WeakHashMap<>();

    private static final class Recent {
        private String text;
        private long tick;

        private Recent(String text, long tick) {
            this.text = text;
            this.tick = tick;
        }
    }

    private SkillFeedback() {}

    public static void route(LivingEntity entity, Component message) {
        // Non-players, and messages not classified as failures, go straight to chat with no
        // throttling.
        if (entity instanceof ServerPlayer player && isActivationFailure(message.getString())) {
            failure(player, message);
        } else {
            entity.sendSystemMessage(message);
        }
    }

    public static void action(Player player, Component message, boolean actionBar) {
        // Throttling applies only to action-bar messages; chat messages are always shown.
        if (actionBar && player instanceof ServerPlayer serverPlayer && isActivationFailure(message.getString())) {
            failure(serverPlayer, message);
        } else {
            player.displayClientMessage(message, actionBar);
        }
    }

    public static void failure(ServerPlayer player, Component message) {
        if (player == null || message == null) return;
        long now = player.serverLevel().getGameTime();
        String text = message.getString();
        Recent recent = RECENT.get(player);
        // A player's first failure is always shown; after that the policy decides, e.g. the same
        // text again within 40 ticks is dropped.
        if (recent != null && !SkillFeedbackPolicy.shouldSend(recent.text, recent.tick, text, now)) return;
        RECENT.put(player, new Recent(text, now));
        player.displayClientMessage(message, true);
    }

    public static void status(ServerPlayer player, Component message) {
        if (player == null || message == null) return;
        Recent recent = RECENT.get(player);
        // A status message is withheld for 60 ticks after the last failure so it does not replace
        // that failure on the action bar.
        if (recent != null && SkillFeedbackPolicy.shouldPreserveFailure(recent.tick, player.serverLevel().getGameTime())) {
            return;
        }
        player.displayClientMessage(message, true);
    }

    public static boolean isActivationFailure(String raw) {
        return SkillFeedbackPolicy.isActivationFailure(raw);
    }
}
