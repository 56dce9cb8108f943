// Stand-in for Tensura's intrinsic-skill registry: the intrinsic skills the mod names, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;
import net.minecraft.world.entity.LivingEntity;

public final class IntrinsicSkills {
    /** Divine Ki Release is switched on and off with the toggle request. */
    public static final Supplier<ManasSkill> DIVINE_KI_RELEASE = UniqueSkills.register("divine_ki_release", new Skill(Skill.SkillType.INTRINSIC) {
        @Override
        public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
            return true;
        }
    });

    private IntrinsicSkills() {
    }

    /** Touching the class registers the skills. */
    public static void init() {
    }
}
