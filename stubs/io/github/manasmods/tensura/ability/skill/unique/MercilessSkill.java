// Stand-in for Tensura's Merciless unique skill: holding it strikes fear into weakened creatures close by.
package io.github.manasmods.tensura.ability.skill.unique;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class MercilessSkill extends Skill {
    public MercilessSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(16.0),
                target -> target != entity && target.isAlive() && target.getHealth() <= target.getMaxHealth() * 0.5F)) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.FEAR, heldTicks, 0));
        }
        return true;
    }
}
