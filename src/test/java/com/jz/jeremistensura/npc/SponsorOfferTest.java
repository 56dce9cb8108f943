/*
 * Tests NPC Constellation sponsorship on a two-player server whose test methods run in a fixed
 * order. An operator forces the Witch's offer on Bob, who accepts and gains Return by Death; then
 * Alice accepts an offer, earns Favor from a custom scenario, and has it spent to survive a fatal
 * blow. The Favor test never starts the paid service itself, and its Integer.MAX_VALUE order
 * places it after the unannotated test that does.
 */
package com.jz.jeremistensura.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.jz.jeremistensura.TestServer;

/** An operator's forced sponsor offer, answered with the sponsor command; the Favor a sponsor keeps. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SponsorOfferTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void theWitchsAcceptedOfferMakesHerTheSponsorAndHandsOverReturnByDeath() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1200");
        // Accepting before any offer exists is refused.
        assertTrue(SERVER.shown("Bob", "Bob: /jeremistensura sponsor accept").contains("No Constellation is offering to sponsor you."));
        List<String> shown = SERVER.shown("Bob", "/jeremistensura admin offer satella_return_by_death Bob",
                "Bob: /jeremistensura sponsor accept", "tick 20");
        // The offer is the first line Bob sees.
        assertTrue(shown.get(0).startsWith("[Star Stream] The Constellation 'Witch Who Consumed Half the World' wishes to sponsor you."));
        assertTrue(shown.contains("[Star Stream] The Constellation 'Witch Who Consumed Half the World' is now your sponsor."));
        assertTrue(shown.contains("Return by Death is yours. Your save point is here."));
        assertEquals(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD, NpcSponsorManager.sponsor(SERVER.player("Bob")).orElseThrow());
        // Repeating the offer to a player the Witch already sponsors is refused.
        assertTrue(SERVER.shown("Bob", "/jeremistensura admin offer satella_return_by_death Bob").contains("The Witch already sponsors you."));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void favorFromAScenarioIsWhatTheSponsorSpends() {
        // Alice accepts with no forced offer, so an offer is expected to be pending for her after
        // the 12040 ticks; the scenario asks for one kill within its time and rewards 100 Favor.
        SERVER.run("tick 12040", "Alice: /jeremistensura sponsor accept",
                "/jeremistensura admin scenario custom run Alice b \"gift\" \"Gift\" kill_entities 1 reward favor 100 time 60 fail death");
        // Attack damage of 1000 makes her single hit kill the zombie.
        SERVER.player("Alice").getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        // Keeps only the number after "with id" in the summon output, the entity id that the
        // attack command takes.
        String zombie = SERVER.run("/summon minecraft:zombie").replaceAll("(?s).*with id (\\d+).*", "$1");
        assertTrue(String.join("\n", SERVER.shown("Alice", "Alice attack " + zombie)).contains("Reward: Full heal, 100 Favor."));
        // The first fatal blow is taken by the Story that the first kill completed; the second by the sponsor.
        List<String> shown = SERVER.shown("Alice", "/damage Alice 1000", "tick 20", "/damage Alice 1000");
        // The 20 ticks between the two blows let the first rescue finish before the second fatal
        // damage arrives.
        assertTrue(String.join("\n", shown).contains("refuses to let you die and manifests at your side. (-100 Favor)"), shown.toString());
    }
}
