package com.jz.jeremistensura.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;

/**
 * His Sword. Its melee hits deal nothing: JeremisTensuraEvents zeroes and cancels them.
 */
public final class HisSwordItem extends SwordItem {
    public HisSwordItem(Tier tier, Properties props) {
        super(tier, props);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Its blade harms no one.").withStyle(ChatFormatting.GRAY));
    }
}
