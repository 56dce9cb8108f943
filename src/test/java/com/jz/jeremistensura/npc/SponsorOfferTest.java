package com.jz.jeremistensura.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

/** An operator's forced sponsor offer, answered with the sponsor command. */
class SponsorOfferTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void theWitchsAcceptedOfferMakesHerTheSponsorAndHandsOverReturnByDeath() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1200");
        assertTrue(SERVER.shown("Bob", "Bob: /jeremistensura sponsor accept").contains("No Constellation is offering to sponsor you."));
        List<String> shown = SERVER.shown("Bob", "/jeremistensura admin offer satella_return_by_death Bob",
                "Bob: /jeremistensura sponsor accept", "tick 20");
        assertTrue(shown.get(0).startsWith("[Star Stream] The Constellation 'Witch Who Consumed Half the World' wishes to sponsor you."));
        assertTrue(shown.contains("[Star Stream] The Constellation 'Witch Who Consumed Half the World' is now your sponsor."));
        assertTrue(shown.contains("Return by Death is yours. Your save point is here."));
        assertEquals(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD, NpcSponsorManager.sponsor(SERVER.player("Bob")).orElseThrow());
        assertTrue(SERVER.shown("Bob", "/jeremistensura admin offer satella_return_by_death Bob").contains("The Witch already sponsors you."));
    }
}
