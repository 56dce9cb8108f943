// Stand-in for Minecraft's ResourceManager: looks up data-pack files by id (data/<namespace>/<path>).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();
    Optional<Resource> getResource(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);
}
