/*
 * Tests an NPC Dokkaebi with Alice on one server; the two tests run in declared order because the
 * second relies on the Dokkaebi and contract the first creates. The first checks that the
 * npcDokkaebisOn rule gates spawning, that signing the offered contract makes the Dokkaebi Alice's
 * channel owner, that scenario requests have a cooldown, and that a Divine-mode Unbroken Faith hit
 * leaves its health and spiritual health unchanged. The second bargains over the share through the
 * channel page.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.item.UnbrokenFaithItem;

import com.jz.jeremistensura.registry.ModItems;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * An NPC Dokkaebi appears by the server tick once the Paid Service runs, offers Alice a channel
 * contract and hosts her channel scenario; it refuses an ordinary player's hits, spiritual ones too.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NpcDokkaebiTest {
    private static final TestServer SERVER = TestServer.start("Alice");

    /**
     * Scans every overworld entity and returns the first NpcDokkaebiEntity, or null when there is
     * none.
     */
    private static NpcDokkaebiEntity dokkaebi() {
        return StreamSupport.stream(SERVER.host.server.overworld().getAllEntities().spliterator(), false)
                .filter(NpcDokkaebiEntity.class::isInstance).map(NpcDokkaebiEntity.class::cast).findFirst().orElse(null);
    }

    @Test
    @Order(1)
    void spawnedByTheTickItSignsAliceAndHostsHerChannelScenarioButTakesNoHits() {
        // The rule is off while 2,500 ticks pass after the Paid Service starts, so no Dokkaebi
        // appears; turned on, 1,300 ticks bring one.
        SERVER.run("/gamerule npcDokkaebisOn false", "/jeremistensura admin startpaidservice", "tick 2500");
        assertNull(dokkaebi());
        SERVER.run("/gamerule npcDokkaebisOn true", "tick 1300");
        NpcDokkaebiEntity npc = dokkaebi();
        assertNotNull(npc);
        // The offer is expected to be open already as Alice's menu, titled with the Dokkaebi's
        // name; row 4 signs it.
        TensuraListMenu offer = (TensuraListMenu) SERVER.player("Alice").containerMenu;
        assertEquals(npc.dokkaebiName() + "'s Contract", offer.title());

        assertTrue(SERVER.shown("Alice", "Alice click 4").stream().anyMatch(l -> l.startsWith("You signed " + npc.dokkaebiName())));
        assertEquals(npc.getUUID(), StarStreamManager.channelOwner(SERVER.player("Alice")));
        assertEquals(List.of("[Channel] Alice: hello"), SERVER.shown("Alice", "Alice: #hello"));
        // The hub's Star Stream Channel page, then Request Scenario.
        List<String> shown = SERVER.shown("Alice", "Alice: /jeremistensura", "Alice click 2", "Alice click 1");
        assertTrue(shown.contains("Dokkaebi channel scenario started for 1 player(s). Your five-minute request cooldown begins now."), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[Dokkaebi Scenario] ")));
        // A second request straight after is refused with the remaining cooldown.
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura", "Alice click 2", "Alice click 1").stream()
                .anyMatch(l -> l.startsWith("You may request another scenario in")));

        // Unbroken Faith in its Divine mode strikes spirits; an ordinary player may not strike this one.
        SERVER.player("Alice").setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.UNBROKEN_FAITH.get()));
        SERVER.player("Alice").setShiftKeyDown(true);
        // Three uses while sneaking set the held item to Divine mode, which the assert below
        // confirms before the hit.
        SERVER.run("Alice use", "Alice use", "Alice use");
        SERVER.player("Alice").setShiftKeyDown(false);
        assertEquals(UnbrokenFaithItem.Mode.DIVINE, UnbrokenFaithItem.mode(SERVER.player("Alice").getMainHandItem()));
        double spirit = TensuraStorages.getExistenceFrom(npc).getSpiritualHealth();
        float health = npc.getHealth();
        SERVER.run("Alice attack " + npc.getId());
        assertEquals(health, npc.getHealth());
        assertEquals(spirit, TensuraStorages.getExistenceFrom(npc).getSpiritualHealth());
    }

    /** The channel page's Renegotiate Contract: rows 1 and 2 lower and raise the share, 5 switches the Bag, 6 proposes. */
    @Test
    @Order(2)
    void aRenegotiatedContractIsRefusedUnder30PercentOrBagUnder50AndAcceptedOtherwise() {
        String name = dokkaebi().dokkaebiName();
        SERVER.run("Alice: /jeremistensura", "Alice click 2", "Alice click 2");
        // Ten lowering clicks put the share under 30%, so the first proposal is refused on the
        // Coins share.
        for (int i = 0; i < 10; i++) SERVER.run("Alice click 1");
        assertTrue(SERVER.shown("Alice", "Alice click 6").contains(name + " rejected your proposal: an NPC Dokkaebi requires at least 30% of the Coins."));
        // Four raises, 10 points each from 0 as the final 90% after nine raises shows, give 40%:
        // above the 30% floor but under 50%, so with the Bag switched on if not yet allowed the
        // refusal names the Bag's floor.
        for (int i = 0; i < 4; i++) SERVER.run("Alice click 2");
        if (!StarStreamManager.terms(SERVER.player("Alice")).mayUseDokkaebiBag()) SERVER.run("Alice click 5");
        assertTrue(SERVER.shown("Alice", "Alice click 6").contains(name + " rejected your proposal: Bag permission requires at least a 50% Dokkaebi share."));
        // Five more raises reach 90%, which is accepted.
        for (int i = 0; i < 5; i++) SERVER.run("Alice click 2");
        assertTrue(SERVER.shown("Alice", "Alice click 6").stream().anyMatch(l -> l.startsWith(name + " accepted your Behind-the-Scenes Contract: 90% Dokkaebi / 10% Incarnation")));
        assertEquals(90, StarStreamManager.terms(SERVER.player("Alice")).dokkaebiSharePercent());
    }
}
