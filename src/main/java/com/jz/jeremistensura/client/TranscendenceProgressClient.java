/*
 * Registers, once, the client-side handler for transcendence progress snapshot packets sent from
 * the server.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.TranscendenceProgressNetwork;

import dev.architectury.networking.NetworkManager;

public final class TranscendenceProgressClient {
    private static boolean initialized;

    private TranscendenceProgressClient() {
    }

    public static void initNetwork() {
        // Repeat calls return here, so the receiver is registered only once.
        if (initialized) {
            return;
        }
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C,
                TranscendenceProgressNetwork.Snapshot.TYPE,
                TranscendenceProgressNetwork.Snapshot.CODEC,
                (packet, context) -> context.queue(() -> TranscendenceProgressNetwork.receiveOnClient(packet)));
    }
}
