/*
 * Tracks wars between pairs of Nebulas, in memory and per server. recordKill starts a war on the
 * first kill of a player by a member of another Nebula and counts later kills between the same
 * pair; tick settles wars whose end tick has passed; protectDeathDrops reports whether a player's
 * Nebula is at war. Wars are not saved, so a restart ends them with no settlement.
 */
package com.jz.jeremistensura.nebula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Nebula wars. A member killing a member of another Nebula starts a 30-minute war between the
 * two; every further kill between them scores for the killer's side. While at war, a member's
 * belongings are protected from plunder: nothing drops on death. The side with more kills wins
 * 100 score when the war ends.
 */
public final class NebulaWarManager {
    private static final long WAR_TICKS = 36_000L;
    private static final long VICTORY_SCORE = 100L;
    private static final Map<MinecraftServer, List<War>> WARS = Collections.synchronizedMap(new WeakHashMap<>());

    private NebulaWarManager() {}

    /**
     * first is the Nebula whose member died in the kill that began the war, and second is the
     * killer's; the two kill counters follow the same order.
     */
    private static final class War {
        final UUID first;
        final UUID second;
        int firstKills;
        int secondKills;
        final long endTick;

        War(UUID first, UUID second, long endTick) {
            this.first = first;
            this.second = second;
            this.endTick = endTick;
        }

        boolean involves(UUID nebula) { return first.equals(nebula) || second.equals(nebula); }
        /**
         * Order does not matter, so a kill in either direction finds the same war.
         */
        boolean between(UUID a, UUID b) { return involves(a) && involves(b); }
    }

    public static boolean protectDeathDrops(ServerPlayer player) {
        Nebula nebula = NebulaManager.nebula(player);
        // True while the player's Nebula is in any war, not just a war against one particular
        // opponent.
        return nebula != null && wars(player.getServer()).stream().anyMatch(war -> war.involves(nebula.id()));
    }

    public static void recordKill(ServerPlayer killer, LivingEntity victim) {
        if (!(victim instanceof ServerPlayer dead) || killer == dead) return;
        Nebula attacker = NebulaManager.nebula(killer);
        Nebula defender = NebulaManager.nebula(dead);
        // Players outside any Nebula, and kills within a single Nebula, never start or score a
        // war.
        if (attacker == null || defender == null || attacker == defender) return;
        MinecraftServer server = killer.getServer();
        War war = wars(server).stream().filter(value -> value.between(attacker.id(), defender.id())).findFirst().orElse(null);
        if (war == null) {
            // The kill that declares the war is not counted; the war lasts 36,000 ticks, which is
            // thirty minutes at 20 ticks a second.
            wars(server).add(new War(defender.id(), attacker.id(), server.overworld().getGameTime() + WAR_TICKS));
            server.getPlayerList().broadcastSystemMessage(Component.literal("[Nebula War] " + defender.name()
                    + " declares war on " + attacker.name() + " for the death of " + dead.getGameProfile().getName() + ".")
                    .withStyle(ChatFormatting.DARK_RED), false);
            return;
        }
        // Example: a member of B kills a member of A, creating War(A, B) at 0:0; a later kill by a
        // member of A raises firstKills to 1, and a kill by a member of B raises secondKills.
        if (war.first.equals(attacker.id())) war.firstKills++; else war.secondKills++;
        NebulaManager.tell(server, attacker, "[Nebula War] " + killer.getGameProfile().getName() + " scored against "
                + defender.name() + ".", ChatFormatting.RED);
    }

    /** Once a second, ended wars are settled. */
    static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        if (now % 20L != 0L) return;
        NebulaSavedData data = NebulaSavedData.get(server);
        // Removal goes through the iterator so the list can shrink while it is being walked.
        for (Iterator<War> it = wars(server).iterator(); it.hasNext(); ) {
            War war = it.next();
            if (now < war.endTick) continue;
            it.remove();
            Nebula first = find(data, war.first);
            Nebula second = find(data, war.second);
            // Equal kill counts, including 0:0, give no winner and no score; otherwise the side
            // with more kills gets VICTORY_SCORE.
            Nebula winner = war.firstKills == war.secondKills ? null : war.firstKills > war.secondKills ? first : second;
            if (winner != null) data.addScore(winner, VICTORY_SCORE);
            // A side whose Nebula can no longer be found is named as a dissolved Nebula in the
            // broadcast.
            server.getPlayerList().broadcastSystemMessage(Component.literal("[Nebula War] The war between "
                    + (first == null ? "a dissolved Nebula" : first.name()) + " and " + (second == null ? "a dissolved Nebula" : second.name())
                    + " ended " + war.firstKills + ":" + war.secondKills
                    + (winner == null ? " in a draw." : ". " + winner.name() + " wins.")).withStyle(ChatFormatting.DARK_RED), false);
        }
    }

    private static Nebula find(NebulaSavedData data, UUID id) {
        return data.all().stream().filter(nebula -> nebula.id().equals(id)).findFirst().orElse(null);
    }

    private static List<War> wars(MinecraftServer server) {
        return WARS.computeIfAbsent(server, ignored -> new ArrayList<>());
    }
}
