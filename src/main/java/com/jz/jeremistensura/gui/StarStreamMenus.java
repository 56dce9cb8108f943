package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.starstream.ChannelScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Star Stream pages: an NPC Dokkaebi's contract offer, a channel member's page (call the Dokkaebi,
 * request a scenario) and the host's grade and type picker for a channel scenario.
 */
public final class StarStreamMenus {
    private StarStreamMenus() {
    }

    public static void openNpcDokkaebiOffer(ServerPlayer player) {
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.pendingDokkaebi(player);
        if (dokkaebi == null) {
            player.sendSystemMessage(Component.literal("That contract offer expired.").withStyle(ChatFormatting.RED));
            return;
        }
        int share = NpcDokkaebiManager.pendingPlayerShare(player);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Dokkaebi", dokkaebi.dokkaebiName()));
        e.add(info("Your share", share + "% of the channel Coins"));
        e.add(info("Dokkaebi share", (100 - share) + "% of the channel Coins"));
        e.add(info("Bag", NpcDokkaebiManager.pendingBag(player) ? "Permanent Bag access" : "No Bag access"));
        e.add(new TensuraListMenu.Entry("ACCEPT", "Sign the channel contract.", "star|offer_accept", "minecraft:lime_dye"));
        e.add(new TensuraListMenu.Entry("DECLINE", "Refuse the offer.", "star|offer_decline", "minecraft:red_dye"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, dokkaebi.dokkaebiName() + "'s Contract", "", "dokkaebi_offer", e);
    }

    /** Grades up to what the host's Dokkaebi rank may host. */
    public static void openChannelScenarioGrades(ServerPlayer owner) {
        int maximum = DokkaebiRace.maximumScenarioGrade(owner);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (Scenario.Difficulty grade : Scenario.Difficulty.values()) {
            if (grade.level > maximum) continue;
            e.add(new TensuraListMenu.Entry(grade.display(), "Host a " + grade.display() + " channel scenario.",
                    "star|grade|" + grade.name(), "minecraft:paper"));
        }
        if (e.isEmpty()) e.add(info("No grade", "Your Dokkaebi rank cannot host scenarios yet."));
        e.add(new TensuraListMenu.Entry("Close", "", "star|close", "minecraft:arrow"));
        TensuraListMenu.open(owner, TensuraListMenu.Kind.HUB, "Channel Scenario", "Choose a grade.", "star_grades", e);
    }

    private static void openChannelScenarioTypes(ServerPlayer owner, String grade) {
        boolean custom = owner.level().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (String selection : HostingConfig.dokkaebiScenarioSelections(custom)) {
            e.add(new TensuraListMenu.Entry(selection, "", "star|start|" + grade + "|" + selection, "minecraft:paper"));
        }
        e.add(new TensuraListMenu.Entry("Back", "Choose another grade.", "star|grades", "minecraft:arrow"));
        TensuraListMenu.open(owner, TensuraListMenu.Kind.HUB, "Channel Scenario", "Choose a type.", "star_types", e);
    }

    /** A channel member's page, reached from the hub. */
    static void openChannel(ServerPlayer member) {
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(new TensuraListMenu.Entry("Call Dokkaebi", "Ask your channel's Dokkaebi to come to you.", "star|call", "minecraft:bell"));
        e.add(new TensuraListMenu.Entry("Request Scenario", "Ask your Dokkaebi to host a scenario for you.", "star|request", "minecraft:writable_book"));
        e.add(new TensuraListMenu.Entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(member, TensuraListMenu.Kind.HUB, "Star Stream Channel", "", "star_channel", e);
    }

    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("star|")) return false;
        String[] parts = action.split("\\|", 4);
        switch (parts[1]) {
            case "offer_accept" -> { NpcDokkaebiManager.acceptOffer(player); player.closeContainer(); }
            case "offer_decline" -> { NpcDokkaebiManager.declineOffer(player); player.closeContainer(); }
            case "channel" -> openChannel(player);
            case "call" -> NpcDokkaebiManager.callDokkaebi(player);
            case "request" -> NpcDokkaebiManager.requestScenario(player);
            case "grades" -> openChannelScenarioGrades(player);
            case "grade" -> openChannelScenarioTypes(player, parts.length > 2 ? parts[2] : "");
            case "start" -> {
                if (ChannelScenarioManager.start(player, parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "random") > 0) {
                    player.closeContainer();
                }
            }
            case "close" -> player.closeContainer();
            default -> { return false; }
        }
        return true;
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:book");
    }
}
