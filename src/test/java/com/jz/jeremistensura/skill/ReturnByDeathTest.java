/*
 * Checks Return by Death on one server: accepting the offer sets Bob's save point, a kill
 * elsewhere brings the same player back to it at full health, he cannot speak of dying, and later
 * damage leaves his health full.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Return by Death in the Paid Service: the Witch's chosen wakes at the save point, and may not speak of it. */
class ReturnByDeathTest {
    static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void theWitchsChosenWakesAtTheSavePoint() {
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1300", "/tp Bob 20 64 20",
                "/jeremistensura admin offer satella_return_by_death Bob", "Bob: /jeremistensura sponsor accept");
        assertTrue(SERVER.shown("Bob", "tick 20").contains("Return by Death is yours. Your save point is here."));
        ServerPlayer bob = SERVER.player("Bob");
        // The save point was set after the teleport to 20 64 20, where a whole-number x puts Bob
        // at 20.5; moving him to 80 before the kill makes the return visible.
        List<String> shown = SERVER.shown("Bob", "/tp Bob 80 64 80", "/kill Bob", "tick 1");
        assertTrue(shown.contains("Return by Death. You wake at your save point (return 1)."), shown.toString());
        // bob is read before the kill, so assertSame shows the same ServerPlayer came back rather
        // than a new one.
        assertSame(bob, SERVER.player("Bob"));
        assertEquals(20.5, bob.getX(), 0.01);
        assertEquals(bob.getMaxHealth(), bob.getHealth(), 0.01);

        assertEquals(List.of("A black hand closes around your heart. You cannot speak of it."),
                SERVER.shown("Bob", "Bob: /say I died and came back"));
        SERVER.run("/damage Bob 5");
        assertEquals(bob.getMaxHealth(), bob.getHealth(), 0.01);
    }
}
