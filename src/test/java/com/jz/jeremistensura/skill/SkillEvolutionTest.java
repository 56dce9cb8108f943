/*
 * Checks that a fully mastered Observer becomes Reader only with five enchanted item types: four
 * enchanted items give no evolution over 120 ticks, and enchanting the fifth makes the next 120
 * ticks announce it.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import org.junit.jupiter.api.Test;

/** A mastery-gated evolution in the Paid Service, once an administrator has set the mastery. */
class SkillEvolutionTest {
    static final TestServer SERVER = TestServer.start("Alice");

    @Test
    void masteredObserverWithFiveEnchantedItemTypesBecomesReader() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1210", "/tensura edit skill Alice learn tensura:observer",
                "/tensura edit skill Alice mastery tensura:observer 100");
        String[] items = {"iron_sword", "diamond_sword", "bow", "shield", "iron_axe"};
        // Each item is given and selected by its loop index; only indices 0 to 3 get Unbreaking
        // II, leaving the iron axe bare for the efficiency enchant.
        for (int slot = 0; slot < items.length; slot++) {
            SERVER.run("/give Alice minecraft:" + items[slot], "Alice select " + slot);
            if (slot < 4) SERVER.run("/enchant Alice minecraft:unbreaking 2");
        }
        assertFalse(SERVER.shown("Alice", "tick 120").contains("Observer \u2192 Reader"), "four enchanted types are not enough");
        SERVER.run("/enchant Alice minecraft:efficiency");
        assertTrue(SERVER.shown("Alice", "tick 120").contains("Observer \u2192 Reader"));
    }
}
