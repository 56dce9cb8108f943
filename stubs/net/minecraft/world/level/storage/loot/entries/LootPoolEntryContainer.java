// Stand-in for Minecraft's LootPoolEntryContainer.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

public abstract class LootPoolEntryContainer {
    private final int weight;

    protected LootPoolEntryContainer(int weight) { this.weight = weight; }

    public int getWeight() { return weight; }
    public abstract void createItemStack(Consumer<ItemStack> output);

    public abstract static class Builder<T extends Builder<T>> {
        protected int weight = 1;

        @SuppressWarnings("unchecked")
        public T setWeight(int weight) { this.weight = weight; return (T) this; }
        public abstract LootPoolEntryContainer build();
    }
}
