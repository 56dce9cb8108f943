// Stand-in for Minecraft's PreparableReloadListener: something that reloads from the data packs
// (the host reloads in one step, without the game's preparation barrier).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    default String getName() { return getClass().getSimpleName(); }
}
