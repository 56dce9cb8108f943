// Stand-in for the registrar ManasCore keeps its skills and races in: a Registry that also answers getIds().
package io.github.manasmods.manascore.api;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ManasRegistry<T> extends Registry<T> {
    private ManasRegistry(ResourceKey<? extends Registry<T>> key) {
        super(key);
    }

    /** Filed in BuiltInRegistries so that DeferredRegister fills this very registry. */
    public static <T> ManasRegistry<T> create(ResourceKey<? extends Registry<T>> key) {
        ManasRegistry<T> registry = new ManasRegistry<>(key);
        BuiltInRegistries.addRegistry(registry);
        return registry;
    }

    public Set<ResourceLocation> getIds() {
        return keySet();
    }
}
