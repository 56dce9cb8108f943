package com.jz.jeremistensura.network;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Notices for a player's client. Verdict carries a Judgement verdict line, which JudgementClient
 * shows above the hotbar. State tells whether the player is inside Mariana: chat does not cross
 * Mariana's edge, so MarianaChatClient hides incoming chat while inside; the server already
 * refuses chat sent from inside.
 */
public final class ClientNoticeNetwork {
    private static final Set<UUID> INSIDE = new HashSet<>();
    private static final Map<UUID, ServerGamePacketListenerImpl> CONNECTIONS = new HashMap<>();
    private static boolean initialized;

    private ClientNoticeNetwork() {}

    public record Verdict(String text) implements CustomPacketPayload {
        public static final Type<Verdict> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "judgement"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Verdict> CODEC = StreamCodec.of(
                (buf, packet) -> buf.writeUtf(packet.text()),
                buf -> new Verdict(buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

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
        // As in AwakeningNetwork: the client registers the types with their receivers.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(Verdict.TYPE, Verdict.CODEC);
            NetworkManager.registerS2CPayloadType(State.TYPE, State.CODEC);
        }
    }

    public static void sendVerdict(ServerPlayer player, String text) {
        if (player == null || player.connection == null || text == null) return;
        NetworkManager.sendToPlayer(player, new Verdict(text));
    }

    /** Sends when the player's state changed since the last call, or when a player inside is on a new connection. */
    public static void sync(ServerPlayer player, boolean inside) {
        if (player == null || player.connection == null) return;
        boolean changed = inside ? INSIDE.add(player.getUUID()) : INSIDE.remove(player.getUUID());
        boolean fresh = CONNECTIONS.put(player.getUUID(), player.connection) != player.connection;
        if (changed || (inside && fresh)) NetworkManager.sendToPlayer(player, new State(inside));
    }
}
