// Stand-in for Architectury's NetworkManager: payloads are encoded and decoded in-process between the server
// and the local player's client (registered by the example host's client dist).
package dev.architectury.networking;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> S2C_TYPES = new HashMap<>();
    private static final Map<ResourceLocation, Receiver<?>> S2C_RECEIVERS = new HashMap<>();
    private static final Map<ResourceLocation, Receiver<?>> C2S_RECEIVERS = new HashMap<>();

    private NetworkManager() {}

    public enum Side {
        S2C, C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);
    }

    private record Receiver<T>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
    }

    public static synchronized <T extends CustomPacketPayload> void registerS2CPayloadType(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        S2C_TYPES.put(type.id(), codec);
    }

    public static synchronized <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        if (side == Side.S2C) {
            S2C_TYPES.putIfAbsent(type.id(), codec);
            S2C_RECEIVERS.put(type.id(), new Receiver<>(codec, receiver));
        } else {
            C2S_RECEIVERS.put(type.id(), new Receiver<>(codec, receiver));
        }
    }

    /**
     * Only the local client's own player gets the payload, handled at once; for any other player
     * it is encoded and dropped, whereas Architectury sends it over that player's connection.
     */
    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec;
        Receiver<CustomPacketPayload> receiver;
        synchronized (NetworkManager.class) {
            codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) S2C_TYPES.get(id);
            receiver = (Receiver<CustomPacketPayload>) S2C_RECEIVERS.get(id);
            if (codec == null) throw new IllegalStateException("Unknown payload type " + id);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        Player local = net.minecraft.client.Minecraft.getInstance().player;
        if (receiver != null && local != null && local.getUUID().equals(player.getUUID())) {
            CustomPacketPayload decoded = receiver.codec().decode(new RegistryFriendlyByteBuf(buf.array()));
            receiver.receiver().receive(decoded, context(player));
        }
    }

    /**
     * Only an integrated server hosting the local player receives the payload; with no such server
     * it is silently dropped, whereas Architectury sends it over the client's connection.
     */
    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        Receiver<CustomPacketPayload> receiver;
        synchronized (NetworkManager.class) {
            receiver = (Receiver<CustomPacketPayload>) C2S_RECEIVERS.get(payload.type().id());
        }
        if (receiver == null) throw new IllegalStateException("Unknown payload type " + payload.type().id());
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.player == null || client.getSingleplayerServer() == null) return;
        Player sender = client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());
        if (sender == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        receiver.codec().encode(buf, payload);
        receiver.receiver().receive(receiver.codec().decode(new RegistryFriendlyByteBuf(buf.array())), context(sender));
    }

    private static PacketContext context(Player player) {
        return new PacketContext() {
            @Override
            public Player getPlayer() { return player; }

            // Runs the task at once on the sending thread; Architectury hands it to the game
            // thread's executor instead.
            @Override
            public void queue(Runnable runnable) { runnable.run(); }
        };
    }
}
