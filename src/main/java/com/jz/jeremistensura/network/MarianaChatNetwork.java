package com.jz.jeremistensura.network;

import dev.architectury.networking.NetworkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Tells a client whether its player is inside Mariana. Chat does not cross Mariana's edge, so the
 * client (MarianaChatClient) hides incoming chat while inside; the server already refuses chat
 * sent from inside.
 */
public final class MarianaChatNetwork {
    private static final Set<UUID> INSIDE = new HashSet<>();
    private static boolean initialized;

    private MarianaChatNetwork() {}

    public record State(boolean inside) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "mariana_chat"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, packet) -> buf.writeBoolean(packet.inside()),
                buf -> new State(buf.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(State.TYPE, State.CODEC);
        }
    }

    /** Sends only when the player's state changed since the last call. */
    public static void sync(ServerPlayer player, boolean inside) {
        if (player == null || player.connection == null) return;
        boolean changed = inside ? INSIDE.add(player.getUUID()) : INSIDE.remove(player.getUUID());
        if (changed) NetworkManager.sendToPlayer(player, new State(inside));
    }
}
