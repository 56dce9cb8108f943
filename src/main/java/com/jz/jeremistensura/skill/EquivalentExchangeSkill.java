/*
 * Converts the main-hand stack into magicules on a button press, capped by the room left below the
 * player's maximum, and keeps a per-item tally in the skill instance's tag. The free room is
 * computed first, and the number of items taken is then derived from the magicules actually
 * gained, so a nearly full pool uses only part of the stack. getDistinctExchangeCount reads back
 * how many different item ids that tally holds.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Trades the held stack for magicules (100 per item) and remembers every kind of item exchanged. */
public class EquivalentExchangeSkill extends Skill {
    private static final String TAG_EXCHANGED = "ExchangedItems";
    private static final double MAGICULES_PER_ITEM = 100.0D;

    public EquivalentExchangeSkill() {
        super(SkillType.UNIQUE);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        // Works on the server only, for players only, and not while cooldown slot 0 is running.
        if (entity.level().isClientSide() || !(entity instanceof Player player) || instance.onCoolDown(0)) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            NewSkillSupport.send(player, "Hold something to exchange.", ChatFormatting.GRAY);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Gain is the lesser of the stack's full worth and the free room, and is never negative: 5
        // items with 150 room give min(500, 150) = 150.
        double gained = Math.min(held.getCount() * MAGICULES_PER_ITEM,
                Math.max(0.0D, EnergyHelper.getMaxMagicule(player) - existence.getMagicule()));
        // Items taken are rounded up, so the 150 above takes ceil(1.5) = 2 items; a full pool
        // gives 0 and stops here.
        int count = (int) Math.ceil(gained / MAGICULES_PER_ITEM);
        if (count <= 0) {
            NewSkillSupport.send(player, "Your magicules are already full.", ChatFormatting.GRAY);
            return;
        }
        existence.setMagicule(existence.getMagicule() + gained);
        existence.markDirty();
        String item = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // getCompound returns a fresh empty tag when the key is absent, so the put below is what
        // stores a first tally.
        CompoundTag exchanged = instance.getOrCreateTag().getCompound(TAG_EXCHANGED);
        exchanged.putInt(item, exchanged.getInt(item) + count);
        instance.getOrCreateTag().put(TAG_EXCHANGED, exchanged);
        held.shrink(count);
        player.setItemInHand(InteractionHand.MAIN_HAND, held.isEmpty() ? ItemStack.EMPTY : held);
        instance.addMasteryPoint(player);
        instance.setCoolDown(5, 0);
        instance.markDirty();
        NewSkillSupport.send(player, "Exchanged " + count + " " + item + " for " + Math.round(gained) + " magicules.", ChatFormatting.AQUA);
    }

    public static int getDistinctExchangeCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getCompound(TAG_EXCHANGED).getAllKeys().size();
    }
}
