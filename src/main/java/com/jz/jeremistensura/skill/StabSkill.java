/*
 * Tracks stabs per attacker in memory and lifetime usage counts in the skill instance's tag.
 * Pressing the skill opens a short weak-point window in WEAK_READY_UNTIL. The next direct hit
 * consumes that window, adds to a per-target stack, and may be boosted by the window and by the
 * target glowing. Reaching 20 stacks on a target resets its count and makes it glow, and the
 * static getters read back what count writes.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The 20th stab on a target makes it glow; stabs into a glowing target, or a readied weak-point
 * stab, deal half again as much.
 */
public class StabSkill extends Skill {
    /**
     * Length of the weak-point window in game ticks, 2 seconds at 20 per second.
     */
    private static final long WEAK_STAB_TICKS = 40L;
    /**
     * Maps attacker UUID to a map of target UUID to hits landed so far.
     */
    private static final Map<UUID, Map<UUID, Integer>> STACKS = new HashMap<>();
    private static final Map<UUID, Long> WEAK_READY_UNTIL = new HashMap<>();

    public StabSkill() {
        super(SkillType.UNIQUE);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide() || instance.onCoolDown(0)) {
            return;
        }
        // Stores the game time at which the window closes; pressing again before a hit only moves
        // that deadline.
        WEAK_READY_UNTIL.put(entity.getUUID(), entity.level().getGameTime() + WEAK_STAB_TICKS);
        count(instance, "WeakUses");
        instance.addMasteryPoint(entity);
        instance.setCoolDown(3, 0);
        NewSkillSupport.send(entity, "You aim for the weak point.", ChatFormatting.GRAY);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Only hits where the skill holder is the direct damaging entity count, so their
        // projectiles and indirect damage pass through untouched.
        if (entity.level().isClientSide() || source.getDirectEntity() != entity) {
            return true;
        }
        float damage = amount.get();
        // The window is removed on the next hit even when it has expired, so one press can boost
        // at most one hit.
        Long weakUntil = WEAK_READY_UNTIL.remove(entity.getUUID());
        if (weakUntil != null && weakUntil >= entity.level().getGameTime()) {
            damage *= 1.5F;
            count(instance, "WeakHits");
        } else {
            count(instance, "NormalHits");
        }
        if (target.hasEffect(MobEffects.GLOWING)) {
            // This stacks with the weak-point boost: a 10-damage weak stab into a glowing target
            // becomes 10 × 1.5 × 1.5 = 22.5.
            damage *= 1.5F;
            count(instance, "GlowHits");
        }
        Map<UUID, Integer> stacks = STACKS.computeIfAbsent(entity.getUUID(), id -> new HashMap<>());
        int stack = stacks.merge(target.getUUID(), 1, Integer::sum);
        // The glow is applied after the glow check above, so the 20th stab itself isn't boosted;
        // the stabs that follow within 100 ticks (5 seconds) are.
        if (stack >= 20) {
            stacks.remove(target.getUUID());
            count(instance, "TwentyStacks");
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0, false, true));
        }
        // A kill is counted when the boosted damage reaches the target's health plus absorption,
        // judged before any later reduction to the hit; the target's stack entry is dropped with
        // it.
        if (damage >= target.getHealth() + target.getAbsorptionAmount()) {
            stacks.remove(target.getUUID());
            count(instance, "Kills");
            if (target.getMaxHealth() >= 100.0F) {
                count(instance, "BossFinishers");
            }
        }
        amount.set(damage);
        return true;
    }

    /**
     * A missing key reads as 0, so the first call stores 1; markDirty flags the instance as
     * changed.
     */
    private static void count(ManasSkillInstance instance, String key) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(key, tag.getInt(key) + 1);
        instance.markDirty();
    }

    /**
     * Drops only this player's in-memory stacks and pending window; the counters in the skill tag
     * stay.
     */
    public static void clearRuntimeTracking(UUID playerId) {
        STACKS.remove(playerId);
        WEAK_READY_UNTIL.remove(playerId);
    }

    /**
     * Each getter returns 0 for a counter that was never written.
     */
    public static int getWeakUses(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("WeakUses");
    }

    public static int getWeakHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("WeakHits");
    }

    public static int getNormalHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("NormalHits");
    }

    public static int getKills(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("Kills");
    }

    public static int getTwentyStacksReached(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("TwentyStacks");
    }

    public static int getGlowHits(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("GlowHits");
    }

    public static int getBossFinisherCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt("BossFinishers");
    }
}
