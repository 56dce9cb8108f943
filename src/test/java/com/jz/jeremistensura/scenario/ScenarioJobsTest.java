package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.ScenarioRewardMenu;
import com.jz.jeremistensura.nebula.CoinManager;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The scenario jobs from the console, after the Paid Service has begun. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScenarioJobsTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve", "Finn", "Gia");

    static {
        SERVER.run("/op Alice", "/jeremistensura admin startpaidservice", "tick 1210");
        for (String name : List.of("Alice", "Bob", "Cara", "Dan", "Eve", "Gia")) {
            SERVER.player(name).getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
            slay(name, 1); // clears Main Scenario #1, so its Coins do not mix with the ones below
        }
    }

    /** Summons zombies where the console stands and lets the player strike each one down. */
    private static void slay(String name, int count) {
        for (int i = 0; i < count; i++) SERVER.run(name + " attack " + spawnZombie());
    }

    private static String spawnZombie() {
        Matcher id = Pattern.compile("with id (\\d+)").matcher(SERVER.run("/summon minecraft:zombie"));
        assertTrue(id.find());
        return id.group(1);
    }

    private static String shortId(List<String> shown) {
        Matcher id = Pattern.compile("\\[([0-9a-f]{8})]").matcher(String.join("\n", shown));
        assertTrue(id.find(), String.join("\n", shown));
        return id.group(1);
    }

    /** Offers the saved scenario to Gia, who accepts it. */
    private static void giaAccepts(String name) {
        SERVER.run("Gia: /jeremistensura scenario accept " + shortId(SERVER.shown("Gia", "Alice: /jeremistensura admin scenario custom start " + name + " Gia")));
    }

    private static boolean has(List<String> shown, String text) {
        return shown.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void worldScenarioOffersCountsKillsAndPaysTheFirstFinisher() {
        List<String> offer = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario global start f kill_entities",
                "Alice: /jeremistensura admin scenario global cancel", "Alice: /jeremistensura scenario global status");
        assertTrue(has(offer, "[World Scenario Offer] F-Grade — Eliminate 50 entities"));
        assertTrue(has(offer, "No global scenario is currently active."));

        SERVER.run("Alice: /jeremistensura admin scenario global start f kill_entities", "Alice: /jeremistensura scenario global accept");
        SERVER.run("Bob: /jeremistensura scenario global accept", "Bob: /jeremistensura scenario global decline");
        SERVER.run("tick 1300");
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura scenario global status"), "State: ACTIVE | Participants: 1/1"));
        double ep = TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getEP();
        long coins = CoinManager.balance(SERVER.player("Alice"));
        slay("Alice", 50);
        SERVER.run("Alice close");
        List<String> end = SERVER.shown("Alice", "tick 620", "Alice: /jeremistensura scenario global status");
        assertTrue(has(end, "No global scenario is currently active."));
        assertEquals(coins + 10, CoinManager.balance(SERVER.player("Alice")));
        assertEquals(ep + 15_000, TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getEP(), 1.0);
        // The result card waits until no other menu (a dokkaebi may have dropped by) is open.
        for (int i = 0; i < 5 && !(SERVER.player("Alice").containerMenu instanceof ScenarioRewardMenu); i++) {
            SERVER.run("Alice close");
            SERVER.run("tick");
        }
        ScenarioRewardMenu card = (ScenarioRewardMenu) SERVER.player("Alice").containerMenu;
        assertTrue(card.success());
        assertTrue(card.lines().contains("Reward: 15000 EP + 5000 Probability + 10 Coins"), card.lines().toString());
        SERVER.player("Alice").closeContainer();
    }

    @Test
    void worldBossAreaIsSetReadAndCleared() {
        List<String> shown = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario world_boss_area set 10 0 -10 20",
                "Alice: /jeremistensura admin scenario world_boss_area status",
                "Alice: /jeremistensura admin scenario world_boss_area clear",
                "Alice: /jeremistensura admin scenario world_boss_area status");
        assertTrue(has(shown, "World Scenario boss area: -10, 0 to 10, 20"));
        assertTrue(has(shown, "No custom World Scenario boss area is set."));
    }

    @Test
    void personalScenarioIsAcceptedClearedOrFailedByItsTimeLimit() {
        SERVER.run("Alice: /jeremistensura admin scenario custom create b \"hunt\" \"The Hunt\" kill_entities 2 reward favor 20 time 60 fail death");
        String id = shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob"));
        assertTrue(has(SERVER.shown("Bob", "Bob: /jeremistensura scenario accept 0000abcd"), "no scenario offer with id '0000abcd'"));
        SERVER.run("Bob: /jeremistensura scenario accept " + id);
        slay("Bob", 1);
        assertEquals(1, ScenarioManager.activeCount(SERVER.player("Bob")));
        List<String> cleared = SERVER.shown("Bob", "Bob attack " + spawnZombie());
        assertTrue(has(cleared, "[Scenario] Cleared: The Hunt [" + id + "]. Reward: Full heal, 20 Favor."), String.join("\n", cleared));
        assertEquals(0, ScenarioManager.activeCount(SERVER.player("Bob")));

        SERVER.run("Bob: /jeremistensura scenario accept " + shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob")));
        assertTrue(has(SERVER.shown("Bob", "tick 1220"), "[Scenario] Failed: The Hunt"));

        String declined = shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob"));
        assertTrue(has(SERVER.shown("Bob", "Bob: /jeremistensura scenario decline " + declined), "Declined 'The Hunt'"));
        SERVER.run("Alice: /jeremistensura admin scenario custom start hunt Bob");
        assertTrue(has(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario Bob cancel"), "was cancelled by an administrator"));
        assertTrue(ScenarioManager.scenarios(SERVER.player("Bob")).isEmpty());
    }

    @Test
    void playerBossEndsWithTheBossDeathOrAnAdminCancel() {
        long coins = CoinManager.balance(SERVER.player("Dan"));
        SERVER.run("Alice: /jeremistensura admin scenario player_boss start Cara Dan b 5 reward coins 100");
        assertTrue(has(SERVER.shown("Dan", "Dan attack Cara"), "[Scenario] Cleared: Player Boss: Cara"));
        assertEquals(coins + 100, CoinManager.balance(SERVER.player("Dan")));

        SERVER.run("Alice: /jeremistensura admin scenario player_boss start Cara Dan b 5");
        assertTrue(PlayerBossScenarioManager.isActiveBoss(SERVER.player("Cara")));
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin scenario player_boss cancel Cara"), "Cancelled 1 player-boss"));
        assertFalse(PlayerBossScenarioManager.isActiveBoss(SERVER.player("Cara")));
        assertEquals(0, ScenarioManager.activeCount(SERVER.player("Dan")));
    }

    @Test
    void regionalTheatreAndGreenZoneScenariosStartAndEnd() {
        List<String> regional = SERVER.shown("Eve", "Alice: /jeremistensura admin scenario regional b",
                "Eve: /jeremistensura scenario regional status", "Eve: /jeremistensura scenario regional decline",
                "tick 40", "Eve: /jeremistensura scenario regional status");
        assertTrue(has(regional, "Incarnations left: 2/2"), String.join("\n", regional));
        assertTrue(has(regional, "You are not in a Regional Scenario."));

        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin scenario theatre"), "[Theatre Dungeon] The curtain rises."));
        assertTrue(TheatreDungeonManager.isActiveParticipant(SERVER.player("Alice")));

        List<String> zone = SERVER.shown("Eve", "Alice: /jeremistensura admin scenario green_zone start",
                "Eve: /jeremistensura scenario green_zone status", "Alice: /jeremistensura admin scenario green_zone cancel",
                "Eve: /jeremistensura scenario green_zone status");
        assertTrue(has(zone, "You are inside the zone."));
        assertTrue(has(zone, "The Green Zone scenario was cancelled."));
        assertFalse(GreenZoneScenarioManager.isActiveParticipant(SERVER.player("Eve")));
    }

    @Test
    void shopSellsPricedItemsAndPlayerListings() {
        SERVER.run("/jeremistensura admin coins set Eve 100", "/jeremistensura admin coins set Cara 0", "/give Cara minecraft:diamond 3",
                "Alice: /jeremistensura shop price minecraft:diamond coins 10");
        assertTrue(has(SERVER.shown("Cara", "Cara: /jeremistensura shop player sell item minecraft:diamond 3"), "#"));
        assertFalse(SERVER.player("Cara").getInventory().contains(new ItemStack(Items.DIAMOND)));
        SERVER.run("Eve: /jeremistensura shop", "Eve click 0");
        assertEquals(1, SERVER.player("Eve").getInventory().countItem(Items.DIAMOND));
        assertEquals(90, CoinManager.balance(SERVER.player("Eve")));
        SERVER.player("Eve").closeContainer();
        // The listing is the last row; its proceeds reach the seller when the Bag is opened.
        SERVER.run("Eve: /jeremistensura shop");
        var menu = (com.jz.jeremistensura.gui.TensuraListMenu) SERVER.player("Eve").containerMenu;
        SERVER.run("Eve click " + (menu.entries().size() - 1));
        assertEquals(4, SERVER.player("Eve").getInventory().countItem(Items.DIAMOND));
        assertEquals(60, CoinManager.balance(SERVER.player("Eve")));
        SERVER.player("Eve").closeContainer();
        SERVER.run("Cara: /jeremistensura shop");
        assertEquals(30, CoinManager.balance(SERVER.player("Cara")));
        SERVER.player("Cara").closeContainer();
    }

    @Test
    void growthAndDuelObjectivesCountWhatThePlayerDoes() {
        SERVER.run("Alice: /jeremistensura admin scenario custom create c \"study\" \"Study\" learn_magic 1 10 5 1",
                "Alice: /jeremistensura admin scenario custom create c \"spar\" \"Spar\" duel_damage minecraft:zombie 5 10 5 1");
        giaAccepts("study");
        giaAccepts("spar");
        assertFalse(has(SERVER.shown("Gia", "/tensura edit skill Gia learn tensura:formhide", "tick 40"), "Cleared: Study"));
        assertTrue(has(SERVER.shown("Gia", "/tensura edit skill Gia learn tensura:water_blade", "tick 40"), "[Scenario] Cleared: Study"));
        assertTrue(has(SERVER.shown("Gia", "Gia attack " + spawnZombie()), "[Scenario] Cleared: Spar"));

        SERVER.run("Alice: /jeremistensura admin scenario custom create c \"grave\" \"Grave\" kill_undead 1 10 5 1",
                "Alice: /jeremistensura admin scenario custom create c \"seek\" \"Seek\" find_block minecraft:gold_block 10 5 1");
        giaAccepts("grave");
        giaAccepts("seek");
        assertTrue(has(SERVER.shown("Gia", "Gia attack " + spawnZombie(), "tick 40"), "[Scenario] Cleared: Grave"));
        SERVER.player("Gia").serverLevel().setBlockAndUpdate(SERVER.player("Gia").blockPosition().offset(3, 0, 0),
                net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState());
        assertTrue(has(SERVER.shown("Gia", "tick 40"), "[Scenario] Cleared: Seek"));
    }

    @Test
    void skillTrialsWatchEachActivation() {
        String create = "Alice: /jeremistensura admin scenario custom create c ";
        SERVER.run("/tensura edit skill Gia learn tensura:fire_bolt", "/tensura edit skill Gia learn tensura:aura_slash",
                create + "\"drill\" \"Drill\" use_skill tensura:fire_bolt 2 10 5 1", create + "\"pure\" \"Pure\" no_skill tensura:aura_slash 5 10 5 1",
                create + "\"spell\" \"Spell\" kill_with_skill tensura:fire_bolt 1 10 5 1", create + "\"calm\" \"Calm\" disabled_skill tensura:aura_slash 600 10 5 1",
                create + "\"brave\" \"Brave\" duel_no_ultimate minecraft:zombie 10 5 1", "/tensura edit skill Gia learn jeremis_tensura:hadal_lord_of_the_abyss");
        giaAccepts("drill");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:fire_bolt press 1", "Gia skill tensura:fire_bolt press 1"), "[Scenario] Cleared: Drill"));
        giaAccepts("pure");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:aura_slash press 1"), "You used the forbidden skill."));
        giaAccepts("spell");
        assertFalse(has(SERVER.shown("Gia", "Gia attack " + spawnZombie()), "Cleared: Spell"));
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:fire_bolt press 1", "Gia attack " + spawnZombie()), "[Scenario] Cleared: Spell"));
        giaAccepts("brave");
        assertTrue(has(SERVER.shown("Gia", "Gia skill jeremis_tensura:hadal_lord_of_the_abyss press 1"), "You used an ultimate skill."));
        giaAccepts("calm");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:aura_slash press 1"), "That skill is disabled during Calm."));
        SERVER.run("Alice: /jeremistensura admin scenario Gia cancel");
    }

    @Test
    void aSubwayRunHeldInTheWorldDataSparesStationMatesAndEndsWithItsPhase() {
        net.minecraft.server.MinecraftServer server = SERVER.player("Bob").getServer();
        SubwayScenarioData data = SubwayScenarioData.get(server);
        data.begin("stations", server.overworld().getGameTime() + 40L);
        data.player(SERVER.player("Bob").getUUID(), 1);
        data.player(SERVER.player("Cara").getUUID(), 1);
        float health = SERVER.player("Cara").getHealth();
        SERVER.run("Bob attack " + SERVER.player("Cara").getId());
        assertEquals(health, SERVER.player("Cara").getHealth());
        assertTrue(SERVER.shown("Cara", "tick 41").contains("[Main Scenario #4] The subway scenario has ended."));
        assertFalse(SubwayScenarioManager.hasActive(server) || SubwayScenarioManager.hasParticipants(server));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void proofOfValueKillsThoseWhoNeverKilledInThirtyMinutes() {
        List<String> shown = SERVER.shown("Finn", "tick 36000");
        assertTrue(has(shown, "[Main Scenario #1] You failed to prove your value."));
        assertTrue(has(shown, "Finn died"));
        assertFalse(has(SERVER.shown("Finn", "tick 40"), "Main Scenario #1"), "it runs once");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void resetGlobalWorldDeletesTheArenaAtTheNextStop() throws Exception {
        Path marker = SERVER.runDir.resolve("world/jeremistensura-reset-global-world.pending");
        Path arena = SERVER.runDir.resolve("world/dimensions/jeremis_tensura/world_scenario_arena");
        Files.createDirectories(arena.resolve("region"));
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin resetGlobalWorld"), "Global Scenario World reset queued."));
        assertTrue(Files.exists(marker));
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin resetGlobalWorld"), "already queued"));
        SERVER.run("stop");
        assertFalse(Files.exists(arena));
        assertFalse(Files.exists(marker));
    }
}
