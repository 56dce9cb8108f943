package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Breaking the Sky Swordsmanship cuts raise the hit by exactly what the target's Resistance takes off. */
public final class ShatterCutManager {
    private ShatterCutManager() {
    }

    public static void applyResistanceBypass(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || event.getSource().getDirectEntity() != attacker
                || SkillAPI.getSkillsFrom(attacker).getSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).isEmpty()) {
            return;
        }
        MobEffectInstance resistance = event.getEntity().getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance == null) {
            return;
        }
        // Resistance takes 20% per level; five levels or more take everything and can't be undone.
        float kept = 1.0F - 0.2F * (resistance.getAmplifier() + 1);
        if (kept > 0.0F) {
            event.setAmount(event.getAmount() / kept);
        }
    }
}
