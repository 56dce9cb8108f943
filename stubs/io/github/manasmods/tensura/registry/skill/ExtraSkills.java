// Stand-in for Tensura's extra-skill registry: Spatial Motion, the host's instant transmission, whose veto event the mod listens to.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ExtraSkills {
    public static final Supplier<ManasSkill> SPATIAL_MOTION = UniqueSkills.register("spatial_motion", new Skill(Skill.SkillType.EXTRA) {
        @Override
        public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
            if (entity.level().isClientSide()) return;
            Vec3 destination = entity.position().add(entity.getLookAngle().scale(10.0));
            if (TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.invoker().transmit(entity, entity, destination, true).isFalse()) {
                entity.sendSystemMessage(Component.literal("Spatial Motion was blocked."));
                return;
            }
            entity.teleportTo(destination.x, destination.y, destination.z);
        }
    });

    private ExtraSkills() {
    }

    /** Touching the class registers the skills. */
    public static void init() {
    }
}
