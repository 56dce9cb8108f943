package com.jz.jeremistensura.network;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Carries a Judgement verdict line to the judged player's client, where JudgementClient shows it
 * above the hotbar.
 */
public final class JudgementNetwork {
    private static boolean initialized;

    private JudgementNetwork() {}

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

    public static void init() {
        if (initialized) return;
        initialized = true;
        // As in AwakeningNetwork: the client registers the type with its receiver.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(Verdict.TYPE, Verdict.CODEC);
        }
    }

    public static void send(ServerPlayer player, String text) {
        if (player == null || player.connection == null || text == null) return;
        NetworkManager.sendToPlayer(player, new Verdict(text));
    }
}
