/*
 * Drives the Domain commands on one shared server: the player status and dismiss commands, the
 * admin progress, recheck and grant commands, and Cursed Energy Type set, get and reroll. It also
 * opens the Advanced Domain Mariana through a skill press and checks that it cuts off chat. Each
 * test works on its own player, so progress and grants don't carry over between tests.
 */
package com.jz.jeremistensura.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

/** The domain commands: status, dismiss, progress toward the unlocks, grants, Cursed Energy Types and Mariana. */
class DomainCommandsTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol", "Dana");

    static {
        SERVER.run("/op Alice");
    }

    @Test
    void progressUnlocksTheEmptyDomainOnceEveryRequirementIsMet() {
        // Bob starts with nothing, so status shows all three Empty Domain requirements at zero,
        // and dismiss has nothing to close.
        List<String> before = SERVER.shown("Bob", "Bob: /jeremistensura domain status", "Bob: /jeremistensura domain dismiss");
        assertTrue(before.contains("Empty Domain: locked (training 0/100, s_plus_scenarios 0/1, survived_other_seconds 0/60)"), before.toString());
        assertTrue(before.contains("No Domain is open."));
        assertEquals("You have no active Domain.", before.get(before.size() - 1));

        // Two of the three requirements are filled to their targets (100 and 1), which must not
        // unlock the Domain yet.
        List<String> partial = SERVER.shown("Bob", "/jeremistensura admin domain progress add Bob training 100",
                "/jeremistensura admin domain progress add Bob s_plus_scenarios 1");
        assertFalse(partial.contains("You unlocked the Empty Domain."), partial.toString());
        // An unknown progress type is rejected by name.
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin domain progress add Bob bogus 5")
                .contains("Unknown Domain progress type: bogus"));
        // Filling the last requirement (60 of 60) unlocks the Domain, and the recheck then reports
        // the state of both Domains.
        List<String> done = SERVER.shown("Bob", "/jeremistensura admin domain progress add Bob survived_other_seconds 60",
                "/jeremistensura admin domain recheck Bob");
        assertEquals(List.of("You unlocked the Empty Domain.",
                "Domain unlocks rechecked: Empty Domain unlocked, Advanced Domain locked."), done);
    }

    @Test
    void grantAndCursedEnergyCommandsChangeOnlyValidTargets() {
        // Granting advanced shows both Domains unlocked in status, while the bad name huge is
        // refused with the valid choices.
        List<String> granted = SERVER.shown("Alice", "Alice: /jeremistensura admin domain grant Alice advanced",
                "Alice: /jeremistensura admin domain grant Alice huge", "Alice: /jeremistensura domain status");
        assertTrue(granted.contains("Could not grant Domain 'huge'. Use empty or advanced."), granted.toString());
        assertTrue(granted.contains("Empty Domain: unlocked") && granted.contains("Advanced Domain: unlocked"), granted.toString());

        // Storm is set first, so the rejected lava leaves it in place, as get confirms.
        SERVER.run("Alice: /jeremistensura admin domain cursedenergy set Carol storm");
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin domain cursedenergy set Carol lava")
                .contains("Unknown Cursed Energy type: lava"));
        assertEquals(List.of("Carol's Cursed Energy Type: Storm"),
                SERVER.shown("Alice", "Alice: /jeremistensura admin domain cursedenergy get Carol"));
        // The reroll is sent by Alice but seen by Carol, and it must give a type other than the
        // current Storm.
        List<String> rerolled = SERVER.shown("Carol", "Alice: /jeremistensura admin domain cursedenergy reroll Carol");
        assertTrue(rerolled.get(0).startsWith("Your Cursed Energy Type is now "), rerolled.toString());
        assertFalse(rerolled.get(0).contains("Storm"));
    }

    @Test
    void marianaKeepsChatOutUntilItIsDismissed() {
        // Knowing the skill isn't enough: pressing it without the Advanced Domain unlocked is
        // refused.
        assertEquals(List.of("You have not unlocked the Advanced Domain."),
                SERVER.shown("Dana", "/tensura edit skill Dana learn jeremis_tensura:advanced_domain",
                        "Dana skill jeremis_tensura:advanced_domain press 1"));
        // Dana needs both the Hadal Lord skill and the advanced grant before the press opens
        // Mariana.
        SERVER.run("/tensura edit skill Dana learn jeremis_tensura:hadal_lord_of_the_abyss",
                "Alice: /jeremistensura admin domain grant Dana advanced");
        // While Mariana is open, Dana's chat is stopped and she is told so; Bob receives nothing.
        assertEquals(List.of("Mariana opened.", "Chat cannot reach Mariana."),
                SERVER.shown("Dana", "Dana skill jeremis_tensura:advanced_domain press 1", "Dana: hello"));
        assertTrue(SERVER.shown("Bob", "Dana: hello").isEmpty());
        assertTrue(SERVER.shown("Dana", "Dana: /jeremistensura domain dismiss").contains("Your Domain closed (dismissed)."));
        // After the dismissal, the same message reaches Bob as normal chat.
        assertTrue(SERVER.shown("Bob", "Dana: hello").contains("<Dana> hello"));
    }
}
