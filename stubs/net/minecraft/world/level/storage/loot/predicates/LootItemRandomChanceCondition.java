// Stand-in for Minecraft's LootItemRandomChanceCondition.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.util.RandomSource;

/**
 * Unlike Minecraft, whose condition tests a LootContext, this stub takes a RandomSource.
 */
public record LootItemRandomChanceCondition(float probability) implements LootItemCondition {
    @Override public boolean test(RandomSource random) { return random.nextFloat() < probability; }

    public static LootItemCondition.Builder randomChance(float probability) { return () -> new LootItemRandomChanceCondition(probability); }
}
