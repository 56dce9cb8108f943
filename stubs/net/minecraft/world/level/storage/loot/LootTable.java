// Stand-in for Minecraft's LootTable.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<LootPool> pools;

    LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }

    public static Builder lootTable() { return new Builder(); }

    public void addPool(LootPool pool) { pools.add(pool); }
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        for (LootPool pool : pools) pool.addRandomItems(out::add, random);
        return out;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        /**
         * No pool can be added through this builder, so it always builds an empty table;
         * Minecraft's builder takes pools through withPool.
         */
        public LootTable build() { return new LootTable(pools); }
    }
}
