/*
 * Package-private static helpers for skills. They pick one target along the user's look direction,
 * list nearby non-allied entities, spend magicules or aura only when enough is stored, draw a
 * particle line and route coloured feedback. A private constructor keeps the class from being
 * instantiated.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NewSkillSupport {
    private NewSkillSupport() {
    }

    /**
     * Candidates come from the bounding box stretched along the look vector and widened by 1.5.
     * They must then lie within range of the eye and inside a cone whose cosine to the look
     * direction exceeds 0.85, about 32 degrees. The closest one to the user wins, or null if none
     * remain.
     */
    static LivingEntity target(LivingEntity user, double range) {
        Vec3 eye = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        AABB box = user.getBoundingBox().expandTowards(look.scale(range)).inflate(1.5);
        return user.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != user && e.isAlive() && !e.isSpectator())
                .stream()
                .filter(e -> {
                    Vec3 to = e.getEyePosition().subtract(eye);
                    // Squared lengths avoid a square root; with range 10, a target 9 away has 81 ≤
                    // 100 and passes.
                    return to.lengthSqr() <= range * range && to.normalize().dot(look) > 0.85;
                })
                .min(Comparator.comparingDouble(user::distanceToSqr))
                .orElse(null);
    }

    static List<LivingEntity> enemies(LivingEntity user, double range) {
        // The box is inflated by range on every axis, so its corners reach beyond a spherical
        // range. It excludes the user, dead entities and allies.
        return user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(range), e -> e != user && e.isAlive() && !e.isAlliedTo(user));
    }

    static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Checking first keeps the stored value from going negative. With 50 stored and a cost of
        // 80 it returns false and changes nothing; with 100 stored it leaves 20.
        if (existence.getMagicule() < amount) {
            return false;
        }
        existence.setMagicule(existence.getMagicule() - amount);
        existence.markDirty();
        return true;
    }

    static boolean consumeAura(LivingEntity entity, double amount) {
        // Same check-then-subtract rule as consumeMagicules, applied to aura.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < amount) {
            return false;
        }
        existence.setAura(existence.getAura() - amount);
        existence.markDirty();
        return true;
    }

    static void lineParticles(LivingEntity user, double range, SimpleParticleType particle) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 start = user.getEyePosition();
        Vec3 look = user.getLookAngle().normalize();
        // Places points every 0.5 from 0.5 up to the range inclusive, with two particles at each.
        // A range of 3 gives 6 points. The method does nothing off the server level.
        for (double d = 0.5; d <= range; d += 0.5) {
            Vec3 p = start.add(look.scale(d));
            level.sendParticles(particle, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /**
     * Wraps the message as a literal component in the given colour and passes it to SkillFeedback.
     */
    static void send(LivingEntity entity, String message, ChatFormatting color) {
        SkillFeedback.route(entity, Component.literal(message).withStyle(color));
    }
}
