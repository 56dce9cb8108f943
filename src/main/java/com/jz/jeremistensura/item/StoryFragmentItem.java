package com.jz.jeremistensura.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * A shard of a Story. Story fragments themselves are kept in each player's story data; breaking a
 * story fragment block harvests them.
 */
public final class StoryFragmentItem extends Item {
    public StoryFragmentItem() {
        super(new Item.Properties().rarity(Rarity.RARE));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("A shard of a Story.").withStyle(ChatFormatting.GRAY));
    }
}
