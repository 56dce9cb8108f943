// Stand-in for Tensura's TensuraEntityEvents: awakening, energy-attribute, spiritual-damage and movement events.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.Vec3;

public interface TensuraEntityEvents {
    Event<Awakening> AWAKENING_EVENT = EventFactory.createEventResult();
    Event<AttributeBaseChange> ATTRIBUTE_BASE_CHANGE_EVENT = EventFactory.createEventResult();
    Event<SpiritualHurt> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult();
    Event<ForceMovement> FORCE_MOVEMENT_EVENT = EventFactory.createEventResult();
    Event<InstantTransmission> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult();
    Event<DimensionTravel> DIMENSION_TRAVEL_EVENT = EventFactory.createEventResult();

    @FunctionalInterface
    interface Awakening {
        EventResult awaken(LivingEntity entity, Changeable<Boolean> hero);
    }

    @FunctionalInterface
    interface AttributeBaseChange {
        EventResult change(LivingEntity entity, AttributeInstance attribute, double oldValue, double newValue);
    }

    @FunctionalInterface
    interface SpiritualHurt {
        EventResult hurt(LivingEntity victim, Entity attacker, float originalAmount, float resistance, Changeable<Float> amount, Changeable<DamageSource> source);
    }

    @FunctionalInterface
    interface ForceMovement {
        EventResult move(Entity moving, Entity cause, ManasSkill skill, Changeable<Vec3> movement);
    }

    @FunctionalInterface
    interface InstantTransmission {
        EventResult transmit(Entity moving, Entity warper, Vec3 destination, boolean transmission);
    }

    @FunctionalInterface
    interface DimensionTravel {
        EventResult travel(Entity moving, Entity warper, ServerLevel destination);
    }
}
