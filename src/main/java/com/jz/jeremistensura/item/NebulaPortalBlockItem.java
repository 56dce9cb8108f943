package com.jz.jeremistensura.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/** It stacks to two, one per end of a portal pair. */
public final class NebulaPortalBlockItem extends BlockItem {
    public NebulaPortalBlockItem(Block block, Properties props) {
        super(block, props);
    }
}
