// Stand-in for Tensura's magic and battlewill registries: two plain spells and two arts, so what teaches them has something to teach.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import java.util.function.Supplier;

public final class Spells {
    public static final Supplier<ManasSkill> FIRE_BOLT = UniqueSkills.register("fire_bolt", new Magic());
    public static final Supplier<ManasSkill> WATER_BLADE = UniqueSkills.register("water_blade", new Magic());
    public static final Supplier<ManasSkill> AURA_SLASH = UniqueSkills.register("aura_slash", new Battlewill());
    public static final Supplier<ManasSkill> FORMHIDE = UniqueSkills.register("formhide", new Battlewill());

    private Spells() {
    }

    /** Touching the class registers the spells and arts. */
    public static void init() {
    }
}
