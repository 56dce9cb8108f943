/*
 * A haki field entity with two extra booleans in its synced entity data. They let the client pick
 * the transcendence or slaughter look. It also has plain server-side settings: colour,
 * visual-only, EP, EP multiplier and fear duration. Whoever spawns it sets these through the
 * setters. Every 20 ticks, tick then gives Fear to living entities inside the radius whose scaled
 * max EP is below the field's EP. The GeckoLib hooks supply an instance cache and register no
 * controllers.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A haki field in the mod's own colour and texture (slaughter or transcendence look); the texture flags are synced to clients. */
public class CosmicAuraField extends HakiField implements GeoEntity {
    /**
     * Values set on the server reach clients through entity data, so renderers can read the
     * texture getters.
     */
    private static final EntityDataAccessor<Boolean> DATA_TRANSCENDENCE_TEXTURE = SynchedEntityData.defineId(CosmicAuraField.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SLAUGHTER_TEXTURE = SynchedEntityData.defineId(CosmicAuraField.class, EntityDataSerializers.BOOLEAN);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Opaque white by default. This is a plain field, not entity data, so it is not sent through
     * the synced data.
     */
    private int auraColor = 0xFFFFFFFF;
    private boolean visualOnly;
    /**
     * Fear needs a positive fearDuration, so with the zero default a field frightens nothing until
     * it is configured.
     */
    private double ep;
    private double epDifferenceMultiplier = 1D;
    private int fearDuration;

    public CosmicAuraField(EntityType<? extends CosmicAuraField> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Both flags start false; the super call comes first so the parent's data are defined too.
        builder.define(DATA_TRANSCENDENCE_TEXTURE, false);
        builder.define(DATA_SLAUGHTER_TEXTURE, false);
    }

    public void setAuraColor(int color) {
        this.auraColor = color;
    }

    public void setTranscendenceTexture(boolean transcendence) {
        entityData.set(DATA_TRANSCENDENCE_TEXTURE, transcendence);
    }

    public void setSlaughterTexture(boolean slaughter) {
        entityData.set(DATA_SLAUGHTER_TEXTURE, slaughter);
    }

    public boolean usesTranscendenceTexture() {
        return entityData.get(DATA_TRANSCENDENCE_TEXTURE);
    }

    public boolean usesSlaughterTexture() {
        return entityData.get(DATA_SLAUGHTER_TEXTURE);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void setEp(double ep) {
        this.ep = ep;
    }

    public void setEpDifferenceMultiplier(double multiplier) {
        this.epDifferenceMultiplier = multiplier;
    }

    public void setFearDuration(int ticks) {
        this.fearDuration = ticks;
    }

    /** Once a second, a field that isn't visual-only frightens the weaker creatures inside it. */
    @Override
    public void tick() {
        super.tick();
        // tickCount % 20 limits the fear pass to once a second, on the server only.
        if (level().isClientSide() || isRemoved() || visualOnly || fearDuration <= 0 || tickCount % 20 != 0) {
            return;
        }
        double radius = getRadius();
        // The box search is narrowed to a sphere by the squared-distance test, and the owner is
        // excluded.
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e.isAlive() && !e.getUUID().equals(getOwnerId()) && e.distanceToSqr(this) <= radius * radius)) {
            // Example: field EP 10,000 and multiplier 2; a creature with 4,000 max EP scores 8,000
            // and is frightened, one with 6,000 scores 12,000 and is not.
            if (EnergyHelper.getMaxEP(living) * epDifferenceMultiplier < ep) {
                // Amplifier 0, not ambient, particles visible; the effect is applied again every
                // second while the creature stays inside.
                living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), fearDuration, 0, false, true));
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
