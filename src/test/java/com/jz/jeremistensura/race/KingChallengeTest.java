/*
 * Checks that a Great Dokkaebi with a base maximum EP of ten million and 75 recorded hosted
 * scenarios takes the throne by killing the Dokkaebi King, and that the old King falls back to
 * Great Dokkaebi.
 */
package com.jz.jeremistensura.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.constellation.ConstellationData;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

/** A qualified Great Dokkaebi who kills the Dokkaebi King takes the throne (DokkaebiRace.handleKingChallengeDeath). */
class KingChallengeTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    private static String race(String name) {
        // Gives empty text when no race is set, so the contains checks fail instead of throwing.
        return RaceAPI.getRaceFrom(SERVER.player(name)).getRace().map(r -> r.getRace().toString()).orElse("");
    }

    @Test
    void killingTheKingAsAQualifiedGreatDokkaebiSeizesTheThrone() {
        // The 20 ticks after each race set let the new race apply before the next step.
        SERVER.run("/op Alice", "Alice: /jeremistensura admin startpaidservice", "tick 1200",
                "/tensura edit race Alice set jeremis_tensura:dokkaebi_king", "tick 20",
                "/tensura edit race Bob set jeremis_tensura:great_dokkaebi", "tick 20");
        EnergyHelper.setBaseMaxEP(SERVER.player("Bob"), 10_000_000);
        // Records 75 hosted scenarios for Bob, passing true each time.
        for (int i = 0; i < 75; i++) ConstellationData.recordHostedScenario(SERVER.host.server, SERVER.player("Bob").getUUID(), true);
        // At half a heart, Alice dies to Bob's single attack.
        SERVER.player("Alice").setHealth(0.5F);
        var bob = SERVER.shown("Bob", "Bob attack Alice", "tick 20");
        assertTrue(bob.contains("Probability Dominion accepts your claim. You are now the Dokkaebi King."), bob.toString());
        // Further ticks let both race changes apply before they are read.
        SERVER.run("tick 20");
        assertTrue(race("Bob").contains("dokkaebi_king"), race("Bob"));
        assertEquals(true, race("Alice").contains("great_dokkaebi"), race("Alice"));
    }
}
