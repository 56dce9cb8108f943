// Stand-in for ManasCore's ManasRaceInstance: an entity's race with its tag, handing the hooks on to the race.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private CompoundTag tag;
    private boolean dirty;

    public ManasRaceInstance(ManasRace race) {
        this.race = race;
    }

    public ManasRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return race == null ? null : race.getRegistryName();
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
    }

    public boolean canTick(LivingEntity entity) {
        return race.canTick(this, entity);
    }

    public void onTick(LivingEntity entity) {
        race.onTick(this, entity);
    }

    public void onRaceSet(LivingEntity entity) {
        race.onRaceSet(this, entity);
    }

    public void onRaceEvolution(LivingEntity entity, ManasRaceInstance newInstance) {
        race.onRaceEvolution(this, entity, newInstance);
    }

    public void onActivateAbility(LivingEntity entity) {
        race.onActivateAbility(this, entity);
    }

    public boolean onHurt(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return race.onHurt(this, entity, source, amount);
    }

    public List<ManasRace> getNextEvolutions(LivingEntity entity) {
        return race.getNextEvolutions(this, entity);
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getRaceId();
        if (id != null) nbt.putString("race", id.toString());
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public static ManasRaceInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = nbt == null ? null : ResourceLocation.tryParse(nbt.getString("race"));
        ManasRace race = id == null ? null : RaceAPI.getRaceRegistry().get(id);
        if (race == null) return null;
        ManasRaceInstance instance = race.createDefaultInstance();
        if (nbt.contains("tag", Tag.TAG_COMPOUND)) instance.tag = nbt.getCompound("tag").copy();
        return instance;
    }
}
