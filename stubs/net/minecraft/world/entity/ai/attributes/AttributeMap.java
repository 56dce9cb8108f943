// Stand-in for Minecraft's AttributeMap.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.values().forEach((holder, base) -> getOrCreate(holder).setBaseValue(base));
    }

    private AttributeInstance getOrCreate(Holder<Attribute> holder) {
        // Changes go to a callback that does nothing here, so nothing is collected for syncing,
        // unlike the game.
        return instances.computeIfAbsent(holder.value(), a -> new AttributeInstance(holder, i -> { }));
    }

    // Unlike the game, an attribute the type didn't declare is created on first use with its default value.
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return attribute == null ? null : getOrCreate(attribute); }
    public double getValue(Holder<Attribute> attribute) { return getOrCreate(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getOrCreate(attribute).getBaseValue(); }
    public Collection<AttributeInstance> getInstances() { return instances.values(); }
    public void assignAllValues(AttributeMap other) {
        other.instances.values().forEach(i -> getOrCreate(i.getAttribute()).replaceFrom(i));
    }
}
