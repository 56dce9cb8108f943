package com.jz.jeremistensura.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

/** A judge's gavel blow opens a court; the verdict follows from the defendant's crimes (DeadlySentencingManager). */
class JudicialWeaponTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara");

    @Test
    void aGavelBlowTriesTheDefendantAndConvictsOnlyTheGuilty() {
        SERVER.run("/tensura edit skill Alice learn jeremis_tensura:deadly_sentencing",
                "/give Alice jeremis_tensura:gavel", "Alice select 1", "Bob attack Cara", "tick");
        List<String> bob = SERVER.shown("Bob", "Alice attack Bob", "tick 210");
        assertTrue(bob.contains("[JUDGEMAN] Court is in session: Alice tries Bob. The verdict comes in 10 seconds."), bob.toString());
        assertTrue(bob.contains("[JUDGEMAN] Guilty of assault. Bob is punished."), bob.toString());
        List<String> cara = SERVER.shown("Cara", "Alice attack Cara", "tick 210");
        assertTrue(cara.contains("[JUDGEMAN] Cara is acquitted."), cara.toString());
    }
}
