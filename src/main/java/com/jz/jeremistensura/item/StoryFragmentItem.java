package com.jz.jeremistensura.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Fragments themselves live in the player's story data; breaking the block harvests them. */
public final class StoryFragmentItem extends Item {
    public StoryFragmentItem() {
        super(new Item.Properties().rarity(Rarity.RARE));
    }
}
