/*
 * Builds the scenario pages as TensuraListMenu rows whose actions start with "scenario|" (apart
 * from "hub|root" and the inert "noop"). handle() dispatches those actions back to the page
 * openers or to the scenario managers. Accepting or declining reopens the inbox so the changed
 * list is shown. Popups and result cards go to UnannouncedGuiGate: tick() asks it to deliver each
 * player tick, and clearRuntimeTracking empties it for a leaving player.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Scenario pages: the inbox of the player's own scenarios, one scenario's card, the catalog of
 * scenario kinds, and the popups and result cards the server queues for delivery.
 */
public final class ScenarioTensuraMenus {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private ScenarioTensuraMenus() {
    }

    /**
     * Each scenario row reads "[<short id>] <title>", with " (<status>)" appended for anything not
     * ACTIVE, for example " (OFFERED)". Always returns 1.
     */
    public static int openInbox(ServerPlayer player) {
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            // The row action "scenario|view|<full id>" comes back through handle() to
            // openScenario.
            e.add(new TensuraListMenu.Entry("[" + scenario.shortId() + "] " + scenario.title()
                    + (scenario.status == Scenario.Status.ACTIVE ? "" : " (" + scenario.status + ")"),
                    ScenarioManager.objectiveDescription(scenario), "scenario|view|" + scenario.id, "minecraft:paper"));
        }
        // The placeholder appears only when the list is empty, so Catalog and Return are always
        // the last two rows.
        if (e.isEmpty()) e.add(info("No scenarios", "You have no scenarios right now."));
        e.add(new TensuraListMenu.Entry("Catalog", "Every kind of scenario and its status.", "scenario|catalog", "minecraft:bookshelf"));
        e.add(new TensuraListMenu.Entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Scenario Inbox", "", "scenario_inbox", e);
        return 1;
    }

    /**
     * A fixed set of five rows; each action is routed by handle(), except "hub|root", which
     * belongs to another handler. Always returns 1.
     */
    public static int openCatalog(ServerPlayer player) {
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(new TensuraListMenu.Entry("World Scenario", "The server-wide scenario everyone may join.", "scenario|world", "minecraft:globe_banner_pattern"));
        e.add(new TensuraListMenu.Entry("Regional Scenario", "Scenarios bound to the area around you.", "scenario|regional", "minecraft:map"));
        e.add(new TensuraListMenu.Entry("Main Scenario #3: Green Zone", "Status of the Green Zone.", "scenario|green_zone", "minecraft:lime_dye"));
        e.add(new TensuraListMenu.Entry("Inbox", "Your own scenarios.", "scenario|inbox", "minecraft:paper"));
        e.add(new TensuraListMenu.Entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Scenario Catalog", "", "scenario_catalog", e);
        return 1;
    }

    /** Matches the full id or the short id shown in chat, ignoring case. */
    public static int openScenario(ServerPlayer player, String id) {
        // Returns 0 with a red chat message when nothing matches, including a blank id.
        Scenario scenario = find(player, id);
        if (scenario == null) {
            player.sendSystemMessage(Component.literal("No scenario with id " + id + ".").withStyle(ChatFormatting.RED));
            return 0;
        }
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Grade", scenario.difficulty.display()));
        e.add(info("Type", scenario.type.name()));
        e.add(info("Objective", ScenarioManager.objectiveDescription(scenario)));
        e.add(info("Status", String.valueOf(scenario.status)));
        // Accept and Decline appear only for OFFERED scenarios; their actions carry the full id
        // back to handle().
        if (scenario.status == Scenario.Status.OFFERED) {
            e.add(new TensuraListMenu.Entry("ACCEPT", "", "scenario|accept|" + scenario.id, "minecraft:lime_dye"));
            e.add(new TensuraListMenu.Entry("DECLINE", "", "scenario|decline|" + scenario.id, "minecraft:red_dye"));
        }
        e.add(new TensuraListMenu.Entry("Return", "Back to the inbox.", "scenario|inbox", "minecraft:arrow"));
        // Uses the popup kind, with the short id as subtitle.
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, scenario.title(), "[" + scenario.shortId() + "]", "scenario_view", e);
        return 1;
    }

    private static Scenario find(ServerPlayer player, String id) {
        // A null or blank id matches nothing and returns before the scan.
        if (id == null || id.isBlank()) return null;
        for (Scenario scenario : ScenarioManager.scenarios(player)) {
            // The first match in list order wins; both the full id and the short id are compared
            // ignoring case.
            if (id.equalsIgnoreCase(scenario.id) || id.equalsIgnoreCase(scenario.shortId())) return scenario;
        }
        return null;
    }

    public static boolean handle(ServerPlayer player, String action) {
        // Foreign actions return false so TensuraListMenu.route tries the next handler.
        if (action == null || !action.startsWith("scenario|")) return false;
        // With limit 3, any further "|" stays inside rest, so "scenario|view|a|b" gives rest
        // "a|b". A bare "scenario|" yields ["scenario", ""] and falls to default.
        String[] parts = action.split("\\|", 3);
        // rest is "" when there is no third part, as in "scenario|inbox".
        String rest = parts.length > 2 ? parts[2] : "";
        switch (parts[1]) {
            case "inbox" -> openInbox(player);
            case "catalog" -> openCatalog(player);
            case "view" -> openScenario(player, rest);
            // The inbox is reopened whatever accept reports, so the list reflects the new state.
            case "accept" -> { ScenarioManager.accept(player, rest); openInbox(player); }
            case "decline" -> { ScenarioManager.decline(player, rest); openInbox(player); }
            case "world" -> {
                // A result of 0 means no card was opened; the player gets a gray message and the
                // current page stays up.
                if (WorldScenarioManager.openScenarioCard(player) == 0) {
                    player.sendSystemMessage(Component.literal("There is no World Scenario right now.").withStyle(ChatFormatting.GRAY));
                }
            }
            case "regional" -> RegionalScenarioManager.status(player);
            case "green_zone" -> GreenZoneScenarioManager.status(player);
            // Unknown sub-actions return false so later handlers in route still see them.
            default -> { return false; }
        }
        return true;
    }

    /** A popup the server wants shown once the player's screen is free. */
    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> open) {
        UnannouncedGuiGate.queue(player, open);
    }

    /** The result card of a finished scenario, shown once the player's screen is free. */
    public static void queueResult(ServerPlayer player, boolean success, String title, String grade, String requirement,
                                   String progress, String reward, String failure) {
        // The lambda captures the fields and builds the card only at delivery, for the player
        // instance handed in then (current).
        UnannouncedGuiGate.queue(player, current -> ScenarioRewardMenu.open(current, success, title, grade,
                requirement, progress, reward, failure));
    }

    /** Every player tick: delivers the next queued popup. */
    public static void tick(ServerPlayer player) {
        UnannouncedGuiGate.deliver(player);
    }

    /** On logout: queued popups are dropped with the session. */
    public static void clearRuntimeTracking(UUID player) {
        UnannouncedGuiGate.clear(player);
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        // route() ignores "noop", so info rows do nothing when clicked.
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:book");
    }
}
