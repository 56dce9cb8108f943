// Stand-in for Minecraft's LootPool: rolls N times (if its conditions pass) over weighted entries.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final NumberProvider rolls;

    LootPool(List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
        this.rolls = rolls;
    }

    public static Builder lootPool() { return new Builder(); }

    public void addRandomItems(Consumer<ItemStack> output, RandomSource random) {
        for (LootItemCondition c : conditions) if (!c.test(random)) return;
        int total = entries.stream().mapToInt(LootPoolEntryContainer::getWeight).sum();
        if (total <= 0) return;
        // The roll count comes only from the rolls provider. Minecraft also adds bonus rolls
        // scaled by luck and checks each entry's own conditions before weighting.
        for (int roll = rolls.getInt(random); roll > 0; roll--) {
            int pick = random.nextInt(total);
            for (LootPoolEntryContainer e : entries) {
                pick -= e.getWeight();
                if (pick < 0) { e.createItemStack(output); break; }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1.0F);

        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }
        public Builder add(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.build()); return this; }
        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }
        public LootPool build() { return new LootPool(entries, conditions, rolls); }
    }
}
