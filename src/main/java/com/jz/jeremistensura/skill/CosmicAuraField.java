package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A haki field in the mod's own colour and texture (slaughter or transcendence look). */
public class CosmicAuraField extends HakiField implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private int auraColor = 0xFFFFFFFF;
    private boolean transcendenceTexture;
    private boolean slaughterTexture;
    private boolean visualOnly;
    private double ep;
    private double epDifferenceMultiplier = 1D;
    private int fearDuration;

    public CosmicAuraField(EntityType<? extends CosmicAuraField> type, Level level) {
        super(type, level);
    }

    public void setAuraColor(int color) {
        this.auraColor = color;
    }

    public void setTranscendenceTexture(boolean transcendence) {
        this.transcendenceTexture = transcendence;
    }

    public void setSlaughterTexture(boolean slaughter) {
        this.slaughterTexture = slaughter;
    }

    public boolean usesTranscendenceTexture() {
        return transcendenceTexture;
    }

    public boolean usesSlaughterTexture() {
        return slaughterTexture;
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
        if (level().isClientSide() || isRemoved() || visualOnly || fearDuration <= 0 || tickCount % 20 != 0) {
            return;
        }
        double radius = getRadius();
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e.isAlive() && !e.getUUID().equals(getOwnerId()) && e.distanceToSqr(this) <= radius * radius)) {
            if (EnergyHelper.getMaxEP(living) * epDifferenceMultiplier < ep) {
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
