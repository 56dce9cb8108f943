/*
 * Manifests a Constellation boss from a spawn egg and follows it over time: within 101 ticks it
 * kills Alice, lowers her spiritual health and moves its stored next-special tick forward. After
 * Alice hits it, its health stays at the damaged value for 290 ticks and by 320 has regained 2.5%
 * of its maximum, capped at the maximum.
 */
package com.jz.jeremistensura.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.jz.jeremistensura.TestServer;
import com.jz.jeremistensura.registry.ModItems;

import io.github.manasmods.tensura.storage.TensuraStorages;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** A Constellation's spawn egg manifests a boss that hunts players, then heals once left alone. */
class ConstellationManifestationTest {
    private static final TestServer SERVER = TestServer.start("Alice");

    @Test
    void theEggsManifestationStrikesSpirituallyRecordsHitsAndRegenerates() {
        SERVER.player("Alice").setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MASS_PRODUCTION_MAKER_SPAWN_EGG.get()));
        assertTrue(SERVER.shown("Alice", "Alice use").contains("Manifested Mass Production Maker."));
        // Takes the first manifestation found in the overworld; with one player and one egg it is
        // expected to be the only one.
        ConstellationManifestationEntity boss = StreamSupport.stream(SERVER.host.server.overworld().getAllEntities().spliterator(), false)
                .filter(ConstellationManifestationEntity.class::isInstance).map(ConstellationManifestationEntity.class::cast)
                .findFirst().orElseThrow();
        float max = boss.getMaxHealth();
        assertEquals(max, boss.getHealth());

        // It hunts Alice with spiritual melee, and its special strike comes every 100 ticks (Narrative).
        long special = boss.getPersistentData().getLong("JeremisConstellationNextSpecial");
        double spirit = TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getSpiritualHealth();
        String out = SERVER.run("tick 101");
        assertTrue(out.contains("Alice was slain by Mass Production Maker"), out);
        // Alice's spiritual health is compared with the value read before the ticks.
        assertTrue(TensuraStorages.getExistenceFrom(SERVER.player("Alice")).getSpiritualHealth() < spirit);
        assertTrue(boss.getPersistentData().getLong("JeremisConstellationNextSpecial") > special);

        SERVER.run("Alice attack " + boss.getId());
        float hurt = boss.getHealth();
        assertTrue(hurt < max);
        SERVER.run("tick 290");
        // 290 ticks after the hit, health has not changed, so no regeneration has happened yet.
        assertEquals(hurt, boss.getHealth());
        SERVER.run("tick 30");
        // 30 ticks later one heal has landed: hurt plus 2.5% of max, capped at max; e.g. max 400
        // hurt to 300 becomes 310.
        assertEquals(Math.min(max, hurt + max * 0.025F), boss.getHealth(), 1e-3);
    }
}
