// Stand-in for ManasCore's RaceEvents: the Architectury-style event a race change fires.
package io.github.manasmods.manascore.race.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public interface RaceEvents {
    Event<SetRaceEvent> SET_RACE = EventFactory.createEventResult();

    @FunctionalInterface
    interface SetRaceEvent {
        EventResult set(ManasRaceInstance previous, LivingEntity entity, ManasRaceInstance next, boolean evolution, Changeable<Boolean> reset, Changeable<Component> message);
    }
}
