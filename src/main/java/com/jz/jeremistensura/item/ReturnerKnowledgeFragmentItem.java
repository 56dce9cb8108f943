/*
 * Fragment that raises the mastery of one random learned magic or battlewill skill that is not yet
 * mastered. It filters the player's learned skills with ReturnerInstructionItem.teaches for either
 * kind and picks one uniformly. It adds a quarter of that skill's maximum mastery, capped at the
 * maximum, and marks the storage dirty. With no candidates it fails and keeps the fragment.
 */
package com.jz.jeremistensura.item;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;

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

/** Deepens one random unmastered magic or battlewill art by a quarter of its maximum mastery. */
public final class ReturnerKnowledgeFragmentItem extends Item {
    public ReturnerKnowledgeFragmentItem() {
        super(new Item.Properties().stacksTo(64).rarity(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.consume(stack);
        SkillStorage storage = SkillAPI.getSkillsFrom(server);
        List<ManasSkillInstance> candidates = new ArrayList<>();
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            // Either kind qualifies; mastered skills are skipped, so the fragment is never spent
            // on a skill it cannot raise.
            if ((ReturnerInstructionItem.teaches(ReturnerInstructionItem.Kind.MAGIC, instance.getSkill())
                    || ReturnerInstructionItem.teaches(ReturnerInstructionItem.Kind.BATTLEWILL, instance.getSkill()))
                    && !instance.isMastered(server)) {
                candidates.add(instance);
            }
        }
        if (candidates.isEmpty()) {
            server.sendSystemMessage(Component.literal("You know no unmastered magic or battlewill art to deepen.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResultHolder.fail(stack);
        }
        ManasSkillInstance chosen = candidates.get(server.getRandom().nextInt(candidates.size()));
        double max = chosen.getSkill().getMaxMastery();
        // Adds 25% of the maximum, capped at the maximum. With a maximum of 100, a mastery of 10
        // becomes 35, and 90 becomes 100 rather than 115.
        chosen.setMastery(Math.min(max, chosen.getMastery() + max * 0.25D));
        storage.markDirty();
        if (!server.getAbilities().instabuild) stack.shrink(1);
        // Both values are rounded for display only; the stored mastery keeps its fraction, for
        // example 18.75 shows as 19.
        server.sendSystemMessage(Component.literal("Your understanding of " + chosen.getSkill().getName().getString()
                + " deepened (" + Math.round(chosen.getMastery()) + " / " + Math.round(max) + ").").withStyle(ChatFormatting.GREEN));
        return InteractionResultHolder.success(stack);
    }
}
