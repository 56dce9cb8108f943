/*
 * Single-use seal that ends a player's NPC sponsor contract on the server. It reads the sponsor
 * before severing, because the sponsor's name is needed for the message afterwards. A missing
 * sponsor and a failed sever give the same red message and keep the seal. On success it marks the
 * player as previously sponsored, takes the seal outside creative and announces the severance.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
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

/** Breaks the NPC sponsor contract; the player counts as previously sponsored from then on. */
public final class SponsorSeveranceSealItem extends Item {
    public SponsorSeveranceSealItem() {
        super(new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.consume(stack);
        NpcConstellation sponsor = NpcSponsorManager.sponsor(server).orElse(null);
        // Thanks to short-circuiting, sever runs only when a sponsor exists.
        if (sponsor == null || !NpcSponsorManager.sever(server)) {
            server.sendSystemMessage(Component.literal("You have no sponsor contract to sever.").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        // Marked only after a successful sever, never on a failed attempt.
        CosmicAwakeningManager.markPreviousSponsor(server);
        // Creative players keep the seal.
        if (!server.getAbilities().instabuild) stack.shrink(1);
        server.sendSystemMessage(Component.literal("[Star Stream] Your contract with '" + sponsor.displayName()
                + "' was severed.").withStyle(ChatFormatting.DARK_PURPLE));
        return InteractionResultHolder.success(stack);
    }
}
