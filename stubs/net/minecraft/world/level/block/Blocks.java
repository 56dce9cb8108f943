// Stand-in for Minecraft's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Blocks {
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().replaceable().noCollission().air());
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", BlockBehaviour.Properties.of().strength(0.5F));
    public static final Block GRASS_BLOCK = register("grass_block", BlockBehaviour.Properties.of().strength(0.6F));
    public static final Block BEDROCK = register("bedrock", BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block OBSIDIAN = register("obsidian", BlockBehaviour.Properties.of().strength(50.0F, 1200.0F));
    public static final Block GOLD_BLOCK = register("gold_block", BlockBehaviour.Properties.of().strength(3.0F, 6.0F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", BlockBehaviour.Properties.of().strength(5.0F, 6.0F));
    /**
     * This stub builds torches, fire and water as plain Block, so instanceof checks against
     * Minecraft's TorchBlock, FireBlock or LiquidBlock never match them.
     */
    public static final Block TORCH = register("torch", BlockBehaviour.Properties.of().noCollission().instabreak());
    public static final Block WALL_TORCH = register("wall_torch", BlockBehaviour.Properties.of().noCollission().instabreak());
    public static final Block REDSTONE_TORCH = register("redstone_torch", BlockBehaviour.Properties.of().noCollission().instabreak());
    public static final Block FIRE = register("fire", BlockBehaviour.Properties.of().noCollission().instabreak().replaceable());
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().strength(0.2F)));
    public static final Block IRON_BARS = register("iron_bars", BlockBehaviour.Properties.of().strength(5.0F, 6.0F));
    /**
     * Water gets explosion resistance 0 here, while Minecraft gives it 100, so blasts near water
     * break more in this stub.
     */
    public static final Block WATER = register("water", BlockBehaviour.Properties.of().noCollission().replaceable());

    private static Block register(String name, BlockBehaviour.Properties properties) { return register(name, new Block(properties)); }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
