/*
 * Runs New Heaven's four modes, pressed by index 0 to 3, on Alice while Bob and Cara serve as a
 * rival holder and a target, checking messages, magicule costs and per-mode cooldowns on the skill
 * instance. Mode 0 starts Universal Acceleration, the toggle raises its stage over time, and only
 * then does mode 1 start New Universe, so the steps must run in this order.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

/** New Heaven's four modes by the skill key, with the toggle as its own request. */
class NewHeavenSkillTest {
    static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara");
    static final String NH = "jeremis_tensura:new_heaven_king_of_universal_acceleration";

    static ManasSkillInstance skill(String player) {
        return SkillAPI.getSkillsFrom(SERVER.player(player)).getSkill(ResourceLocation.parse(NH)).orElseThrow();
    }

    static List<String> alice(String... lines) {
        return SERVER.shown("Alice", lines);
    }

    @Test
    void fourModesByKey() {
        SERVER.run("/tensura edit skill Alice learn " + NH, "/tensura edit skill Bob learn " + NH, "/tensura edit skill Cara learn " + NH);
        // Cara gets magicules so that her refused press is down to Bob's toggled skill, not a
        // shortfall.
        TensuraStorages.getExistenceFrom(SERVER.player("Cara")).setMagicule(2_000_000);
        SERVER.run("Bob skill " + NH + " toggle");
        assertEquals(List.of("Bob's temporal authority (level 3) opposes yours."), SERVER.shown("Cara", "Cara skill " + NH + " press 0"));
        // The opposed press still puts mode 0 on a cooldown of 90.
        assertEquals(90, skill("Cara").getCoolDown(0));
        SERVER.run("Bob skill " + NH + " toggle", "/tp Bob 100 64 300", "/tp Cara 0 64 5");

        assertEquals(List.of("Not enough magicules."), alice("Alice skill " + NH + " press 0"));
        TensuraStorages.getExistenceFrom(SERVER.player("Alice")).setMagicule(10_000_000);
        assertEquals(List.of("Universal Acceleration began. World time rises from 6x to 8x until toggled off."),
                alice("Alice skill " + NH + " press 0"));
        // 10,000,000 minus the expected 8,500,000 is a 1,500,000 magicule cost for mode 0.
        assertEquals(8_500_000, TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getMagicule(), 0.01);
        assertEquals(900, skill("Alice").getCoolDown(0));
        assertFalse(skill("Alice").isToggled(), "a press is not the toggle");
        assertTrue(alice("Alice skill " + NH + " press 1").contains("New Universe requires maximum Universal Acceleration."));

        SERVER.run("Alice skill " + NH + " toggle", "tick 4000");
        // Reaching stage 20 over the 4000 ticks is what lets the next press of mode 1 start New
        // Universe, which was refused just before.
        assertEquals(20, skill("Alice").getTag().getInt("NewHeavenStage"));
        assertTrue(alice("Alice skill " + NH + " press 1").contains("New Universe has begun: the world will run at 10x speed for 30 seconds."));
        SERVER.run("/tp Cara 0 64 60");
        assertTrue(alice("tick 600").contains("New Universe acceleration is complete. The timeline has looped."));
        // The loop puts Cara back at z 5.5, where /tp 0 64 5 had left her (vanilla centres whole
        // block coordinates), undoing the move to z 60 made during the acceleration.
        assertEquals(5.5, SERVER.player("Cara").getZ(), 0.01);
        assertTrue(SERVER.player("Cara").hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        assertFalse(skill("Alice").isToggled());

        assertTrue(alice("Alice skill " + NH + " press 2").contains("No weaker Time Stop was affecting you."));
        SERVER.run("Alice skill " + NH + " hold 3 2");
        assertTrue(SERVER.player("Alice").hasEffect(MobEffects.MOVEMENT_SPEED));

        SERVER.run("/tp Cara 0 64 152");
        SERVER.player("Cara").setHealth(20);
        assertTrue(alice("Alice skill " + NH + " press 3").contains("King's Velocity crossed 150 blocks in an instant."));
        assertEquals(150.5, SERVER.player("Alice").getZ(), 0.01);
        // Cara at z 152.5 takes 12 damage, from 20 down to 8, and Alice stops 2 blocks short of
        // her at z 150.5.
        assertEquals(8, SERVER.player("Cara").getHealth(), 0.01);
        // Cooldowns by mode index: 670 and 1770 for modes 0 and 1, and 20 each for modes 2 and 3.
        assertEquals(List.of(900 - 230, 1800 - 30, 20, 20), skill("Alice").getCooldownList());
        double magicule = TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getMagicule();
        assertEquals(List.of(), alice("Alice skill " + NH + " press 2"), "a mode on cooldown does nothing");
        assertEquals(magicule, TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getMagicule(), 0.01);
    }
}
