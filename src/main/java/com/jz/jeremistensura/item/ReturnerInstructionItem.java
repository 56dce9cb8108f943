/*
 * Instruction book that teaches the server-side reader one random skill of its kind that they
 * lack. On each use it scans the whole ManasCore skill registry and keeps skills that match the
 * kind and have no entry in the player's storage. It picks one uniformly, learns it and marks the
 * storage dirty. An empty candidate list fails and keeps the book. teaches is shared with
 * ReturnerKnowledgeFragmentItem.
 */
package com.jz.jeremistensura.item;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/** Teaches one random magic or battlewill art the reader does not know yet. */
public final class ReturnerInstructionItem extends Item {
    public enum Kind { MAGIC, BATTLEWILL }

    private final Kind kind;

    public ReturnerInstructionItem(Kind kind) {
        super(new Item.Properties().stacksTo(16).rarity(Rarity.RARE));
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * MAGIC accepts Magic skills, and every other kind accepts Battlewill skills. The method is
     * package-private so the fragment item can reuse the same test.
     */
    static boolean teaches(Kind kind, ManasSkill skill) {
        return kind == Kind.MAGIC ? skill instanceof Magic : skill instanceof Battlewill;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.consume(stack);
        SkillStorage storage = SkillAPI.getSkillsFrom(server);
        List<ManasSkill> unknown = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            // An empty result from getSkill means the player has not learned that skill, so only
            // unlearned skills become candidates.
            if (skill != null && teaches(kind, skill) && storage.getSkill(skill).isEmpty()) unknown.add(skill);
        }
        // Noun used in both messages, for example "battlewill art".
        String what = kind == Kind.MAGIC ? "magic" : "battlewill art";
        if (unknown.isEmpty()) {
            server.sendSystemMessage(Component.literal("This book holds no " + what + " you do not already know.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResultHolder.fail(stack);
        }
        // nextInt(size) gives each candidate an equal chance; the list is non-empty here.
        ManasSkill learned = unknown.get(server.getRandom().nextInt(unknown.size()));
        storage.learnSkill(learned);
        // Marks the storage changed after the skill is learned, so the new skill is recorded with
        // it.
        storage.markDirty();
        // Creative players keep the book.
        if (!server.getAbilities().instabuild) stack.shrink(1);
        server.sendSystemMessage(Component.literal("You learned the " + what + " " + learned.getName().getString() + ".")
                .withStyle(ChatFormatting.GREEN));
        return InteractionResultHolder.success(stack);
    }
}
