/*
 * Keeps a player's Probability balance as a double in the PlayerPersisted compound of their
 * persistent data. Dokkaebi-hosted scenario counts live in world-level StarStreamWorldData, keyed
 * by UUID. Writes copy the compound, change the copy and put it back under the same key.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.starstream.StarStreamWorldData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Probability, kept in persisted data, and the outcomes of Dokkaebi-hosted scenarios, kept with the world. */
public final class ConstellationData {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PROBABILITY = "JeremisProbability";

    private ConstellationData() {}

    public static double probability(ServerPlayer player) {
        // A null player reads 0, and so does a stored negative value.
        return player == null ? 0.0D : Math.max(0.0D, persisted(player).getDouble(PROBABILITY));
    }

    /** Earned Probability, raised by the Dokkaebi grade's gain multiplier. */
    public static void addProbability(ServerPlayer player, double amount) {
        // The gain goes through DokkaebiRace.probabilityGainMultiplier before the raw add; e.g.
        // with a multiplier of 1.5, earning 100 adds 150.
        addProbabilityRaw(player, amount * DokkaebiRace.probabilityGainMultiplier(player));
    }

    /** The balance never drops below zero. */
    public static void addProbabilityRaw(ServerPlayer player, double amount) {
        // NaN or infinite amounts return early, leaving the balance as it was.
        if (player == null || !Double.isFinite(amount)) return;
        CompoundTag data = persisted(player);
        // Clamped at zero after adding; e.g. a balance of 30 plus -50 stores 0.
        data.putDouble(PROBABILITY, Math.max(0.0D, data.getDouble(PROBABILITY) + amount));
        save(player, data);
    }

    public static int dokkaebiHostedProgress(ServerPlayer player) {
        return hosted(player, "Completed");
    }

    public static int dokkaebiHostedScenarios(ServerPlayer player) {
        // Completed plus failed, the two outcome names this class reads.
        return hosted(player, "Completed") + hosted(player, "Failed");
    }

    public static int dokkaebiFailedHostedProgress(ServerPlayer player) {
        return hosted(player, "Failed");
    }

    /** Kept with the world, so it counts while the host is offline. */
    public static void recordHostedScenario(MinecraftServer server, UUID host, boolean completed) {
        if (server != null && host != null) StarStreamWorldData.get(server).recordHosted(host, completed);
    }

    private static int hosted(ServerPlayer player, String outcome) {
        // A null player or one without a server counts 0.
        return player == null || player.getServer() == null ? 0
                : StarStreamWorldData.get(player.getServer()).hosted(player.getUUID(), outcome);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        // Works on a copy, so the stored compound changes only when save() puts it back.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }
}
