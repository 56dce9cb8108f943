package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import org.junit.jupiter.api.Test;

/** A boss World Scenario spawns the Tensura boss it names and runs, instead of failing at activation. */
class WorldScenarioBossTest {
    private static final TestServer SERVER = TestServer.start("Alice");

    @Test
    void orcLordScenarioSpawnsItsBossAndStarts() {
        SERVER.run("/op Alice", "Alice: /jeremistensura admin startpaidservice", "tick 1200",
                "/jeremistensura admin scenario global start c c_orc_lord", "Alice: /jeremistensura scenario global accept");
        String out = SERVER.run("tick 1300", "Alice: /jeremistensura scenario global status");
        assertTrue(out.contains("[WORLD SCENARIO START] Defeat the Orc Lord"), out);
        assertTrue(out.contains("State: ACTIVE"), out);
    }
}
