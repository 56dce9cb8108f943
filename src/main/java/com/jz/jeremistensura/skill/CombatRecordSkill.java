/*
 * Learns from the holder's deaths. recordDeath adds one to a per-entity-type count in the first
 * learned instance's Records compound. onTakenDamage reads the count for the attacker's type and
 * cuts the hit by 10% per recorded death, capped at half. Records are kept per entity type, so
 * every creature of a recorded type benefits the holder.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Hits from kinds of beings that killed the holder are 10% weaker per such death, down to half. */
public class CombatRecordSkill extends Skill {
    private static final String TAG_RECORDS = "Records";

    public CombatRecordSkill() {
        super(SkillType.UNIQUE);
    }

    public static void recordDeath(ServerPlayer player, LivingEntity killer) {
        // The registry id is the key, so all creatures of the same type share one count.
        ResourceLocation kind = BuiltInRegistries.ENTITY_TYPE.getKey(killer.getType());
        // A self-kill is not recorded.
        if (kind == null || killer == player) {
            return;
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkill() instanceof CombatRecordSkill) {
                CompoundTag records = instance.getOrCreateTag().getCompound(TAG_RECORDS);
                // Example: a second death to the same type raises its count from 1 to 2.
                records.putInt(kind.toString(), records.getInt(kind.toString()) + 1);
                instance.getOrCreateTag().put(TAG_RECORDS, records);
                instance.markDirty();
                NewSkillSupport.send(player, "Combat Record: how " + killer.getName().getString() + " fought you is recorded.", ChatFormatting.AQUA);
                // Only the first matching instance is updated.
                return;
            }
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Only hits with a living causing entity are scaled; environmental damage passes through
        // unchanged.
        if (!entity.level().isClientSide() && source.getEntity() instanceof LivingEntity attacker) {
            ResourceLocation kind = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType());
            int recorded = kind == null ? 0 : instance.getOrCreateTag().getCompound(TAG_RECORDS).getInt(kind.toString());
            // Example: 2 recorded deaths give a factor of 0.8; 5 or more give 0.5.
            amount.set(amount.get() * (1.0F - Math.min(0.5F, 0.1F * recorded)));
        }
        return true;
    }
}
