/*
 * An intrinsic skill whose effects come from static damage hooks. Normal outgoing hits gain 10%
 * per cosmic grade level. Spiritual damage gains 15% per level. Both go through auraLevel, which
 * needs a server-player attacker holding Constellation Aura or Demon King Aura. It gives 0 when
 * the victim is a player whom Transcendence lets ignore that grade.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Constellation or Demon King Aura: hits gain per cosmic grade level unless Transcendence outranks it. */
public class CosmicAuraSkill extends Skill {
    public CosmicAuraSkill() {
        super(SkillType.INTRINSIC);
    }

    public static float modifyOutgoingDamage(LivingEntity victim, DamageSource source, float amount) {
        int level = auraLevel(source.getEntity(), victim);
        // Example: grade level 3 returns amount × 1.3.
        return level > 0 ? amount * (1.0F + 0.10F * level) : amount;
    }

    public static void modifySpiritualDamage(LivingEntity victim, Entity attacker, float originalAmount, float resistance, Changeable<Float> amount) {
        // An absent or empty value has nothing to scale.
        if (amount == null || amount.isEmpty()) {
            return;
        }
        int level = auraLevel(attacker, victim);
        if (level > 0) {
            // Example: grade level 2 multiplies the value by 1.3.
            amount.set(amount.get() * (1.0F + 0.15F * level));
        }
    }

    /** Cosmic grade level of an aura-holding attacker against this victim, 0 when none applies. */
    private static int auraLevel(Entity attacker, LivingEntity victim) {
        // Non-player attackers and self-hits get no bonus.
        if (!(attacker instanceof ServerPlayer holder) || holder == victim) {
            return 0;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(holder);
        if (skills.getSkill(ModSkills.CONSTELLATION_AURA.get()).isEmpty()
                && skills.getSkill(ModSkills.DEMON_KING_AURA.get()).isEmpty()) {
            return 0;
        }
        CosmicAwakeningManager.Grade grade = CosmicAwakeningManager.grade(holder);
        // Only a player victim can be exempt through Transcendence.
        if (victim instanceof ServerPlayer target && TranscendenceManager.ignoresCosmicAura(target, grade)) {
            return 0;
        }
        return grade.level();
    }
}
