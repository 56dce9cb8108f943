/*
 * Sets a constellation entity's maximum spiritual health to at least its grade floor and refills
 * spiritual health, on the server only.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Gives a constellation's body the spiritual defence of its grade: maximum spiritual health is
 * raised to at least the grade's floor and then filled.
 */
public final class ConstellationDefenseHelper {

    private ConstellationDefenseHelper() {}

    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        if (entity == null || entity.level().isClientSide()) return;
        // MYTH gets 500,000, NARRATIVE 50,000, and any other grade 5,000.
        double floor = grade == NpcConstellation.Grade.MYTH ? 500_000.0D
                : grade == NpcConstellation.Grade.NARRATIVE ? 50_000.0D : 5_000.0D;
        AttributeInstance maximum = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // The base is only raised, never lowered: a MYTH body with a base of 800,000 keeps it.
        if (maximum != null && maximum.getBaseValue() < floor) {
            maximum.setBaseValue(floor);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // The refill uses the attribute's final value, modifiers included, not just the base, and
        // the storage is then marked changed.
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
    }
}
