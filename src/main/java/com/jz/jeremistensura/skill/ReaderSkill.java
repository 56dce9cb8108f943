/*
 * Keeps a per-instance tally of kills by entity type and turns it into a damage multiplier.
 * recordKill adds to the tally on whichever instance it is given, such as the Reader or The Oldest
 * Dream instance that getReaderLike finds. readBonus turns one type's count into a bonus.
 * onDamageEntity applies that bonus on the server and grants mastery when the boosted hit reaches
 * the target's remaining health.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hits on kinds the holder has killed deal 5% more per kill, up to 50%; The Oldest Dream reads alike. */
public class ReaderSkill extends Skill {
    /**
     * Key of a compound in the instance tag that maps each entity type id, as a string, to how
     * many of that type were killed.
     */
    private static final String TAG_READ = "ReadEntities";

    public ReaderSkill() {
        super(SkillType.UNIQUE);
    }

    /** The holder's Reader, or else their The Oldest Dream. */
    public static Optional<ManasSkillInstance> getReaderLike(Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> reader = skills.getSkill(ModSkills.READER.get());
        return reader.isPresent() ? reader : skills.getSkill(ModSkills.THE_OLDEST_DREAM.get());
    }

    public static void recordKill(ManasSkillInstance reader, LivingEntity victim) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (reader == null || type == null) {
            return;
        }
        // getCompound hands back a new empty compound when the key is missing, so the put below is
        // what stores the first count.
        CompoundTag read = reader.getOrCreateTag().getCompound(TAG_READ);
        read.putInt(type.toString(), read.getInt(type.toString()) + 1);
        reader.getOrCreateTag().put(TAG_READ, read);
        reader.markDirty();
    }

    static float readBonus(ManasSkillInstance reader, LivingEntity target) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (type == null) {
            return 0.0F;
        }
        // 5% per kill, capped: 3 kills give 0.15, and 10 or more give 0.5.
        return Math.min(0.5F, 0.05F * reader.getOrCreateTag().getCompound(TAG_READ).getInt(type.toString()));
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide()) {
            float bonus = readBonus(instance, target);
            amount.set(amount.get() * (1.0F + bonus));
            // Mastery comes only from a hit the bonus touched that is at least the target's health
            // plus absorption; e.g. 10 damage with a 0.15 bonus becomes 11.5, enough for an
            // 11-health target.
            if (bonus > 0.0F && amount.get() >= target.getHealth() + target.getAbsorptionAmount()) {
                instance.addMasteryPoint(entity);
                instance.markDirty();
            }
        }
        return true;
    }
}
