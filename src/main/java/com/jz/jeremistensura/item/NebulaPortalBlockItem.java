package com.jz.jeremistensura.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * Places the Nebula portal block. It stacks to two, one per end of a portal pair.
 */
public final class NebulaPortalBlockItem extends BlockItem {
    public NebulaPortalBlockItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Place two to link a Nebula portal.").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
