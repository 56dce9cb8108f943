// Stand-in for Minecraft's PreparableReloadListener; the host reloads in one step, with no preparation barrier.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
