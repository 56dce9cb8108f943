// Stand-in for Minecraft's AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = Map.copyOf(values); }

    public Map<Holder<Attribute>, Double> values() { return values; }
    public double getBaseValue(Holder<Attribute> attribute) {
        for (Map.Entry<Holder<Attribute>, Double> e : values.entrySet()) if (e.getKey().value() == attribute.value()) return e.getValue();
        throw new IllegalArgumentException("Can't find attribute " + attribute);
    }
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> attribute, double value) {
            values.keySet().removeIf(h -> h.value() == attribute.value());
            values.put(attribute, value);
            return this;
        }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
