// Stand-in for Tensura's TensuraSkillEvents: learning progress and skill plunder, as Architectury-style events.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface TensuraSkillEvents {
    Event<SkillLearning> SKILL_LEARNING = EventFactory.createEventResult();
    Event<SkillPlunder> SKILL_PLUNDER = EventFactory.createEventResult();

    @FunctionalInterface
    interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, int mode, double requirement, Changeable<Double> progress);
    }

    @FunctionalInterface
    interface SkillPlunder {
        EventResult plunder(LivingEntity victim, Entity plunderer, boolean canSteal, Changeable<ManasSkill> skill);
    }
}
