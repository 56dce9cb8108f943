/*
 * Tests race setting and evolution on a ten-player server, each test mostly using its own player,
 * though Hal appears in two. Races are set with Tensura's edit command; the tests then adjust EP,
 * aura, mastery or stat levels directly and work through the terminal list menu. open runs the
 * root command and clicks the row with a given action, clickRow clicks in the menu already open,
 * and rows renders each entry as "label | detail" for text checks. Clicks go by entry index, so
 * each click first reads the current menu's actions.
 */
package com.jz.jeremistensura.race;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;


import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Races set with Tensura's edit command and evolved from the terminal's race pages. */
class RaceTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve", "Finn", "Gus", "Hal", "Ivy", "Jon");

    private static ManasRace race(String name) {
        // Throws if the player has no race set.
        return RaceAPI.getRaceFrom(SERVER.player(name)).getRace().orElseThrow().getRace();
    }

    private static List<String> rows(String name) {
        // Casts the player's open container to the terminal menu, so calling it while another menu
        // is open throws ClassCastException.
        return ((TensuraListMenu) SERVER.player(name).containerMenu).entries().stream().map(e -> e.label() + " | " + e.detail()).toList();
    }

    /** Opens the terminal and clicks the row with that action. */
    private static void open(String name, String action) {
        SERVER.run(name + ": /jeremistensura");
        var actions = ((TensuraListMenu) SERVER.player(name).containerMenu).entries().stream().map(TensuraListMenu.Entry::action).toList();
        // When the action is missing, the failure message lists the actions the menu does offer.
        assertTrue(actions.contains(action), actions.toString());
        SERVER.run(name + " click " + actions.indexOf(action));
    }

    private static void clickRow(String name, String action) {
        var actions = ((TensuraListMenu) SERVER.player(name).containerMenu).entries().stream().map(TensuraListMenu.Entry::action).toList();
        assertTrue(actions.contains(action), actions.toString());
        SERVER.run(name + " click " + actions.indexOf(action));
    }

    @Test
    void thePlayerRaceRollsItsStatsAndInvestsLevels() {
        SERVER.run("/tensura edit race Alice set jeremis_tensura:player", "tick 20");
        ServerPlayer alice = SERVER.player("Alice");
        double mp = PlayerRaceStats.baseMp(alice);
        double ap = PlayerRaceStats.baseAp(alice);
        // The roll keeps magicules within 40 to 200 and aura within 600 to 1500, and the maximum
        // EP is exactly their sum.
        assertTrue(mp >= 40 && mp <= 200 && ap >= 600 && ap <= 1500, mp + " " + ap);
        assertEquals(mp + ap, EnergyHelper.getMaxEP(alice), 1e-6);
        // 40,000 aura earns 2 levels, both still unallocated, as the stats page reports.
        EnergyHelper.setMaxAura(alice, 40_000.0D);
        open("Alice", "hub|stats");
        assertTrue(rows("Alice").get(0).contains("2 earned, 2 unallocated"), rows("Alice").toString());
        clickRow("Alice", "hub|stat|hp");
        assertEquals(1, PlayerRaceStats.levels(alice, PlayerRaceStats.Stat.HP));
        // One HP level raises maximum health from 20 to 22.
        assertEquals(22.0F, alice.getMaxHealth());
        // Starting over keeps the roll: a second race set does not reroll.
        SERVER.run("/tensura edit race Alice set jeremis_tensura:player");
        // The base magicules after the second set equal the first roll.
        assertEquals(mp, PlayerRaceStats.baseMp(alice));
    }

    @Test
    void aDokkaebiEggEvolvesFromTheMenuOnceItHasTheEp() {
        SERVER.run("/tensura edit race Bob set jeremis_tensura:dokkaebi_egg");
        open("Bob", "race_evo|status");
        // An Egg's magicules (100-150) and aura (500-750) are rolled when it is set: short of 1000.
        assertTrue(rows("Bob").stream().anyMatch(r -> r.matches("INCOMPLETE \\| Dokkaebi stage gates: Maximum EP: [6-8]\\d\\d/1000 \\(\\d+%\\)")),
                rows("Bob").toString());
        assertTrue(rows("Bob").contains("Evolve | Evolution is locked until every condition is fulfilled."));
        // 1000 magicules meets the gate; clicking status again refreshes the rows before evolve is
        // clicked.
        EnergyHelper.setMaxMagicule(SERVER.player("Bob"), 1_000.0D);
        clickRow("Bob", "race_evo|status");
        clickRow("Bob", "race_evo|evolve");
        assertEquals(DokkaebiRace.Stage.LOW, DokkaebiRace.currentStage(SERVER.player("Bob")));
        // After evolving, the first row names the new race.
        assertEquals("Current race | Low-grade Dokkaebi", rows("Bob").get(0));
    }

    @Test
    void anOceanSpiritEvolvesOnlyWithItsMemoryMastered() {
        SERVER.run("/tensura edit race Finn set jeremis_tensura:lesser_ocean_spirit",
                "/tensura edit skill Finn learn jeremis_tensura:ocean_memory");
        // With plenty of magicules, the memory's mastery is the only gate left unmet.
        EnergyHelper.setMaxMagicule(SERVER.player("Finn"), 1_000_000.0D);
        open("Finn", "race_evo|status");
        assertTrue(rows("Finn").contains("Evolve | Evolution is locked until every condition is fulfilled."), rows("Finn").toString());
        assertEquals("Lesser Ocean Spirit", race("Finn").getName().getString());
        var memory = SkillAPI.getSkillsFrom(SERVER.player("Finn")).getLearnedSkills().stream()
                .filter(s -> s.getSkill().getRegistryName().getPath().equals("ocean_memory")).findFirst().orElseThrow();
        // Mastery is set on the learned entry directly, and status is clicked again to rebuild the
        // rows.
        memory.setMastery(memory.getSkill().getMaxMastery());
        clickRow("Finn", "race_evo|status");
        clickRow("Finn", "race_evo|evolve");
        assertEquals("God of the Sea, Hadal", race("Finn").getName().getString());
    }

    @Test
    void aLesserOceanSpiritHasItsConfigsHealth() {
        SERVER.run("/tensura edit race Hal set jeremis_tensura:lesser_ocean_spirit");
        assertFalse(SERVER.run("/damage Hal 25").contains("Hal died"));
        // Surviving 25 damage and dying to 5 more shows a maximum health above 25 and at most 30,
        // if nothing reduces the damage.
        assertTrue(SERVER.run("/damage Hal 5").contains("Hal died"));
        // The race's health is kept over a respawn, which starts at it.
        SERVER.run("tick 5");
        assertFalse(SERVER.run("/damage Hal 25").contains("Hal died"));
    }

    @Test
    void earnedEpSurvivesTheCosmicAwakeningAndIsTripled() {
        SERVER.run("/tensura edit race Ivy set jeremis_tensura:player", "tick 20");
        EnergyHelper.setMaxAura(SERVER.player("Ivy"), 2_000_000.0D);
        List<String> shown = SERVER.shown("Ivy", "/tensura edit forceevo Ivy constellation");
        // 2,000,000 aura plus the rolled magicules gives a seven-digit total starting 2000, and
        // the awakening must triple it; e.g. 2,000,150 becomes 6,000,450.
        assertTrue(shown.stream().anyMatch(l -> l.matches("Cosmic awakening EP: 2000\\d{3} -> 6000\\d{3} maximum EP\\.")), shown.toString());
    }

    @Test
    void sprintLevelsSpeedAPlayerOnlyWhileSprinting() {
        SERVER.run("/tensura edit race Jon set jeremis_tensura:player", "tick 20");
        ServerPlayer jon = SERVER.player("Jon");
        EnergyHelper.setMaxAura(jon, 40_000.0D);
        open("Jon", "hub|stats");
        clickRow("Jon", "hub|stat|speed");
        // The first sprint command turns sprinting on and the second turns it off: one speed level
        // lifts 0.1 to 0.101 only while sprinting.
        SERVER.run("Jon sprint", "tick 1");
        assertEquals(0.101D, jon.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        SERVER.run("Jon sprint", "tick 1");
        assertEquals(0.1D, jon.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void thirtyTwoRawChickenOpenTheChickenRoute() {
        SERVER.run("/jeremistensura admin StartPaidService", "tick 1201");
        SERVER.run("/tensura edit race Cara set jeremis_tensura:dokkaebi_egg", "/give Cara minecraft:chicken 32", "Cara select 1");
        EnergyHelper.setMaxMagicule(SERVER.player("Cara"), 1_000.0D);
        // Each "use 40" eats one raw chicken, so 32 uses record 32.
        for (int i = 0; i < 32; i++) SERVER.run("Cara use 40");
        assertEquals(32, DokkaebiRace.rawChickenCount(SERVER.player("Cara")));
        open("Cara", "race_evo|status");
        // The second row offers Chicken as the next evolution once 32 have been eaten.
        assertEquals("Next evolution | Chicken", rows("Cara").get(1));
        clickRow("Cara", "race_evo|evolve");
        assertInstanceOf(ChickenRace.class, race("Cara"));
    }

    @Test
    void onlyOnePlayerHoldsTheKingThrone() {
        SERVER.run("/tensura edit race Dan set jeremis_tensura:dokkaebi_king", "tick 20");
        // The rejected King is demoted right after the command, before a tick could grant the King's Probability.
        List<String> eve = SERVER.shown("Eve", "/tensura edit race Eve set jeremis_tensura:dokkaebi_king", "tick 20");
        assertTrue(eve.contains("Only one Dokkaebi King may exist in this world."), eve.toString());
        assertFalse(eve.stream().anyMatch(l -> l.contains("flooded your channel")), eve.toString());
        // The rejected Eve holds no Probability.
        assertTrue(SERVER.run("/jeremistensura admin probability Eve get").contains("Eve has 0 "));
        assertEquals(DokkaebiRace.Stage.KING, DokkaebiRace.currentStage(SERVER.player("Dan")));
        assertEquals(DokkaebiRace.Stage.GREAT, DokkaebiRace.currentStage(SERVER.player("Eve")));
        assertEquals(SERVER.player("Dan").getUUID(), DokkaebiThroneData.get(SERVER.host.server).owner());
        // Demoting Dan frees the throne, so Eve's King set now holds and ownership passes to her.
        SERVER.run("/tensura edit race Dan set jeremis_tensura:great_dokkaebi", "/tensura edit race Eve set jeremis_tensura:dokkaebi_king", "tick 20");
        assertEquals(DokkaebiRace.Stage.KING, DokkaebiRace.currentStage(SERVER.player("Eve")));
        assertEquals(SERVER.player("Eve").getUUID(), DokkaebiThroneData.get(SERVER.host.server).owner());
    }

    @Test
    void aPlayerWhoMeetsEveryGateTranscendsFromTheTerminal() {
        SERVER.run("/tensura edit race Gus set jeremis_tensura:player", "tick 20");
        ServerPlayer gus = SERVER.player("Gus");
        EnergyHelper.setMaxAura(gus, 2_100_000.0D);
        SERVER.run("Gus: /jeremistensura");
        clickRow("Gus", "hub|stats");
        // 100 HP levels are bought with the levels that 2,100,000 aura earns.
        for (int i = 0; i < 100; i++) clickRow("Gus", "hub|stat|hp");
        assertEquals(100, PlayerRaceStats.healthInvestment(gus));
        var storage = SkillAPI.getSkillsFrom(gus);
        // The first 25 skills in the registry are learned and then mastered, filling the 25-skill
        // gate on the transcendence page.
        SkillAPI.getSkillRegistry().getIds().stream().limit(25).forEach(id -> storage.learnSkill(SkillAPI.getSkillRegistry().get(id)));
        storage.getLearnedSkills().forEach(skill -> skill.setMastery(skill.getSkill().getMaxMastery()));
        open("Gus", "hub|transcendence");
        assertTrue(rows("Gus").contains("Mastered skills | 25 / 25"), rows("Gus").toString());
        clickRow("Gus", "hub|transcend");
        assertEquals(TranscendentRace.Stage.FIRST, TranscendenceManager.currentStage(gus));
    }

    @Test
    void aReleasedTranscendencePaysOnePercentASecondAndItsMasteryOpensStageFour() {
        SERVER.run("/tensura edit race Hal set jeremis_tensura:third_stage_transcendent", "tick 20");
        ServerPlayer hal = SERVER.player("Hal");
        EnergyHelper.setMaxAura(hal, 20_000_000.0D);
        // With regeneration off, only the release drains aura: if one percent is taken from the
        // 20,000,000 maximum, that is 200,000 a second, so 2,000,000 lasts 10 seconds, 200 ticks,
        // which falls between the 180-tick and 240-tick checks.
        hal.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER).setBaseValue(0.0D);
        TensuraStorages.getExistenceFrom(hal).setAura(2_000_000.0D);
        String ended = "Transcendence release ended: not enough aura.";
        assertTrue(!SERVER.shown("Hal", "Hal skill jeremis_tensura:transcendence toggle", "tick 180").contains(ended));
        assertTrue(SERVER.shown("Hal", "tick 60").contains(ended));
        open("Hal", "hub|transcendence");
        // Running the release until it ends leaves Transcendence mastered and marked READY.
        assertTrue(rows("Hal").contains("Transcendence mastered | READY"), rows("Hal").toString());
        clickRow("Hal", "hub|transcend");
        assertEquals(TranscendentRace.Stage.FOURTH, TranscendenceManager.currentStage(hal));
    }
}
