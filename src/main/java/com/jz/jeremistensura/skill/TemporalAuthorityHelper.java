package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared rules of the time skills. Authority levels: The World and Heavenly Acceleration 1,
 * Chronos and Made in Heaven 2, The World Over Heaven and New Heaven 3.
 */
public final class TemporalAuthorityHelper {
    private TemporalAuthorityHelper() {
    }

    public static final class ClashResult {
        public final boolean success;
        public final String message;

        ClashResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static void sendAction(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof Player player) {
            SkillFeedback.action(player, Component.literal(message).withStyle(color), true);
        }
    }

    public static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof Player) {
            entity.sendSystemMessage(Component.literal(message).withStyle(color));
        }
    }

    /** Ends a Time Stop on the entity whose authority is below the level; true when one ended. */
    public static boolean resistStasis(LivingEntity entity, int authorityLevel) {
        return TemporalStasisManager.release(entity, authorityLevel);
    }

    /**
     * The user wins unless a living entity in range holds a toggled time skill of higher (or, without
     * winsTies, equal) authority, or a stronger Time Stop holds the user.
     */
    public static ClashResult resolveTemporalClash(LivingEntity user, int range, int authorityLevel, boolean winsTies) {
        int stasis = TemporalStasisManager.stasisAuthority(user);
        if (stasis > authorityLevel || (stasis == authorityLevel && !winsTies)) {
            return new ClashResult(false, "A stronger Time Stop holds you in place.");
        }
        for (LivingEntity other : nearbyLiving(user, range)) {
            if (TemporalStasisManager.isFrozen(other)) {
                continue;
            }
            int opposing = activeAuthority(other);
            if (opposing > authorityLevel || (opposing > 0 && opposing == authorityLevel && !winsTies)) {
                return new ClashResult(false, other.getName().getString() + "'s temporal authority (level " + opposing + ") opposes yours.");
            }
        }
        return new ClashResult(true, "");
    }

    /** Highest authority among the entity's toggled time skills, 0 when none is active. */
    static int activeAuthority(LivingEntity entity) {
        int level = 0;
        level = Math.max(level, toggled(entity, ModSkills.THE_WORLD.get()) ? 1 : 0);
        level = Math.max(level, toggled(entity, ModSkills.HEAVENLY_ACCELERATION.get()) ? 1 : 0);
        level = Math.max(level, toggled(entity, ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()) ? 2 : 0);
        level = Math.max(level, toggled(entity, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()) ? 2 : 0);
        level = Math.max(level, toggled(entity, ModSkills.THE_WORLD_OVER_HEAVEN.get()) ? 3 : 0);
        level = Math.max(level, toggled(entity, ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()) ? 3 : 0);
        return level;
    }

    private static boolean toggled(LivingEntity entity, ManasSkill skill) {
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(skill);
        return instance.isPresent() && instance.get().isToggled();
    }

    public static List<LivingEntity> nearbyLiving(LivingEntity entity, double radius) {
        return entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                e -> e != entity && e.isAlive() && e.distanceToSqr(entity) <= radius * radius);
    }

    /** Moves along the look direction block by block, stopping before the first non-air block. */
    public static void dashForward(LivingEntity entity, double distance) {
        Vec3 look = entity.getLookAngle().normalize();
        Vec3 reached = entity.position();
        for (int step = 1; step <= (int) distance; step++) {
            Vec3 next = entity.position().add(look.scale(step));
            if (!entity.level().getBlockState(BlockPos.containing(next)).isAir()
                    || !entity.level().getBlockState(BlockPos.containing(next.add(0, 1, 0))).isAir()) {
                break;
            }
            reached = next;
        }
        entity.teleportTo(reached.x, reached.y, reached.z);
    }
}
