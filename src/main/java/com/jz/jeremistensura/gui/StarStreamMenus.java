/*
 * Builds Star Stream list pages and handles their "star|..." actions. Each row puts what the next
 * step needs into its action string: grade and type for a channel scenario, a player name for
 * invites and bounties, the host UUID for joining, and the whole contract draft as comma-separated
 * fields. handle() therefore keeps no state between clicks. The chains run grades → types → start,
 * invites → popup on the target → join, and channel → terms → propose. Most finishing steps close
 * the container only when the manager call returns a positive result.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.starstream.ChannelScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Star Stream pages: an NPC Dokkaebi's contract offer, a channel member's page (call the Dokkaebi,
 * request a scenario, renegotiate the contract), and a streaming host's invitations, bounties and
 * grade and type picker for a channel scenario.
 */
public final class StarStreamMenus {
    private StarStreamMenus() {
    }

    public static void openNpcDokkaebiOffer(ServerPlayer player) {
        // A null pending Dokkaebi means the offer lapsed; the player gets a red message and no
        // menu opens.
        NpcDokkaebiEntity dokkaebi = NpcDokkaebiManager.pendingDokkaebi(player);
        if (dokkaebi == null) {
            player.sendSystemMessage(Component.literal("That contract offer expired.").withStyle(ChatFormatting.RED));
            return;
        }
        // The Dokkaebi share is shown as the complement: a player share of 60 shows "60%" for you
        // and "40%" for the Dokkaebi.
        int share = NpcDokkaebiManager.pendingPlayerShare(player);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Dokkaebi", dokkaebi.dokkaebiName()));
        e.add(info("Your share", share + "% of the channel Coins"));
        e.add(info("Dokkaebi share", (100 - share) + "% of the channel Coins"));
        e.add(info("Bag", NpcDokkaebiManager.pendingBag(player) ? "Permanent Bag access" : "No Bag access"));
        // handle() passes these to NpcDokkaebiManager and then closes the container either way.
        e.add(new TensuraListMenu.Entry("ACCEPT", "Sign the channel contract.", "star|offer_accept", "minecraft:lime_dye"));
        e.add(new TensuraListMenu.Entry("DECLINE", "Refuse the offer.", "star|offer_decline", "minecraft:red_dye"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, dokkaebi.dokkaebiName() + "'s Contract", "", "dokkaebi_offer", e);
    }

    /** Grades up to what the host's Dokkaebi rank may host. */
    public static void openChannelScenarioGrades(ServerPlayer owner) {
        // Grades are listed in Difficulty declaration order, skipping any whose level exceeds this
        // maximum.
        int maximum = DokkaebiRace.maximumScenarioGrade(owner);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (Scenario.Difficulty grade : Scenario.Difficulty.values()) {
            if (grade.level > maximum) continue;
            // The action carries the enum name, "star|grade|<NAME>", which is passed unchanged to
            // the type page.
            e.add(new TensuraListMenu.Entry(grade.display(), "Host a " + grade.display() + " channel scenario.",
                    "star|grade|" + grade.name(), "minecraft:paper"));
        }
        // The placeholder appears only when no grade is within the maximum.
        if (e.isEmpty()) e.add(info("No grade", "Your Dokkaebi rank cannot host scenarios yet."));
        e.add(new TensuraListMenu.Entry("Close", "", "star|close", "minecraft:arrow"));
        TensuraListMenu.open(owner, TensuraListMenu.Kind.HUB, "Channel Scenario", "Choose a grade.", "star_grades", e);
    }

    private static void openChannelScenarioTypes(ServerPlayer owner, String grade) {
        // The game rule decides which selection list HostingConfig returns.
        boolean custom = owner.level().getGameRules().getBoolean(ModGameRules.DOKKAEBI_USE_CUSTOM);
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        for (String selection : HostingConfig.dokkaebiScenarioSelections(custom)) {
            // The action is "star|start|<grade>|<selection>"; handle() splits with limit 4, so the
            // selection arrives whole in parts[3].
            e.add(new TensuraListMenu.Entry(selection, "", "star|start|" + grade + "|" + selection, "minecraft:paper"));
        }
        e.add(new TensuraListMenu.Entry("Back", "Choose another grade.", "star|grades", "minecraft:arrow"));
        TensuraListMenu.open(owner, TensuraListMenu.Kind.HUB, "Channel Scenario", "Choose a type.", "star_types", e);
    }

    /**
     * Online players a streaming Dokkaebi may invite (no Dokkaebi, in no channel yet) or place a
     * bounty on (outside its channel).
     */
    private static void openPlayers(ServerPlayer owner, boolean bounty) {
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        // Walks every online player and skips the owner and anyone who fails the mode's filter
        // below.
        for (ServerPlayer target : owner.getServer().getPlayerList().getPlayers()) {
            java.util.UUID channel = StarStreamManager.channelOwner(target);
            // Bounty mode skips only members of the owner's own channel; a player with no channel
            // passes, because equals(null) is false. Invite mode skips anyone with a Dokkaebi
            // stage or any channel.
            if (target == owner || (bounty ? owner.getUUID().equals(channel)
                    : DokkaebiRace.currentStage(target) != null || channel != null)) continue;
            String name = target.getGameProfile().getName();
            // The action carries the name, which is resolved again by getPlayerByName at click
            // time; a player who has since gone offline therefore resolves to no one.
            e.add(new TensuraListMenu.Entry(name, (bounty ? "Send your NPC Incarnations after " : "Offer a contract to ") + name + ".",
                    (bounty ? "star|bounty|" : "star|invite|") + name, "minecraft:player_head"));
        }
        if (e.isEmpty()) e.add(info("Nobody", "No online player can be chosen now."));
        e.add(new TensuraListMenu.Entry("Close", "", "star|close", "minecraft:arrow"));
        TensuraListMenu.open(owner, TensuraListMenu.Kind.HUB, bounty ? "Place Bounty" : "Invite Incarnation", "", "star_players", e);
    }

    private static void invite(ServerPlayer owner, String name) {
        ServerPlayer target = owner.getServer().getPlayerList().getPlayerByName(name);
        // Rechecked at click time because the list may be stale: an offline target or a host that
        // is not streaming ends with a red message.
        if (target == null || !StarStreamManager.isStreaming(owner)) {
            owner.sendSystemMessage(Component.literal("That player cannot be invited now.").withStyle(ChatFormatting.RED));
            return;
        }
        String host = owner.getGameProfile().getName();
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Dokkaebi", host));
        e.add(info("Shares", "50% of the channel Coins to you, 50% to the Dokkaebi"));
        // ACCEPT carries the host UUID for join(); DECLINE only closes the target's container.
        e.add(new TensuraListMenu.Entry("ACCEPT", "Sign the channel contract.", "star|join|" + owner.getUUID(), "minecraft:lime_dye"));
        e.add(new TensuraListMenu.Entry("DECLINE", "Refuse the offer.", "star|close", "minecraft:red_dye"));
        // Opens on the target's screen, replacing whatever menu they had open.
        TensuraListMenu.open(target, TensuraListMenu.Kind.SCENARIO_POPUP, host + "'s Contract", "", "dokkaebi_invite", e);
        owner.sendSystemMessage(Component.literal("Invitation sent to " + name + ".").withStyle(ChatFormatting.AQUA));
        // Closes the host's own player list once the invite is out.
        owner.closeContainer();
    }

    private static void join(ServerPlayer member, String owner) {
        // The host is looked up by the UUID from the action; joinPlayerChannel decides the
        // outcome, and a result of 0 or less ends with the expired message.
        ServerPlayer host = member.getServer().getPlayerList().getPlayer(java.util.UUID.fromString(owner));
        if (StarStreamManager.joinPlayerChannel(member, host) <= 0) {
            member.sendSystemMessage(Component.literal("That invitation expired.").withStyle(ChatFormatting.RED));
            return;
        }
        // Both sides are told only after a positive join result.
        member.sendSystemMessage(Component.literal("You joined " + host.getGameProfile().getName() + "'s channel.").withStyle(ChatFormatting.GREEN));
        host.sendSystemMessage(Component.literal("[Star Stream] " + member.getGameProfile().getName() + " joined your channel.").withStyle(ChatFormatting.AQUA));
    }

    /** A channel member's page, reached from the hub. */
    static void openChannel(ServerPlayer member) {
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(new TensuraListMenu.Entry("Call Dokkaebi", "Ask your channel's Dokkaebi to come to you.", "star|call", "minecraft:bell"));
        e.add(new TensuraListMenu.Entry("Request Scenario", "Ask your Dokkaebi to host a scenario for you.", "star|request", "minecraft:writable_book"));
        // The renegotiate row appears only when terms exist. It encodes the current terms, so the
        // first click shows a draft equal to the contract.
        StarStreamManager.ContractTerms terms = StarStreamManager.terms(member);
        if (terms != null) {
            e.add(new TensuraListMenu.Entry("Renegotiate Contract", "Propose new terms to your NPC Dokkaebi.", "star|terms|" + encode(terms), "minecraft:paper"));
        }
        e.add(new TensuraListMenu.Entry("Return", "Return to the player terminal.", "hub|root", "minecraft:arrow"));
        TensuraListMenu.open(member, TensuraListMenu.Kind.HUB, "Star Stream Channel", "", "star_channel", e);
    }

    /** A draft of new channel terms: each row changes one term of the draft, Propose submits it. */
    private static void openTerms(ServerPlayer member, StarStreamManager.ContractTerms t) {
        // Share steps clamp to 0..100: 95 + 10 gives 100, and 5 − 10 gives 0.
        int share = t.dokkaebiSharePercent();
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(info("Draft", share + "% Dokkaebi / " + t.incarnationSharePercent() + "% Incarnation"));
        // Each row's action encodes the draft with one field changed; clicking reopens this page
        // from that draft, so edits build up click by click.
        e.add(terms("Dokkaebi share -10%", new StarStreamManager.ContractTerms(t.mayReceiveSponsor(), Math.max(0, share - 10), t.mayKillPlayers(), t.publicStream(), t.mayUseDokkaebiBag())));
        e.add(terms("Dokkaebi share +10%", new StarStreamManager.ContractTerms(t.mayReceiveSponsor(), Math.min(100, share + 10), t.mayKillPlayers(), t.publicStream(), t.mayUseDokkaebiBag())));
        e.add(terms("Sponsor: " + (t.mayReceiveSponsor() ? "allowed" : "restricted"), new StarStreamManager.ContractTerms(!t.mayReceiveSponsor(), share, t.mayKillPlayers(), t.publicStream(), t.mayUseDokkaebiBag())));
        e.add(terms("PvP: " + (t.mayKillPlayers() ? "allowed" : "restricted"), new StarStreamManager.ContractTerms(t.mayReceiveSponsor(), share, !t.mayKillPlayers(), t.publicStream(), t.mayUseDokkaebiBag())));
        // publicStream is carried through each draft unchanged.
        e.add(terms("Bag: " + (t.mayUseDokkaebiBag() ? "permitted" : "restricted"), new StarStreamManager.ContractTerms(t.mayReceiveSponsor(), share, t.mayKillPlayers(), t.publicStream(), !t.mayUseDokkaebiBag())));
        // Propose submits the draft currently shown, not the stored terms.
        e.add(new TensuraListMenu.Entry("Propose", "Submit these terms to your Dokkaebi.", "star|propose|" + encode(t), "minecraft:writable_book"));
        e.add(new TensuraListMenu.Entry("Back", "", "star|channel", "minecraft:arrow"));
        TensuraListMenu.open(member, TensuraListMenu.Kind.HUB, "Contract Terms", "", "star_terms", e);
    }

    private static TensuraListMenu.Entry terms(String label, StarStreamManager.ContractTerms changed) {
        return new TensuraListMenu.Entry(label, "Click to change.", "star|terms|" + encode(changed), "minecraft:paper");
    }

    private static String encode(StarStreamManager.ContractTerms t) {
        // Field order is sponsor, share, kill, public, bag, for example
        // "true,50,false,true,false"; decode reads the same positions.
        return t.mayReceiveSponsor() + "," + t.dokkaebiSharePercent() + "," + t.mayKillPlayers() + "," + t.publicStream() + "," + t.mayUseDokkaebiBag();
    }

    private static StarStreamManager.ContractTerms decode(String terms) {
        // Boolean.parseBoolean gives true only for "true" (ignoring case) and false for anything
        // else.
        String[] f = terms.split(",");
        return new StarStreamManager.ContractTerms(Boolean.parseBoolean(f[0]), Integer.parseInt(f[1]),
                Boolean.parseBoolean(f[2]), Boolean.parseBoolean(f[3]), Boolean.parseBoolean(f[4]));
    }

    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("star|")) return false;
        // With limit 4, a start selection keeps any further "|". A bare "star|" yields ["star",
        // ""] and falls to default.
        String[] parts = action.split("\\|", 4);
        switch (parts[1]) {
            case "offer_accept" -> { NpcDokkaebiManager.acceptOffer(player); player.closeContainer(); }
            case "offer_decline" -> { NpcDokkaebiManager.declineOffer(player); player.closeContainer(); }
            case "channel" -> openChannel(player);
            case "call" -> NpcDokkaebiManager.callDokkaebi(player);
            case "request" -> NpcDokkaebiManager.requestScenario(player);
            case "grades" -> openChannelScenarioGrades(player);
            case "invites" -> openPlayers(player, false);
            case "bounties" -> openPlayers(player, true);
            case "bounty" -> {
                // A missing name is passed as "". The container closes only when startBounty
                // reports more than 0.
                if (ChannelScenarioManager.startBounty(player, player.getServer().getPlayerList()
                        .getPlayerByName(parts.length > 2 ? parts[2] : "")) > 0) player.closeContainer();
            }
            case "invite" -> invite(player, parts.length > 2 ? parts[2] : "");
            // Closes after the join attempt, whatever its result.
            case "join" -> { join(player, parts[2]); player.closeContainer(); }
            case "grade" -> openChannelScenarioTypes(player, parts.length > 2 ? parts[2] : "");
            case "start" -> {
                // When no type is given, "random" is used.
                if (ChannelScenarioManager.start(player, parts.length > 2 ? parts[2] : "", parts.length > 3 ? parts[3] : "random") > 0) {
                    player.closeContainer();
                }
            }
            // The draft comes entirely from the action string, decoded into a new terms record.
            case "terms" -> openTerms(player, decode(parts[2]));
            case "propose" -> {
                // The proposal is reviewed against the member's channel owner; on a result of 0 or
                // less the terms page stays open.
                if (NpcDokkaebiManager.reviewContractRequest(player, StarStreamManager.channelOwner(player), decode(parts[2])) > 0) {
                    player.closeContainer();
                }
            }
            case "close" -> player.closeContainer();
            default -> { return false; }
        }
        return true;
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        // route() ignores "noop", so info rows are inert.
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:book");
    }
}
