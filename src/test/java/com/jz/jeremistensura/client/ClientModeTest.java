/*
 * Starts the client dist with Alice and Bob and checks the client-side wiring: entity and item
 * renderers, the list screen mirroring the server menu and sending clicks back, messages printed
 * by client receivers, and an aura drawn for a player in an awakening trial. All four tests share
 * one server, so state such as Alice's operator status carries from one test to the next.
 */
package com.jz.jeremistensura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The client dist: renderers, screens and payload receivers joined by ClientInit, Alice at the controls. */
class ClientModeTest {
    private static final TestServer SERVER = TestServer.startClient("Alice", "Bob");

    @Test
    void everyRendererIsRegisteredAndBuilt() {
        assertInstanceOf(InsideBarrierRenderer.class, SERVER.host.entityRenderers.get(ModEntities.INSIDE_BARRIER.get()));
        assertInstanceOf(AvatarRenderer.class, SERVER.host.entityRenderers.get(ModEntities.AVATAR.get()));
        // Every registered item renderer must be non-null, and at least one must belong to a
        // JudicialWeaponItem.
        SERVER.host.itemRenderers.forEach((item, renderer) -> assertNotNull(renderer, item.toString()));
        assertTrue(SERVER.host.itemRenderers.keySet().stream().anyMatch(JudicialWeaponItem.class::isInstance));
        assertInstanceOf(FourTigerEvilCuttingSwordRenderer.class, SERVER.host.itemRenderers.get(BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "four_tiger_evil_cutting_sword"))));
    }

    @Test
    void hubOpensAListScreenWhoseRowClickReachesTheServer() {
        SERVER.run("/op Alice", "Alice: /jeremistensura");
        TensuraListScreen screen = assertInstanceOf(TensuraListScreen.class, Minecraft.getInstance().screen);
        TensuraListMenu shown = screen.getMenu();
        assertEquals("Player Terminal", shown.title());
        // The client screen must list the same entries as the menu Alice holds on the server.
        assertEquals(((TensuraListMenu) SERVER.player("Alice").containerMenu).entries(), shown.entries());
        int admin = shown.entries().stream().map(TensuraListMenu.Entry::action).toList().indexOf("hub|admin");
        // The screen is 256 wide and centred in the 320x240 window; rows of 22 start 32 below its top.
        int top = (240 - (32 + 22 * shown.entries().size() + 8)) / 2;
        // Example: with 5 entries the screen is 150 tall, so top is 45, and an admin row at index
        // 2 is clicked at y 126; x 40 is 8 inside the screen's left edge at 32.
        screen.mouseClicked(40, top + 32 + 22 * admin + 5, 0);
        assertEquals("Admin Terminal", ((TensuraListMenu) SERVER.player("Alice").containerMenu).title());
        // Both the server menu and the client screen must switch to the admin terminal.
        assertEquals("Admin Terminal", ((TensuraListScreen) Minecraft.getInstance().screen).getMenu().title());
        SERVER.run("Bob: /jeremistensura");
        // Bob opening his own terminal must leave Alice's screen alone.
        assertEquals("Admin Terminal", ((TensuraListScreen) Minecraft.getInstance().screen).getMenu().title());
        SERVER.player("Alice").closeContainer();
        // Closing the container on the server must also close the client screen.
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void payloadsReachTheClientReceivers() {
        SERVER.run("/tensura edit skill Bob learn jeremis_tensura:judgement");
        String out = SERVER.run("Alice attack Bob");
        // Bob holds Judgement, so Alice attacking him must reach her client as a message.
        assertTrue(out.contains("[client] [Judgement] Bob has judged you."), out);

        SERVER.run("/tensura edit skill Alice learn jeremis_tensura:advanced_domain",
                "/tensura edit skill Alice learn jeremis_tensura:hadal_lord_of_the_abyss", "/jeremistensura admin domain grant Alice advanced");
        out = SERVER.run("Alice skill jeremis_tensura:advanced_domain press 1");
        assertTrue(out.contains("[client] You are inside Mariana. Chat cannot reach you."), out);
        // The leave notice is expected within the 20 ticks run after the dismiss.
        out = SERVER.run("Alice: /jeremistensura domain dismiss", "tick 20");
        assertTrue(out.contains("[client] You left Mariana."), out);

        SERVER.run("tick 40");
        // After 40 more ticks, a progress snapshot must exist on the client and show Alice as not
        // cosmic.
        TranscendenceProgressNetwork.Snapshot snapshot = TranscendenceProgressNetwork.forClient(Minecraft.getInstance().player);
        assertNotNull(snapshot);
        assertTrue(snapshot.notCosmic());
    }

    @Test
    void aPlayerInAnAwakeningTrialIsSeenWithItsAura() {
        // A 3rd-stage Transcendent has 10,000,000 EP, twice what the awakening asks.
        SERVER.run("/jeremistensura admin startpaidservice", "tick 1200", "/tensura edit race Bob set jeremis_tensura:player", "tick",
                "/tensura edit race Bob set jeremis_tensura:third_stage_transcendent", "/tensura edit awakening Bob constellation completedStories set 50",
                "/tensura edit awakening Bob constellation mythicalStories set 3",
                "/tensura edit awakening Bob demonKing fiveMillionKills set 3", "Bob: /jeremistensura", "Bob click 1", "Bob click 0", "Bob click 0");
        // The awaken row is found by its action rather than a fixed index in the menu Bob reaches
        // after his clicks.
        int awaken = ((TensuraListMenu) SERVER.player("Bob").containerMenu).entries().stream().map(TensuraListMenu.Entry::action).toList()
                .indexOf("cosmic|awaken_constellation");
        String out = SERVER.run("Bob click " + awaken, "tick 20");
        // The aura must be 192 vertices of one outline-free white texture, tinted #ffd700 at alpha
        // 40.
        assertTrue(out.contains("[client] drawn around Bob: 192 vertices of {entity_no_outline[minecraft:textures/block/white_concrete.png]=[#ffd700 alpha 40]}"), out);
    }
}
