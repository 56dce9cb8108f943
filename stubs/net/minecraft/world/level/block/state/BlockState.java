// Stand-in for Minecraft's BlockState: a block in the world (no state properties here).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.properties().isAir; }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean blocksMotion() { return !isAir() && block.properties().hasCollision; }
    /**
     * Here this is the same as blocksMotion, while Minecraft works out solidity from the block's
     * shape.
     */
    public boolean isSolid() { return blocksMotion(); }

    @Override public String toString() { return "Block{" + block + "}"; }
}
