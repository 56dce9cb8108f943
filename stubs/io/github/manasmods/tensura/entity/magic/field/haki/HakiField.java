// Stand-in for Tensura's HakiField: an aura field entity that follows its owner while the haki is kept up.
package io.github.manasmods.tensura.entity.magic.field.haki;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HakiField extends Entity {
    public enum HakiVariant { DEFAULT, HERO, DEMON_LORD }

    /** Ticks a field lasts after the last getHaki call that kept it up. */
    private static final int LINGER_TICKS = 20;

    private String fieldId = "";
    private HakiVariant variant = HakiVariant.DEFAULT;
    private double radius;
    private double damage;
    private int effectDuration;
    private float scale = 1F;
    private UUID ownerId;
    private ManasSkill skill;
    private ManasSkillInstance skillInstance;
    private int mode;
    private long keptUntil;

    public HakiField(EntityType<? extends HakiField> type, Level level) {
        super(type, level);
    }

    public static HakiField getHaki(EntityType<? extends HakiField> type, String id, HakiVariant variant, double radius, double damage,
                                    int effectDuration, float scale, Vec3 pos, LivingEntity owner, ManasSkillInstance instance, ManasSkill skill, int mode) {
        Level level = owner.level();
        HakiField field = level.getEntitiesOfClass(HakiField.class, owner.getBoundingBox().inflate(Math.max(64.0, radius * 2)),
                f -> !f.isRemoved() && id.equals(f.fieldId) && owner.getUUID().equals(f.ownerId)).stream().findFirst().orElse(null);
        boolean fresh = field == null;
        if (fresh) {
            field = type.create(level);
            if (field == null) return null;
            field.fieldId = id;
            field.ownerId = owner.getUUID();
        }
        field.variant = variant;
        field.radius = radius;
        field.damage = damage;
        field.effectDuration = effectDuration;
        field.scale = scale;
        field.skill = skill;
        field.skillInstance = instance;
        field.mode = mode;
        field.keptUntil = level.getGameTime() + LINGER_TICKS;
        field.setPos(pos);
        if (fresh) level.addFreshEntity(field);
        return field;
    }

    public double getRadius() { return radius; }
    public UUID getOwnerId() { return ownerId; }
    public ManasSkill getSkill() { return skill; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (level().getGameTime() > keptUntil) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fieldId = tag.getString("FieldId");
        radius = tag.getDouble("Radius");
        if (tag.hasUUID("Owner")) ownerId = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("FieldId", fieldId);
        tag.putDouble("Radius", radius);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
    }
}
