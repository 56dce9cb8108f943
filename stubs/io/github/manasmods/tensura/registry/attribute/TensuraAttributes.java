// Stand-in for Tensura's attributes: energy pools, spiritual health and ability gains, registered as real attributes.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 0.0, 0.0, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 0.0, 0.0, Double.MAX_VALUE);
    public static final Holder<Attribute> MAX_SPIRITUAL_HEALTH = register("max_spiritual_health", 20.0, 0.0, Double.MAX_VALUE);
    public static final Holder<Attribute> MAGICULE_REGENERATION_MULTIPLIER = register("magicule_regeneration_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> AURA_REGENERATION_MULTIPLIER = register("aura_regeneration_multiplier", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> SPIRITUAL_HEALTH_REGENERATION = register("spiritual_health_regeneration", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> ABILITY_MASTERY_GAIN = register("ability_mastery_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0, 0.0, 1024.0);

    private TensuraAttributes() {
    }

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", name);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, id,
                new RangedAttribute("attribute.tensura." + name, defaultValue, min, max).setSyncable(true));
    }
}
