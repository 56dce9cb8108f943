// Stand-in for Minecraft's LootItem.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class LootItem extends LootPoolEntryContainer {
    private final Item item;

    LootItem(Item item, int weight) {
        super(weight);
        this.item = item;
    }

    public Item getItem() { return item; }
    /**
     * Always gives one item with no loot functions applied, while Minecraft applies the entry's
     * functions to the stack.
     */
    @Override public void createItemStack(Consumer<ItemStack> output) { output.accept(new ItemStack(item)); }

    public static Builder lootTableItem(ItemLike item) { return new Builder(item.asItem()); }

    public static class Builder extends LootPoolEntryContainer.Builder<Builder> {
        private final Item item;

        Builder(Item item) { this.item = item; }

        @Override public LootItem build() { return new LootItem(item, weight); }
    }
}
