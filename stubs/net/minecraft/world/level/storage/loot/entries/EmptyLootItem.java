// Stand-in for Minecraft's EmptyLootItem.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

public class EmptyLootItem extends LootPoolEntryContainer {
    EmptyLootItem(int weight) { super(weight); }

    @Override public void createItemStack(Consumer<ItemStack> output) { }

    public static Builder emptyItem() { return new Builder(); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        @Override public EmptyLootItem build() { return new EmptyLootItem(weight); }
    }
}
