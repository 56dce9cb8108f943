// Stand-in for Tensura's TensuraSkill: a ManasSkill with magicule costs, paid when the skill is pressed, and learning progress.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public abstract class TensuraSkill extends ManasSkill {
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    /** A mode on cooldown costs nothing: the skill decides what the press does then. */
    @Override
    public boolean onActivation(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (instance.onCoolDown(mode)) return true;
        double magicule = Math.max(0, getMagiculeCost(entity, instance, mode));
        double aura = Math.max(0, getAuraCost(entity, instance, mode));
        if (magicule <= 0 && aura <= 0) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < magicule || existence.getAura() < aura) {
            entity.sendSystemMessage(Component.literal(existence.getMagicule() < magicule ? "Not enough magicules." : "Not enough aura."));
            return false;
        }
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        return true;
    }

    /** Negative mastery is learning progress toward 0 (learned). */
    @Override
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity) {
        double before = instance.getMastery();
        if (before < 0) {
            double gain = Math.max(0, entity.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN));
            Changeable<Double> progress = Changeable.of(Math.min(0, before + gain));
            if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, 0, -before, progress).isFalse()) return;
            instance.setMastery(progress.isEmpty() ? before : Math.min(0, progress.get()));
            return;
        }
        double gain = Math.max(0, entity.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN));
        instance.setMastery(Math.min(getMaxMastery(), before + gain));
    }
}
