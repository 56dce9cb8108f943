// Stand-in for Minecraft's BuiltInRegistries: the static registries that vanilla stand-ins and DeferredRegister fill.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.item.Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = add(Registries.MENU, null);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new Registry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        ALL.put(key, registry);
        return registry;
    }

    /** The built-in registry of a key, or null (the data-driven ones, e.g. damage types, are not here). */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.get(key);
    }

    /** The registry of a key, made (after the vanilla ones, in the order asked) if no one has made it yet. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }

    /** Replaces an empty one getOrCreate made before (holders look their registry up by key each time). */
    public static synchronized <T> void addRegistry(Registry<T> registry) {
        Registry<?> existing = ALL.get(registry.key());
        if (existing == null || existing.size() == 0) ALL.put(registry.key(), registry);
    }

    /** Every registry, vanilla ones first, in the order registration events are posted. */
    public static synchronized java.util.List<Registry<?>> all() {
        return java.util.List.copyOf(ALL.values());
    }
}
