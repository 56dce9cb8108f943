/*
 * Tests Manslaughter and Sandalphon on one four-player server, reading kill counters from the
 * JeremisSlaughterData compound in persistent data and running modes by pressing, holding and
 * releasing the skill key with a mode index. The first test is one sequence from kill credit
 * through every mode, so each step relies on the energy, marks and stacks left before it. The
 * second seeds a record one kill short and lets a real kill trigger the evolution.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Manslaughter and Sandalphon by the skill key, PvP kill credit, and the evolution a kill unlocks. */
class SlaughterSkillTest {
    static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan");
    static final String MANSLAUGHTER = "jeremis_tensura:manslaughter";
    static final String SANDALPHON = "jeremis_tensura:sandalphon_lord_of_slaughter";

    /**
     * Returns null rather than an Optional when the player lacks the skill, which the evolution
     * test compares against.
     */
    static ManasSkillInstance skill(String player, String id) {
        return SkillAPI.getSkillsFrom(SERVER.player(player)).getSkill(ResourceLocation.parse(id)).orElse(null);
    }

    /**
     * An absent key gives an empty compound, so its counters read as 0.
     */
    static CompoundTag slaughterData(String player) {
        return SERVER.player(player).getPersistentData().getCompound("JeremisSlaughterData");
    }

    /** Bob is healed before each blow, so that he lives through the five. */
    static void aliceHitsBobFiveTimes() {
        for (int hit = 0; hit < 5; hit++) {
            SERVER.player("Bob").setHealth(20);
            SERVER.run("Alice attack Bob", "tick 11");
        }
        assertTrue(SERVER.player("Bob").isAlive());
    }

    @Test
    void killCreditThenEveryModeByKey() {
        // Bob is left with 1 of his 20 health so Alice's single attack kills him for the PvP
        // credit.
        SERVER.run("/tensura edit skill Alice learn " + MANSLAUGHTER, "/tensura edit skill Alice learn " + SANDALPHON,
                "/damage Bob 19", "Alice attack Bob", "tick 1", "/tp Bob 0 64 5");
        assertEquals(1, slaughterData("Alice").getInt("GlobalPvpKills"));
        assertEquals(1, slaughterData("Alice").getInt("SkillPvpKills"));

        // Alice cannot yet pay the 50,000 MP mark, so the press only reports the cost; her
        // magicules and aura are raised after.
        List<String> shown = SERVER.shown("Alice", "Alice skill " + MANSLAUGHTER + " press 1");
        assertEquals(List.of("Mark for Slaughter requires 50,000 MP."), shown);
        IExistence energy = TensuraStorages.getExistenceFrom(SERVER.player("Alice"));
        energy.setMagicule(10_000_000);
        energy.setAura(1_000_000);

        // Mark on mode 1, Blood Rush on mode 2, then mode 0 held 21 ticks and released, which the
        // energy sum below counts as two haki charges.
        shown = SERVER.shown("Alice", "Alice skill " + MANSLAUGHTER + " press 1", "tick 11", "Alice skill " + MANSLAUGHTER + " press 2",
                "Alice skill " + MANSLAUGHTER + " hold 21 0", "Alice skill " + MANSLAUGHTER + " release 0");
        assertTrue(shown.containsAll(List.of("Marked Prey: Bob", "Blood Rush: level 0/10.")), shown.toString());
        ManasSkillInstance manslaughter = skill("Alice", MANSLAUGHTER);
        // The whole cooldown list is compared, so any change to a mode's cooldown or to which
        // modes run here breaks this check.
        assertEquals(List.of(20, 44, 119), manslaughter.getCooldownList());
        // Mark 50k, Blood Rush 100k, two haki charges of 10k MP + 5k aura each, halved in Blood Rush.
        assertEquals(10_000_000 - 50_000 - 100_000 - 2 * 5_000, energy.getMagicule(), 0.01);
        assertTrue(SERVER.player("Bob").hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR)));

        // Modes 0, 1, 2, 4 and 6 are pressed 11 ticks apart, one for each expected line below, in
        // that order; a second press of mode 0 later ends concealment.
        shown = SERVER.shown("Alice", "Alice skill " + SANDALPHON + " press 0", "tick 11", "Alice skill " + SANDALPHON + " press 1",
                "tick 11", "Alice skill " + SANDALPHON + " press 2", "tick 11", "Alice skill " + SANDALPHON + " press 4",
                "tick 11", "Alice skill " + SANDALPHON + " press 6");
        assertTrue(shown.containsAll(List.of("Existence Concealment engaged.", "Eraser primed for 10 seconds.",
                "Necrosis applied to Bob.", "Death Mark: Bob", "Blood Erasure opened a 20-second execution window.")), shown.toString());
        assertTrue(SERVER.player("Alice").isInvisible());
        assertTrue(SERVER.shown("Alice", "Alice skill " + SANDALPHON + " press 0").contains("Existence Concealment released."));
        assertFalse(SERVER.player("Alice").isInvisible());
        double bobMagicule = 1_000;
        TensuraStorages.getExistenceFrom(SERVER.player("Bob")).setMagicule(bobMagicule);
        aliceHitsBobFiveTimes();
        ServerPlayer bob = SERVER.player("Bob");
        assertTrue(SlaughterSkillManager.blocksTeleport(bob));
        // With Bob at 1,000 magicules, five hits must take him below 1,000 × 0.95 × 0.95 = 902.5,
        // and leave five execution stacks, one per hit.
        assertTrue(TensuraStorages.getExistenceFrom(bob).getMagicule() < bobMagicule * 0.95 * 0.95);
        assertEquals(5, skill("Alice", SANDALPHON).getTag().getInt("SandalphonExecutionStacks"));
        double z = bob.getZ();
        // Bob is made op so the teleport would otherwise be allowed; his z is compared before and
        // after.
        assertEquals(List.of("[Sandalphon] Condemned prey cannot teleport."), SERVER.shown("Bob", "/op Bob", "Bob: /tp Bob 0 64 40"));
        assertEquals(z, SERVER.player("Bob").getZ(), 0.01);

        // Mode 3 is held and released, the skill toggled and 5 ticks run, after which mode 3 is
        // cooling down and Alice is silent.
        SERVER.run("Alice skill " + SANDALPHON + " hold 21 3", "Alice skill " + SANDALPHON + " release 3", "Alice skill " + SANDALPHON + " toggle", "tick 5");
        ManasSkillInstance sandalphon = skill("Alice", SANDALPHON);
        assertTrue(sandalphon.getCoolDown(3) > 0);
        assertTrue(sandalphon.isToggled());
        assertTrue(SERVER.player("Alice").isSilent(), "the toggled silent passive");
        assertTrue(SERVER.shown("Alice", "tick 11", "Alice skill " + SANDALPHON + " press 5").contains("Sure Hit of Assassination requires mastery."));

        // Mode 5 was refused for lack of mastery; mastery 2,000 lets mode 7 write Alice into the
        // final page.
        sandalphon.setMastery(2_000);
        SERVER.player("Bob").setHealth(20);
        shown = SERVER.shown("Alice", "tick 11", "Alice skill " + SANDALPHON + " press 7", "tick 11");
        assertTrue(shown.contains("[Sandalphon] Your name has been entered into the final page."), shown.toString());
        aliceHitsBobFiveTimes();
        float before = SERVER.player("Bob").getHealth();
        // After five more hits a second mode 7 press must hurt or kill Bob and bring Alice within
        // 2 blocks of him.
        SERVER.run("Alice skill " + SANDALPHON + " press 7");
        assertTrue(SERVER.player("Bob").getHealth() < before || !SERVER.player("Bob").isAlive());
        assertTrue(SERVER.player("Alice").distanceTo(SERVER.player("Bob")) < 2.0);
    }

    @Test
    void aKillThatCompletesTheRecordEvolvesManslaughter() {
        SERVER.run("/tensura edit skill Cara learn " + MANSLAUGHTER, "/tensura edit skill Cara learn tensura:murderer");
        ServerPlayer cara = SERVER.player("Cara");
        skill("Cara", MANSLAUGHTER).setMastery(1_000);
        skill("Cara", "tensura:murderer").setMastery(100);
        // Mastery and max magicule are raised so that the kill count is the only thing short.
        cara.getAttribute(TensuraAttributes.MAX_MAGICULE).setBaseValue(5_000_000);
        CompoundTag record = new CompoundTag();
        // 49 is one short: 100 ticks give no Sandalphon, while the single kill below raises the
        // count to 50 and the next 100 ticks evolve both source skills away.
        record.putInt("SkillPvpKills", 49);
        record.putInt("HigherEpKills", 10);
        record.putInt("MarkedPreyKills", 10);
        record.putBoolean("ConcealedKill", true);
        record.putBoolean("ObtainedSpoil", true);
        cara.getPersistentData().put("JeremisSlaughterData", record);
        SERVER.run("tick 100");
        assertTrue(skill("Cara", SANDALPHON) == null, "49 kills are not enough");

        List<String> shown = SERVER.shown("Cara", "/damage Dan 19", "Cara attack Dan", "tick 100");
        assertEquals(50, slaughterData("Cara").getInt("SkillPvpKills"));
        assertTrue(shown.contains("Manslaughter + Murderer \u2192 Sandalphon, Lord of Slaughter"), shown.toString());
        assertTrue(skill("Cara", SANDALPHON) != null);
        assertTrue(skill("Cara", MANSLAUGHTER) == null && skill("Cara", "tensura:murderer") == null);
    }
}
