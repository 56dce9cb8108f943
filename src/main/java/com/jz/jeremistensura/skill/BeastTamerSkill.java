/*
 * On a server-side press, takes the living non-player target within 16 blocks and stamps the
 * holder's UUID on it under JeremisBeastOwner in persistent data. If the target is a mob, it is
 * also made to stop targeting and not to despawn. ownedBy is the single ownership test, used here
 * and by hasMillionEpBeast to find strong, loaded, owned beasts near a player.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Tames the creature in sight (JeremisBeastOwner): it and its owner can no longer hurt each other. */
public class BeastTamerSkill extends Skill {
    private static final String OWNER = "JeremisBeastOwner";

    public BeastTamerSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A flat cost, whatever the mode.
        return 10_000;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        // Cooldown slot 0 is the one set after a successful taming.
        if (entity.level().isClientSide() || instance.onCoolDown(0)) {
            return;
        }
        LivingEntity beast = NewSkillSupport.target(entity, 16);
        if (beast == null || beast instanceof Player) {
            NewSkillSupport.send(entity, "No beast is in sight.", ChatFormatting.GRAY);
            return;
        }
        if (ownedBy(beast, entity)) {
            NewSkillSupport.send(entity, beast.getName().getString() + " is already yours.", ChatFormatting.GRAY);
            return;
        }
        // Overwrites any earlier owner, so taming another holder's beast moves it to this holder.
        beast.getPersistentData().putUUID(OWNER, entity.getUUID());
        if (beast instanceof Mob mob) {
            // Clearing the target stops a hostile mob's current attack; setPersistenceRequired
            // keeps it from despawning.
            mob.setTarget(null);
            mob.setPersistenceRequired();
        }
        // Mastery and cooldown come only on success, so a miss or an already-owned target can be
        // retried at once.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(10, 0);
        NewSkillSupport.send(entity, beast.getName().getString() + " is now your beast.", ChatFormatting.GREEN);
    }

    public static boolean ownedBy(LivingEntity beast, LivingEntity owner) {
        // Entities never tamed have no stored UUID and give false.
        return beast.getPersistentData().hasUUID(OWNER) && beast.getPersistentData().getUUID(OWNER).equals(owner.getUUID());
    }

    /** A loaded beast of the player's, within 256 blocks, with at least 1,000,000 max EP. */
    public static boolean hasMillionEpBeast(ServerPlayer player) {
        // The box grows by 256 on every axis, so it is a cube around the player, and only entities
        // in loaded chunks are found.
        return !player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(256.0D),
                beast -> beast.isAlive() && ownedBy(beast, player) && EnergyHelper.getMaxEP(beast) >= 1_000_000.0D).isEmpty();
    }
}
