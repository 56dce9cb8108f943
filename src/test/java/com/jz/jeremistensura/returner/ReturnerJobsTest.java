/*
 * Drives a four-player test server through the Returner's jobs: the soulbound Holy Weapon handed
 * out after each death, the block on magicule overflow damage, the instruction books and knowledge
 * fragment, and the reward for striking down the Demon Lord. Each test works on different players
 * (Alice and Bob, Carol, Dan) of the one shared SERVER.
 */
package com.jz.jeremistensura.returner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/** The Returner: the soulbound Holy Weapon on respawn, the overflow-damage veto, the Demon Lord, the instruction books and the fragment. */
class ReturnerJobsTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol", "Dan");

    /**
     * Counts only the main inventory list, not the off-hand, for stacks ReturnerManager ties to
     * this player's UUID; the off-hand check below depends on that.
     */
    private static long holyWeapons(ServerPlayer player) {
        return player.getInventory().items.stream()
                .filter(stack -> ReturnerManager.isSoulboundHolyWeapon(stack, player.getUUID())).count();
    }

    @Test
    void holyWeaponReturnsAfterEachDeathAndOverflowNeverHurtsAReturner() {
        List<String> first = SERVER.shown("Alice", "/tensura edit skill Alice learn jeremis_tensura:returner", "/kill Alice", "tick 2");
        assertTrue(first.contains("God's Holy Weapon answers the Returner."), first.toString());
        assertEquals(1, holyWeapons(SERVER.player("Alice")));
        List<String> again = SERVER.shown("Alice", "/kill Alice", "tick 2");
        assertTrue(again.contains("God's Holy Weapon returns to your hand."), again.toString());
        assertEquals(1, holyWeapons(SERVER.player("Alice")));
        // Held in the off-hand over a rejoin, it is still found: no second weapon.
        Inventory inventory = SERVER.player("Alice").getInventory();
        inventory.offhand.set(0, inventory.items.stream().filter(stack -> ReturnerManager.isSoulboundHolyWeapon(stack,
                SERVER.player("Alice").getUUID())).findFirst().orElseThrow().copyAndClear());
        // After the weapon is moved into the off-hand, restart must not print the return message,
        // and the main-list count of 0 then shows no new weapon was put there.
        assertFalse(SERVER.restart().contains("God's Holy Weapon returns to your hand."));
        assertEquals(0, holyWeapons(SERVER.player("Alice")));

        // Overflow damage is blocked only for Alice, who has the Returner skill; Bob takes it, and
        // Alice still takes plain /damage, so the veto depends on both the damage type and the
        // skill.
        String out = SERVER.run("/damage Alice 5 tensura:magicule_overflow", "/damage Bob 5 tensura:magicule_overflow",
                "/damage Alice 5");
        assertTrue(out.contains("Blocked 5.0 damage to Alice") && out.contains("Applied 5.0 damage to Bob")
                && out.contains("Applied 5.0 damage to Alice"), out);
    }

    @Test
    void instructionBooksTeachOnlyUnknownArtsAndTheFragmentDeepensOne() {
        SERVER.run("/give Carol jeremis_tensura:returner_magic_instruction_book", "Carol select 1");
        List<String> learned = SERVER.shown("Carol", "Carol use");
        assertTrue(learned.get(0).startsWith("You learned the magic "), learned.toString());
        // Slot 1 empty after one use means the book was used up in teaching.
        assertTrue(SERVER.player("Carol").getInventory().getItem(1).isEmpty());

        List<String> deepened = SERVER.shown("Carol", "/give Carol jeremis_tensura:returner_knowledge_fragment", "Carol use");
        assertTrue(deepened.get(0).matches("Your understanding of .* deepened \\(25 / 100\\)\\."), deepened.toString());

        List<String> manual = SERVER.shown("Carol", "/give Carol jeremis_tensura:returner_battlewill_manual 3",
                "Carol use", "Carol use", "Carol use");
        assertEquals("This book holds no battlewill art you do not already know.", manual.get(manual.size() - 1));
        // Three manuals given and one left: two were used up, and the third, refused because
        // nothing new was left, stays in the slot.
        assertEquals(1, SERVER.player("Carol").getInventory().getItem(1).getCount());
    }

    @Test
    void theHolyWeaponStrikesTheDemonLordTwiceAsHardAndItsSlayerIsRewarded() {
        SERVER.run("/tensura edit skill Dan learn jeremis_tensura:returner", "/kill Dan", "tick 2");
        // The summon output is cut down to the entity id, so Dan can strike that exact Demon Lord.
        String id = SERVER.run("/summon jeremis_tensura:demon_lord").replaceAll("(?s).*with id (\\d+).*", "$1");
        assertTrue(SERVER.run("/damage @e[type=jeremis_tensura:demon_lord,limit=1] 480").contains("Applied 480.0 damage"));
        // 20 health left: the Holy Weapon's 8 x 1.5 kills only when doubled against the Demon Lord.
        assertTrue(SERVER.shown("Dan", "Dan attack " + id)
                .contains("The Demon Lord falls again. A fragment of your Otherworld knowledge returns."));
    }
}
