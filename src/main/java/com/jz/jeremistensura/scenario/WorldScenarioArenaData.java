/*
 * Keeps one rectangle of x/z bounds and a flag saying whether it is set, in the overworld's saved
 * data. get loads the single instance or creates an empty one. setArea puts the corners in order
 * and marks the data dirty. clearArea drops only the flag. save and load write and read the five
 * fields under fixed keys, so the area survives restarts.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** The overworld area an administrator set aside for World Scenario bosses, kept in the overworld's saved data. */
public final class WorldScenarioArenaData extends SavedData {
    private static final String FILE = "jeremis_tensura_world_scenario_arena";
    /**
     * A new instance (no area, all bounds zero) is used when no file exists yet; load rebuilds one
     * from a stored tag.
     */
    private static final Factory<WorldScenarioArenaData> FACTORY = new Factory<>(WorldScenarioArenaData::new, WorldScenarioArenaData::load);

    private boolean hasArea;
    private int minX, minZ, maxX, maxZ;

    public static WorldScenarioArenaData get(MinecraftServer server) {
        // Always the overworld's storage, so callers in any dimension share the same instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** The corners may be given in any order. */
    public void setArea(int x1, int z1, int x2, int z2) {
        // Example: setArea(10, -5, 2, 7) stores minX 2, maxX 10, minZ -5, maxZ 7.
        minX = Math.min(x1, x2);
        maxX = Math.max(x1, x2);
        minZ = Math.min(z1, z2);
        maxZ = Math.max(z1, z2);
        hasArea = true;
        // Without setDirty the change is not written at the next save and is lost on restart.
        setDirty();
    }

    public void clearArea() {
        // The old bounds stay in place and the getters still return them, so callers must check
        // hasArea first.
        hasArea = false;
        setDirty();
    }

    public boolean hasArea() { return hasArea; }
    public int minX() { return minX; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxZ() { return maxZ; }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("HasArea", hasArea);
        tag.putInt("MinX", minX);
        tag.putInt("MinZ", minZ);
        tag.putInt("MaxX", maxX);
        tag.putInt("MaxZ", maxZ);
        return tag;
    }

    private static WorldScenarioArenaData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldScenarioArenaData data = new WorldScenarioArenaData();
        // Missing keys read as false or 0, so a tag with no area data yields no area.
        data.hasArea = tag.getBoolean("HasArea");
        data.minX = tag.getInt("MinX");
        data.minZ = tag.getInt("MinZ");
        data.maxX = tag.getInt("MaxX");
        data.maxZ = tag.getInt("MaxZ");
        return data;
    }
}
