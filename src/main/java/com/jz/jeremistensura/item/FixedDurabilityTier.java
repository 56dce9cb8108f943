/*
 * Tier that replaces only the durability of a base tier: getUses returns the count fixed at
 * construction, and every other property is read from the base tier on each call.
 */
package com.jz.jeremistensura.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public final class FixedDurabilityTier implements Tier {
    private final Tier base;
    /**
     * Stored as given with no range check, so a zero or negative count passes through unchanged.
     */
    private final int uses;

    public FixedDurabilityTier(Tier base, int uses) {
        this.base = base;
        this.uses = uses;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return base.getSpeed();
    }

    @Override
    public float getAttackDamageBonus() {
        return base.getAttackDamageBonus();
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return base.getIncorrectBlocksForDrops();
    }

    @Override
    public int getEnchantmentValue() {
        return base.getEnchantmentValue();
    }

    @Override
    public Ingredient getRepairIngredient() {
        return base.getRepairIngredient();
    }
}
