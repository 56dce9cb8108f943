/*
 * Defines an ultimate-tier skill with eight cyclable modes whose effects all live in
 * SlaughterSkillManager, so this class only maps game hooks onto manager calls. The tick, press,
 * hold, release and damage hooks act only on the server. Killing Intent is the one hold-driven
 * mode: pressing it does nothing, holding calls holdKillingIntent and releasing calls
 * releaseKillingIntent. Forgetting the skill ends concealment and clears owner modifiers before
 * the base class handles removal.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class SandalphonLordOfSlaughterSkill extends Skill {
    /**
     * Mode indices run contiguously from 0 to 7, matching the count of 8 in getModes; nextMode's
     * wrap-around and getModeId's switch both rely on this range.
     */
    public static final int MODE_EXISTENCE_CONCEALMENT = 0;
    public static final int MODE_ERASER = 1;
    public static final int MODE_NECROSIS = 2;
    public static final int MODE_KILLING_INTENT = 3;
    public static final int MODE_DEATH_MARK = 4;
    public static final int MODE_SURE_HIT = 5;
    public static final int MODE_BLOOD_ERASURE = 6;
    public static final int MODE_LAST_NAME = 7;

    public SandalphonLordOfSlaughterSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/sandalphon_lord_of_slaughter.png");
    }

    /**
     * Acquiring the skill and using any of its modes cost no magicules.
     */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0D;
    }

    @Override
    public int getMaxMastery() {
        return 2000;
    }

    /**
     * Fixed at 8 for every instance, so it must stay in step with the MODE_ constants.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    /**
     * Steps one mode forward or back and wraps at both ends, e.g. current 7 forward gives 8, which
     * becomes 0, and current 0 in reverse gives -1, which becomes 7.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = getModes(instance);
        int next = reverse ? currentMode - 1 : currentMode + 1;
        if (next < 0) next = modes - 1;
        if (next >= modes) next = 0;
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_EXISTENCE_CONCEALMENT -> "sandalphon_lord_of_slaughter.existence_concealment";
            case MODE_ERASER -> "sandalphon_lord_of_slaughter.eraser";
            case MODE_NECROSIS -> "sandalphon_lord_of_slaughter.necrosis";
            case MODE_KILLING_INTENT -> "sandalphon_lord_of_slaughter.killing_intent";
            case MODE_DEATH_MARK -> "sandalphon_lord_of_slaughter.death_mark";
            case MODE_SURE_HIT -> "sandalphon_lord_of_slaughter.sure_hit_of_assassination";
            case MODE_BLOOD_ERASURE -> "sandalphon_lord_of_slaughter.blood_erasure";
            case MODE_LAST_NAME -> "sandalphon_lord_of_slaughter.the_last_name_in_the_ledger";
            // Any index outside 0–7 falls back to the base class id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Caps a hold at 72000 ticks, an hour at 20 ticks per second, which bounds how long Killing
     * Intent can be held.
     */
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        return 72000;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the manager's per-tick owner logic on the server every tick, since canTick always
        // returns true.
        if (!entity.level().isClientSide()) SlaughterSkillManager.tickOwner(entity, instance, true);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Unlike the other hooks this has no client-side check; concealment is ended first, then
        // owner modifiers are cleared, and only then does the base class forget the skill.
        SlaughterSkillManager.endExistenceConcealment(entity, instance, true);
        SlaughterSkillManager.clearOwnerModifiers(entity, true);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_EXISTENCE_CONCEALMENT -> SlaughterSkillManager.toggleExistenceConcealment(entity, instance);
            case MODE_ERASER -> SlaughterSkillManager.useEraser(entity, instance);
            case MODE_NECROSIS -> SlaughterSkillManager.useNecrosis(entity, instance);
            // Pressing does nothing here because this mode is driven entirely by onHeld and
            // onRelease.
            case MODE_KILLING_INTENT -> {
            }
            case MODE_DEATH_MARK -> SlaughterSkillManager.useDeathMark(entity, instance);
            case MODE_SURE_HIT -> SlaughterSkillManager.useSureHit(entity, instance);
            case MODE_BLOOD_ERASURE -> SlaughterSkillManager.useBloodErasure(entity, instance);
            case MODE_LAST_NAME -> SlaughterSkillManager.useLastNameInLedger(entity, instance);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // On the client and for every mode other than Killing Intent the hold result is always
        // true; only Killing Intent takes its result from the manager.
        if (entity.level().isClientSide()) return true;
        if (mode != MODE_KILLING_INTENT) return true;
        return SlaughterSkillManager.holdKillingIntent(entity, instance, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        // Release matters only for Killing Intent, mirroring onHeld.
        if (entity.level().isClientSide() || mode != MODE_KILLING_INTENT) return;
        SlaughterSkillManager.releaseKillingIntent(entity, instance);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> finalAmount) {
        if (!user.level().isClientSide()) {
            // Replaces the outgoing damage amount with the manager's adjusted value on the server;
            // the client leaves it unchanged.
            finalAmount.set(SlaughterSkillManager.modifyOutgoingDamage(user, target, source, finalAmount.get(), instance, true));
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> finalAmount) {
        if (!entity.level().isClientSide()) {
            // Incoming damage is adjusted the same way, through modifyIncomingDamage on the
            // server.
            finalAmount.set(SlaughterSkillManager.modifyIncomingDamage(entity, source, finalAmount.get(), instance, true));
        }
        return true;
    }
}
