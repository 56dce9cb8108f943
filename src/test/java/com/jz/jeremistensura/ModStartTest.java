package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** The mod loads from its start: registries, creative tabs, /give and the command trees. */
class ModStartTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    @Test
    void registriesAreFilledUnderTheModId() {
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("eight_beaded_bells")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("guidebook")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("npc_incarnation")));
        assertTrue(BuiltInRegistries.MOB_EFFECT.keySet().stream().anyMatch(k -> k.getNamespace().equals("jeremis_tensura")));
        assertTrue(BuiltInRegistries.MENU.keySet().stream().anyMatch(k -> k.getNamespace().equals("jeremis_tensura")));
        assertFalse(BuiltInRegistries.ITEM.keySet().stream().anyMatch(k -> k.getNamespace().equals("example_tensura")));
    }

    @Test
    void giveHandsOverAModItemAndTabsHoldTheAcceptedItems() {
        SERVER.run("/give Alice jeremis_tensura:eight_beaded_bells");
        assertTrue(SERVER.player("Alice").getInventory().contains(
                new ItemStack(BuiltInRegistries.ITEM.get(id("eight_beaded_bells")))));
        List<ItemStack> tools = SERVER.host.creativeTabs.get(ResourceLocation.withDefaultNamespace("tools_and_utilities"));
        assertTrue(tools.stream().anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).equals(id("guidebook"))));
    }

    @Test
    void helpShowsAdminLinesOnlyToOperators() {
        SERVER.run("/op Alice");
        List<String> op = SERVER.shown("Alice", "Alice: /jeremistensura help");
        List<String> player = SERVER.shown("Bob", "Bob: /jeremistensura help");
        assertTrue(op.stream().anyMatch(l -> l.contains("/jeremistensura admin")));
        assertFalse(player.stream().anyMatch(l -> l.contains("/jeremistensura admin config")));
        assertEquals(op.get(0), player.get(0));
        assertTrue(SERVER.host.server.getCommands().getDispatcher().getRoot().getChild("tensura") != null);
    }

    @Test
    void ancientCityChestsCanHoldTheModsDiscsOnly() {
        for (int i = 0; i < 300; i++) SERVER.run("/loot give Bob loot minecraft:chests/ancient_city");
        var inventory = SERVER.player("Bob").getInventory();
        int discs = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("guidebook")) continue;
            assertTrue(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("music_disc_"), stack.toString());
            discs += stack.getCount();
        }
        assertTrue(discs > 0);
    }
}
