// Stand-in for Minecraft's Block: a block type with one default state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private final BlockState defaultState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        // Each block has exactly one state in this stub, unlike Minecraft, where a block with
        // state properties has one state for each combination of their values.
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public float getExplosionResistance() { return properties.getExplosionResistance(); }
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }
    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public Item asItem() {
        if (item == null) item = Item.BY_BLOCK.getOrDefault(this, Items.AIR);
        return item;
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
