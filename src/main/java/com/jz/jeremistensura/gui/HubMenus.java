/*
 * Builds the list pages of the player and admin terminals and routes their clicks. Each page
 * builder records its page name in OPEN_PAGE and fills rows whose action strings say where a click
 * leads, then hands them to TensuraListMenu.open. handle accepts actions starting with "hub|" and
 * splits off a verb and a remainder. It then rebuilds the matching page, runs an admin command or
 * toggles a story, and returns false for actions it does not recognise. Rows whose action is
 * "noop" only show information.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.RaceEvolutionManager;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.race.TranscendentRace;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.GiantStoryChronicle;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryNarrationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The player terminal opened by /jeremistensura and the admin terminal opened by
 * /jeremistensura admin. Rows lead to the other pages; "hub|..." actions land here.
 */
public final class HubMenus {
    /** The hub page each player last opened, so a Refresh row reopens it. */
    private static final Map<UUID, String> OPEN_PAGE = new HashMap<>();
    /** Admin rows run these commands as the admin who clicks them. */
    private static final Map<String, String> ADMIN_COMMANDS = Map.of(
            "config_reload", "jeremistensura admin config reload",
            "paid_status", "jeremistensura admin PaidServiceStatus",
            "paid_start", "jeremistensura admin StartPaidService",
            "world_status", "jeremistensura admin scenario global status",
            "green_zone_start", "jeremistensura admin scenario green_zone start",
            "green_zone_cancel", "jeremistensura admin scenario green_zone cancel",
            "help", "jeremistensura help");

    private HubMenus() {
    }

    public static int openPlayer(ServerPlayer player) {
        // Rows are added only when their condition holds, so the page differs per player, and the
        // order of adds is the order shown. The admin row needs permission level 2, the same level
        // openAdmin and admin_run check.
        OPEN_PAGE.put(player.getUUID(), "root");
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(entry("Scenarios", "The World Scenario, your inbox and the catalog.", "hub|scenario_menu", "minecraft:writable_book"));
        // Dokkaebi never see the cosmic page (CosmicAwakeningMenus sends them back here).
        if (DokkaebiRace.currentStage(player) == null) {
            e.add(entry("Cosmic Awakening", "The Constellation and Demon King paths.", "cosmic|status", "minecraft:nether_star"));
        }
        if (RaceEvolutionManager.supported(player)) {
            e.add(entry("Race Evolution", "Your race's next evolution and its conditions.", "race_evo|status", "minecraft:experience_bottle"));
        }
        if (TranscendenceManager.canOpenProgression(player)) {
            e.add(entry("Transcendence", "The next Transcendent stage and its conditions.", "hub|transcendence", "minecraft:beacon"));
        }
        if (PlayerRaceStats.isPlayerRace(player)) {
            e.add(entry("Player Stats", "Unallocated Levels: " + PlayerRaceStats.unallocatedLevels(player), "hub|stats", "minecraft:golden_apple"));
        }
        if (StarStreamManager.channelOwner(player) != null) {
            e.add(entry("Star Stream Channel", "Call your Dokkaebi or request a scenario.", "star|channel", "minecraft:ender_eye"));
        }
        // A streaming player gets three hosting rows together.
        if (StarStreamManager.isStreaming(player)) {
            e.add(entry("Host Channel Scenario", "Choose the grade and type of a scenario for your channel.", "star|grades", "minecraft:paper"));
            e.add(entry("Invite Incarnation", "Offer an online player a contract with your channel.", "star|invites", "minecraft:name_tag"));
            e.add(entry("Place Bounty", "Send your channel's NPC Incarnations after a player.", "star|bounties", "minecraft:iron_sword"));
        }
        e.add(entry("Stories", "Your completed Stories; equip them with Story Control.", "hub|stories", "minecraft:written_book"));
        if (player.hasPermissions(2)) {
            e.add(entry("Admin Terminal", "Server controls.", "hub|admin", "minecraft:command_block"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Player Terminal", "Jeremi's Tensura", "hub", e);
        return 1;
    }

    public static int openAdmin(ServerPlayer player) {
        // Refuses before recording the page, so a refused player's Refresh target stays unchanged.
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("The admin terminal needs operator permission.").withStyle(ChatFormatting.RED));
            return 0;
        }
        OPEN_PAGE.put(player.getUUID(), "admin");
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        // Each action is "hub|admin_run|" plus a key of ADMIN_COMMANDS, and the detail text
        // repeats that command, so a changed command must be edited in both places.
        e.add(entry("Reload Configs", "/jeremistensura admin config reload", "hub|admin_run|config_reload", "minecraft:repeater"));
        e.add(entry("Paid Service Status", "/jeremistensura admin PaidServiceStatus", "hub|admin_run|paid_status", "minecraft:clock"));
        e.add(entry("Start Paid Service", "/jeremistensura admin StartPaidService", "hub|admin_run|paid_start", "minecraft:gold_block"));
        e.add(entry("World Scenario Status", "/jeremistensura admin scenario global status", "hub|admin_run|world_status", "minecraft:compass"));
        e.add(entry("Start Green Zone", "/jeremistensura admin scenario green_zone start", "hub|admin_run|green_zone_start", "minecraft:lime_dye"));
        e.add(entry("Cancel Green Zone", "/jeremistensura admin scenario green_zone cancel", "hub|admin_run|green_zone_cancel", "minecraft:red_dye"));
        e.add(entry("Command List", "/jeremistensura help", "hub|admin_run|help", "minecraft:book"));
        e.add(entry("Player Terminal", "", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Admin Terminal", "Each row runs the command shown.", "hub_admin", e);
        return 1;
    }

    private static void openScenarioMenu(ServerPlayer player) {
        OPEN_PAGE.put(player.getUUID(), "scenario_menu");
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(entry("World Scenario", "The current World Scenario card.", "scenario|world", "minecraft:globe_banner_pattern"));
        e.add(entry("Inbox", "Your own scenarios.", "scenario|inbox", "minecraft:paper"));
        e.add(entry("Catalog", "Every kind of scenario and its status.", "scenario|catalog", "minecraft:bookshelf"));
        e.add(entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Scenarios", "", "hub_scenarios", e);
    }

    private static void openTranscendence(ServerPlayer player) {
        // Falls back to the root page when progression is no longer open, so a stale click or
        // refresh still shows a page.
        if (!TranscendenceManager.canOpenProgression(player)) {
            openPlayer(player);
            return;
        }
        OPEN_PAGE.put(player.getUUID(), "transcendence");
        TranscendenceManager.Progress p = TranscendenceManager.progression(player);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        // A null current stage shows as Player. A null target means the final stage is reached,
        // and only Refresh and Return follow.
        e.add(info("Current stage", p.current() == null ? "Player" : p.current().display()));
        e.add(info("Next stage", p.target() == null ? "Final stage" : p.target().display()));
        if (p.target() != null) {
            e.add(info("Maximum EP", Math.round(p.maxEp()) + " / " + Math.round(p.target().requiredEp())));
            // FIRST shows three extra conditions, with counts capped at 25 and 100 so any excess
            // shows as full. Targets numbered 4 or higher show the mastery flag instead, and the
            // rest show only EP.
            if (p.target() == TranscendentRace.Stage.FIRST) {
                e.add(info("Not cosmic-awakened", p.notCosmic() ? "READY" : "INCOMPLETE"));
                e.add(info("Mastered skills", Math.min(25, p.masteredSkills()) + " / 25"));
                e.add(info("Levels in HP + SHP", Math.min(100, p.healthInvestment()) + " / 100"));
            } else if (p.target().number() >= 4) {
                e.add(info("Transcendence mastered", p.transcendenceMastered() ? "READY" : "INCOMPLETE"));
            }
            // Clickable only when ready; otherwise the action is noop. The hub|transcend handler
            // asks TranscendenceManager to check again.
            e.add(entry("Evolve", p.ready() ? "All conditions are ready; the server will verify them again."
                    : "Evolution is locked until every condition is fulfilled.", p.ready() ? "hub|transcend" : "noop", "minecraft:nether_star"));
        }
        e.add(entry("Refresh", "Recheck live server requirements.", "hub|refresh", "minecraft:clock"));
        e.add(entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Transcendence", "", "hub_transcendence", e);
    }

    private static void openStats(ServerPlayer player) {
        if (!PlayerRaceStats.isPlayerRace(player)) {
            openPlayer(player);
            return;
        }
        OPEN_PAGE.put(player.getUUID(), "stats");
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Level", PlayerRaceStats.earnedLevels(player) + " earned, "
                + PlayerRaceStats.unallocatedLevels(player) + " unallocated"));
        // One row per stat. The action lowercases the enum name, and the stat case matches it
        // ignoring case.
        for (PlayerRaceStats.Stat stat : PlayerRaceStats.Stat.values()) {
            int levels = PlayerRaceStats.levels(player, stat);
            e.add(entry(stat.display() + ": " + levels, "+" + stat.perLevel() + " " + stat.effect() + " per Level. Click to invest one Level.",
                    "hub|stat|" + stat.name().toLowerCase(Locale.ROOT), "minecraft:emerald"));
        }
        e.add(entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Player Stats", "", "hub_stats", e);
    }

    /** Completed and awakened Giant Stories; with Story Control a click equips or unequips one. */
    private static void openStories(ServerPlayer player) {
        OPEN_PAGE.put(player.getUUID(), "stories");
        PlayerStoryData data = PlayerStoryData.get(player);
        boolean control = StoryNarrationManager.hasControl(player);
        // Awakened Giant Stories are listed first, then completed ones.
        List<ResourceLocation> stories = new ArrayList<>(data.awakenedGiantStories());
        stories.addAll(data.completedStories());
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (ResourceLocation id : stories) {
            String kind = PlayerStoryData.kind(id);
            // Giant Stories show their chronicle stage; other kinds show only the kind name.
            String detail = kind.equals("giant") ? "Giant Story, chronicle stage: " + GiantStoryChronicle.stageName(
                    GiantStoryChronicle.get(player.getServer()).stage(player, id)) : "A " + kind + " Story";
            boolean on = data.isEquipped(id);
            // Without Story Control every row is noop, and one extra info row explains how to
            // enable clicking.
            e.add(entry(StoryNarrationManager.name(id) + (on ? " (equipped)" : ""), detail
                    + (control ? on ? ". Click to unequip." : ". Click to equip." : "."), control ? "hub|story|" + id : "noop", "minecraft:written_book"));
        }
        if (!control) e.add(info("Story Control", "Earn Story Control to equip your Stories."));
        e.add(entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Stories", "", "hub_stories", e);
    }

    private static void toggleStory(ServerPlayer player, ResourceLocation id) {
        PlayerStoryData data = PlayerStoryData.get(player);
        // Checks control and eligibility again at click time, because the action only carries an
        // id. A null id from tryParse, or a story neither completed nor awakened, changes nothing.
        if (id == null || !StoryNarrationManager.hasControl(player) || !(data.isCompleted(id) || data.isGiantAwakened(id))) return;
        boolean equip = !data.isEquipped(id);
        // Flips the equipped flag, saves it, then reapplies story effects to match the new set.
        data.setEquipped(id, equip);
        data.save();
        StoryEffectManager.reapply(player);
        player.sendSystemMessage(Component.literal("[Story] '" + StoryNarrationManager.name(id) + "' "
                + (equip ? "equipped as your " + PlayerStoryData.kind(id) + " Story." : "unequipped.")).withStyle(ChatFormatting.GOLD));
    }

    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("hub|")) return false;
        // A limit of 3 keeps any '|' inside the remainder. "hub|story|ns:path" gives verb story
        // and remainder ns:path, and "hub|root" gives an empty remainder.
        String[] parts = action.split("\\|", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (parts[1]) {
            case "root" -> openPlayer(player);
            case "admin" -> openAdmin(player);
            case "scenario_menu" -> openScenarioMenu(player);
            case "transcendence" -> openTranscendence(player);
            case "transcend" -> {
                // The result only adds a message; the page is reopened either way to show the
                // current conditions.
                if (TranscendenceManager.tryManualEvolution(player)) {
                    player.sendSystemMessage(Component.literal("Transcendence evolution complete.").withStyle(ChatFormatting.GOLD));
                }
                openTranscendence(player);
            }
            case "stats" -> openStats(player);
            case "stories" -> openStories(player);
            case "story" -> {
                toggleStory(player, ResourceLocation.tryParse(rest));
                openStories(player);
            }
            case "stat" -> {
                // Invests one Level in the stat whose name matches the remainder; an unknown name
                // invests nothing. The page reopens either way.
                for (PlayerRaceStats.Stat stat : PlayerRaceStats.Stat.values()) {
                    if (stat.name().equalsIgnoreCase(rest)) PlayerRaceStats.invest(player, stat);
                }
                openStats(player);
            }
            case "refresh" -> {
                // Reopens the page recorded last. A recorded stories page, or none at all, falls
                // through to the player terminal.
                switch (OPEN_PAGE.getOrDefault(player.getUUID(), "root")) {
                    case "admin" -> openAdmin(player);
                    case "scenario_menu" -> openScenarioMenu(player);
                    case "transcendence" -> openTranscendence(player);
                    case "stats" -> openStats(player);
                    default -> openPlayer(player);
                }
            }
            case "admin_run" -> {
                // The remainder only picks a fixed command from ADMIN_COMMANDS, and an unknown key
                // runs nothing.
                String command = ADMIN_COMMANDS.get(rest);
                // Checked again at click time: the rows were built for an operator.
                if (command != null && player.hasPermissions(2) && player.getServer() != null) {
                    // Closes the open menu, then runs the command through the clicking player's
                    // own command source and permissions.
                    player.closeContainer();
                    player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
                }
            }
            // Unrecognised verbs, including an empty one from "hub|", return false.
            default -> { return false; }
        }
        return true;
    }

    public static void clearRuntimeTracking(UUID player) {
        // After this, a refresh for the player opens the player terminal.
        OPEN_PAGE.remove(player);
    }

    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) {
        return new TensuraListMenu.Entry(label, detail, action, icon);
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        // An informational row with a book icon and a noop action.
        return entry(label, detail, "noop", "minecraft:book");
    }
}
