// Stand-in for ManasCore's race storage: the one race an entity has; setRace fires SET_RACE and runs the race hooks.
package io.github.manasmods.manascore.race.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceEvents;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class RaceStorage {
    private LivingEntity owner;
    private ManasRaceInstance race;
    private boolean dirty;
    private boolean takenAnew;

    public RaceStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    public Optional<ManasRaceInstance> getRace() {
        return Optional.ofNullable(race);
    }

    public boolean setRace(ManasRace race, boolean evolution, Component message) {
        return setRace(race, evolution, false, message);
    }

    /** reset: the character is starting over. */
    public boolean setRace(ManasRace race, boolean evolution, boolean reset, Component message) {
        return setRace(race, evolution, reset, reset, message);
    }

    /** anew: the character takes the race afresh (a reset, or Tensura's set without evolution), as with a first race. */
    public boolean setRace(ManasRace race, boolean evolution, boolean reset, boolean anew, Component message) {
        if (race == null) return false;
        ManasRaceInstance previous = this.race;
        ManasRaceInstance next = race.createDefaultInstance();
        Changeable<Boolean> resetting = Changeable.of(reset);
        Changeable<Component> text = Changeable.of(message);
        if (RaceEvents.SET_RACE.invoker().set(previous, owner, next, evolution, resetting, text).isFalse()) return false;
        if (previous != null) {
            if (evolution) previous.onRaceEvolution(owner, next);
            if (owner != null) previous.getRace().removeAttributeModifiers(owner);
        }
        this.race = next;
        if (owner != null) {
            race.addAttributeModifiers(owner);
            takenAnew = anew || previous == null;
            try {
                next.onRaceSet(owner);
            } finally {
                takenAnew = false;
            }
            if (text.isPresent()) owner.sendSystemMessage(text.get());
        }
        markDirty();
        return true;
    }

    /** While a race is being set: whether it is taken anew, so its energy is rolled rather than kept. */
    public boolean isTakenAnew() {
        return takenAnew;
    }

    public void tick() {
        if (race != null && owner != null && race.canTick(owner)) race.onTick(owner);
    }

    public float onHurt(DamageSource source, float amount) {
        if (race == null || owner == null) return amount;
        Changeable<Float> value = Changeable.of(amount);
        race.onHurt(owner, source, value);
        return value.isEmpty() ? 0F : value.get();
    }

    public void markDirty() {
        dirty = true;
        if (race != null) race.markDirty();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public CompoundTag save() {
        return race == null ? new CompoundTag() : race.toNBT();
    }

    /** Without the hooks of a race change. */
    public void load(CompoundTag tag) {
        race = ManasRaceInstance.fromNBT(tag);
        if (race != null && owner != null) race.getRace().addAttributeModifiers(owner);
    }
}
