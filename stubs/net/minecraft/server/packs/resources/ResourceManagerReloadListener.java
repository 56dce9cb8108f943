// Stand-in for Minecraft's ResourceManagerReloadListener: reloads in one call with the resource manager.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
