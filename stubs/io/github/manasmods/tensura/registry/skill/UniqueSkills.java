// Stand-in for Tensura's unique-skill registry: the unique skills the mod names, registered in ManasCore's skill registry.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import java.util.Comparator;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class UniqueSkills {
    public static final Supplier<ManasSkill> MERCILESS = register("merciless", new MercilessSkill());
    public static final Supplier<ManasSkill> MURDERER = register("murderer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<ManasSkill> OBSERVER = register("observer", new Skill(Skill.SkillType.UNIQUE));
    public static final Supplier<ManasSkill> USURPER = register("usurper", new Skill(Skill.SkillType.UNIQUE) {
        @Override
        public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
            if (entity.level().isClientSide()) return;
            LivingEntity victim = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(5.0), e -> e != entity && e.isAlive())
                    .stream().min(Comparator.comparingDouble(entity::distanceToSqr)).orElse(null);
            if (victim == null) return;
            SkillStorage own = SkillAPI.getSkillsFrom(entity);
            SkillStorage theirs = SkillAPI.getSkillsFrom(victim);
            for (ManasSkillInstance target : theirs.getLearnedSkills()) {
                if (own.getSkill(target.getSkillId()).isPresent()) continue;
                Changeable<ManasSkill> skill = Changeable.of(target.getSkill());
                if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(victim, entity, true, skill).isFalse() || skill.isEmpty()) return;
                theirs.forgetSkill(target.getSkillId());
                own.learnSkill(skill.get());
                return;
            }
        }
    });
    public static final Supplier<ManasSkill> SURVIVOR = register("survivor", new Skill(Skill.SkillType.UNIQUE));

    private UniqueSkills() {
    }

    /** Touching the class registers the skills. */
    public static void init() {
    }

    static Supplier<ManasSkill> register(String name, ManasSkill skill) {
        SkillAPI.getSkillRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", name), skill);
        return () -> skill;
    }
}
