/*
 * Tests the terminal list menus by running commands that open them and then clicking rows, found
 * by their action string. The click helper turns an action into a row index in the player's open
 * TensuraListMenu, sends the click, and returns the server output; after a click the test reads
 * the new menu's title or entries, or checks that the inventory menu is back. The tests share one
 * server and the static paid flag, so the paid service is started by whichever test needs it
 * first. They cover the hub pages, admin rows, the world scenario card, the scenario inbox and
 * reward card, and the Dokkaebi channel pages.
 */
package com.jz.jeremistensura.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;

/** The terminal menus: a row click reaches the handler that owns its action's prefix. */
class HubMenuTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve", "Finn", "Gus", "Hal", "Ivy");

    /**
     * Casts the player's open container, so it fails if anything other than a list menu is open.
     */
    private static TensuraListMenu menu(String name) {
        return (TensuraListMenu) SERVER.player(name).containerMenu;
    }

    /** Clicks the row with that action in the menu open for the player. */
    private static String click(String name, String action) {
        // The index in the entry list is the row number the click command expects; a missing
        // action fails with the entries printed.
        int row = menu(name).entries().stream().map(TensuraListMenu.Entry::action).toList().indexOf(action);
        assertTrue(row >= 0, action + " in " + menu(name).entries());
        return SERVER.run(name + " click " + row);
    }

    /**
     * Static and shared by every test in this class, since the paid service only has to start once
     * per server.
     */
    private static boolean paid;

    /** Begins the Paid Service once; scenarios wait for it. */
    private static void paidService() {
        // The 1201 ticks let the service begin before the caller starts a scenario; later calls
        // skip both commands.
        if (!paid) SERVER.run("/jeremistensura admin StartPaidService", "tick 1201");
        paid = true;
    }

    @Test
    void hubRowsLeadToTheirPagesAndBack() {
        // Cara is not an operator, so the hub must offer no admin row.
        SERVER.run("Cara: /jeremistensura");
        assertEquals("Player Terminal", menu("Cara").title());
        assertFalse(menu("Cara").entries().stream().anyMatch(e -> e.action().equals("hub|admin")));
        click("Cara", "hub|scenario_menu");
        click("Cara", "scenario|catalog");
        assertEquals("Scenario Catalog", menu("Cara").title());
        click("Cara", "scenario|inbox");
        assertEquals("Scenario Inbox", menu("Cara").title());
        TensuraListMenu inbox = menu("Cara");
        // An index one past the last entry is rejected, so the menu stays as it is.
        assertFalse(inbox.clickMenuButton(SERVER.player("Cara"), inbox.entries().size()));
        // Clicking the inbox's first row keeps the very same menu instance open.
        SERVER.run("Cara click 0");
        assertSame(inbox, menu("Cara"));
        click("Cara", "hub|root");
        click("Cara", "cosmic|status");
        assertEquals("Cosmic Awakening", menu("Cara").title());
        click("Cara", "cosmic|unawakened");
        assertTrue(menu("Cara").entries().stream().anyMatch(e -> e.action().equals("cosmic|constellation")));
        // For a non-operator the admin gui command leaves the current page open.
        SERVER.run("Cara: /jeremistensura admin gui");
        assertEquals("Unawakened", menu("Cara").title());
    }

    @Test
    void adminRowsRunTheirCommandForAnOperator() {
        // Alice is opped here because this class has no static block that does it.
        SERVER.run("/op Alice", "Alice: /jeremistensura");
        click("Alice", "hub|admin");
        assertEquals("Admin Terminal", menu("Alice").title());
        // The admin_run row carries the command after its second bar; running help prints the
        // command list and closes the menu.
        String out = click("Alice", "hub|admin_run|help");
        assertTrue(out.contains("[to Alice] Jeremi's Tensura Commands"), out);
        assertSame(SERVER.player("Alice").inventoryMenu, SERVER.player("Alice").containerMenu);
    }

    @Test
    void worldScenarioCardAcceptsDeclinesAndCancels() {
        paidService();
        // The C-grade offer is started first, so row 0 of Bob's hub leads to a page with a world
        // row.
        SERVER.run("/jeremistensura admin scenario global start C random");
        SERVER.run("Bob: /jeremistensura", "Bob click 0");
        click("Bob", "scenario|world");
        String joined = click("Bob", "world_accept");
        assertTrue(joined.contains("[to Bob] World Scenario joined. The announcement remains open for 60 seconds."), joined);
        assertEquals("C-Grade World Scenario", menu("Bob").title());
        // Cara joins by command and then declines from the card, which closes her menu and brings
        // the count back to Bob alone.
        SERVER.run("Cara: /jeremistensura scenario global accept");
        SERVER.run("Cara: /jeremistensura", "Cara click 0");
        click("Cara", "scenario|world");
        click("Cara", "world_decline");
        assertSame(SERVER.player("Cara").inventoryMenu, SERVER.player("Cara").containerMenu);
        assertTrue(SERVER.run("Cara: /jeremistensura scenario global status").contains("Participants: 1/"));

        // The offer closes after 60 seconds; during the 5-second countdown a participant may cancel.
        SERVER.run("tick 1210", "Bob: /jeremistensura", "Bob click 0");
        click("Bob", "scenario|world");
        String out = click("Bob", "world_cancel");
        assertTrue(out.contains("[to Bob] World Scenario was cancelled for you."), out);
    }

    @Test
    void aScenarioShowsInTheInboxAndEndsWithItsRewardCard() {
        paidService();
        // A gain_ep scenario is given to Eve, and its inbox row's action starts with
        // scenario|view|.
        SERVER.run("/jeremistensura admin scenario Eve start F gain_ep", "Eve: /jeremistensura scenario");
        assertTrue(menu("Eve").entries().get(0).action().startsWith("scenario|view|"));
        SERVER.run("Eve click 0");
        // Entry is compared by value, so the row must match all four fields exactly.
        assertTrue(menu("Eve").entries().contains(new TensuraListMenu.Entry("Status", "ACTIVE", "noop", "minecraft:book")), menu("Eve").entries().toString());
        // The last row of the view page is clicked, so that the inbox is the menu open for the
        // next part.
        SERVER.run("Eve click " + (menu("Eve").entries().size() - 1));
        // 30,000 more max EP meets the gain_ep goal, and the next 40 ticks complete the scenario.
        EnergyHelper.increaseMaxEP(SERVER.player("Eve"), 30_000.0D);
        SERVER.run("Eve: /jeremistensura scenario");
        ServerPlayer eve = SERVER.player("Eve");
        SERVER.run("tick 40");
        // The card waits until the open inbox is closed.
        assertInstanceOf(TensuraListMenu.class, eve.containerMenu);
        eve.closeContainer();
        SERVER.run("tick");
        ScenarioRewardMenu card = assertInstanceOf(ScenarioRewardMenu.class, eve.containerMenu);
        assertEquals("SCENARIO CLEAR", card.lines().get(0));
        // Clicking the card's first row closes it and returns Eve to her inventory.
        SERVER.run("Eve click 0");
        assertSame(eve.inventoryMenu, eve.containerMenu);
    }

    @Test
    void aLiveDokkaebiChoosesItsChannelScenarioFromTheStarStreamPages() {
        paidService();
        // Killing Finn after the race change lets him respawn as a Dokkaebi before he opens the
        // hub.
        SERVER.run("/tensura edit race Finn set jeremis_tensura:low_grade_dokkaebi", "/kill Finn", "tick", "Finn: /jeremistensura");
        click("Finn", "star|grades");
        // A low-grade Dokkaebi is offered only grades F, E and D, plus a close row.
        assertEquals(List.of("star|grade|F", "star|grade|E", "star|grade|D", "star|close"),
                menu("Finn").entries().stream().map(TensuraListMenu.Entry::action).toList());
        click("Finn", "star|grade|D");
        // A random D start with no channel Incarnations is refused with that reason.
        String out = click("Finn", "star|start|D|random");
        assertTrue(out.contains("[to Finn] No eligible channel Incarnations are online or loaded."), out);
    }

    @Test
    void anInvitedPlayerJoinsTheChannelWhoseHostOffersSavedScenariosOnlyWhenTheGameruleAllowsAndPlacesBounties() {
        paidService();
        // Alice saves the F-grade hub_hunt scenario, and Gus becomes a Dokkaebi by the same race
        // change and respawn as above.
        SERVER.run("/op Alice", "Alice: /jeremistensura admin scenario custom create f \"hub_hunt\" \"Hub Hunt\" kill_entities 5 10 50 3",
                "/tensura edit race Gus set jeremis_tensura:low_grade_dokkaebi", "/kill Gus", "tick", "Gus: /jeremistensura");
        click("Gus", "star|invites");
        // Inviting Hal opens Gus's contract page for Hal, and its join row carries Gus's UUID.
        click("Gus", "star|invite|Hal");
        assertEquals("Gus's Contract", menu("Hal").title());
        String joined = click("Hal", "star|join|" + SERVER.player("Gus").getUUID());
        assertTrue(joined.contains("[to Gus] [Star Stream] Hal joined your channel."), joined);

        SERVER.run("Gus: /jeremistensura");
        click("Gus", "star|grades");
        click("Gus", "star|grade|F");
        // While the gamerule is off, the saved scenario gets no start row.
        assertFalse(menu("Gus").entries().stream().anyMatch(e -> e.action().equals("star|start|F|hub_hunt")));
        SERVER.run("/gamerule dokkaebiUseCustom true", "Gus: /jeremistensura");
        click("Gus", "star|grades");
        click("Gus", "star|grade|F");
        String out = click("Gus", "star|start|F|hub_hunt");
        // Hal is the one channel member online, so 1/1 players are enrolled.
        assertTrue(out.contains("1/1 online player and 0 NPC Incarnation(s) enrolled"), out);

        // The charlie_player preset is spawned before the bounty page is opened, and 100 ticks
        // pass first.
        SERVER.run("Alice: /jeremistensura admin incarnation spawn charlie_player", "tick 100", "Gus: /jeremistensura");
        click("Gus", "star|bounties");
        // Hal belongs to Gus's channel and is not offered as a bounty target.
        assertFalse(menu("Gus").entries().stream().anyMatch(e -> e.action().equals("star|bounty|Hal")));
        out = click("Gus", "star|bounty|Ivy");
        assertTrue(out.contains("[to Ivy] [Bounty Scenario] Gus placed a bounty on Ivy. 1 Incarnations are hunting"), out);
    }

    @Test
    void aChannelScenarioEnrolsTheChannelsNpcIncarnationsAsTheyAre() {
        paidService();
        // Dan is moved to 1000 64 1000 so that the preset spawned at 1001 64 1001 is beside him
        // and joins his channel within 100 ticks.
        SERVER.run("/op Alice", "/op Dan", "/tensura edit race Dan set jeremis_tensura:low_grade_dokkaebi", "/kill Dan", "tick", "/tp Dan 1000 64 1000");
        SERVER.run("Alice: /jeremistensura admin incarnation spawn charlie_player 1001 64 1001");
        assertTrue(SERVER.shown("Dan", "tick 100").contains("[Star Stream] Duck912 joined your channel."));
        // The selector finds the NPC within 16 blocks of Dan, who runs the commands below.
        String npc = "@e[type=jeremis_tensura:npc_incarnation,distance=..16,limit=1]";
        // The first 700 damage happens before enrolment.
        SERVER.run("Dan: /damage " + npc + " 700", "Dan: /jeremistensura");
        click("Dan", "star|grades");
        click("Dan", "star|grade|F");
        // No players belong to Dan's channel, so only the one NPC is enrolled.
        assertTrue(click("Dan", "star|start|F|random").contains("0/0 online players and 1 NPC Incarnation(s) enrolled"));
        // Enrolling doesn't heal it: the rest of its health is lost to the next blow.
        assertTrue(SERVER.shown("Dan", "Dan: /damage " + npc + " 400", "tick 20", "Dan: /kill " + npc).contains("No entity was found"));
    }
}
