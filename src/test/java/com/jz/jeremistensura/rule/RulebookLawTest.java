/*
 * Checks the Rulebook held by Carol: Alice's first strike on Bob is stopped with a message, no
 * damage and Weakness, while Bob's strike back at Alice lands; the skill instance then records one
 * rule applied, one punished violation and a clean battle, and the mark fades within 600 ticks.
 */
package com.jz.jeremistensura.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.world.effect.MobEffects;

/** The Rulebook's law near its holder: an unprovoked strike is stopped and punished, a provoked one lands. */
class RulebookLawTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol");

    @Test
    void unprovokedStrikesArePunishedProvokedOnesLandAndMarksFade() {
        SERVER.run("/tensura edit skill Carol learn jeremis_tensura:rulebook");
        float bobHealth = SERVER.player("Bob").getHealth();
        List<String> alice = SERVER.shown("Alice", "Alice attack Bob");
        assertEquals(List.of("[Rulebook] Unprovoked violence is forbidden here. You are marked as a violator."), alice);
        assertEquals(bobHealth, SERVER.player("Bob").getHealth());
        assertTrue(SERVER.player("Alice").hasEffect(MobEffects.WEAKNESS));

        float aliceHealth = SERVER.player("Alice").getHealth();
        // Bob's return strike shows Bob no lines and lowers Alice's health, since Alice struck
        // first.
        assertTrue(SERVER.shown("Bob", "Bob attack Alice").isEmpty());
        assertTrue(SERVER.player("Alice").getHealth() < aliceHealth);

        ManasSkillInstance rulebook = SkillAPI.getSkillsFrom(SERVER.player("Carol")).getSkill(ModSkills.RULEBOOK.get()).orElseThrow();
        // The counters are read from Carol's skill instance, not from either fighter.
        assertEquals(1, RuleManager.rulesApplied(rulebook));
        assertEquals(1, RuleManager.violationsPunished(rulebook));
        assertTrue(RuleManager.cleanBattle(rulebook));
        assertTrue(SERVER.shown("Alice", "tick 600").contains("[Rulebook] Your violator mark has faded."));
    }
}
