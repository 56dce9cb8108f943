// Stand-in for ManasCore's ManasSkillInstance: one learned skill with its mastery, cooldowns, toggle, lifetime and tag.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private final List<Integer> coolDowns = new ArrayList<>();
    private boolean toggled;
    private int removeTime = -1;
    private CompoundTag tag;
    private boolean dirty;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public ResourceLocation getSkillId() {
        return skill == null ? null : skill.getRegistryName();
    }

    public MutableComponent getDisplayName() {
        return skill.getDisplayName();
    }

    public ManasSkillInstance copy() {
        return fromNBT(toNBT());
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public double getMastery() {
        return mastery;
    }

    public void setMastery(double mastery) {
        this.mastery = mastery;
        markDirty();
    }

    public boolean isMastered(LivingEntity entity) {
        return mastery >= skill.getMaxMastery();
    }

    public void addMasteryPoint(LivingEntity entity) {
        boolean before = isMastered(entity);
        skill.addMasteryPoint(this, entity);
        markDirty();
        if (!before && isMastered(entity)) skill.onSkillMastered(this, entity);
    }

    private void ensureModes(int mode) {
        while (coolDowns.size() <= mode) coolDowns.add(0);
    }

    public int getCoolDown(int mode) {
        return mode >= 0 && mode < coolDowns.size() ? coolDowns.get(mode) : 0;
    }

    public boolean onCoolDown(int mode) {
        return getCoolDown(mode) > 0;
    }

    public void setCoolDown(int coolDown, int mode) {
        if (mode < 0) return;
        ensureModes(mode);
        coolDowns.set(mode, Math.max(0, coolDown));
        markDirty();
    }

    public void setCoolDowns(int coolDown) {
        ensureModes(Math.max(1, skill.getModes(this)) - 1);
        for (int i = 0; i < coolDowns.size(); i++) coolDowns.set(i, Math.max(0, coolDown));
        markDirty();
    }

    public List<Integer> getCooldownList() {
        return coolDowns;
    }

    public void setCoolDownList(List<Integer> list) {
        coolDowns.clear();
        if (list != null) for (Integer value : list) coolDowns.add(value == null ? 0 : value);
        markDirty();
    }

    public void decreaseCoolDowns(LivingEntity entity) {
        for (int mode = 0; mode < coolDowns.size(); mode++) {
            int current = coolDowns.get(mode);
            if (current <= 0) continue;
            Changeable<Integer> next = Changeable.of(current - 1);
            if (SkillEvents.SKILL_UPDATE_COOLDOWN.invoker().updateCooldown(this, entity, mode, current, next).isFalse()) continue;
            coolDowns.set(mode, next.isEmpty() ? current - 1 : Math.max(0, next.get()));
            markDirty();
        }
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        markDirty();
    }

    public boolean canBeToggled(LivingEntity entity) {
        return skill.canBeToggled(this, entity);
    }

    public void onToggleOn(LivingEntity entity) {
        skill.onToggleOn(this, entity);
    }

    public void onToggleOff(LivingEntity entity) {
        skill.onToggleOff(this, entity);
    }

    public boolean isTemporarySkill() {
        return removeTime >= 0;
    }

    public void setRemoveTime(int removeTime) {
        this.removeTime = removeTime;
        markDirty();
    }

    public boolean decreaseRemoveTime() {
        if (removeTime < 0) return false;
        if (removeTime > 0) removeTime--;
        return removeTime == 0;
    }

    /** This stand-in grants no skill through another. */
    public boolean isSubInstance() {
        return false;
    }

    public boolean canTick(LivingEntity entity) {
        return skill.canTick(this, entity);
    }

    public void onTick(LivingEntity entity) {
        skill.onTick(this, entity);
    }

    public boolean canInteractSkill(LivingEntity entity) {
        return skill.canInteractSkill(this, entity);
    }

    public int getModes() {
        return skill.getModes(this);
    }

    public int getMaxHeldTime(LivingEntity entity) {
        return skill.getMaxHeldTime(this, entity);
    }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) {
        skill.onPressed(this, entity, keyNumber, mode);
    }

    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) {
        return skill.onHeld(this, entity, heldTicks, mode);
    }

    public void onRelease(LivingEntity entity, int heldTicks, int mode, int maxHeldTime) {
        skill.onRelease(this, entity, heldTicks, mode, maxHeldTime);
    }

    public void onLearnSkill(LivingEntity entity) {
        skill.onLearnSkill(this, entity);
    }

    public void onForgetSkill(LivingEntity entity) {
        skill.onForgetSkill(this, entity);
    }

    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return skill.onDamageEntity(this, entity, target, source, amount);
    }

    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return skill.onTakenDamage(this, entity, source, amount);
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

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        if (id != null) nbt.putString("skill", id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CoolDownList", coolDowns.stream().mapToInt(Integer::intValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        coolDowns.clear();
        for (int value : nbt.getIntArray("CoolDownList")) coolDowns.add(value);
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        tag = nbt.contains("tag", Tag.TAG_COMPOUND) ? nbt.getCompound("tag").copy() : null;
    }

    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        if (nbt == null) return null;
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    @Override
    public String toString() {
        return "ManasSkillInstance[" + getSkillId() + ", mastery=" + mastery + "]";
    }
}
