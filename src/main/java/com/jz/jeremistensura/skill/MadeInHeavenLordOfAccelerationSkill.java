/*
 * Ultimate skill with three modes: Acceleration starts a staged boost, Time Must Flow tries to
 * break a weaker time stop, and Velocity dashes 50 blocks. Acceleration only sets the active flag
 * and resets the stage in the instance tag; onTick then, while the skill is toggled and the flag
 * is set, raises the stage, refreshes speed and haste and reports the world-time multiplier once
 * per second. Turning the toggle off lets the next tick clear both tag values. Each mode uses the
 * cooldown slot equal to its mode number.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** While accelerating, its stage grows every 10 s up to 10; world time runs at 2x + stage / 5. */
public class MadeInHeavenLordOfAccelerationSkill extends Skill {
    public static final int MODE_ACCELERATION = 0;
    public static final int MODE_TIME_MUST_FLOW = 1;
    public static final int MODE_VELOCITY = 2;

    /**
     * Protected, so subclasses read and write the same tag entries.
     */
    protected static final String TAG_ACTIVE = "MadeInHeavenActive";
    protected static final String TAG_STAGE = "MadeInHeavenStage";
    static final int MAX_STAGE = 10;

    public MadeInHeavenLordOfAccelerationSkill() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/made_in_heaven_lord_of_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 2_000_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATION -> "made_in_heaven.acceleration";
            case MODE_TIME_MUST_FLOW -> "made_in_heaven.time_must_flow";
            case MODE_VELOCITY -> "made_in_heaven.velocity";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ACCELERATION -> 500_000;
            case MODE_TIME_MUST_FLOW -> 50_000;
            case MODE_VELOCITY -> 50_000;
            default -> 0;
        };
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Both conditions are needed: the toggle alone does nothing until Acceleration has
        // succeeded and set the flag.
        if (instance.isToggled() && tag.getBoolean(TAG_ACTIVE)) {
            int stage = tag.getInt(TAG_STAGE);
            // The stage rises on game times divisible by 200, so the first step can come less than
            // 10 s after activation; after ten such ticks it stays at 10.
            if (entity.level().getGameTime() % 200L == 0L && stage < MAX_STAGE) {
                stage++;
                tag.putInt(TAG_STAGE, stage);
                instance.markDirty();
            }
            // Effects last 10 ticks and are reapplied every tick, so they fade half a second after
            // acceleration ends. The speed amplifier 1 + stage / 5 is 1 at stages 0-4, 2 at 5-9
            // and 3 at 10.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 1 + stage / 5, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 10, 1, false, true));
            if (entity.tickCount % 20 == 0) {
                TemporalAuthorityHelper.sendAction(entity, "Made in Heaven Stage: " + stage + "/" + MAX_STAGE + " | World time: " + worldTimeMultiplier(stage) + "x", ChatFormatting.AQUA);
            }
        } else if (tag.getBoolean(TAG_ACTIVE) || tag.getInt(TAG_STAGE) != 0) {
            tag.putBoolean(TAG_ACTIVE, false);
            tag.putInt(TAG_STAGE, 0);
            instance.markDirty();
        }
    }

    static int worldTimeMultiplier(int stage) {
        // Integer division: stages 0-4 give 2, 5-9 give 3, and 10 gives 4.
        return 2 + stage / 5;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(mode)) {
            return;
        }
        switch (mode) {
            case MODE_ACCELERATION -> {
                TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 50, 2, false);
                // A failed clash costs a 60-tick cooldown instead of the 600 that a success sets.
                if (!clash.success) {
                    TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
                    instance.setCoolDown(60, MODE_ACCELERATION);
                    return;
                }
                CompoundTag tag = instance.getOrCreateTag();
                tag.putBoolean(TAG_ACTIVE, true);
                // Each successful activation restarts the stage at 0.
                tag.putInt(TAG_STAGE, 0);
                instance.markDirty();
                instance.addMasteryPoint(entity);
                instance.setCoolDown(600, MODE_ACCELERATION);
                TemporalAuthorityHelper.sendAction(entity, "Acceleration began. World time rises from 2x to 4x while toggled on.", ChatFormatting.AQUA);
            }
            case MODE_TIME_MUST_FLOW -> {
                boolean resisted = TemporalAuthorityHelper.resistStasis(entity, 2);
                // Mastery and the cooldown apply whether or not a time stop was broken.
                instance.addMasteryPoint(entity);
                instance.setCoolDown(20, MODE_TIME_MUST_FLOW);
                TemporalAuthorityHelper.sendAction(entity, resisted ? "Time Must Flow broke a weaker Time Stop." : "No weaker Time Stop was affecting you.", ChatFormatting.LIGHT_PURPLE);
            }
            case MODE_VELOCITY -> {
                TemporalAuthorityHelper.dashForward(entity, 50);
                instance.addMasteryPoint(entity);
                instance.setCoolDown(20, MODE_VELOCITY);
                TemporalAuthorityHelper.sendAction(entity, "Velocity crossed 50 blocks in an instant.", ChatFormatting.AQUA);
            }
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        return true;
    }
}
