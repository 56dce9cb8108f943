/*
 * Client side of the verdict notice. initNetwork registers a receiver for
 * ClientNoticeNetwork.Verdict packets, and each packet's text is queued onto the client thread and
 * shown in gold in the action bar.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.ClientNoticeNetwork;

import dev.architectury.networking.NetworkManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class JudgementClient {
    /**
     * Makes repeated initNetwork calls do nothing after the first.
     */
    private static boolean initialized;

    private JudgementClient() {
    }

    public static void initNetwork() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Shown above the hotbar.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C,
                ClientNoticeNetwork.Verdict.TYPE,
                ClientNoticeNetwork.Verdict.CODEC,
                (packet, context) -> context.queue(() -> show(packet.text())));
    }

    private static void show(String text) {
        // A verdict that arrives while there is no local player is dropped.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.GOLD), true);
        }
    }
}
