package com.jz.jeremistensura.rule;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;

/**
 * The decimal EP rule: a mob that came from a spawner pays only a tenth of the EP its kill would
 * give, and a death costs a player at most a tenth of their base EP.
 */
public final class DecimalEpRuleManager {
    /** Persistent tag on mobs spawned by a spawner or trial spawner. */
    public static final String SPAWNER_TAG = "JeremisSpawnerSpawn";
    private static final double SPAWNER_GAIN_CORRECTION = 0.1D;
    private static final double MAXIMUM_DEATH_LOSS = 0.1D;

    /** Base EP at the moment of death, by player, until the respawn applies the correction. */
    private static final Map<UUID, Double> DEATH_BASE_EP = new HashMap<>();

    private DecimalEpRuleManager() {}

    public static void markSpawnerSpawn(Entity entity, MobSpawnType type) {
        if (entity == null || entity.level().isClientSide()) return;
        if (type == MobSpawnType.SPAWNER || type == MobSpawnType.TRIAL_SPAWNER) {
            entity.getPersistentData().putBoolean(SPAWNER_TAG, true);
        }
    }

    /** True when the kill's native EP gain must be corrected: the victim came from a spawner. */
    public static boolean hasGainOverride(ServerPlayer killer, LivingEntity victim) {
        return killer != null && victim != null && victim.getPersistentData().getBoolean(SPAWNER_TAG);
    }

    /** Multiplier for the native gain of this kill; 1 when no override applies. */
    public static double gainCorrection(LivingEntity victim, ServerPlayer killer) {
        return hasGainOverride(killer, victim) ? SPAWNER_GAIN_CORRECTION : 1.0D;
    }

    public static void captureDeathBaseEp(ServerPlayer player) {
        try {
            double base = EnergyHelper.getBaseMaxEP(player);
            if (Double.isFinite(base) && base > 0.0D) {
                DEATH_BASE_EP.put(player.getUUID(), base);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * After respawn, base EP below 90% of the captured value is raised back to 90%. A smaller loss,
     * or a gain, is left alone.
     */
    public static void applyDeathPenaltyCorrection(ServerPlayer player) {
        Double before = DEATH_BASE_EP.remove(player.getUUID());
        if (before == null) return;
        try {
            double floor = before * (1.0D - MAXIMUM_DEATH_LOSS);
            double now = EnergyHelper.getBaseMaxEP(player);
            if (Double.isFinite(now) && now < floor) {
                EnergyHelper.setBaseMaxEP(player, floor);
                player.sendSystemMessage(Component.literal("Decimal EP rule: your death cost "
                        + Math.round(before - floor) + " EP instead of " + Math.round(before - now) + ".")
                        .withStyle(ChatFormatting.GRAY));
            }
        } catch (RuntimeException ignored) {
        }
    }
}
