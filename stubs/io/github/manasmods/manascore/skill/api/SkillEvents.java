// Stand-in for ManasCore's SkillEvents: the Architectury-style events skill storages fire.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    Event<LearnSkillEvent> LEARN_SKILL = EventFactory.createEventResult();
    Event<RemoveSkillEvent> REMOVE_SKILL = EventFactory.createEventResult();
    Event<ActivateSkillEvent> ACTIVATE_SKILL = EventFactory.createEventResult();
    Event<UpdateCooldownEvent> SKILL_UPDATE_COOLDOWN = EventFactory.createEventResult();

    @FunctionalInterface
    interface LearnSkillEvent {
        EventResult learn(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> message);
    }

    @FunctionalInterface
    interface RemoveSkillEvent {
        EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> message);
    }

    @FunctionalInterface
    interface ActivateSkillEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> instance, LivingEntity owner, int heldTicks, int mode);
    }

    @FunctionalInterface
    interface UpdateCooldownEvent {
        EventResult updateCooldown(ManasSkillInstance instance, LivingEntity owner, int mode, int currentCooldown, Changeable<Integer> nextCooldown);
    }
}
