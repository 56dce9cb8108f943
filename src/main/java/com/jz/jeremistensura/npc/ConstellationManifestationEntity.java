/*
 * Iron golem carrying a constellation id synced to clients and saved to NBT, limited to known
 * non-historical constellations with "mass_production_maker" as the fallback. Each AI step first
 * runs boss regeneration. Then, only on the server and only with the persistent
 * JeremisCreativeConstellation flag set, it runs the presentation and targets the nearest
 * non-creative player within 96 blocks. It then chases that target, strikes it every 16 ticks
 * within 5 blocks, and for player targets runs boss combat with a cap of 500 for myth grade and
 * 200 otherwise.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;

public final class ConstellationManifestationEntity extends IronGolem {
    private static final EntityDataAccessor<String> CONSTELLATION_ID =
            SynchedEntityData.defineId(ConstellationManifestationEntity.class, EntityDataSerializers.STRING);

    public ConstellationManifestationEntity(EntityType<? extends ConstellationManifestationEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Default id when nothing has been set.
        builder.define(CONSTELLATION_ID, "mass_production_maker");
    }

    public void setConstellationId(String id) {
        // Accepts an id or a name and stores the canonical id; an unknown or historical
        // constellation stores the default instead.
        String safe = NpcConstellation.byIdOrName(id)
                .filter(value -> value.grade() != NpcConstellation.Grade.HISTORICAL)
                .map(NpcConstellation::id)
                .orElse("mass_production_maker");
        this.entityData.set(CONSTELLATION_ID, safe);
    }

    public String getConstellationId() {
        return this.entityData.get(CONSTELLATION_ID);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Runs before the client and flag checks, so it runs on both sides for every instance.
        ConstellationDamageHelper.tickBossRegeneration(this);
        // A missing flag reads as false, which leaves the golem on its inherited AI only.
        if (level().isClientSide() || !getPersistentData().getBoolean("JeremisCreativeConstellation")) {
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ManifestationManager.tickExternalConstellationPresentation(this, getConstellationId());

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || target.isSpectator()) {
            // If the nearest player is in creative mode the target becomes null; no farther player
            // is tried.
            target = serverLevel.getNearestPlayer(this, 96.0D);
            if (target instanceof ServerPlayer player && player.isCreative()) {
                target = null;
            }
            setTarget(target);
        }
        if (target == null) {
            return;
        }
        // Chases beyond 4.5 blocks but hits up to 5, so between 4.5 and 5 it strikes without
        // closing in.
        if (distanceToSqr(target) > 4.5D * 4.5D) {
            getNavigation().moveTo(target, 1.25D);
        }
        long gameTime = level().getGameTime();
        double base = getPersistentData().getDouble("JeremisCreativeConstellationDamage");
        // A missing damage key reads as 0.0, so damage is never below 1.
        float damage = (float) Math.max(1.0D, base);
        // At most one hit every 16 ticks.
        if (tickCount % 16 == 0 && distanceToSqr(target) <= 5.0D * 5.0D) {
            ConstellationDamageHelper.deal(this, target, damage, true);
        }
        if (target instanceof ServerPlayer player) {
            NpcConstellation selected = NpcConstellation.byIdOrName(getConstellationId()).orElse(null);
            if (selected != null) {
                // The cap passed to boss combat is 500 for myth grade and 200 for every other
                // grade.
                float mythCap = selected.grade() == NpcConstellation.Grade.MYTH ? 500.0F : 200.0F;
                ConstellationBossCombat.tick(this, player, gameTime, mythCap);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved under the skin key; reading it back goes through setConstellationId.
        tag.putString("JeremisConstellationSkin", getConstellationId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("JeremisConstellationSkin")) {
            // Re-validates on load, so an id no longer accepted falls back to the default; an
            // absent key keeps the default.
            setConstellationId(tag.getString("JeremisConstellationSkin"));
        }
    }
}
