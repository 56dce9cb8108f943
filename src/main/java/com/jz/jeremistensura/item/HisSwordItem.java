package com.jz.jeremistensura.item;

import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/** Its melee hits deal nothing: JeremisTensuraEvents zeroes and cancels them. */
public final class HisSwordItem extends SwordItem {
    public HisSwordItem(Tier tier, Properties props) {
        super(tier, props);
    }
}
