/*
 * Guidebook whose use prints a fixed list of numbered help pages into the user's chat. createStack
 * builds a single book from the registered item for code that hands it out. Messages are sent only
 * on the server, and the book is never shrunk, so it can be read again and again.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Given once on first login; using it reads its pages into chat. */
public final class GuidebookItem extends Item {
    /**
     * Pages in reading order; each becomes one chat line numbered from 1, so reordering them
     * renumbers the output.
     */
    private static final List<String> PAGES = List.of(
            "Welcome to the Star Stream. Open your player terminal with /jeremistensura; /jeremistensura help lists every command.",
            "Scenarios: /jeremistensura scenario opens your inbox, /jeremistensura scenario catalog shows every kind, and World Scenarios are joined with /jeremistensura scenario global accept.",
            "Races: the Player race earns Levels from EP and invests them from the terminal's Player Stats page. Dokkaebi and Ocean Spirits evolve from its Race Evolution page.",
            "Cosmic Awakening: with enough Stories and EP you may awaken as a Constellation or a Demon King. A Fruit of Good and Evil changes sides afterwards.",
            "Paid Service: many systems wait until an operator begins it with /jeremistensura admin startpaidservice.");

    public GuidebookItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    public static ItemStack createStack() {
        // Requires ModItems.GUIDEBOOK to be registered before the call.
        return new ItemStack(ModItems.GUIDEBOOK.get());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sent from the server only, so each page reaches chat once per use.
        if (!level.isClientSide()) {
            player.sendSystemMessage(Component.literal("Jeremi's Tensura Guidebook").withStyle(ChatFormatting.GOLD));
            for (int i = 0; i < PAGES.size(); i++) {
                player.sendSystemMessage(Component.literal((i + 1) + ". " + PAGES.get(i)).withStyle(ChatFormatting.GRAY));
            }
        }
        // Reports success on the client and consume on the server, while the stack is left
        // untouched.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
