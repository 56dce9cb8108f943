// Stand-in for Minecraft's ConstantValue.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public record ConstantValue(float value) implements NumberProvider {
    public static ConstantValue exactly(float value) { return new ConstantValue(value); }

    /**
     * Minecraft's getFloat takes a LootContext.
     */
    @Override public float getFloat(RandomSource random) { return value; }
}
