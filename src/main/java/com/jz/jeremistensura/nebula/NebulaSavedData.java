/*
 * Holds every Nebula, keyed by id, in one SavedData instance stored with the overworld, so all
 * dimensions share it, and writes them as a Nebulas list of compounds. Lookups scan the map
 * linearly, and the package-private mutators call setDirty after each change so it is written on
 * the next save.
 */
package com.jz.jeremistensura.nebula;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Every Nebula of the world, saved in the overworld's data storage. */
public final class NebulaSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_nebulas";
    private static final Factory<NebulaSavedData> FACTORY = new Factory<>(NebulaSavedData::new, NebulaSavedData::load);

    private final Map<UUID, Nebula> nebulas = new LinkedHashMap<>();

    public static NebulaSavedData get(MinecraftServer server) {
        // computeIfAbsent loads the file on first use, or creates an empty instance if there is
        // none, and returns the same cached object after that.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public Collection<Nebula> all() {
        return Collections.unmodifiableCollection(nebulas.values());
    }

    /** The Nebula the player belongs to, or null. */
    public Nebula membership(UUID player) {
        // Returns the first Nebula in map order whose members contain the player.
        for (Nebula nebula : nebulas.values()) {
            if (nebula.members().contains(player)) return nebula;
        }
        return null;
    }

    public Nebula byName(String name) {
        for (Nebula nebula : nebulas.values()) {
            // Case is ignored, so byName("alpha") finds a Nebula called Alpha.
            if (nebula.name().equalsIgnoreCase(name)) return nebula;
        }
        return null;
    }

    /**
     * Neither the name nor the leader's membership is checked here; NebulaCommand.create checks
     * both before calling.
     */
    Nebula create(String name, UUID leader) {
        Nebula nebula = new Nebula(UUID.randomUUID(), name, leader);
        nebulas.put(nebula.id(), nebula);
        setDirty();
        return nebula;
    }

    void addMember(Nebula nebula, UUID player) { nebula.addMember(player); setDirty(); }

    void setHeadquarters(Nebula nebula, BlockPos pos, String dimension) { nebula.setHeadquarters(pos, dimension); setDirty(); }
    void addScore(Nebula nebula, long amount) { nebula.addScore(amount); setDirty(); }

    private static NebulaSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        NebulaSavedData data = new NebulaSavedData();
        ListTag list = tag.getList("Nebulas", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Nebula nebula = Nebula.load(list.getCompound(i));
            // A repeated id in the list replaces the earlier entry.
            data.nebulas.put(nebula.id(), nebula);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Nebula nebula : nebulas.values()) list.add(nebula.save());
        tag.put("Nebulas", list);
        return tag;
    }
}
