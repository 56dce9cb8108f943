/*
 * Counts a player's sword swings and sword kills in their persistent entity data under a nested
 * tag. It awards mastery every hundred swings and on every kill. onDamageEntity reads the swing
 * count back to scale damage dealt while a sword is held, and onCharacterReset wipes the counts.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.SwordItem;

/** Every hundred sword swings add 1% to sword hits (up to 30%), kept per character. */
public class SwordRepetitionSkill extends Skill {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisSwordRepetition";

    public SwordRepetitionSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Empty unless a sword is in the main hand and the player has the skill, so neither count
     * moves otherwise.
     */
    private static Optional<ManasSkillInstance> repetition(ServerPlayer player) {
        if (!(player.getMainHandItem().getItem() instanceof SwordItem)) {
            return Optional.empty();
        }
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.SWORD_REPETITION.get());
    }

    private static CompoundTag data(LivingEntity entity) {
        return entity.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(DATA);
    }

    /**
     * getCompound hands back a detached empty tag when a key is absent, so both levels are put
     * back after the write or a first count would be lost. Returns the new total.
     */
    private static int add(ServerPlayer player, String key) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        CompoundTag data = persisted.getCompound(DATA);
        int value = data.getInt(key) + 1;
        data.putInt(key, value);
        persisted.put(DATA, data);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        return value;
    }

    public static void recordSwordUse(ServerPlayer player) {
        repetition(player).ifPresent(instance -> {
            // Mastery is awarded on every hundredth swing: the 100th, the 200th and so on.
            if (add(player, "Uses") % 100 == 0) {
                instance.addMasteryPoint(player);
            }
        });
    }

    public static void recordSwordKill(ServerPlayer player, LivingEntity victim, DamageSource source) {
        // Only kills where the player is the direct damaging entity count, and never the player's
        // own death.
        if (source.getDirectEntity() != player || victim == player) {
            return;
        }
        repetition(player).ifPresent(instance -> {
            add(player, "Kills");
            instance.addMasteryPoint(player);
        });
    }

    public static void onCharacterReset(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.remove(DATA);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!entity.level().isClientSide() && entity.getMainHandItem().getItem() instanceof SwordItem) {
            // Integer division makes the bonus step by whole hundreds: 2,450 swings give 24, so
            // damage is multiplied by 1.24, and from 3,000 swings on it stays at 1.30.
            amount.set(amount.get() * (1.0F + Math.min(0.3F, 0.01F * (data(entity).getInt("Uses") / 100))));
        }
        return true;
    }
}
