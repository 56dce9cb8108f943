package com.jz.jeremistensura.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.tensura.util.EnergyHelper;

/** DecimalEpRuleEvents: the kill EP capture and the death-penalty correction around the host's EP changes. */
class DecimalEpRuleTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void aDeathCostsAtMostATenthOfBaseEpAndTheKillerKeepsTheHostGain() {
        EnergyHelper.setBaseMaxEP(SERVER.player("Alice"), 1000);
        EnergyHelper.setBaseMaxEP(SERVER.player("Bob"), 20000);
        SERVER.run("tick", "/damage Bob 19");
        List<String> bob = SERVER.shown("Bob", "Alice attack Bob", "tick");
        assertTrue(bob.contains("Decimal EP rule: your death cost 2000 EP instead of 10000."), bob.toString());
        assertEquals(18000, EnergyHelper.getBaseMaxEP(SERVER.player("Bob")), 1e-6);
        // The host gave Alice a tenth of Bob's 20000 EP; an unspawned victim is not corrected.
        assertTrue(EnergyHelper.getBaseMaxEP(SERVER.player("Alice")) >= 3000);
    }
}
