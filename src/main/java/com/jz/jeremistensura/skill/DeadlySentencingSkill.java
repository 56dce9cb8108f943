/*
 * Pressing this unique skill as a server player hands the player to
 * DeadlySentencingManager.manifestWeapon, then grants a mastery point and marks the skill instance
 * dirty.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Pressed, it manifests its holder's judicial weapon; trials live in {@link DeadlySentencingManager}. */
public class DeadlySentencingSkill extends Skill {
    public DeadlySentencingSkill() {
        super(SkillType.UNIQUE);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        // Only server players act; any other living entity pressing the skill does nothing.
        if (entity instanceof ServerPlayer player) {
            DeadlySentencingManager.manifestWeapon(player);
            instance.addMasteryPoint(player);
            instance.markDirty();
        }
    }
}
