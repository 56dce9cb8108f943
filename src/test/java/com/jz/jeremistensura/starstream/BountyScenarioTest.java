/*
 * Checks that refusing an NPC Dokkaebi contract, by clicking row 5, four times puts a bounty on
 * Alice: three refusals 320 ticks apart give none, the fourth starts the scenario, and within 200
 * ticks it is claimed.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

/** The fourth refused NPC Dokkaebi contract starts a bounty: escorting Incarnations hunt the player. */
class BountyScenarioTest {
    private static final TestServer SERVER = TestServer.start("Alice");

    @Test
    void fourRefusalsPutABountyOnThePlayer() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 2500", "Alice click 5");
        String out = SERVER.run("tick 320", "Alice click 5", "tick 320", "Alice click 5", "tick 320");
        assertFalse(out.contains("placed a bounty"));
        out = SERVER.run("Alice click 5");
        // The pattern allows 3 to 5 hunters, and (?s) lets .* match across line breaks.
        assertTrue(out.matches("(?s).*placed a bounty on Alice\\. [345] Incarnations are hunting for five minutes\\..*"), out);
        assertTrue(BountyScenarioManager.isActive(SERVER.player("Alice")));
        out = SERVER.run("tick 200");
        assertTrue(out.contains("[Bounty Scenario] The bounty on Alice was claimed by "), out);
    }
}
