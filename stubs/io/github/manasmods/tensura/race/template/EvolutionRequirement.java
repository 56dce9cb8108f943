// Stand-in for Tensura's EvolutionRequirement: one weighted condition of a race evolution, with its progress (0..1).
package io.github.manasmods.tensura.race.template;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public abstract class EvolutionRequirement {
    public abstract float getProgress(ManasRaceInstance instance, LivingEntity entity);

    public abstract Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity);

    public static class EPRequirement extends EvolutionRequirement {
        private final double required;

        public EPRequirement(double required) {
            this.required = required;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return required <= 0 ? 1.0F : (float) Math.min(1.0, EnergyHelper.getMaxEP(entity) / required);
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal("Reach " + (long) required + " EP (" + (long) Math.min(required, EnergyHelper.getMaxEP(entity)) + "/" + (long) required + ")");
        }
    }

    public static class AbilityRequirement extends EvolutionRequirement {
        private final ManasSkill skill;
        private final boolean mastered;

        public AbilityRequirement(ManasSkill skill, boolean mastered) {
            this.skill = skill;
            this.mastered = mastered;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(entity).getSkill(skill);
            return owned.isPresent() && (!mastered || owned.get().isMastered(entity)) ? 1.0F : 0.0F;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.literal((mastered ? "Master " : "Obtain ") + skill.getName().getString());
        }
    }
}
