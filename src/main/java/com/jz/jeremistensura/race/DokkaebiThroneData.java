package com.jz.jeremistensura.race;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's single Dokkaebi King throne, saved once per server in the overworld's data storage.
 * Every change calls setDirty so it is written to disk.
 */
public final class DokkaebiThroneData extends SavedData {
    private static final String FILE = "jeremis_tensura_dokkaebi_throne";
    private static final SavedData.Factory<DokkaebiThroneData> FACTORY =
            new SavedData.Factory<>(DokkaebiThroneData::new, DokkaebiThroneData::load);

    private UUID owner;

    public static DokkaebiThroneData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** Null while the throne is free. */
    public UUID owner() {
        return owner;
    }

    /**
     * Takes a free throne, or confirms the one this player already holds. False when someone else
     * holds it.
     */
    public boolean claim(UUID player) {
        if (player == null) return false;
        if (owner == null) {
            owner = player;
            setDirty();
            return true;
        }
        return owner.equals(player);
    }

    /** Frees the throne only if this player holds it. */
    public void release(UUID player) {
        if (owner != null && owner.equals(player)) {
            owner = null;
            setDirty();
        }
    }

    /** Hands the throne to this player whoever held it, as after a won King challenge. */
    public void force(UUID player) {
        owner = player;
        setDirty();
    }

    private static DokkaebiThroneData load(CompoundTag tag, HolderLookup.Provider registries) {
        DokkaebiThroneData data = new DokkaebiThroneData();
        data.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) tag.putUUID("Owner", owner);
        return tag;
    }
}
