/*
 * Defines a unique skill with three modes whose gameplay is handed to SlaughterSkillManager:
 * upkeep each tick, mode actions on press, hold and release, and rewriting of damage dealt and
 * taken. Every hook returns early on the client, so state changes happen only on the server. Modes
 * 1 and 2 act on press, while mode 0 acts while held and again on release. Forgetting the skill
 * clears the owner's modifiers before the parent's forget handling runs.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ManslaughterSkill extends Skill {
    public static final int MODE_MURDEROUS_HAKI = 0;
    public static final int MODE_MARK_FOR_SLAUGHTER = 1;
    public static final int MODE_BLOOD_RUSH = 2;

    public ManslaughterSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/manslaughter.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100_000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode costs zero magicules, so no mode is gated by the user's magicule reserve
        // here.
        return 0;
    }

    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Cycles through the modes with wraparound in both directions. With 3 modes, moving forward
     * from 2 gives 3, which wraps to 0; moving in reverse from 0 gives -1, which wraps to 2.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = this.getModes(instance);
        int next = reverse ? currentMode - 1 : currentMode + 1;
        if (next < 0) {
            next = modes - 1;
        }
        if (next >= modes) {
            next = 0;
        }
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MURDEROUS_HAKI -> "manslaughter.murderous_haki";
            case MODE_MARK_FOR_SLAUGHTER -> "manslaughter.mark_for_slaughter";
            case MODE_BLOOD_RUSH -> "manslaughter.blood_rush";
            // Any mode outside 0 to 2 falls back to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // Mode 0 is the only mode with hold logic, so this cap matters only for Murderous Haki.
        return 72_000;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        SlaughterSkillManager.tickOwner(entity, instance, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers are cleared before the parent forgets the skill; without this call the
        // manager's modifiers could stay on the entity after the skill is gone.
        SlaughterSkillManager.clearOwnerModifiers(entity, false);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }

        // Mode 0 does nothing on press; it is driven by onHeld and onRelease instead.
        if (mode == MODE_MARK_FOR_SLAUGHTER) {
            SlaughterSkillManager.useMarkForSlaughter(entity, instance);
        } else if (mode == MODE_BLOOD_RUSH) {
            SlaughterSkillManager.useBloodRush(entity, instance);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide()) {
            // The client and non-haki modes return true without acting; only mode 0 on the server
            // lets the manager decide the return value.
            return true;
        }

        if (mode != MODE_MURDEROUS_HAKI) {
            return true;
        }
        return SlaughterSkillManager.holdMurderousHaki(entity, instance, holdingTime);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode, int maxHeldTime) {
        if (entity.level().isClientSide()) {
            return;
        }

        if (mode == MODE_MURDEROUS_HAKI) {
            SlaughterSkillManager.releaseMurderousHaki(entity, instance);
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide()) {
            // Replaces the pending outgoing damage with the manager's result. On the client the
            // amount is left unchanged, and the hook returns true either way.
            amount.set(SlaughterSkillManager.modifyOutgoingDamage(entity, target, source, amount.get(), instance, false));
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide()) {
            // Same pattern as outgoing damage, applied to damage the user receives.
            amount.set(SlaughterSkillManager.modifyIncomingDamage(entity, source, amount.get(), instance, false));
        }
        return true;
    }
}
