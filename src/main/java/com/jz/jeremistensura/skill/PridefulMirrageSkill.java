/*
 * Toggled skill that, on the server, rolls 1 to 20 for each hit the holder takes while it is on
 * and changes the damage through the Changeable amount. A 20 zeroes the damage and bumps a counter
 * in the instance tag, which getNaturalTwentyCount reads.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** A toggled mirage drawing every eye; each hit taken rolls a d20: 20 makes it an illusion, 15 to 19 halve it. */
public class PridefulMirrageSkill extends Skill {
    private static final String TAG_NATURAL_TWENTIES = "NaturalTwenties";

    public PridefulMirrageSkill() {
        super(SkillType.UNIQUE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide() || !instance.isToggled()) {
            return true;
        }
        // nextInt(20) gives 0-19, so the roll is 1-20: one chance in 20 of a 20 and five in 20 of
        // halving.
        int roll = 1 + entity.getRandom().nextInt(20);
        // Every roll earns mastery, even one that leaves the damage unchanged.
        instance.addMasteryPoint(entity);
        instance.markDirty();
        if (roll == 20) {
            amount.set(0.0F);
            instance.getOrCreateTag().putInt(TAG_NATURAL_TWENTIES, getNaturalTwentyCount(instance) + 1);
            instance.markDirty();
            NewSkillSupport.send(entity, "Natural twenty: the blow strikes only a mirage.", ChatFormatting.LIGHT_PURPLE);
        } else if (roll >= 15) {
            amount.set(amount.get() * 0.5F);
        }
        return true;
    }

    public static int getNaturalTwentyCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_NATURAL_TWENTIES);
    }
}
