package com.jz.jeremistensura.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * A shard of a Story. Story fragments themselves are kept in each player's story data; breaking a
 * story fragment block harvests them.
 */
public final class StoryFragmentItem extends Item {
    public StoryFragmentItem() {
        super(new Item.Properties().rarity(Rarity.RARE));
    }
}
