/*
 * Runs console lines and player commands on one shared two-player TestServer and checks the text
 * shown to a named player. The first test walks the Paid Service from not started, through its
 * countdown, to active. The second drives the operator Coin commands and compares their messages
 * with the stored balance. Neither test resets the server, so state left by one, such as an active
 * Paid Service, remains for the other.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.nebula.CoinManager;

/** The Paid Service phase of the world, and the operator's Coin commands. */
class PaidServiceTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void worldScenariosWaitForThePaidServiceWhichBeginsAfterItsCountdown() {
        // Alice needs operator rights for the admin commands; before startpaidservice, both the
        // scenario start and the status report give the not-started refusal.
        SERVER.run("/op Alice");
        List<String> refused = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario global start f random",
                "Alice: /jeremistensura admin paidservicestatus");
        assertTrue(refused.contains("World Scenarios are unavailable until the Paid Service ends and the Star Stream begins."));
        assertTrue(refused.contains("Paid Service: NOT STARTED. Use /jeremistensura admin startpaidservice."));

        assertTrue(SERVER.shown("Bob", "Alice: /jeremistensura admin startpaidservice")
                .contains("[Star Stream] The free service is ending. The Paid Service begins in 60 seconds."));
        // 600 ticks at 20 ticks per second is 30 s, half of the 60 s countdown; the mixed-case
        // subcommand is expected to answer like the lower-case one.
        assertTrue(SERVER.shown("Alice", "tick 600", "Alice: /jeremistensura admin PaidServiceStatus")
                .contains("Paid Service: COUNTDOWN, 30s until activation."));
        // A second 600 ticks completes the 1200 ticks of the countdown.
        assertTrue(SERVER.shown("Bob", "tick 600").contains(
                "[Star Stream] The Paid Service has begun. Main Scenarios, Constellations and Coins are now in effect."));
        assertTrue(PaidServiceManager.isActive(SERVER.host.server));
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin paidservicestatus")
                .contains("Paid Service: ACTIVE. The Star Stream is running."));
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin startpaidservice")
                .contains("The Paid Service has already ended; the Star Stream is active."));
    }

    @Test
    void coinCommandsReportTheBalanceAndGiveRefusesNonPositiveAmounts() {
        // Trace: set 100, then edit -30 gives 70, then give 5 gives 75; give 0 and give -5 are
        // refused by the argument's minimum of 1, so the balance stays at 75.
        List<String> out = SERVER.shown("Bob", "/op Bob", "Bob: /jeremistensura admin coins set Bob 100",
                "Bob: /jeremistensura admin coins edit Bob -30", "Bob: /jeremistensura admin coins give Bob 5",
                "Bob: /jeremistensura admin coins give Bob 0", "Bob: /jeremistensura admin coins give Bob -5",
                "Bob: /jeremistensura admin coins get Bob");
        assertTrue(out.contains("Bob has 70 Coins (change -30; previous 100)."), out.toString());
        assertTrue(out.contains("Gave 5 Coins to Bob. New balance: 75."));
        assertEquals(2, out.stream().filter(l -> l.startsWith("Long must not be less than 1")).count());
        assertTrue(out.contains("Bob has 75 Coins."));
        assertEquals(75L, CoinManager.balance(SERVER.player("Bob")));
    }
}
