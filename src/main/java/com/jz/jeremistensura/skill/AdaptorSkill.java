/*
 * Scales damage the holder takes on the server by how often they have already taken that kind of
 * damage. Each kind is keyed by the damage source's message id. The counts live in a compound
 * under Adaptation in the skill instance's tag. The removal helper forgets Survivor and every
 * learned skill whose id path contains "resistance".
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Survivor's evolution, replacing it and its resistances: each repeat of a damage kind hurts 5% less, down to half. */
public class AdaptorSkill extends Skill {
    private static final String TAG_ADAPTATION = "Adaptation";

    public AdaptorSkill() {
        super(SkillType.UNIQUE);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }
        // The compound is written back after being changed below, so a newly created empty one
        // ends up stored.
        CompoundTag adaptation = instance.getOrCreateTag().getCompound(TAG_ADAPTATION);
        String kind = source.getMsgId();
        int taken = adaptation.getInt(kind);
        // Example: with 3 earlier hits of this kind the factor is 0.85; with 10 or more it bottoms
        // out at 0.5; the first hit is unchanged.
        amount.set(amount.get() * (1.0F - Math.min(0.5F, 0.05F * taken)));
        // The count goes up after scaling, so the current hit is scaled by the earlier hits only.
        adaptation.putInt(kind, taken + 1);
        instance.getOrCreateTag().put(TAG_ADAPTATION, adaptation);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        return true;
    }

    public static void removeSurvivorAndResistances(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Ids are gathered first and forgotten afterwards, so the learned-skill collection is not
        // changed while it is being iterated.
        List<ResourceLocation> resistances = new ArrayList<>();
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            // Matches by path text alone, whatever the namespace.
            if (id != null && id.getPath().contains("resistance")) {
                resistances.add(id);
            }
        }
        skills.forgetSkill(UniqueSkills.SURVIVOR.get());
        resistances.forEach(skills::forgetSkill);
        skills.markDirty();
    }
}
