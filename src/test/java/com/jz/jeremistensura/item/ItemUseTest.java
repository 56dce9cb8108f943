/*
 * Drives the mod's items through one TestServer shared by every test in the class, issuing player
 * commands as strings and then checking inventories, effects, health and the entities in the
 * overworld. The helpers look items up by registry id: count totals matching stacks in a player's
 * main inventory, and hold selects the hotbar slot holding an item, so a use or attack acts on
 * that item. The server is started once and never reset, so what one test does to a player or the
 * world stays for the others; Eve, for example, is killed in one test and made a Returner in
 * another.
 */
package com.jz.jeremistensura.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The mod's items used from the console: each player starts with the guidebook in slot 0. */
class ItemUseTest {
    /**
     * Started once for the whole class, so every test shares these players and their world.
     */
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Cara", "Dan", "Eve", "Finn", "Gus");

    private static ItemStack slot(String name, int slot) {
        // An unused slot gives the empty stack rather than null, and the id helper then reports it
        // as minecraft:air.
        return SERVER.player(name).getInventory().getItem(slot);
    }

    private static String id(ItemStack stack) {
        // Gives namespace:path text such as jeremis_tensura:guidebook, the form every assertion
        // compares against.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private static long count(String name, String item) {
        // Sums counts over the main items list only, so armor and offhand stacks are left out; two
        // matching stacks of 1 give 2.
        return SERVER.player(name).getInventory().items.stream().filter(s -> !s.isEmpty() && id(s).equals(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** Selects the hotbar slot that holds the item. */
    private static String hold(String name, String item) {
        var items = SERVER.player(name).getInventory().items;
        // Searches only hotbar indices 0 to 8, takes the first match and returns the select
        // command's output.
        for (int i = 0; i < 9; i++) if (!items.get(i).isEmpty() && id(items.get(i)).equals(item)) return SERVER.run(name + " select " + i);
        // An item that is missing or outside the hotbar fails the test here, before a later use
        // could act on the wrong stack.
        throw new AssertionError(name + " holds no " + item);
    }

    @Test
    void guidebookIsGivenOnceAndReads() {
        // Checks slot 0 itself, not just the presence of the book somewhere in the inventory.
        assertEquals("jeremis_tensura:guidebook", id(slot("Finn", 0)));
        assertTrue(SERVER.shown("Finn", "Finn use").contains("Jeremi's Tensura Guidebook"));
        SERVER.run("/kill Finn", "tick");
        // After dying and one tick, Finn holds no guidebook, so the book is not handed out again
        // on respawn.
        assertEquals(0, count("Finn", "jeremis_tensura:guidebook"));
    }

    @Test
    void fruitSwitchesAnAwakenedPlayersSide() {
        // Two fruits are given so the count shows that the refused first use consumed nothing and
        // the successful use consumed exactly one.
        SERVER.run("/give Bob jeremis_tensura:fruit_of_good_and_evil 2");
        hold("Bob", "jeremis_tensura:fruit_of_good_and_evil");
        assertTrue(SERVER.shown("Bob", "Bob use").contains("Only an awakened Constellation or Demon King can eat this fruit."));
        // Forcing the constellation evolution gives Bob the awakened side that the fruit then
        // switches to Demon King.
        SERVER.run("/tensura edit forceevo Bob constellation");
        assertTrue(CosmicAwakeningManager.isConstellation(SERVER.player("Bob")));
        SERVER.run("Bob use");
        assertTrue(CosmicAwakeningManager.isDemonKing(SERVER.player("Bob")));
        assertEquals(1, count("Bob", "jeremis_tensura:fruit_of_good_and_evil"));
    }

    @Test
    void boxesBooksAndSealDoTheirWork() {
        // hold searches only the hotbar, so these four items, and the axe and scythe that come
        // later, must all fit there beside the guidebook.
        SERVER.run("/give Cara jeremis_tensura:axe_mystery_box", "/give Cara jeremis_tensura:returner_magic_instruction_book",
                "/give Cara jeremis_tensura:returner_knowledge_fragment", "/give Cara jeremis_tensura:sponsor_severance_seal");
        hold("Cara", "jeremis_tensura:axe_mystery_box");
        SERVER.run("Cara use");
        assertEquals(0, count("Cara", "jeremis_tensura:axe_mystery_box"));
        // The box is used up and replaced by exactly one iron axe.
        assertEquals(1, count("Cara", "minecraft:iron_axe"));
        SERVER.run("/give Cara jeremis_tensura:scythe_mystery_box");
        hold("Cara", "jeremis_tensura:scythe_mystery_box");
        assertTrue(SERVER.shown("Cara", "Cara use").contains("The scythe mystery box held jeremis_tensura:ocean_grim_reaper_scythe."));
        hold("Cara", "jeremis_tensura:returner_knowledge_fragment");
        // This refused use comes before any magic is learned; a later hold still finds the
        // fragment, which shows this use did not consume it.
        assertTrue(SERVER.shown("Cara", "Cara use").contains("You know no unmastered magic or battlewill art to deepen."));
        hold("Cara", "jeremis_tensura:returner_magic_instruction_book");
        SERVER.run("Cara use");
        // Exactly one Magic skill must come from the book; the mastery check below reads this
        // captured entry, so it depends on the fragment updating that same instance.
        var learned = SkillAPI.getSkillsFrom(SERVER.player("Cara")).getLearnedSkills().stream().filter(s -> s.getSkill() instanceof Magic).toList();
        assertEquals(1, learned.size());
        assertEquals(0, count("Cara", "jeremis_tensura:returner_magic_instruction_book"));
        hold("Cara", "jeremis_tensura:returner_knowledge_fragment");
        SERVER.run("Cara use");
        // One fragment on a freshly learned skill brings mastery to a quarter of its maximum, e.g.
        // 25 of 100, compared within 1e-9 because both values are doubles.
        assertEquals(learned.get(0).getSkill().getMaxMastery() * 0.25, learned.get(0).getMastery(), 1e-9);
        hold("Cara", "jeremis_tensura:sponsor_severance_seal");
        assertTrue(SERVER.shown("Cara", "Cara use").contains("You have no sponsor contract to sever."));
        // Cara has no sponsor, so the seal refuses and stays in her inventory.
        assertEquals(1, count("Cara", "jeremis_tensura:sponsor_severance_seal"));
    }

    @Test
    void weaponsOnHitAndSpawnEggs() {
        SERVER.run("/give Dan jeremis_tensura:his_sword", "/give Dan jeremis_tensura:four_tiger_evil_cutting_sword",
                "/give Dan jeremis_tensura:bravo_player_spawn_egg", "/give Dan jeremis_tensura:queen_of_the_darkest_spring_spawn_egg");
        hold("Dan", "jeremis_tensura:his_sword");
        SERVER.run("Dan attack Eve");
        // 20 is a default player's full health, so His sword's hit leaves Eve undamaged.
        assertEquals(20.0F, SERVER.player("Eve").getHealth());
        hold("Dan", "jeremis_tensura:four_tiger_evil_cutting_sword");
        SERVER.run("Dan attack Eve");
        // The four-tiger sword kills the same full-health Eve in one blow.
        assertTrue(SERVER.player("Eve").isDeadOrDying());
        // Far from the others: the spawned fighters attack whoever is near.
        SERVER.run("tick", "/tp Dan 3000 64 3000");
        hold("Dan", "jeremis_tensura:bravo_player_spawn_egg");
        SERVER.run("Dan use");
        hold("Dan", "jeremis_tensura:queen_of_the_darkest_spring_spawn_egg");
        SERVER.run("Dan use");
        List<String> npcs = new java.util.ArrayList<>();
        int manifested = 0;
        // Every entity in the overworld is scanned, so the counts below hold only if no NPC
        // incarnation or manifestation remains there from elsewhere.
        for (var entity : SERVER.host.server.overworld().getAllEntities()) {
            if (entity instanceof NpcIncarnationEntity npc) npcs.add(npc.incarnationName());
            if (entity instanceof ConstellationManifestationEntity) manifested++;
        }
        // Each egg is expected to add exactly one entity of its kind, and the used egg is
        // consumed.
        assertEquals(1, npcs.size());
        assertEquals(1, manifested);
        assertEquals(0, count("Dan", "jeremis_tensura:bravo_player_spawn_egg"));
    }

    @Test
    void bellsBindAfterAFullHoldAndFaithParriesAndSwitchesModes() {
        ServerPlayer gus = SERVER.player("Gus");
        SERVER.run("/give Alice jeremis_tensura:eight_beaded_bells", "/give Alice jeremis_tensura:unbroken_faith");
        hold("Alice", "jeremis_tensura:eight_beaded_bells");
        // Gus (no EP, so binding him costs nothing) 4 blocks ahead of Alice, in her line of sight.
        SERVER.run("/tp Alice 40 64 -2", "/tp Gus 40 64 2", "Alice use 99");
        assertFalse(gus.hasEffect(ModEffects.BELL_ANTI_MAGIC));
        SERVER.run("Alice use 100");
        assertTrue(gus.hasEffect(ModEffects.BELL_ANTI_MAGIC));
        assertTrue(SERVER.shown("Alice", "Alice sneak", "Alice use").contains("Eight Beaded Bells: restraint released."));
        // Sneaking and using again releases Gus, and the effect is gone at once.
        assertFalse(gus.hasEffect(ModEffects.BELL_ANTI_MAGIC));
        hold("Alice", "jeremis_tensura:unbroken_faith");
        SERVER.run("Alice use", "Alice sneak");
        ServerPlayer alice = SERVER.player("Alice");
        // Using the item and then sneaking leaves it in FIRE mode, read from the held stack
        // itself.
        assertEquals(UnbrokenFaithItem.Mode.FIRE, UnbrokenFaithItem.mode(alice.getMainHandItem()));
        // Raised (its use held) and facing Gus, Alice parries his hit.
        alice.getMainHandItem().use(alice.level(), alice, net.minecraft.world.InteractionHand.MAIN_HAND);
        SERVER.run("Gus attack Alice");
        assertEquals(20.0F, alice.getHealth());
        alice.releaseUsingItem();
        SERVER.run("Gus attack Alice");
        assertTrue(alice.getHealth() < 20.0F);
    }

    @Test
    void aSoulboundHolyWeaponCannotBeTossed() {
        SERVER.run("/tensura edit skill Eve learn jeremis_tensura:returner", "/kill Eve", "tick");
        ServerPlayer eve = SERVER.player("Eve");
        // Learning the returner skill and then dying leaves Eve holding the weapon in her main
        // hand after the respawn tick.
        assertEquals("God's Holy Weapon", eve.getMainHandItem().getHoverName().getString());
        assertTrue(SERVER.shown("Eve", "Eve drop").contains("God's Holy Weapon is soulbound."));
        // After the drop attempt, the weapon must still be in her main items and bound to her own
        // UUID.
        assertTrue(eve.getInventory().items.stream().anyMatch(s -> ReturnerManager.isSoulboundHolyWeapon(s, eve.getUUID())));
    }
}
