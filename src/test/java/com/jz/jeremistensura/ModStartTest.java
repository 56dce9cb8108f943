/*
 * Starts one dedicated server with Alice and Bob, shared by both tests, and checks the mod's
 * commands and the discs it adds to ancient city loot.
 */
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** The mod loads from its start: the command trees and the loot it adds. */
class ModStartTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    @Test
    void helpShowsAdminLinesOnlyToOperators() {
        SERVER.run("/op Alice");
        List<String> op = SERVER.shown("Alice", "Alice: /jeremistensura help");
        List<String> player = SERVER.shown("Bob", "Bob: /jeremistensura help");
        // Alice, now an operator, must see an admin line, and Bob must not see the admin config
        // line.
        assertTrue(op.stream().anyMatch(l -> l.contains("/jeremistensura admin")));
        assertFalse(player.stream().anyMatch(l -> l.contains("/jeremistensura admin config")));
        // Both players must see the same first help line, and the tensura root command must be
        // registered as well.
        assertEquals(op.get(0), player.get(0));
        assertTrue(SERVER.host.server.getCommands().getDispatcher().getRoot().getChild("tensura") != null);
    }

    @Test
    void ancientCityChestsCanHoldTheModsDiscsOnly() {
        // 300 rolls make at least one disc near certain, while any other item fails the check
        // below.
        for (int i = 0; i < 300; i++) SERVER.run("/loot give Bob loot minecraft:chests/ancient_city");
        var inventory = SERVER.player("Bob").getInventory();
        int discs = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Guidebooks are passed over, as the only item allowed that is not a disc.
            if (stack.isEmpty() || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("guidebook")) continue;
            assertTrue(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("music_disc_"), stack.toString());
            discs += stack.getCount();
        }
        assertTrue(discs > 0);
    }
}
