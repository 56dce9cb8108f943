// Stand-in for ManasCore's SkillStorage: the skills one entity has learned; learns, forgets, ticks and presses them.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class SkillStorage {
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private LivingEntity owner;
    private boolean dirty;
    private int ticks;

    public SkillStorage(LivingEntity owner) {
        this.owner = owner;
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
    }

    /** A snapshot, so callers may learn or forget while they walk it. */
    public Collection<ManasSkillInstance> getLearnedSkills() {
        return new ArrayList<>(skills.values());
    }

    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return skill == null ? Optional.empty() : getSkill(skill.getRegistryName());
    }

    public boolean learnSkill(ManasSkill skill) {
        return skill != null && learnSkill(skill.createDefaultInstance(), null);
    }

    public boolean learnSkill(ManasSkill skill, Component message) {
        return skill != null && learnSkill(skill.createDefaultInstance(), message);
    }

    public boolean learnSkill(ManasSkillInstance instance) {
        return learnSkill(instance, null);
    }

    public boolean learnSkill(ManasSkillInstance instance, Component message) {
        if (instance == null || instance.getSkillId() == null || skills.containsKey(instance.getSkillId())) return false;
        Changeable<Component> text = Changeable.of(message);
        if (SkillEvents.LEARN_SKILL.invoker().learn(instance, owner, text).isFalse()) return false;
        skills.put(instance.getSkillId(), instance);
        instance.markDirty();
        instance.onLearnSkill(owner);
        if (owner != null && text.isPresent()) owner.sendSystemMessage(text.get());
        markDirty();
        return true;
    }

    public void forgetSkill(ResourceLocation id) {
        forgetSkill(id, null);
    }

    public void forgetSkill(ManasSkill skill) {
        if (skill != null) forgetSkill(skill.getRegistryName(), null);
    }

    public void forgetSkill(ManasSkill skill, Component message) {
        if (skill != null) forgetSkill(skill.getRegistryName(), message);
    }

    public void forgetSkill(ManasSkillInstance instance) {
        if (instance != null) forgetSkill(instance.getSkillId(), null);
    }

    public void forgetSkill(ResourceLocation id, Component message) {
        ManasSkillInstance instance = id == null ? null : skills.get(id);
        if (instance == null) return;
        Changeable<Component> text = Changeable.of(message);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, text).isFalse()) return;
        skills.remove(id);
        instance.onForgetSkill(owner);
        if (owner != null && text.isPresent()) owner.sendSystemMessage(text.get());
        markDirty();
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void resetDirty() {
        dirty = false;
        skills.values().forEach(ManasSkillInstance::resetDirty);
    }

    public void tick() {
        if (owner == null) return;
        ticks++;
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (skills.get(instance.getSkillId()) != instance) continue;
            if (instance.canTick(owner)) instance.onTick(owner);
            if (ticks % 20 == 0) instance.decreaseCoolDowns(owner);
            if (instance.decreaseRemoveTime()) forgetSkill(instance.getSkillId(), null);
        }
    }

    private boolean activate(ManasSkillInstance instance, int heldTicks, int mode) {
        Changeable<ManasSkillInstance> selected = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(selected, owner, heldTicks, mode).isFalse()) return false;
        return selected.get() == instance && instance.canInteractSkill(owner);
    }

    public void handleSkillPress(ManasSkillInstance instance, int mode) {
        if (!activate(instance, 0, mode)) return;
        if (!instance.getSkill().onActivation(instance, owner, mode)) return;
        instance.onPressed(owner, 0, mode);
        markDirty();
    }

    public void handleSkillToggle(ManasSkillInstance instance) {
        if (!instance.canBeToggled(owner)) return;
        if (instance.isToggled()) {
            instance.setToggled(false);
            instance.onToggleOff(owner);
        } else {
            instance.setToggled(true);
            instance.onToggleOn(owner);
        }
        markDirty();
    }

    public boolean handleSkillHeldTick(ManasSkillInstance instance, int heldTicks, int mode) {
        if (!activate(instance, heldTicks, mode)) return false;
        boolean goOn = instance.onHeld(owner, heldTicks, mode);
        markDirty();
        return goOn;
    }

    public void handleSkillRelease(ManasSkillInstance instance, int heldTicks, int mode) {
        instance.onRelease(owner, heldTicks, mode, instance.getMaxHeldTime(owner));
        markDirty();
    }

    public float onDamageEntity(LivingEntity target, DamageSource source, float amount) {
        Changeable<Float> value = Changeable.of(amount);
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!instance.onDamageEntity(owner, target, source, value)) break;
        }
        return value.isEmpty() ? 0F : value.get();
    }

    public float onTakenDamage(DamageSource source, float amount) {
        Changeable<Float> value = Changeable.of(amount);
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!instance.onTakenDamage(owner, source, value)) break;
        }
        return value.isEmpty() ? 0F : value.get();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        skills.values().forEach(instance -> list.add(instance.toNBT()));
        tag.put("skills", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        skills.clear();
        ListTag list = tag.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance != null) skills.put(instance.getSkillId(), instance);
        }
    }

}
