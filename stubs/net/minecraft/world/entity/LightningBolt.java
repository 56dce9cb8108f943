// Stand-in for Minecraft's LightningBolt: strikes nearby living entities once, then goes away.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private ServerPlayer cause;
    private float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
    public ServerPlayer getCause() { return cause; }

    @Override
    public void tick() {
        super.tick();
        if (!visualOnly && tickCount == 1 && level() != null) {
            // Struck entities only take damage, unlike Minecraft, where thunderHit also sets them
            // on fire and can transform some mobs.
            for (Entity e : level().getEntities(this, getBoundingBox().inflate(3.0), Entity::isAlive)) e.hurt(damageSources().lightningBolt(), damage);
        }
        if (tickCount >= 2) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
