package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Time Stop freezes its carrier (authority = amplifier + 1); damage taken meanwhile lands, summed,
 * when time resumes.
 */
public final class TemporalStasisManager {
    private static final Map<UUID, Queued> QUEUED = new HashMap<>();

    private record Queued(ServerLevel level, DamageSource source, float amount) {
    }

    private TemporalStasisManager() {
    }

    public static boolean isFrozen(LivingEntity entity) {
        return entity != null && entity.hasEffect(ModEffects.TIME_STOP_VISUAL);
    }

    /** Authority of the Time Stop holding the entity, 0 when it is not frozen. */
    static int stasisAuthority(LivingEntity entity) {
        MobEffectInstance stop = entity == null ? null : entity.getEffect(ModEffects.TIME_STOP_VISUAL);
        return stop == null ? 0 : stop.getAmplifier() + 1;
    }

    /** Ends a Time Stop whose authority is below the given level. */
    static boolean release(LivingEntity entity, int authorityLevel) {
        int stop = stasisAuthority(entity);
        if (stop == 0 || stop >= authorityLevel) {
            return false;
        }
        entity.removeEffect(ModEffects.TIME_STOP_VISUAL);
        return true;
    }

    public static boolean queueDamageIfFrozen(LivingEntity entity, DamageSource source, float amount) {
        if (!isFrozen(entity) || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        Queued previous = QUEUED.get(entity.getUUID());
        QUEUED.put(entity.getUUID(), new Queued(level, source, (previous == null ? 0.0F : previous.amount()) + amount));
        return true;
    }

    /** A death while frozen is put off: 1 health now, a blow of max health when time resumes. */
    public static boolean interceptDeathWhileFrozen(LivingEntity entity, DamageSource source) {
        if (!queueDamageIfFrozen(entity, source, entity.getMaxHealth())) {
            return false;
        }
        entity.setHealth(1.0F);
        return true;
    }

    public static void tick(MinecraftServer server) {
        // Frozen entities don't move.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && isFrozen(living)) {
                    living.setDeltaMovement(Vec3.ZERO);
                }
            }
        }
        // Blows are dealt after the sweep, since dealing one runs the damage events again.
        List<Runnable> resumed = new ArrayList<>();
        Iterator<Map.Entry<UUID, Queued>> it = QUEUED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Queued> entry = it.next();
            Entity found = entry.getValue().level().getEntity(entry.getKey());
            if (!(found instanceof LivingEntity living) || !living.isAlive()) {
                it.remove();
                continue;
            }
            if (isFrozen(living)) {
                continue;
            }
            it.remove();
            Queued queued = entry.getValue();
            resumed.add(() -> living.hurt(queued.source(), queued.amount()));
        }
        resumed.forEach(Runnable::run);
    }
}
