/*
 * Tests the Star Stream sponsorship commands on one shared TestServer, where run returns the
 * server's raw output and shown returns the lines a named player saw while the given commands ran.
 * The static block runs once, before any test, so every test begins with Alice opped and the paid
 * service started. The tests cover the Oldest Dream's Regression offer and the Regressor's first
 * death, the checks on Constellation sponsorship and the cost of its death guard, unique-skill
 * bestowal on an NPC Incarnation, and Reader kills that feed mastery into The Oldest Dream.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

/** The regression offer, Reader's road to The Oldest Dream, player Constellation sponsorship with its death guard, and admin Probability. */
class SponsorCommandsTest {
    /**
     * All tests share this server and its seven players, so each test mostly works on players the
     * others leave alone; Bob is only ever a sponsorship target.
     */
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol", "Dan", "Eve", "Dave", "Erin");

    static {
        // The 1250 ticks give the paid service time to begin before any test runs.
        SERVER.run("/op Alice", "/jeremistensura admin startpaidservice", "tick 1250");
    }

    @Test
    void theOldestDreamsOfferIsAnsweredOnceAndLeavesAPermanentRecord() {
        // With no pending offer, accept is refused, which shows the later replies come from a real
        // offer.
        assertEquals(List.of("No one is offering you Regression."), SERVER.shown("Carol", "Carol: /jeremistensura regression accept"));
        // The first shown line answers the admin offer, so subList(1, 3) holds the two decline
        // replies; the second decline finds nothing, which shows a decline uses up the offer.
        List<String> declined = SERVER.shown("Carol", "/jeremistensura admin offer oldest_dream_regressor Carol",
                "Carol: /jeremistensura regression decline", "Carol: /jeremistensura regression decline");
        assertEquals(List.of("[Star Stream] You turned down the Oldest Dream.", "No one is offering you Regression."),
                declined.subList(1, 3));
        // Turning the offer down must not leave the record that accepting writes.
        assertFalse(RegressorCommand.hasPermanentSponsorRecord(SERVER.player("Carol")));

        // The third command re-offers after acceptance and must be refused as already a Regressor
        // rather than opening a second offer.
        List<String> accepted = SERVER.shown("Carol", "/jeremistensura admin offer oldest_dream_regressor Carol",
                "Carol: /jeremistensura regression accept", "/jeremistensura admin offer oldest_dream_regressor Carol");
        assertEquals(List.of("[Star Stream] The Oldest Dream now sponsors you. You are a Regressor.", "You are already a Regressor."),
                accepted.subList(1, 3));
        // Acceptance both grants the Regressor skill and stores the permanent record, and both are
        // checked.
        assertTrue(SkillAPI.getSkillsFrom(SERVER.player("Carol")).getSkill(ModSkills.REGRESSOR.get()).isPresent());
        assertTrue(RegressorCommand.hasPermanentSponsorRecord(SERVER.player("Carol")));
    }

    @Test
    void anAwakenedConstellationSponsorsAndSpendsProbabilityOnOneDeathGuard() {
        // Alice has not evolved yet, so she is refused before any sponsorship check.
        assertEquals(List.of("Only an awakened Constellation can sponsor a player."),
                SERVER.shown("Alice", "Alice: /jeremistensura constellation sponsor Bob"));
        // The forced evolution turns Alice into the Constellation that the rest of this test
        // needs.
        SERVER.run("/tensura edit forceevo Alice constellation");
        List<String> sponsor = SERVER.shown("Alice", "Alice: /jeremistensura constellation sponsor Alice",
                "Alice: /jeremistensura constellation sponsor Bob", "Alice: /jeremistensura constellation sponsor Bob",
                "Alice: /jeremistensura constellation protect Bob");
        // The replies run in order: self-sponsorship is refused, Bob is sponsored, the repeat is
        // reported, and protect fails because Alice has no Probability yet and the guard costs
        // 1000.
        assertEquals(List.of("A Constellation can't sponsor itself.", "[Star Stream] You now sponsor Bob.",
                "You already sponsor Bob.", "A death guard costs 1000 Probability."), sponsor);

        // Worked numbers: set gives 1500, add -400 leaves 1100, protect spends 1000, so get
        // reports 100; index 1 is the add reply, which also shows the previous value.
        List<String> probability = SERVER.shown("Alice", "Alice: /jeremistensura admin probability Alice set 1500",
                "Alice: /jeremistensura admin probability Alice add -400", "Alice: /jeremistensura constellation protect Bob",
                "Alice: /jeremistensura admin probability Alice get");
        assertEquals("Alice has 1100 Probability (previous 1500).", probability.get(1));
        assertEquals("Alice has 100 Probability.", probability.get(3));

        // 1000 damage would kill Bob, but the guard bought above cancels the death and tells him
        // so.
        String out = SERVER.run("/damage Bob 1000");
        assertTrue(out.contains("[to Bob] [Star Stream] Your sponsor's Probability turns death aside.") && !out.contains("Bob died"), out);
        assertTrue(SERVER.player("Bob").isAlive());
        // The guard is used up after one save, so the same blow now kills Bob.
        assertTrue(SERVER.run("/damage Bob 1000").contains("Bob died"));
    }

    @Test
    void aDemonKingIsRefusedConstellationSponsorship() {
        // The Demon King evolution is not a Constellation, so sponsorship must still be refused.
        SERVER.run("/tensura edit forceevo Dan demonKing");
        assertEquals(List.of("Only an awakened Constellation can sponsor a player."),
                SERVER.shown("Dan", "Dan: /jeremistensura constellation sponsor Bob"));
    }

    @Test
    void aNarrativeConstellationBestowsAUniqueOnANamedNpcIncarnationOnce() {
        // The same bestow command is sent three times, at each grade and then as a repeat.
        String bestow = "Eve: /jeremistensura constellation incarnation npc bestow_unique \"Sakai Fushiguro\" tensura:observer";
        // The spawned juliet_player preset gives the bestow command a target named Sakai
        // Fushiguro.
        SERVER.run("/tensura edit forceevo Eve constellation", "Alice: /jeremistensura admin incarnation spawn juliet_player");
        // A fresh Constellation is below the required grade, so it is refused before the target is
        // looked up.
        assertEquals(List.of("Only a Narrative or Mythical-grade Constellation can bestow a unique skill."), SERVER.shown("Eve", bestow));
        // Raising the base max magicule to 60,000,000 lifts Eve to a grade that may bestow; after
        // that an unknown name is refused, the first bestow succeeds and the repeat is reported.
        SERVER.player("Eve").getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(60_000_000.0D);
        assertEquals(List.of("No NPC Incarnation is named Nobody.", "[Star Stream] You bestowed tensura:observer on Sakai Fushiguro.",
                "Sakai Fushiguro was already bestowed tensura:observer."), SERVER.shown("Eve",
                "Eve: /jeremistensura constellation incarnation npc bestow_unique Nobody tensura:observer", bestow, bestow));
    }

    @Test
    void theRegressorTheOldestDreamGrantsRefusesTheFirstDeath() {
        // Dave accepts, 40 ticks pass, and then the 1000 damage would kill him.
        List<String> shown = SERVER.shown("Dave", "/jeremistensura admin offer oldest_dream_regressor Dave",
                "Dave: /jeremistensura regression accept", "tick 40", "/damage Dave 1000");
        // The message about a sealed natural gift must not appear, and the first death must start
        // Regression #1 instead.
        assertFalse(shown.contains("Your sponsor's record seals Regressor, a natural gift."), shown.toString());
        assertTrue(shown.contains("Regression #1: death refuses you, and you begin again."), shown.toString());
    }

    @Test
    void readerKillsItBoostsMasterItIntoTheOldestDream() {
        // Erin gets Reader with 30,000,000 max magicule, 10,000,000 magicule and mastery 99, so
        // two kills are enough to finish it.
        SERVER.run("/tensura edit skill Erin learn jeremis_tensura:reader");
        EnergyHelper.setMaxMagicule(SERVER.player("Erin"), 30_000_000.0D);
        TensuraStorages.getExistenceFrom(SERVER.player("Erin")).setMagicule(10_000_000.0D);
        SkillAPI.getSkillsFrom(SERVER.player("Erin")).getSkill(ModSkills.READER.get()).orElseThrow().setMastery(99.0D);
        for (int kill = 0; kill < 2; kill++) {
            // The regex keeps only the digits after "with id" in the summon output, which is the
            // new zombie's entity id.
            String id = SERVER.run("/summon minecraft:zombie").replaceAll("(?s).*with id (\\d+).*", "$1");
            // 19 damage leaves a 20-health zombie at 1 health, so Erin's single attack lands the
            // kill and Reader credits it to her.
            SERVER.run("/damage @e[type=minecraft:zombie,limit=1] 19", "Erin attack " + id);
        }
        // After 100 more ticks Erin must see Reader turn into The Oldest Dream.
        assertTrue(SERVER.shown("Erin", "tick 100").contains("Reader \u2192 The Oldest Dream"));
    }
}
