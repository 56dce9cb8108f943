/*
 * Runs in-memory hunts for Nebulas. tick is called every server tick and acts once a second: it
 * first settles scenarios that completed or ran past their end tick, then starts new ones for
 * Nebulas whose due time has come. Kills reach the running scenario through recordKill, and
 * rewards go through CoinManager and NebulaSavedData.
 */
package com.jz.jeremistensura.nebula;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Nebula scenarios. Every thirty minutes a Nebula with at least two members online receives a
 * ten-minute hunt worth 20 points per online member. Clearing it pays each participant 1,000
 * Coins and the Nebula 50 score.
 */
public final class NebulaScenarioManager {
    /**
     * At 20 ticks a second, 36,000 ticks are thirty minutes and 12,000 ticks are ten.
     */
    private static final long INTERVAL_TICKS = 36_000L;
    private static final long DURATION_TICKS = 12_000L;
    private static final long PARTICIPANT_COINS = 1_000L;
    /**
     * Per-server maps inside weak-keyed maps, held only in memory, so running scenarios and due
     * times are gone after a restart.
     */
    private static final Map<MinecraftServer, Map<UUID, NebulaScenario>> CURRENT = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, Map<UUID, Long>> NEXT_START = Collections.synchronizedMap(new WeakHashMap<>());

    private NebulaScenarioManager() {}

    /** The running scenario of the player's Nebula, or null. */
    public static NebulaScenario current(ServerPlayer player) {
        Nebula nebula = NebulaManager.nebula(player);
        return nebula == null ? null : scenarios(player.getServer()).get(nebula.id());
    }

    public static void recordKill(ServerPlayer player, boolean boss) {
        NebulaScenario scenario = current(player);
        if (scenario != null) scenario.score(player.getUUID(), boss ? 5 : 1);
    }

    /** Once a second: settles finished scenarios and starts new ones. */
    static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        if (now % 20L != 0L) return;
        NebulaSavedData data = NebulaSavedData.get(server);
        Map<UUID, NebulaScenario> running = scenarios(server);
        // Entries are removed through the iterator, because removing from the map directly while
        // looping over it would throw.
        for (Iterator<NebulaScenario> it = running.values().iterator(); it.hasNext(); ) {
            NebulaScenario scenario = it.next();
            Nebula nebula = data.all().stream().filter(value -> value.id().equals(scenario.nebula())).findFirst().orElse(null);
            // A completed scenario is settled on the next second without waiting for its end tick;
            // an active one is settled only once its end tick is reached.
            if (scenario.state() == NebulaScenario.State.ACTIVE && now < scenario.endTick()) continue;
            it.remove();
            // If the Nebula no longer exists, the scenario is dropped with no reward or message.
            if (nebula == null) continue;
            if (scenario.state() == NebulaScenario.State.COMPLETED) {
                data.addScore(nebula, 50L);
                for (UUID id : scenario.participants()) {
                    ServerPlayer member = server.getPlayerList().getPlayer(id);
                    // Only participants online at settlement are paid; offline ones get nothing.
                    if (member != null) CoinManager.add(member, PARTICIPANT_COINS);
                }
                NebulaManager.tell(server, nebula, "[Nebula Scenario] Cleared! Participants receive " + PARTICIPANT_COINS + " Coins.", ChatFormatting.GOLD);
            } else {
                scenario.fail();
                NebulaManager.tell(server, nebula, "[Nebula Scenario] Failed: " + scenario.progress() + "/" + scenario.target() + " points.", ChatFormatting.RED);
            }
        }
        Map<UUID, Long> next = NEXT_START.computeIfAbsent(server, ignored -> new HashMap<>());
        for (Nebula nebula : data.all()) {
            if (running.containsKey(nebula.id())) continue;
            // A Nebula seen for the first time gets its first due time thirty minutes ahead, so no
            // hunt starts right away.
            long due = next.computeIfAbsent(nebula.id(), ignored -> now + INTERVAL_TICKS);
            int online = (int) nebula.members().stream().filter(id -> server.getPlayerList().getPlayer(id) != null).count();
            // Once due, the check repeats every second until two members are online; the target is
            // then 20 per online member, so three online gives 60 points.
            if (now < due || online < 2) continue;
            next.put(nebula.id(), now + INTERVAL_TICKS);
            NebulaScenario scenario = new NebulaScenario(nebula.id(), 20 * online, now + DURATION_TICKS);
            running.put(nebula.id(), scenario);
            NebulaManager.tell(server, nebula, "[Nebula Scenario] Hunt together: earn " + scenario.target()
                    + " points within 10 minutes (kill 1, boss 5).", ChatFormatting.LIGHT_PURPLE);
        }
    }

    private static Map<UUID, NebulaScenario> scenarios(MinecraftServer server) {
        return CURRENT.computeIfAbsent(server, ignored -> new HashMap<>());
    }
}
