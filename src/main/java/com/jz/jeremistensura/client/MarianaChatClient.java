/*
 * Mirrors on the client whether the server says the player is inside Mariana. initNetwork runs
 * once and registers three things: a State packet receiver that sets the flag and shows an
 * action-bar notice, a chat listener that cancels every incoming chat message while the flag is
 * set, and a logout listener that clears the flag.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.ClientNoticeNetwork;

import dev.architectury.networking.NetworkManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MarianaChatClient {
    /**
     * Keeps the receiver and both listeners from being registered twice.
     */
    private static boolean initialized;
    /** As the server last said. */
    private static boolean inside;

    private MarianaChatClient() {
    }

    public static void initNetwork() {
        if (initialized) {
            return;
        }
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C,
                ClientNoticeNetwork.State.TYPE,
                ClientNoticeNetwork.State.CODEC,
                (packet, context) -> context.queue(() -> update(packet.inside())));
        // Chat does not reach inside Mariana.
        NeoForge.EVENT_BUS.addListener(ClientChatReceivedEvent.class, event -> {
            if (inside) event.setCanceled(true);
        });
        // Clearing on logout stops chat from staying muted in the next world or server before any
        // State packet has arrived.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
            inside = false;
        });
    }

    private static void update(boolean now) {
        inside = now;
        // The flag is updated even when there is no local player. Only the notice is skipped.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(now
                    ? "You are inside Mariana. Chat cannot reach you." : "You left Mariana.").withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }
}
