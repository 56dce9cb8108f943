// Stand-in for Minecraft's Registry: ids to values and back, with holders; a registry made with a default id
// answers get() of an unknown id with that default (as Minecraft's item/block/entity registries do).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds a value under an id, or binds an id that a holder was already handed out for. */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        // Registration stays open here, unlike Minecraft's registries, which throw once frozen.
        Holder.Reference<T> holder = byId.get(id);
        if (holder != null && holder.isBound()) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        if (holder == null) {
            holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
            byId.put(id, holder);
        } else {
            holder.bindValue(value);
        }
        byValue.put(value, holder);
        byIndex.add(value);
        return holder;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder != null && holder.isBound()) return holder.value();
        if (defaultId != null && !defaultId.equals(id)) return get(defaultId);
        return null;
    }

    public T get(ResourceKey<T> key) { return key == null ? null : get(key.location()); }

    public T getValue(ResourceLocation id) { return get(id); }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder != null && holder.isBound() ? Optional.of(holder.value()) : Optional.empty();
    }

    public Optional<T> getOptional(ResourceKey<T> key) { return key == null ? Optional.empty() : getOptional(key.location()); }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    /**
     * An unregistered value gives -1 even when a default id is set, whereas Minecraft's defaulted
     * registries return the default value's index.
     */
    public int getId(T value) { return byIndex.indexOf(value); }

    /**
     * An out-of-range index gives null even when a default id is set, whereas Minecraft's
     * defaulted registries return the default value.
     */
    public T byId(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }

    public boolean containsKey(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound();
    }

    public boolean containsKey(ResourceKey<T> key) { return containsKey(key.location()); }

    public Set<ResourceLocation> keySet() {
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        byId.forEach((id, holder) -> { if (holder.isBound()) keys.add(id); });
        return Collections.unmodifiableSet(keys);
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        byId.values().forEach(holder -> { if (holder.isBound()) entries.put(holder.key(), holder.value()); });
        return Collections.unmodifiableSet(entries.entrySet());
    }

    public int size() { return byIndex.size(); }

    public Stream<T> stream() { return byIndex.stream(); }

    @Override
    public Iterator<T> iterator() { return Collections.unmodifiableList(byIndex).iterator(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound() ? Optional.of(holder) : Optional.empty();
    }

    public Optional<Holder.Reference<T>> getRandom(net.minecraft.util.RandomSource random) {
        if (byIndex.isEmpty()) return Optional.empty();
        return Optional.of(byValue.get(byIndex.get(random.nextInt(byIndex.size()))));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
