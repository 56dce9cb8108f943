/*
 * Tests the gavel and the deadly_sentencing skill on a five-player server: a judge's gavel blow
 * opens a trial whose verdict follows about 10 seconds later, and a gavel manifested by the skill
 * refuses any player other than the judge who summoned it.
 */
package com.jz.jeremistensura.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModItems;

/** A judge's gavel blow opens a court; the verdict follows from the defendant's crimes (DeadlySentencingManager); a manifested gavel serves only its judge. */
class JudicialWeaponTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve");

    @Test
    void aGavelBlowTriesTheDefendantAndConvictsOnlyTheGuilty() {
        SERVER.run("/tensura edit skill Alice learn jeremis_tensura:deadly_sentencing",
                "/give Alice jeremis_tensura:gavel", "Alice select 1", "Bob attack Cara", "tick");
        // The 210 ticks cover the announced 10-second wait, 200 ticks at 20 per second, plus a
        // small margin.
        List<String> bob = SERVER.shown("Bob", "Alice attack Bob", "tick 210");
        assertTrue(bob.contains("[JUDGEMAN] Court is in session: Alice tries Bob. The verdict comes in 10 seconds."), bob.toString());
        assertTrue(bob.contains("[JUDGEMAN] Guilty of assault. Bob is punished."), bob.toString());
        List<String> cara = SERVER.shown("Cara", "Alice attack Cara", "tick 210");
        assertTrue(cara.contains("[JUDGEMAN] Cara is acquitted."), cara.toString());
    }

    @Test
    void aManifestedGavelPassedToAnotherPlayerIsRefusedAndTaken() {
        SERVER.run("/tensura edit skill Dan learn jeremis_tensura:deadly_sentencing", "/tp Dan 200 64 200", "/tp Eve 200 64 200");
        assertEquals(List.of("[JUDGEMAN] Your gavel manifests."), SERVER.shown("Dan", "Dan skill jeremis_tensura:deadly_sentencing press"));
        // Dan drops the gavel and moves 30 blocks away; 41 ticks later Eve, still where it fell,
        // is expected to have picked it up into slot 1.
        SERVER.run("Dan select 1", "Dan drop", "/tp Dan 230 64 200", "tick 41", "Eve select 1");
        assertTrue(SERVER.player("Eve").getMainHandItem().is(ModItems.GAVEL.get()));
        SERVER.run("Eve attack Dan");
        // Eve's blow with the gavel leaves Dan at full health, and the gavel is then gone from her
        // inventory.
        assertEquals(20.0F, SERVER.player("Dan").getHealth());
        assertTrue(SERVER.player("Eve").getInventory().items.stream().noneMatch(stack -> stack.is(ModItems.GAVEL.get())));
    }
}
