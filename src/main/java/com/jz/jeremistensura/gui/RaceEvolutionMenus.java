/*
 * Shows race-evolution progress as a list menu and handles its "race_evo|" actions. open builds
 * the page from one Progress snapshot, and the evolve action calls tryEvolve and then reopens the
 * page from fresh data.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.race.RaceEvolutionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Race-evolution progress page. The server checks the requirements again before evolving. */
public final class RaceEvolutionMenus {
    private RaceEvolutionMenus() { }

    public static void open(ServerPlayer player) {
        RaceEvolutionManager.Progress progress = RaceEvolutionManager.progression(player);
        // Without progress data the player is sent to the player hub instead.
        if (progress == null) { HubMenus.openPlayer(player); return; }
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("Current race", progress.current(), "noop", "minecraft:book"));
        entries.add(new TensuraListMenu.Entry("Next evolution", progress.target(), "noop", "minecraft:book"));
        for (RaceEvolutionManager.RequirementState req : progress.requirements()) {
            // The fraction becomes a whole percentage, for example 0.456 becomes 46%.
            entries.add(new TensuraListMenu.Entry(req.ready() ? "READY" : "INCOMPLETE",
                    req.name() + " (" + Math.round(req.progress() * 100.0F) + "%)", "noop", "minecraft:book"));
        }
        // The Evolve row appears only when requirements exist, and its action stays "noop" until
        // progress.ready() is true.
        if (!progress.requirements().isEmpty()) {
            entries.add(new TensuraListMenu.Entry("Evolve",
                    progress.ready() ? "All conditions are ready; the server will verify them again." : "Evolution is locked until every condition is fulfilled.",
                    progress.ready() ? "race_evo|evolve" : "noop", "minecraft:nether_star"));
        }
        entries.add(new TensuraListMenu.Entry("Refresh", "Recheck live server requirements.", "race_evo|status", "minecraft:clock"));
        entries.add(new TensuraListMenu.Entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Race Evolution",
                "Progress is verified server-side. You can also evolve from the normal B-menu when supported.", "race_evo", entries);
    }

    /**
     * Returns false for null, other prefixes or unknown suffixes so another handler can try.
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("race_evo|")) return false;
        switch (action.substring("race_evo|".length())) {
            case "status" -> open(player);
            // The page is reopened whatever tryEvolve does, so it always shows the recomputed
            // requirements.
            case "evolve" -> { RaceEvolutionManager.tryEvolve(player); open(player); }
            default -> { return false; }
        }
        return true;
    }
}
