package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.gui.TensuraListMenu;

import net.minecraft.world.entity.ai.attributes.Attributes;

/** What the world and its players hold survives a stop and a start in the same run folder. */
class WorldSaveTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void coinsListingsPaidServiceTitlesAndRacesSurviveARestart() {
        SERVER.run("/op Alice", "/jeremistensura admin startpaidservice", "tick 1210", "/jeremistensura admin coins give Alice 400",
                "Alice: /jeremistensura shop player sell coins 100", "/tensura edit race Bob set jeremis_tensura:great_dokkaebi",
                "/give Alice jeremis_tensura:guidebook");
        SERVER.player("Alice").getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
        for (int i = 0; i < 3; i++) {
            Matcher id = Pattern.compile("with id (\\d+)").matcher(SERVER.run("/summon minecraft:zombie"));
            assertTrue(id.find());
            SERVER.run("Alice attack " + id.group(1));
        }
        assertTrue(SERVER.shown("Bob", "Alice: hi").contains("<Alice> [Bloodied] hi"));

        // Bob's channel goes live as he joins, since he is still a Dokkaebi.
        assertTrue(SERVER.restart().contains("[to Bob] [Star Stream] Your channel is live."));
        // Alice is still an operator: the server folder keeps the op list.
        List<String> alice = SERVER.shown("Alice", "Alice: /jeremistensura admin coins get Alice",
                "Alice: /jeremistensura admin paidservicestatus", "Alice: /jeremistensura shop");
        assertTrue(alice.contains("Alice has 600 Coins."), alice.toString());
        assertTrue(alice.contains("Paid Service: ACTIVE. The Star Stream is running."));
        assertTrue(((TensuraListMenu) SERVER.player("Alice").containerMenu).entries().stream()
                .anyMatch(e -> e.label().equals("#1 100 Coins from Alice")));
        assertTrue(SERVER.shown("Bob", "Alice: hi").contains("<Alice> [Bloodied] hi"));
        // The guidebook she was given and the one from /give are still there, and no third comes.
        assertTrue(SERVER.shown("Alice", "Alice select 1", "Alice use").contains("Jeremi's Tensura Guidebook"));
        assertTrue(SERVER.run("Alice select 2", "Alice use").contains("[console] Nothing in hand"));
    }
}
