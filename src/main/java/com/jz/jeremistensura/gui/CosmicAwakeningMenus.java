/*
 * Builds the server-side list menus for cosmic awakening and sends their "cosmic|" actions back
 * into the awakening managers. open picks one of three status layouts (trial in progress,
 * awakened, or unawakened), and a player with any Dokkaebi stage is sent to the player hub
 * instead. Entries carry action strings, which handle strips of their prefix and dispatches to a
 * page or a manager call, then reopens a page so the view shows the new state. The modifier form
 * opens with context "cosmic_modifier", and submitModifier checks that context against the open
 * container before passing on typed text.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningTrialManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Dedicated cosmic-awakening page. The Unawakened choice, the awakening trial and the moral fall
 * all flow through here, together with the lore of each path. */
public final class CosmicAwakeningMenus {
    private CosmicAwakeningMenus() {}

    public static void open(ServerPlayer player) {
        // Any non-null stage takes precedence over every cosmic state, so such a player never sees
        // this page.
        if (DokkaebiRace.currentStage(player) != null) { HubMenus.openPlayer(player); return; }

        List<TensuraListMenu.Entry> e = new ArrayList<>();
        // The trial check comes before the awakened check, so during a trial only the trial rows
        // are shown, whatever isAwakened returns.
        if (CosmicAwakeningTrialManager.active(player)) {
            e.add(info("Awakening Trial", "Transformation in progress. Survive ten minutes after the countdown."));
            e.add(info("Trial Rules", "Resources restricted to 10%, your location is broadcast, and you must remain within 100 blocks."));
            e.add(info("If defeated", "20% maximum EP lost, 3M kills reset, and up to four complete Stories taken."));
        } else if (CosmicAwakeningManager.isAwakened(player)) {
            // Requirements are read here only for the evil and good Story counts on the fall
            // entry.
            CosmicAwakeningManager.Requirements req = CosmicAwakeningManager.requirements(player);
            e.add(info("Alignment", CosmicAwakeningManager.alignment(player).display()));
            e.add(info("Grade", CosmicAwakeningManager.gradeName(player)));
            e.add(info("Modifier", CosmicAwakeningManager.modifier(player)));
            // The rank row appears only for Demon Kings, prefixed with '#', for example "#3".
            if (CosmicAwakeningManager.isDemonKing(player)) e.add(info("Demon King Rank", "#" + CosmicAwakeningManager.demonKingRank(player)));
            e.add(info("Awakening EP", "3x maximum/current EP (once at awakening)"));
            e.add(info("Scenario EP", "1.5x scenario EP rewards; ordinary kill EP unchanged"));
            // The modifier button is offered only while the manager allows a choice, and
            // openModifierForm checks the same condition again.
            if (CosmicAwakeningManager.canChooseModifier(player)) {
                e.add(entry("Choose Modifier", "Choose your Star Stream modifier.", "cosmic|modifier_form", "minecraft:name_tag"));
            }
            // The fall entry is shown to any Constellation and displays the counts, for example "4
            // evil / 6 good"; whether the fall happens is left to convertByMorality.
            if (CosmicAwakeningManager.isConstellation(player)) {
                e.add(entry("Fall through Evil Stories", req.evilStories() + " evil / " + req.goodStories() + " good — evil must be greater", "cosmic|fall", "minecraft:wither_rose"));
            }
            e.add(info("Changing sides", "Use a Fruit of Good and Evil to change alignment."));
        } else {
            e.add(entry("Unawakened", "Choose between the Constellation and Demon King paths.", "cosmic|unawakened", "minecraft:nether_star"));
        }

        // Return is appended after whichever branch ran, so every status layout has a way back to
        // the hub root.
        e.add(entry("Return", "", "hub|root", "minecraft:arrow"));
        show(player, "Cosmic Awakening", "cosmic", e);
    }

    /**
     * Actions from a menu opened before awakening can still arrive, so an awakened player is
     * redirected to the status page.
     */
    private static void openUnawakened(ServerPlayer player) {
        if (CosmicAwakeningManager.isAwakened(player)) { open(player); return; }
        List<TensuraListMenu.Entry> e = new ArrayList<>();
        e.add(entry("Constellation", "See the lore, live requirements and Constellation awakening.", "cosmic|constellation", "minecraft:end_crystal"));
        e.add(entry("Demon King", "See the lore, live requirements and Demon King awakening.", "cosmic|demon_king", "minecraft:wither_skeleton_skull"));
        e.add(entry("Back", "Return to cosmic status.", "cosmic|status", "minecraft:arrow"));
        show(player, "Unawakened", "cosmic_choice", e);
    }

    /**
     * Builds the lore and requirement page for one path; demonKing selects the thresholds, labels,
     * icons and the awaken action.
     */
    private static void openPath(ServerPlayer player, boolean demonKing) {
        if (CosmicAwakeningManager.isAwakened(player)) { open(player); return; }
        CosmicAwakeningManager.Requirements req = CosmicAwakeningManager.requirements(player);
        boolean enabled = CosmicAwakeningManager.awakeningSystemEnabled(player);
        boolean allowed = TranscendenceManager.canChooseCosmicRace(player);
        // Only the readiness flag for the chosen path counts; the other path's flag is ignored
        // here.
        boolean ready = demonKing ? req.demonKingReady() : req.constellationReady();

        List<TensuraListMenu.Entry> e = new ArrayList<>();
        if (demonKing) {
            e.add(info("Who are Demon Kings?", "In ORV, Demon Kings rule Demon Realms and wield mighty Stories. They are powerful beings associated with the Demon World and its hierarchies, not simply Tensura's True Demon Lords."));
        } else {
            e.add(info("Who are Constellations?", "In ORV, Constellations are legendary beings whose myths and Stories grant them cosmic Status. They watch Star Stream channels, sponsor incarnations, and influence scenarios within the laws of Probability."));
        }
        // Each requirement row is prefixed by status, for example 42 completed Stories gives
        // "INCOMPLETE — 42 / 50".
        e.add(info("Completed Stories", status(req.completedStories() >= 50, req.completedStories() + " / 50")));
        // Either condition is enough: 1 Mythical with 10 Legendary is READY, while 2 Mythical with
        // 9 Legendary is not.
        e.add(info("High-grade Stories", status(req.mythicalStories() >= 3 || req.legendaryStories() >= 10,
                req.mythicalStories() + " / 3 Mythical OR " + req.legendaryStories() + " / 10 Legendary")));
        // Constellations need 0 fragments, so the check passes for any non-negative count and the
        // label reads "(not required)".
        int fragments = demonKing ? 25 : 0;
        e.add(info("Foreign Story Fragments", status(req.foreignFragments() >= fragments,
                req.foreignFragments() + " / " + fragments + (fragments > 0 ? " (consumed on awakening)" : " (not required)"))));
        double neededEp = demonKing ? req.demonKingEpRequired() : req.constellationEpRequired();
        int neededKills = demonKing ? 5 : 3;
        // The sponsor row is plain text with no READY or INCOMPLETE prefix.
        e.add(info("Sponsor History", req.previouslySponsored()
                ? "Previously sponsored: +2,500,000 EP until Character Reset Scroll"
                : "No previous Sponsor contract: standard EP threshold"));
        // Both values are rounded only for display, while the comparison uses the unrounded
        // doubles.
        e.add(info("Maximum EP", status(req.ep() >= neededEp, Math.round(req.ep()) + " / " + Math.round(neededEp))));
        e.add(info("Uninterrupted 3M+ EP Kills", status(req.demonKingKills() >= neededKills,
                req.demonKingKills() + " / " + neededKills + " (death resets the streak)")));
        e.add(info("Awakening Enabled", status(enabled, enabled ? "server enabled" : "disabled by gamerule")));
        e.add(info("Transcendence Limit", status(allowed, allowed ? "cosmic path available" : "stage 7 permanently blocks awakening")));
        // The awaken action is attached even when the detail reports a block, so the manager's own
        // checks decide the outcome.
        e.add(entry(demonKing ? "Awaken as Demon King" : "Awaken as Constellation",
                ready && enabled && allowed ? "Begin the ten-minute awakening trial" : "Requirements incomplete or awakening blocked",
                demonKing ? "cosmic|awaken_demon_king" : "cosmic|awaken_constellation",
                demonKing ? "minecraft:wither_skeleton_skull" : "minecraft:end_crystal"));
        e.add(entry("Back to Choices", "", "cosmic|unawakened", "minecraft:arrow"));

        show(player, demonKing ? "Demon King Awakening" : "Constellation Awakening", demonKing ? "cosmic_demon_king" : "cosmic_constellation", e);
    }

    /**
     * Every page uses the HUB kind with an empty subtitle, and context names the page so later
     * input can be matched to it.
     */
    private static void show(ServerPlayer player, String title, String context, List<TensuraListMenu.Entry> entries) {
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, title, "", context, entries);
    }

    /**
     * Returns false for null, for other prefixes and for unknown suffixes, so the caller can try
     * other handlers; for example "cosmic|fall" switches on "fall".
     */
    public static boolean handle(ServerPlayer player, String action) {
        if (action == null || !action.startsWith("cosmic|")) return false;
        switch (action.substring("cosmic|".length())) {
            case "status" -> open(player);
            case "unawakened" -> openUnawakened(player);
            case "constellation" -> openPath(player, false);
            case "demon_king" -> openPath(player, true);
            // A result of 0 reopens the path page with its requirement rows, and any other result
            // shows the status page.
            case "awaken_constellation" -> { if (CosmicAwakeningManager.awakenConstellation(player) == 0) openPath(player, false); else open(player); }
            case "awaken_demon_king" -> { if (CosmicAwakeningManager.awakenDemonKing(player) == 0) openPath(player, true); else open(player); }
            case "modifier_form" -> openModifierForm(player);
            // The status page is reopened after the conversion call whatever its outcome.
            case "fall" -> { CosmicAwakeningManager.convertByMorality(player); open(player); }
            default -> { return false; }
        }
        return true;
    }

    /**
     * The only entry is Back, and the typed value arrives separately through submitModifier.
     */
    public static void openModifierForm(ServerPlayer player) {
        if (!CosmicAwakeningManager.canChooseModifier(player)) { open(player); return; }
        TensuraListMenu.open(player, TensuraListMenu.Kind.HUB, "Choose Modifier",
                "Type the modifier the Star Stream should use for you.", "cosmic_modifier",
                List.of(entry("Back", "Return without changing your modifier.", "cosmic|status", "minecraft:arrow")));
    }

    public static void submitModifier(ServerPlayer player, String value) {
        // Input is ignored unless the player's open container is a TensuraListMenu whose context
        // is "cosmic_modifier", the one set by openModifierForm.
        if (!(player.containerMenu instanceof TensuraListMenu menu) || !"cosmic_modifier".equals(menu.context())) return;
        CosmicAwakeningManager.chooseMythicalModifier(player, value);
        open(player);
    }

    /**
     * For example status(false, "2 / 3") gives "INCOMPLETE — 2 / 3".
     */
    private static String status(boolean ready, String value) { return (ready ? "READY — " : "INCOMPLETE — ") + value; }
    private static TensuraListMenu.Entry entry(String label, String detail, String action, String icon) { return new TensuraListMenu.Entry(label, detail, action, icon); }
    /**
     * Info rows use the "noop" action and a book icon, so clicking them does nothing.
     */
    private static TensuraListMenu.Entry info(String label, String detail) { return entry(label, detail, "noop", "minecraft:book"); }
}
