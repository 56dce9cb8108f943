package com.jz.jeremistensura.util;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import net.minecraft.world.entity.LivingEntity;

/**
 * Who Plunder may not take skills from: constellation manifestations and scenario constellations,
 * NPC Incarnations, and any entity tagged JeremisPlunderProtected.
 */
public final class PlunderProtectionHelper {
    public static final String PROTECTED_TAG = "JeremisPlunderProtected";

    private PlunderProtectionHelper() {}

    public static boolean isAnyPlunderProtected(LivingEntity entity) {
        if (entity == null) return false;
        return ConstellationDamageHelper.isConstellation(entity)
                || entity instanceof NpcIncarnationEntity
                || entity.getPersistentData().getBoolean(PROTECTED_TAG);
    }
}
