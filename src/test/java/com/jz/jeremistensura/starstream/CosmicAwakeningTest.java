/*
 * Tests cosmic awakening on a client-started server: awakening counters are set with edit
 * commands, trials start by clicks through the hub's list menu, and results are read from
 * CosmicAwakeningManager and CosmicAwakeningTrialManager. The Paid Service starts once before all
 * tests, and each test awakens a different player, so one test's trial does not touch another's.
 * Hub clicks go by fixed row numbers, while the awaken and fall rows are found by their action
 * string.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.story.PlayerStoryData;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Cosmic awakening from the edit commands, the hub's awakening page and the trial's ticks; Alice is at the client. */
class CosmicAwakeningTest {
    private static final TestServer SERVER = TestServer.startClient("Alice", "Bob", "Carol", "Dave", "Eve");

    @BeforeAll
    static void paidService() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1200");
    }

    /** Meets every Constellation requirement by the edit commands; max EP is set directly. */
    private static void ready(String name) {
        SERVER.run("/tensura edit awakening " + name + " constellation completedStories set 50",
                "/tensura edit awakening " + name + " constellation mythicalStories set 3",
                "/tensura edit awakening " + name + " demonKing fiveMillionKills set 3");
        ServerPlayer player = SERVER.player(name);
        // Both maxima are raised on the attribute base value, the same value the defeat test sums
        // on Bob.
        player.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(3_000_000.0D);
        player.getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(3_000_000.0D);
    }

    /** Hub, Cosmic Awakening, Unawakened, Constellation, then the awaken row. */
    private static List<String> startTrial(String name) {
        // The hub opens, then rows 1, 0 and 0 are clicked by position before the awaken row is
        // looked up by action.
        SERVER.run(name + ": /jeremistensura", name + " click 1", name + " click 0", name + " click 0");
        return SERVER.shown(name, name + " click " + awakenRow(name));
    }

    private static int awakenRow(String name) {
        return row(name, "cosmic|awaken_constellation");
    }

    /**
     * Searches the entries of the menu the player has open, which must be a TensuraListMenu, and
     * returns the first index whose action matches; a missing row fails the test instead of giving
     * -1.
     */
    private static int row(String name, String action) {
        List<TensuraListMenu.Entry> rows = ((TensuraListMenu) SERVER.player(name).containerMenu).entries();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).action().equals(action)) return i;
        throw new AssertionError("no row " + action);
    }

    @Test
    void editedCountsAreTheRequirementsAndForceevoAwakensAtOnce() {
        SERVER.run("/tensura edit awakening Dave constellation completedStories set 10",
                "/tensura edit awakening Dave constellation legendaryStories add 4",
                "/tensura edit awakening Dave demonKing foreignFragments set 25");
        CosmicAwakeningManager.Requirements req = CosmicAwakeningManager.requirements(SERVER.player("Dave"));
        assertEquals(10, req.completedStories());
        assertEquals(4, req.legendaryStories());
        assertEquals(25, req.foreignFragments());
        // Without ready() Dave does not meet the requirements, so the awaken row prints them and
        // no trial starts.
        assertTrue(startTrial("Dave").stream().anyMatch(l -> l.startsWith("Constellation awakening requires")));
        assertFalse(CosmicAwakeningTrialManager.active(SERVER.player("Dave")));

        // forceevo skips the trial and makes Dave a Demon King of rank 1 or more.
        SERVER.run("/tensura edit forceevo Dave demonKing");
        assertTrue(CosmicAwakeningManager.isDemonKing(SERVER.player("Dave")));
        assertTrue(CosmicAwakeningManager.demonKingRank(SERVER.player("Dave")) >= 1);
    }

    @Test
    void survivedTrialAwakensThenTheModifierIsTypedAndEvilStoriesMakeItFall() {
        ready("Alice");
        SERVER.run("/gamerule historicalModifierChoice true");
        assertTrue(startTrial("Alice").stream().anyMatch(l -> l.contains("Alice has started his transformation")));
        SERVER.run("tick 200");
        // The countdown has cut her maxima to a tenth.
        assertEquals(0.1D, SERVER.player("Alice").getMaxHealth() / SERVER.player("Alice").getAttributeBaseValue(Attributes.MAX_HEALTH), 1e-3);
        // Another 12,000 ticks bring recognition, and Alice stays invulnerable until a further
        // 1,200 complete the transformation.
        assertTrue(SERVER.run("tick 12000").contains("The Star Stream recognizes you."));
        assertTrue(CosmicAwakeningManager.isConstellation(SERVER.player("Alice")));
        assertTrue(SERVER.player("Alice").isInvulnerable());
        assertTrue(SERVER.run("tick 1200").contains("Your cosmic transformation is complete."));
        assertFalse(CosmicAwakeningTrialManager.active(SERVER.player("Alice")));
        assertFalse(SERVER.player("Alice").isInvulnerable());

        // The awakening opened the modifier form: its text field takes the modifier, chat does not.
        SERVER.run("Alice: Mere Chat");
        // The typed Star   Eater comes back as Star Eater, so runs of spaces are squeezed to one;
        // the chat line before it must not be taken as the modifier.
        assertTrue(SERVER.shown("Alice", "Alice type Star   Eater").contains("The Star Stream recognizes your chosen modifier: Star Eater."));

        SERVER.run("Alice: /jeremistensura", "Alice click 1");
        int fall = ((TensuraListMenu) SERVER.player("Alice").containerMenu).entries().stream()
                .map(TensuraListMenu.Entry::action).toList().indexOf("cosmic|fall");
        // The first fall is refused on the Evil Stories count; completing first_blood is expected
        // to tip it, so the same row then makes Alice a Demon King.
        assertTrue(SERVER.shown("Alice", "Alice click " + fall).stream().anyMatch(l -> l.startsWith("Evil Stories must outnumber")));
        PlayerStoryData.get(SERVER.player("Alice")).complete(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "first_blood"), 0L);
        SERVER.run("Alice click " + fall);
        assertTrue(CosmicAwakeningManager.isDemonKing(SERVER.player("Alice")));
    }

    @Test
    void aDemonKingTrialOnEditedForeignFragmentsCompletes() {
        ready("Eve");
        // Eve adds five five-million kills, 25 foreign fragments and an aura maximum of 4,500,000
        // to ready(), and picks the Demon King path at row 1 of the third menu, where startTrial
        // takes row 0.
        SERVER.run("/tensura edit awakening Eve demonKing fiveMillionKills set 5", "/tensura edit awakening Eve demonKing foreignFragments set 25");
        SERVER.player("Eve").getAttribute(TensuraAttributes.MAX_AURA).setBaseValue(4_500_000.0D);
        SERVER.run("Eve: /jeremistensura", "Eve click 1", "Eve click 0", "Eve click 1");
        assertTrue(SERVER.shown("Eve", "Eve click " + row("Eve", "cosmic|awaken_demon_king")).stream()
                .anyMatch(l -> l.contains("Eve has started his transformation")));
        // 12,200 ticks cover her whole trial in one step.
        List<String> end = SERVER.shown("Eve", "tick 12200");
        assertTrue(end.stream().anyMatch(l -> l.startsWith("The Star Stream recognizes you.")), end.toString());
        assertTrue(CosmicAwakeningManager.isDemonKing(SERVER.player("Eve")));
    }

    @Test
    void defeatInTheTrialHandsEpToTheKillerAndEndsIt() {
        ready("Carol");
        startTrial("Carol");
        SERVER.run("tick 220");
        double before = SERVER.player("Bob").getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE)
                + SERVER.player("Bob").getAttributeBaseValue(TensuraAttributes.MAX_AURA);
        String out = "";
        // Bob attacks in up to 20 rounds of 10 ticks, stopping once the defeat line appears; each
        // round's output is appended to out.
        for (int i = 0; i < 20 && !out.contains("during cosmic awakening"); i++) out += SERVER.run("Bob attack Carol", "tick 10");
        assertTrue(out.contains("Bob defeated Carol during cosmic awakening"), out);
        assertFalse(CosmicAwakeningTrialManager.active(SERVER.player("Carol")));
        assertFalse(CosmicAwakeningManager.isAwakened(SERVER.player("Carol")));
        // The defeat ends Carol's trial without awakening her and raises Bob's summed maxima above
        // before.
        assertTrue(SERVER.player("Bob").getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE)
                + SERVER.player("Bob").getAttributeBaseValue(TensuraAttributes.MAX_AURA) > before);
    }
}
