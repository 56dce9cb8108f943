// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, each read on first use from NAME.dat in the
// level's data folder through its factory's deserializer, and written back there by save() when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag;
            try {
                tag = NbtIo.read(file(name));
            } catch (IOException e) {
                // A read error is thrown here, while Minecraft logs it and treats the data as
                // absent.
                throw new UncheckedIOException(e);
            }
            if (tag == null) return null;
            data = factory.deserializer().apply(tag.getCompound("data"), registries);
            cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag tag = new CompoundTag();
            // This stub writes only the data tag, while Minecraft also stores the current data
            // version beside it.
            tag.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.write(tag, file(name));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    private Path file(String name) { return dataFolder.resolve(name + ".dat"); }
}
