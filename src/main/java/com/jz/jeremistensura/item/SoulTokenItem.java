/*
 * Fire-resistant rare item with no use behavior of its own, stacking to the default limit.
 */
package com.jz.jeremistensura.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

public final class SoulTokenItem extends Item {
    public SoulTokenItem() {
        super(new Item.Properties().fireResistant().rarity(Rarity.RARE));
    }
}
