// Stand-in for Minecraft's LevelChunk: every chunk of a stand-in level is always loaded, and nothing reads one here.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
