/*
 * Builds a Dokkaebi altar from Bo's hotbar and lights fire on it twice: first with three torches,
 * which must summon nothing, then after a fourth torch, which must summon a Dokkaebi.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

/** Fire lit on a finished Dokkaebi altar summons an NPC Dokkaebi; on an unfinished one it does nothing. */
class DokkaebiRitualTest {
    private static final TestServer SERVER = TestServer.start("Bo");

    @Test
    void fireOnTheFinishedAltarSummonsADokkaebi() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1210", "/gamerule npcDokkaebisOn true",
                "/give Bo minecraft:gold_block 9", "/give Bo tensura:high_magisteel_block", "/give Bo minecraft:torch 4",
                "/give Bo minecraft:flint_and_steel");
        List<String> build = new ArrayList<>(List.of("Bo select 1"));
        // Slot 1 gold fills the 3 by 3 base at y 63 for x and z 4 to 6; slot 2 magisteel sits on
        // its centre, and slot 3 torches go on three of its sides.
        for (int x = 4; x <= 6; x++) for (int z = 4; z <= 6; z++) build.add("Bo place " + x + " 63 " + z);
        build.addAll(List.of("Bo select 2", "Bo place 5 64 5", "Bo select 3", "Bo place 4 64 5", "Bo place 6 64 5", "Bo place 5 64 4"));
        SERVER.run(build.toArray(String[]::new)); // slot 0 holds the guidebook every player is given
        // Slot 4, the flint and steel, lights 5 65 5 on top of the magisteel.
        String unfinished = SERVER.run("Bo select 4", "Bo place 5 65 5");
        assertTrue(!unfinished.contains("has answered your call"), unfinished);
        String lit = SERVER.run("Bo select 3", "Bo place 5 64 6", "Bo select 4", "Bo place 5 65 5");
        assertTrue(lit.contains("[to Bo] The dokkaebi ") && lit.contains(" has answered your call"), lit);
    }
}
