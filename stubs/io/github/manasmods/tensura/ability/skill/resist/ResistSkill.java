// Stand-in for Tensura's ResistSkill: resists the damage types of a tag; a resistance can evolve into its nullification.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    public enum ResistType { RESISTANCE, NULLIFICATION }

    private final ResistType resistType;
    private final TagKey<DamageType> resisted;
    private final Supplier<? extends ManasSkill> nullification;

    public ResistSkill(ResistType resistType) {
        this(resistType, null, null);
    }

    public ResistSkill(ResistType resistType, TagKey<DamageType> resisted, Supplier<? extends ManasSkill> nullification) {
        super(SkillType.RESISTANCE);
        this.resistType = resistType;
        this.resisted = resisted;
        this.nullification = nullification;
    }

    public ResistType getResistType() {
        return resistType;
    }

    public boolean isDamageResisted(LivingEntity entity, DamageSource source, ManasSkillInstance instance) {
        return resisted != null && source != null && source.is(resisted);
    }

    public void evolveToNullification(ManasSkillInstance instance, LivingEntity entity) {
        if (resistType != ResistType.RESISTANCE || nullification == null) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage.learnSkill(nullification.get())) storage.forgetSkill(instance.getSkillId());
    }
}
