/*
 * Builds a snapshot of one player's transcendence requirements on the server and sends it only to
 * that player, and only when it differs from the last one sent. lastSent holds that last snapshot
 * per player UUID. After clear, the next sync always sends. The client keeps just the latest
 * received snapshot and hands it out only for the matching client-side entity.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class TranscendenceProgressNetwork {
    private static boolean initialized;

    private TranscendenceProgressNetwork() {}

    /**
     * notCosmic holds the negation of isAwakened, not the awakened flag itself.
     */
    public record Snapshot(
            UUID playerId,
            int masteredSkills,
            int hpShpLevels,
            boolean notCosmic,
            boolean constellation,
            boolean demonKing
    ) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_requirements"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUUID(packet.playerId());
                    // The reader must read these in exactly the write order: two var ints, then
                    // three booleans.
                    buf.writeVarInt(packet.masteredSkills());
                    buf.writeVarInt(packet.hpShpLevels());
                    buf.writeBoolean(packet.notCosmic());
                    buf.writeBoolean(packet.constellation());
                    buf.writeBoolean(packet.demonKing());
                },
                buf -> new Snapshot(
                        buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                        buf.readBoolean(), buf.readBoolean(), buf.readBoolean()
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server side: last snapshot sent per player UUID.
     */
    private static final Map<UUID, Snapshot> lastSent = new HashMap<>();
    /**
     * Client side: one snapshot, the most recently received.
     */
    private static Snapshot clientSnapshot;

    public static void init() {
        if (initialized) return;
        initialized = true;
        if (FMLEnvironment.dist != Dist.CLIENT) {
            NetworkManager.registerS2CPayloadType(Snapshot.TYPE, Snapshot.CODEC);
        }
    }

    public static void sync(ServerPlayer player) {
        // Returns before building anything, so lastSent stays unchanged while the player has no
        // connection.
        if (player == null || player.connection == null) return;
        Snapshot snapshot = new Snapshot(
                player.getUUID(),
                TranscendenceManager.masteredSkillCount(player),
                PlayerRaceStats.healthInvestment(player),
                !CosmicAwakeningManager.isAwakened(player),
                CosmicAwakeningManager.isConstellation(player),
                CosmicAwakeningManager.isDemonKing(player)
        );
        // put returns the previous value, which is null on the first sync, so that one always
        // sends; the map is updated before sending.
        if (!snapshot.equals(lastSent.put(player.getUUID(), snapshot))) {
            NetworkManager.sendToPlayer(player, snapshot);
        }
    }

    public static void clear(ServerPlayer player) {
        // With the entry gone, the next sync sends even an unchanged snapshot.
        if (player != null) lastSent.remove(player.getUUID());
    }

    public static Snapshot forClient(LivingEntity entity) {
        Snapshot snapshot = clientSnapshot;
        // Returns null for server-side entities and for any UUID other than the snapshot's owner.
        return snapshot != null && entity != null && entity.level().isClientSide()
                && snapshot.playerId().equals(entity.getUUID()) ? snapshot : null;
    }

    public static void receiveOnClient(Snapshot snapshot) {
        // Overwrites any earlier snapshot; the UUID check happens later, in forClient.
        clientSnapshot = snapshot;
    }
}
