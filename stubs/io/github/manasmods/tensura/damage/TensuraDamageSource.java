// Stand-in for the extra state Tensura gives damage sources: the ability used, resistance bypass and the spiritual flag.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public interface TensuraDamageSource {
    ManasSkillInstance tensura$getAbilityInstance();

    void tensura$setAbilityInstance(ManasSkillInstance instance);

    float tensura$getResistanceBypassLevel();

    void tensura$setResistanceBypassLevel(float level);

    boolean tensura$isSpiritual();

    void tensura$setSpiritual();
}
