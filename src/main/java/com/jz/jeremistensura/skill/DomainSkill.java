/*
 * One unique skill class serves both Domain variants. On the server, a player's press passes the
 * advanced flag to DomainManager.open.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.domain.DomainManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The Empty or the Advanced Domain, learnt when DomainManager unlocks it; pressed, it opens the Domain. */
public class DomainSkill extends Skill {
    /**
     * Fixed per registered instance; it selects which Domain DomainManager opens.
     */
    private final boolean advanced;

    public DomainSkill(boolean advanced) {
        super(SkillType.UNIQUE);
        this.advanced = advanced;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (!entity.level().isClientSide() && entity instanceof ServerPlayer player) {
            DomainManager.open(player, advanced);
        }
    }
}
