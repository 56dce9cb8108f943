package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * The special attack of a Constellation boss. Every few seconds, by grade, it strikes its target
 * from up to 24 blocks with a spiritual hit sized to the target's health and held under the cap;
 * a Myth-grade strike also slows. A target with a nullification takes a quarter less.
 */
public final class ConstellationBossCombat {
    private static final String NEXT_SPECIAL = "JeremisConstellationNextSpecial";
    private static final String GRADE = "JeremisManifestationGrade";
    private static final double RANGE_SQR = 24.0D * 24.0D;

    private ConstellationBossCombat() {}

    /** Records the grade and lets the first strike come after one full interval. */
    public static void prepare(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        if (entity == null || constellation == null) return;
        CompoundTag data = entity.getPersistentData();
        data.putString(GRADE, constellation.grade().name());
        data.putLong(NEXT_SPECIAL, entity.level().getGameTime() + interval(constellation.grade()));
    }

    /** True when the special strike was used this pass. */
    public static boolean tick(ConstellationManifestationEntity entity, ServerPlayer target, long gameTime, float cap) {
        if (entity == null || target == null || !entity.isAlive() || !target.isAlive() || target.isCreative()
                || target.level() != entity.level() || entity.distanceToSqr(target) > RANGE_SQR) return false;
        CompoundTag data = entity.getPersistentData();
        // A sponsor's manifestation never turns on the Incarnation it guards.
        if (data.hasUUID(ManifestationManager.OWNER) && data.getUUID(ManifestationManager.OWNER).equals(target.getUUID())) return false;
        if (gameTime < data.getLong(NEXT_SPECIAL)) return false;
        NpcConstellation.Grade grade = ConstellationDamageHelper.gradeOf(entity);
        data.putLong(NEXT_SPECIAL, gameTime + interval(grade));
        float fraction = switch (grade) {
            case HISTORICAL -> 0.15F;
            case NARRATIVE -> 0.25F;
            case MYTH -> 0.40F;
        };
        float damage = Math.min(Math.max(1.0F, cap), Math.max(10.0F, target.getMaxHealth() * fraction));
        if (ConstellationDamageHelper.hasNullification(target)) damage *= 0.75F;
        boolean hit = ConstellationDamageHelper.deal(entity, target, damage, true);
        if (hit && grade == NpcConstellation.Grade.MYTH) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2), entity);
        }
        return hit;
    }

    private static long interval(NpcConstellation.Grade grade) {
        return switch (grade) {
            case HISTORICAL -> 140L;
            case NARRATIVE -> 100L;
            case MYTH -> 60L;
        };
    }
}
