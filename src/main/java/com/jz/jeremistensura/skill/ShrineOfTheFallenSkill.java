/*
 * Switches between two techniques with a sneaking press and casts the chosen one on a non-sneaking
 * release, both on the server only. The choice is stored in the instance tag and also serves as
 * the cooldown mode, so each technique cools down on its own.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Evil Kitchen's evolution: sneak-press picks Dismantle or Cleave (ShrineSelectedMode), releasing casts it. */
public class ShrineOfTheFallenSkill extends Skill {
    public static final int TECHNIQUE_DISMANTLE = 0;
    public static final int TECHNIQUE_CLEAVE = 1;
    private static final String TAG_SELECTED = "ShrineSelectedMode";

    public ShrineOfTheFallenSkill() {
        super(SkillType.ULTIMATE);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide() || !entity.isShiftKeyDown()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // An absent value reads as Dismantle, so the first sneak press picks Cleave.
        int selected = tag.getInt(TAG_SELECTED) == TECHNIQUE_DISMANTLE ? TECHNIQUE_CLEAVE : TECHNIQUE_DISMANTLE;
        tag.putInt(TAG_SELECTED, selected);
        instance.markDirty();
        NewSkillSupport.send(entity, "Technique: " + (selected == TECHNIQUE_CLEAVE ? "Cleave" : "Dismantle"), ChatFormatting.DARK_RED);
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode, int maxHeldTime) {
        // Releasing while sneaking casts nothing, so the selecting press never fires a technique.
        if (entity.level().isClientSide() || entity.isShiftKeyDown()) {
            return;
        }
        int technique = instance.getOrCreateTag().getInt(TAG_SELECTED);
        if (instance.onCoolDown(technique)) {
            return;
        }
        if (technique == TECHNIQUE_CLEAVE) {
            LivingEntity target = NewSkillSupport.target(entity, 16);
            // The magicule check runs only after a target is found, so a miss costs nothing.
            if (target == null || !NewSkillSupport.consumeMagicules(entity, 10_000)) {
                return;
            }
            // A quarter of max health, at least 10: 100 max health takes 25, and 20 takes 10.
            target.hurt(entity.damageSources().mobAttack(entity), Math.max(10.0F, target.getMaxHealth() * 0.25F));
            instance.setCoolDown(10, TECHNIQUE_CLEAVE);
        } else {
            if (!NewSkillSupport.consumeMagicules(entity, 5_000)) {
                return;
            }
            Vec3 look = entity.getLookAngle().normalize();
            // Holding adds 0.5 per tick up to 200 ticks: 60 ticks give 50, and 200 or more give
            // 120.
            float damage = 20.0F + 0.5F * Math.min(holdingTime, 200);
            for (LivingEntity enemy : NewSkillSupport.enemies(entity, 12)) {
                Vec3 to = enemy.position().subtract(entity.position());
                // Hits enemies within 12 blocks and under 60 degrees off the look direction, since
                // the dot product of unit vectors is the cosine; the cost and cooldown apply even
                // if no one is hit.
                if (to.lengthSqr() <= 144.0D && to.normalize().dot(look) > 0.5D) {
                    enemy.hurt(entity.damageSources().mobAttack(entity), damage);
                }
            }
            instance.setCoolDown(5, TECHNIQUE_DISMANTLE);
        }
        instance.addMasteryPoint(entity);
    }
}
