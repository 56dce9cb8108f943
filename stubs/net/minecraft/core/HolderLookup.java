// Stand-in for Minecraft's HolderLookup: read access to registries; Provider is what save/load code is handed.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    interface Provider {
    }
}
