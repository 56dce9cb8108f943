// Stand-in for Tensura's EnergyHelper: maximum magicules and aura live in attributes; EP is their sum.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
    }

    public static double getMaxAura(LivingEntity entity) {
        return entity.getAttributeValue(TensuraAttributes.MAX_AURA);
    }

    public static double getMaxEP(LivingEntity entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    public static double getBaseMaxMagicule(LivingEntity entity) {
        return entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
    }

    public static double getBaseMaxAura(LivingEntity entity) {
        return entity.getAttributeBaseValue(TensuraAttributes.MAX_AURA);
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        return getBaseMaxMagicule(entity) + getBaseMaxAura(entity);
    }

    public static void setMaxMagicule(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_MAGICULE, value);
    }

    public static void setMaxAura(LivingEntity entity, double value) {
        setBase(entity, TensuraAttributes.MAX_AURA, value);
    }

    /** Split between magicules and aura in their present ratio. */
    public static void setBaseMaxEP(LivingEntity entity, double ep) {
        double magicule = getBaseMaxMagicule(entity);
        double aura = getBaseMaxAura(entity);
        double share = magicule + aura > 0 ? magicule / (magicule + aura) : 0.5;
        double total = Math.max(0, ep);
        setMaxMagicule(entity, total * share);
        setMaxAura(entity, total - total * share);
    }

    public static void increaseMaxEP(LivingEntity entity, double amount) {
        setBaseMaxEP(entity, getBaseMaxEP(entity) + amount);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(existence.getEP() + amount);
        existence.markDirty();
    }

    private static void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        double old = instance.getBaseValue();
        instance.setBaseValue(Math.max(0, value));
        if (Double.compare(old, instance.getBaseValue()) != 0) {
            TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.invoker().change(entity, instance, old, instance.getBaseValue());
        }
    }
}
