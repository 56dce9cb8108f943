/*
 * Tests NPC Incarnations spawned by the admin preset command and by a spawn egg, and the Avatar
 * that the avatar skill forms when its holder respawns. Two helpers scan every live entity in the
 * overworld, either by class or by Incarnation name, so the tests can reach the spawned entities
 * directly. The tests share one server, so a name lookup returns the first live match.
 */
package com.jz.jeremistensura.incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** NPC Incarnations from the admin command and the spawn eggs, and the Avatar that follows its skill's holder. */
class NpcIncarnationTest {
    private static final TestServer SERVER = TestServer.start("Alice", "Bob", "Carol");

    /**
     * Walks every overworld entity and keeps the live ones of the given class.
     */
    private static <T extends Entity> List<T> all(Class<T> type) {
        return StreamSupport.stream(SERVER.host.server.overworld().getAllEntities().spliterator(), false)
                .filter(type::isInstance).map(type::cast).filter(Entity::isAlive).toList();
    }

    /**
     * Throws NoSuchElementException when no live NPC Incarnation has that name.
     */
    private static NpcIncarnationEntity named(String name) {
        return all(NpcIncarnationEntity.class).stream().filter(n -> n.incarnationName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void presetsSpawnShowTheirInfoFightBackAndDie() {
        SERVER.run("/op Alice");
        // An unknown preset name is refused by name.
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin incarnation spawn nobody").contains("Unknown NPC Incarnation preset: nobody"));
        // The coordinates 5 64 5 are checked below against the entity's block X.
        assertTrue(SERVER.shown("Alice", "Alice: /jeremistensura admin incarnation spawn charlie_player 5 64 5")
                .contains("Spawned preset NPC Incarnation Duck912."));
        NpcIncarnationEntity duck = named("Duck912");
        assertEquals(5, duck.blockPosition().getX());
        // Interacting shows an info line; the test checks its start, up to the sponsor field.
        assertTrue(SERVER.shown("Bob", "Bob interact " + duck.getId()).get(0)
                .startsWith("Duck912 | Race: Beastman | Class: WARRIOR | Personality: OPPORTUNIST | EP: 2,000,000 | Sponsor: Goryeo's First Sword"));

        // Not a scenario Incarnation: it leaves Bob alone until he strikes it, then fights him down.
        assertFalse(SERVER.run("tick 100").contains("Bob was slain"));
        SERVER.run("Bob attack " + duck.getId());
        // Once struck, the NPC is allowed 200 ticks to kill Bob.
        assertTrue(SERVER.run("tick 200").contains("Bob was slain by Duck912"));

        // At 0.1 health one hit is enough, and the teleport puts Alice one block away in Z, within
        // reach.
        duck.setHealth(0.1F);
        SERVER.run("/tp Alice " + duck.blockPosition().getX() + " " + duck.blockPosition().getY() + " " + (duck.blockPosition().getZ() + 1));
        SERVER.run("Alice attack " + duck.getId());
        assertFalse(duck.isAlive());
    }

    @Test
    void aSpawnEggSpawnsItsPreset() {
        // Using the defender egg in hand spawns Jeremi3639, which records its preset id.
        SERVER.player("Carol").setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.JEREMI3639_DEFENDER_SPAWN_EGG.get()));
        assertTrue(SERVER.shown("Carol", "Carol use").contains("Spawned NPC Incarnation Jeremi3639."));
        assertEquals("incarnate_alpha_defender", named("Jeremi3639").customPresetId());
    }

    @Test
    void theAvatarFormsAtRespawnAndIsDestroyedOnlyOnceInFiveMinutes() {
        SERVER.run("/tensura edit skill Carol learn jeremis_tensura:avatar");
        // The Avatar forms when Carol respawns after her death, one tick later.
        assertTrue(SERVER.shown("Carol", "/kill Carol", "tick 1").contains("Your Avatar stands beside you."));
        AvatarEntity avatar = all(AvatarEntity.class).get(0);
        assertEquals(SERVER.player("Carol").getUUID(), avatar.ownerId());
        // Destroying the Avatar starts a five-minute wait, so the next respawn forms none and no
        // live Avatar is left.
        assertTrue(SERVER.shown("Carol", "/kill " + avatar.getUUID()).contains("Your Avatar was destroyed. It can form again in five minutes."));
        assertFalse(SERVER.shown("Carol", "/kill Carol", "tick 1").contains("Your Avatar stands beside you."));
        assertTrue(all(AvatarEntity.class).isEmpty());
    }
}
