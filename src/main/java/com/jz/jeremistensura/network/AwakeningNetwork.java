/*
 * Sends each player's awakening aura (owner, 24-bit colour, ticks left) to nearby players, and
 * records per owner which observers were last sent which colour and expiry so repeated calls
 * resend only on change. init registers the server-to-client aura payload outside the client dist,
 * plus a receiver that queues typed modifier text onto the server thread. sendAura clamps the tick
 * count, sends to observers within 96 blocks in the owner's level and forgets those who left
 * range. A zero count instead sends the end packet to every observer still on record and drops the
 * owner's record. clear and shutdown empty that shared record, and clear also sends a zero packet
 * to past recipients.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.gui.CosmicAwakeningMenus;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class AwakeningNetwork {
    /**
     * Upper bound for the tick count; e.g. a request for 3000 ticks is sent as 2400.
     */
    private static final int MAX_REMAINING_TICKS = 2400;
    /**
     * Squared so it can be compared with distanceToSqr directly; this is a 96-block radius.
     */
    private static final double SYNC_RANGE_SQR = 96D * 96D;
    /**
     * Owner UUID to observer UUID to the colour and expiry last sent to that observer.
     */
    private static final Map<UUID, Map<UUID, LastState>> lastDelivered = new HashMap<>();
    /**
     * Keeps a second init call from registering the payloads twice.
     */
    private static boolean initialized;

    private AwakeningNetwork() {}

    /**
     * A remainingTicks of 0 is how sendAura and clear tell clients the aura has ended.
     */
    public record AuraState(UUID owner, int color, int remainingTicks) implements CustomPacketPayload {
        public static final Type<AuraState> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "awakening_aura"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AuraState> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUUID(packet.owner());
                    buf.writeInt(packet.color());
                    // The reader must consume fields in this same order; ticks fit a var int since
                    // they are clamped to 0..2400.
                    buf.writeVarInt(packet.remainingTicks());
                },
                buf -> new AuraState(buf.readUUID(), buf.readInt(), buf.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The text typed into the cosmic modifier form, sent by the client's list screen. */
    public record ModifierText(String text) implements CustomPacketPayload {
        public static final Type<ModifierText> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "cosmic_modifier"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ModifierText> CODEC = StreamCodec.of(
                (buf, packet) -> buf.writeUtf(packet.text()),
                buf -> new ModifierText(buf.readUtf())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The aura payload type is registered here only when the running dist is not the client.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(AuraState.TYPE, AuraState.CODEC);
        }
        // submitModifier takes the text only while the sender's open menu is the modifier form.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, ModifierText.TYPE, ModifierText.CODEC,
                (packet, context) -> context.queue(() -> CosmicAwakeningMenus.submitModifier((ServerPlayer) context.getPlayer(), packet.text())));
    }

    public static void sendAura(ServerPlayer owner, int color, int remainingTicks) {
        if (owner == null || owner.connection == null) {
            return;
        }
        // Negative input becomes 0 and takes the end branch below, e.g. -5 becomes 0.
        int now = Math.max(0, Math.min(MAX_REMAINING_TICKS, remainingTicks));
        // Alpha bits are dropped, so 0xFF123456 and 0x00123456 are the same colour and cause no
        // resend.
        int rgb = color & 0xFFFFFF;
        // Storing an absolute expiry lets per-tick calls compare equal: at game time 1000 with 200
        // left the expiry is 1200, and at 1001 with 199 left it is still 1200, so nothing is
        // resent.
        long expiryTick = owner.serverLevel().getGameTime() + now;
        UUID ownerId = owner.getUUID();
        Map<UUID, LastState> sent = lastDelivered.computeIfAbsent(ownerId, ignored -> new HashMap<>());
        AuraState packet = new AuraState(ownerId, rgb, now);

        // Uses the server-wide player list so observers who changed level since still get the end
        // packet.
        if (now == 0) {
            if (!sent.isEmpty()) {
                for (ServerPlayer observer : owner.getServer().getPlayerList().getPlayers()) {
                    if (sent.containsKey(observer.getUUID())) {
                        NetworkManager.sendToPlayer(observer, packet);
                    }
                }
            }
            // Removes the owner's record, including the empty map computeIfAbsent may have just
            // created.
            lastDelivered.remove(ownerId);
            return;
        }

        Set<UUID> inRange = new HashSet<>();
        for (ServerPlayer observer : owner.serverLevel().players()) {
            UUID observerId = observer.getUUID();
            // The owner always passes, whatever the range.
            if (observer != owner && observer.distanceToSqr(owner) > SYNC_RANGE_SQR) {
                continue;
            }
            inRange.add(observerId);
            LastState next = new LastState(rgb, expiryTick);
            // sent.get is null for an observer not yet served, so a first sighting always sends.
            if (!next.equals(sent.get(observerId))) {
                NetworkManager.sendToPlayer(observer, packet);
                sent.put(observerId, next);
            }
        }
        // Observers out of range or in another level are forgotten without an end packet, so they
        // get a fresh packet when they come back into range.
        sent.keySet().retainAll(inRange);
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        // Drops the player's own aura record; a non-null result lists everyone who was sent it.
        Map<UUID, LastState> receivers = lastDelivered.remove(playerId);
        if (receivers != null) {
            AuraState clear = new AuraState(playerId, 0, 0);
            for (ServerPlayer online : player.getServer().getPlayerList().getPlayers()) {
                if (receivers.containsKey(online.getUUID())) {
                    NetworkManager.sendToPlayer(online, clear);
                }
            }
        }
        // Removes the player as an observer under every other owner, and drops owners left with no
        // observers.
        Iterator<Map.Entry<UUID, Map<UUID, LastState>>> it = lastDelivered.entrySet().iterator();
        while (it.hasNext()) {
            Map<UUID, LastState> recipients = it.next().getValue();
            recipients.remove(playerId);
            if (recipients.isEmpty()) {
                it.remove();
            }
        }
    }

    public static void shutdown() {
        // Forgets every record without sending any end packets.
        lastDelivered.clear();
    }

    /**
     * Record equality on colour and expiry is what decides whether sendAura resends.
     */
    private record LastState(int color, long expiryTick) {}
}
