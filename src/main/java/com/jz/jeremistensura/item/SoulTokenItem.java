package com.jz.jeremistensura.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * A soul token: a fire-proof keepsake of a soul, kept like the soul container beside it.
 */
public final class SoulTokenItem extends Item {
    public SoulTokenItem() {
        super(new Item.Properties().fireResistant().rarity(Rarity.RARE));
    }
}
