// Stand-in for Tensura's block registry: the Tensura blocks the mod reads by id, as plain solid blocks with their items.
package io.github.manasmods.tensura.registry.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class TensuraBlocks {
    private TensuraBlocks() {
    }

    public static void init() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_block");
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
    }
}
