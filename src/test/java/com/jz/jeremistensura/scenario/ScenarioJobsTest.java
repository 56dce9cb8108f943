/*
 * Runs the scenario commands on one shared seven-player server where the Paid Service has already
 * begun, checking chat output, Coin balances, EP and the result-card menu. The static block gives
 * every player but Finn a 1000 attack damage base and one zombie kill, so single strikes kill and
 * Main Scenario #1 is already cleared for them. MethodOrderer.OrderAnnotation runs the unannotated
 * tests first, then the four @Order tests in rising order: proof of value, subway, theatre, and
 * last the world reset, which stops the server. Balances, saved custom scenarios and shop listings
 * carry from one test to the next.
 */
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
            // Large enough that one strike kills a zombie (20 health) in slay and Cara in the
            // player-boss test.
            SERVER.player(name).getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1000);
            slay(name, 1); // clears Main Scenario #1, so its Coins do not mix with the ones below
        }
    }

    /** Summons zombies where the console stands and lets the player strike each one down. */
    private static void slay(String name, int count) {
        // Each pass summons a fresh zombie and names it to the attack line by id; a count of 0
        // does nothing.
        for (int i = 0; i < count; i++) SERVER.run(name + " attack " + spawnZombie());
    }

    private static String spawnZombie() {
        // A summon reply without "with id" and digits fails the test here rather than passing an
        // empty id on.
        Matcher id = Pattern.compile("with id (\\d+)").matcher(SERVER.run("/summon minecraft:zombie"));
        assertTrue(id.find());
        return id.group(1);
    }

    private static String shortId(List<String> shown) {
        // Takes the first 8-hex-digit id in square brackets across all shown lines joined; when
        // none is found, the assertion message carries those lines.
        Matcher id = Pattern.compile("\\[([0-9a-f]{8})]").matcher(String.join("\n", shown));
        assertTrue(id.find(), String.join("\n", shown));
        return id.group(1);
    }

    /** Offers the saved scenario to Gia, who accepts it. */
    private static void giaAccepts(String name) {
        SERVER.run("Gia: /jeremistensura scenario accept " + shortId(SERVER.shown("Gia", "Alice: /jeremistensura admin scenario custom start " + name + " Gia")));
    }

    private static boolean has(List<String> shown, String text) {
        // Substring match within one line; a text split across two lines is not found.
        return shown.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void worldScenarioOffersCountsKillsAndPaysTheFirstFinisher() {
        // Starting and cancelling at once leaves the offer line visible while status reports
        // nothing active.
        List<String> offer = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario global start f kill_entities",
                "Alice: /jeremistensura admin scenario global cancel", "Alice: /jeremistensura scenario global status");
        assertTrue(has(offer, "[World Scenario Offer] F-Grade — Eliminate 50 entities"));
        assertTrue(has(offer, "No global scenario is currently active."));

        SERVER.run("Alice: /jeremistensura admin scenario global start f kill_entities", "Alice: /jeremistensura scenario global accept");
        // Bob's accept followed by a decline leaves Alice as the only participant, giving 1/1.
        SERVER.run("Bob: /jeremistensura scenario global accept", "Bob: /jeremistensura scenario global decline");
        SERVER.run("tick 1300");
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura scenario global status"), "State: ACTIVE | Participants: 1/1"));
        // EP and Coins are read just before the kills so the reward can be checked as a
        // difference: 10 Coins and 15,000 EP, with a tolerance of 1.0 for EP.
        double ep = TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getEP();
        long coins = CoinManager.balance(SERVER.player("Alice"));
        // Fifty kills, the count the offer names.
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
        // If five close-and-tick rounds never bring the card up, this cast throws
        // ClassCastException.
        ScenarioRewardMenu card = (ScenarioRewardMenu) SERVER.player("Alice").containerMenu;
        assertTrue(card.success());
        assertTrue(card.lines().contains("Reward: 15000 EP + 5000 Probability + 10 Coins"), card.lines().toString());
        // Closing it leaves Alice with no open menu for the tests that follow.
        SERVER.player("Alice").closeContainer();
    }

    @Test
    void worldBossAreaIsSetReadAndCleared() {
        // The corners 10 0 and -10 20 come back as -10, 0 to 10, 20: each axis is reordered so the
        // smaller value comes first.
        List<String> shown = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario world_boss_area set 10 0 -10 20",
                "Alice: /jeremistensura admin scenario world_boss_area status",
                "Alice: /jeremistensura admin scenario world_boss_area clear",
                "Alice: /jeremistensura admin scenario world_boss_area status");
        assertTrue(has(shown, "World Scenario boss area: -10, 0 to 10, 20"));
        assertTrue(has(shown, "No custom World Scenario boss area is set."));
    }

    @Test
    void personalScenarioIsAcceptedClearedOrFailedByItsTimeLimit() {
        // A B-grade custom scenario named hunt: two kills, 20 Favor, a 60 second limit and failure
        // on death; it is saved and started several times below.
        SERVER.run("Alice: /jeremistensura admin scenario custom create b \"hunt\" \"The Hunt\" kill_entities 2 reward favor 20 time 60 fail death");
        String id = shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob"));
        // An id that was never offered is refused with a message naming it.
        assertTrue(has(SERVER.shown("Bob", "Bob: /jeremistensura scenario accept 0000abcd"), "no scenario offer with id '0000abcd'"));
        SERVER.run("Bob: /jeremistensura scenario accept " + id);
        slay("Bob", 1);
        // One of the two required kills leaves the scenario running.
        assertEquals(1, ScenarioManager.activeCount(SERVER.player("Bob")));
        List<String> cleared = SERVER.shown("Bob", "Bob attack " + spawnZombie());
        assertTrue(has(cleared, "[Scenario] Cleared: The Hunt [" + id + "]. Reward: Full heal, 20 Favor."), String.join("\n", cleared));
        // The second kill clears it, and the cleared scenario no longer counts as active.
        assertEquals(0, ScenarioManager.activeCount(SERVER.player("Bob")));

        SERVER.run("Bob: /jeremistensura scenario accept " + shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob")));
        // 1220 ticks is 61 seconds at 20 ticks per second, past the 60 second limit.
        assertTrue(has(SERVER.shown("Bob", "tick 1220"), "[Scenario] Failed: The Hunt"));

        String declined = shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start hunt Bob"));
        assertTrue(has(SERVER.shown("Bob", "Bob: /jeremistensura scenario decline " + declined), "Declined 'The Hunt'"));
        SERVER.run("Alice: /jeremistensura admin scenario custom start hunt Bob");
        assertTrue(has(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario Bob cancel"), "was cancelled by an administrator"));
        // After the clear, the timeout, the decline and the cancel, Bob holds no scenario at all.
        assertTrue(ScenarioManager.scenarios(SERVER.player("Bob")).isEmpty());

        // A boss that is no living thing cannot take the field, so its scenario does not begin.
        SERVER.run("Alice: /jeremistensura admin scenario custom create b \"gate\" \"The Gate\" boss minecraft:arrow 10 5 1");
        String gate = shortId(SERVER.shown("Bob", "Alice: /jeremistensura admin scenario custom start gate Bob"));
        assertTrue(has(SERVER.shown("Bob", "Bob: /jeremistensura scenario accept " + gate), "The scenario boss could not be spawned."));
        assertEquals(0, ScenarioManager.activeCount(SERVER.player("Bob")));
    }

    @Test
    void typedCoinRewardAndCoinLossAreNamedAndApplied() {
        // custom run creates and starts in one line; the same line is run twice, once to clear and
        // once to time out.
        String run = "Alice: /jeremistensura admin scenario custom run Bob b \"purse\" \"Purse\" kill_entities 1 reward coins 250 time 60 fail coinloss 20";
        SERVER.run("/jeremistensura admin coins set Bob 300", run);
        assertTrue(has(SERVER.shown("Bob", "Bob attack " + spawnZombie()), "]. Reward: Full heal, 250 Coins."));
        // 300 set + 250 reward = 550.
        assertEquals(550, CoinManager.balance(SERVER.player("Bob")));
        assertTrue(nextCard("Bob").contains("Reward: Full heal, 250 Coins"));
        SERVER.run(run);
        assertTrue(has(SERVER.shown("Bob", "tick 1220"), "The time limit ran out. Penalty: Lose 20 Coins."));
        // 550 - 20 penalty = 530.
        assertEquals(530, CoinManager.balance(SERVER.player("Bob")));
        assertTrue(nextCard("Bob").contains("Failure: The time limit ran out. Penalty: Lose 20 Coins."));
    }

    /** The lines of the next result card the player is shown, once other menus are closed; the card is closed after. */
    private static List<String> nextCard(String name) {
        // Up to five rounds of closing whatever menu is open and ticking once; if the card never
        // shows, the cast below throws ClassCastException.
        for (int i = 0; i < 5 && !(SERVER.player(name).containerMenu instanceof ScenarioRewardMenu); i++) {
            SERVER.player(name).closeContainer();
            SERVER.run("tick");
        }
        List<String> lines = ((ScenarioRewardMenu) SERVER.player(name).containerMenu).lines();
        SERVER.player(name).closeContainer();
        return lines;
    }

    @Test
    void playerBossEndsWithTheBossDeathOrAnAdminCancel() {
        long coins = CoinManager.balance(SERVER.player("Dan"));
        // Cara is the boss and Dan the challenger; with 1000 attack damage, Dan's one strike ends
        // it and pays the 100 Coins.
        SERVER.run("Alice: /jeremistensura admin scenario player_boss start Cara Dan b 5 reward coins 100");
        assertTrue(has(SERVER.shown("Dan", "Dan attack Cara"), "]. Reward: 100 Coins."));
        assertEquals(coins + 100, CoinManager.balance(SERVER.player("Dan")));

        // Started again with no reward, and this time ended by the admin cancel rather than by a
        // kill.
        SERVER.run("Alice: /jeremistensura admin scenario player_boss start Cara Dan b 5");
        assertTrue(PlayerBossScenarioManager.isActiveBoss(SERVER.player("Cara")));
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin scenario player_boss cancel Cara"), "Cancelled 1 player-boss"));
        assertFalse(PlayerBossScenarioManager.isActiveBoss(SERVER.player("Cara")));
        // The cancel also leaves Dan with no active scenario.
        assertEquals(0, ScenarioManager.activeCount(SERVER.player("Dan")));
    }

    @Test
    void regionalAndGreenZoneScenariosStartAndEnd() {
        // One D-grade Orc Lord run: status shows 2/2 enemies, the /kill of the Orc Lords drops it
        // to 1/2 after 20 ticks, and the decline ends Eve's part.
        List<String> regional = SERVER.shown("Eve", "Alice: /jeremistensura admin scenario regional d d_orc_lord",
                "Eve: /jeremistensura scenario regional status", "/kill @e[type=tensura:orc_lord]", "tick 20",
                "Eve: /jeremistensura scenario regional status", "Eve: /jeremistensura scenario regional decline",
                "tick 40", "Eve: /jeremistensura scenario regional status");
        assertTrue(has(regional, "[Regional Scenario] D-Grade — Defeat the Orc Lord: defeat the 2 enemies"), String.join("\n", regional));
        assertTrue(has(regional, "Enemies left: 2/2") && has(regional, "Enemies left: 1/2"));
        assertTrue(has(regional, "You are not in a Regional Scenario."));
        String random = String.join("\n", SERVER.shown("Eve", "Alice: /jeremistensura admin scenario regional d random",
                "/kill @e[type=tensura:orc_lord]", "/kill @e[type=tensura:elemental_colossus]", "Eve: /jeremistensura scenario regional decline"));
        // The random pick may land on any of five D-grade titles, so the check only needs one of
        // them followed by ": defeat".
        assertTrue(Pattern.compile("D-Grade — (Survive for 15 minutes at 10% health without healing|Defeat the Orc Lord"
                + "|Eliminate 100 entities|Defeat the Elemental Colossus|Defeat two players): defeat").matcher(random).find(), random);

        List<String> zone = SERVER.shown("Eve", "Alice: /jeremistensura admin scenario green_zone start",
                "Eve: /jeremistensura scenario green_zone status", "Alice: /jeremistensura admin scenario green_zone cancel",
                "Eve: /jeremistensura scenario green_zone status");
        assertTrue(has(zone, "You are inside the zone."));
        assertTrue(has(zone, "The Green Zone scenario was cancelled."));
        assertFalse(GreenZoneScenarioManager.isActiveParticipant(SERVER.player("Eve")));
    }

    @Test
    void shopSellsPricedItemsAndPlayerListings() {
        // Diamonds are priced at 10 Coins in the Bag; Cara starts at 0 Coins, so her later balance
        // is only her listing proceeds.
        SERVER.run("/jeremistensura admin coins set Eve 100", "/jeremistensura admin coins set Cara 0", "/give Cara minecraft:diamond 3",
                "Alice: /jeremistensura shop price minecraft:diamond coins 10");
        // The reply to the listing contains "#", and the 3 diamonds leave Cara's inventory.
        assertTrue(has(SERVER.shown("Cara", "Cara: /jeremistensura shop player sell item minecraft:diamond 3"), "#"));
        assertFalse(SERVER.player("Cara").getInventory().contains(new ItemStack(Items.DIAMOND)));
        // Row 0 is the priced diamond: Eve pays 10, going from 100 down to 90, for one diamond.
        SERVER.run("Eve: /jeremistensura shop", "Eve click 0");
        assertEquals(1, SERVER.player("Eve").getInventory().countItem(Items.DIAMOND));
        assertEquals(90, CoinManager.balance(SERVER.player("Eve")));
        SERVER.player("Eve").closeContainer();
        // The listing is the last row; its proceeds reach the seller when the Bag is opened.
        SERVER.run("Eve: /jeremistensura shop");
        var menu = (com.jz.jeremistensura.gui.TensuraListMenu) SERVER.player("Eve").containerMenu;
        // Buying Cara's 3-diamond listing costs 30: Eve goes from 1 to 4 diamonds and from 90 to
        // 60 Coins.
        SERVER.run("Eve click " + (menu.entries().size() - 1));
        assertEquals(4, SERVER.player("Eve").getInventory().countItem(Items.DIAMOND));
        assertEquals(60, CoinManager.balance(SERVER.player("Eve")));
        SERVER.player("Eve").closeContainer();
        SERVER.run("Cara: /jeremistensura shop");
        assertEquals(30, CoinManager.balance(SERVER.player("Cara")));
        SERVER.player("Cara").closeContainer();
    }

    @Test
    void aFractionalBagPriceIsChargedAsShown() {
        SERVER.run("/jeremistensura admin coins set Finn 10", "Alice: /jeremistensura shop price minecraft:diamond coins 3.4",
                "Finn: /jeremistensura shop");
        var menu = (com.jz.jeremistensura.gui.TensuraListMenu) SERVER.player("Finn").containerMenu;
        // 3.4 is shown as 3 Coins, and 10 - 3 = 7 is what Finn keeps, so the charge matches the
        // shown price.
        assertEquals("3 Coins", menu.entries().get(0).detail());
        SERVER.run("Finn click 0");
        assertEquals(7, CoinManager.balance(SERVER.player("Finn")));
        SERVER.player("Finn").closeContainer();
    }

    @Test
    void growthAndDuelObjectivesCountWhatThePlayerDoes() {
        SERVER.run("Alice: /jeremistensura admin scenario custom create c \"study\" \"Study\" learn_magic 1 10 5 1",
                "Alice: /jeremistensura admin scenario custom create c \"spar\" \"Spar\" duel_damage minecraft:zombie 5 10 5 1");
        giaAccepts("study");
        giaAccepts("spar");
        // Learning formhide does not clear Study; learning water_blade does.
        assertFalse(has(SERVER.shown("Gia", "/tensura edit skill Gia learn tensura:formhide", "tick 40"), "Cleared: Study"));
        assertTrue(has(SERVER.shown("Gia", "/tensura edit skill Gia learn tensura:water_blade", "tick 40"), "[Scenario] Cleared: Study"));
        assertTrue(has(SERVER.shown("Gia", "Gia attack " + spawnZombie()), "[Scenario] Cleared: Spar"));

        SERVER.run("Alice: /jeremistensura admin scenario custom create c \"grave\" \"Grave\" kill_undead 1 10 5 1",
                "Alice: /jeremistensura admin scenario custom create c \"seek\" \"Seek\" find_block minecraft:gold_block 10 5 1");
        giaAccepts("grave");
        giaAccepts("seek");
        assertTrue(has(SERVER.shown("Gia", "Gia attack " + spawnZombie(), "tick 40"), "[Scenario] Cleared: Grave"));
        // A gold block set three blocks along x from Gia is found within 40 ticks, clearing Seek.
        SERVER.player("Gia").serverLevel().setBlockAndUpdate(SERVER.player("Gia").blockPosition().offset(3, 0, 0),
                net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState());
        assertTrue(has(SERVER.shown("Gia", "tick 40"), "[Scenario] Cleared: Seek"));
    }

    @Test
    void skillTrialsWatchEachActivation() {
        String create = "Alice: /jeremistensura admin scenario custom create c ";
        // Gia learns the two skills and the ultimate first, and the five trials are saved; each is
        // accepted just before its own check.
        SERVER.run("/tensura edit skill Gia learn tensura:fire_bolt", "/tensura edit skill Gia learn tensura:aura_slash",
                create + "\"drill\" \"Drill\" use_skill tensura:fire_bolt 2 10 5 1", create + "\"pure\" \"Pure\" no_skill tensura:aura_slash 5 10 5 1",
                create + "\"spell\" \"Spell\" kill_with_skill tensura:fire_bolt 1 10 5 1", create + "\"calm\" \"Calm\" disabled_skill tensura:aura_slash 600 10 5 1",
                create + "\"brave\" \"Brave\" duel_no_ultimate minecraft:zombie 10 5 1", "/tensura edit skill Gia learn jeremis_tensura:hadal_lord_of_the_abyss");
        giaAccepts("drill");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:fire_bolt press 1", "Gia skill tensura:fire_bolt press 1"), "[Scenario] Cleared: Drill"));
        giaAccepts("pure");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:aura_slash press 1"), "You used the forbidden skill."));
        giaAccepts("spell");
        // A plain strike kill does not clear Spell; a fire_bolt use before the kill does.
        assertFalse(has(SERVER.shown("Gia", "Gia attack " + spawnZombie()), "Cleared: Spell"));
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:fire_bolt press 1", "Gia attack " + spawnZombie()), "[Scenario] Cleared: Spell"));
        giaAccepts("brave");
        assertTrue(has(SERVER.shown("Gia", "Gia skill jeremis_tensura:hadal_lord_of_the_abyss press 1"), "You used an ultimate skill."));
        giaAccepts("calm");
        assertTrue(has(SERVER.shown("Gia", "Gia skill tensura:aura_slash press 1"), "That skill is disabled during Calm."));
        // Cancels whatever of Gia's trials remain.
        SERVER.run("Alice: /jeremistensura admin scenario Gia cancel");
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void clearingTheGreenZoneStartsTheSubwayWhereFlagsStayAndKillsCount() {
        net.minecraft.world.item.Item flag = com.jz.jeremistensura.registry.ModItems.SUBWAY_FLAG.get();
        // Starting the Green Zone and running 6000 ticks leads into Main Scenario #4, the subway.
        String start = SERVER.run("Alice: /jeremistensura admin scenario green_zone start", "tick 6000");
        assertTrue(start.contains("[to Bob] [Main Scenario #4] The subway opens. You are on Station 2, target: Station 3. You hold its flag."), start);
        // The newline right after "Station 2." checks that Gia's line ends there, without the flag
        // sentence that Bob's line has.
        assertTrue(start.contains("[to Gia] [Main Scenario #4] The subway opens. You are on Station 1, target: Station 2.\n"));
        float health = SERVER.player("Alice").getHealth();
        SERVER.run("Gia attack Alice");
        // Gia's strike leaves Alice's health unchanged.
        assertEquals(health, SERVER.player("Alice").getHealth());
        // Bob selects the slot that findSlotMatchingItem gives for the flag, so drop acts on the
        // flag.
        SERVER.run("Bob select " + SERVER.player("Bob").getInventory().findSlotMatchingItem(new ItemStack(flag)));
        assertTrue(has(SERVER.shown("Bob", "Bob drop", "Alice attack Bob", "Alice attack Bob", "Alice attack Bob", "tick"), "A station flag can't be thrown away."));
        assertEquals(1, SERVER.player("Bob").getInventory().countItem(flag), "kept through the toss and the death");
        List<String> end = SERVER.shown("Alice", "tick 6000");
        assertTrue(has(end, "[Main Scenario #4] Station 1 | Kills: 1 | Captures: 0"), String.join("\n", end));
        assertTrue(has(end, "[Main Scenario #4] The subway scenario has ended."));
    }

    @Test
    @Order(Integer.MAX_VALUE - 3)
    void proofOfValueKillsThoseWhoNeverKilledInThirtyMinutes() {
        // 36000 ticks is 30 minutes at 20 ticks per second; Finn, left out of the setup kills, is
        // the one who fails and dies.
        List<String> shown = SERVER.shown("Finn", "tick 36000");
        assertTrue(has(shown, "[Main Scenario #1] You failed to prove your value."));
        assertTrue(has(shown, "Finn died"));
        // 40 more ticks bring no further Main Scenario #1 line.
        assertFalse(has(SERVER.shown("Finn", "tick 40"), "Main Scenario #1"), "it runs once");
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void theTheatreRunsInItsOwnDimensionWhereNothingCanBeEdited() {
        List<String> shown = SERVER.shown("Alice", "Alice: /jeremistensura admin scenario theatre", "Alice break 0 63 0");
        assertTrue(has(shown, "[Theatre Dungeon] The curtain rises."), String.join("\n", shown));
        assertTrue(has(shown, "You can't edit the Theatre Dungeon."));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void resetGlobalWorldDeletesTheArenaAtTheNextStop() throws Exception {
        // The pending marker file stays under the world folder from the queued request until the
        // stop.
        Path marker = SERVER.runDir.resolve("world/jeremistensura-reset-global-world.pending");
        Path arena = SERVER.runDir.resolve("world/dimensions/jeremis_tensura/world_scenario_arena");
        // An arena folder with a region subfolder is made so that its deletion at stop can be
        // observed.
        Files.createDirectories(arena.resolve("region"));
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin resetGlobalWorld"), "Global Scenario World reset queued."));
        assertTrue(Files.exists(marker));
        // A second request while one is pending is refused as already queued.
        assertTrue(has(SERVER.shown("Alice", "Alice: /jeremistensura admin resetGlobalWorld"), "already queued"));
        // Stopping ends the shared server, which is why this test carries the highest order.
        SERVER.run("stop");
        assertFalse(Files.exists(arena));
        assertFalse(Files.exists(marker));
    }
}
