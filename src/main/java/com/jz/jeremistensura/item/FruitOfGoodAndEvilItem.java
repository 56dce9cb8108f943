/*
 * Fruit that only an awakened player may eat. On the server it first checks
 * CosmicAwakeningManager.isAwakened, then leaves the side switch and any use of the stack to
 * consumeFruit. Players who have not awakened get a red message and a failed use, and the client
 * side returns consume without checking.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Switches an awakened Constellation or Demon King to the other side. */
public final class FruitOfGoodAndEvilItem extends Item {
    public FruitOfGoodAndEvilItem() {
        super(new Item.Properties().stacksTo(16).fireResistant().rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            if (!CosmicAwakeningManager.isAwakened(server)) {
                server.sendSystemMessage(Component.literal("Only an awakened Constellation or Demon King can eat this fruit.")
                        .withStyle(ChatFormatting.RED));
                return InteractionResultHolder.fail(stack);
            }
            // On success, the hand is read again rather than reusing the earlier reference,
            // because consumeFruit may change what the hand holds.
            return CosmicAwakeningManager.consumeFruit(server, hand)
                    ? InteractionResultHolder.success(player.getItemInHand(hand)) : InteractionResultHolder.fail(stack);
        }
        // Client side only; the server call decides the outcome.
        return InteractionResultHolder.consume(stack);
    }
}
