// Stand-in for Minecraft's Marker.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Marker, tick is not overridden to do nothing.
 */
public class Marker extends Entity {
    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { data = tag.getCompound("data"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.put("data", data.copy()); }
}
