package com.jz.jeremistensura.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * A soul token: a fire-proof keepsake of a soul, kept like the soul container beside it.
 */
public final class SoulTokenItem extends Item {
    public SoulTokenItem() {
        super(new Item.Properties().fireResistant().rarity(Rarity.RARE));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("A token of a soul.").withStyle(ChatFormatting.GRAY));
    }
}
