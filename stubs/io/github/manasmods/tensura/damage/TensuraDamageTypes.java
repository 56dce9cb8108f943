// Stand-in for Tensura's damage types: builds damage sources that carry Tensura's extra state.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class TensuraDamageTypes {
    private TensuraDamageTypes() {
    }

    public static DamageSource getEntityDamageSource(Level level, ResourceKey<DamageType> type, Entity attacker) {
        return new Source(DamageSources.holder(type), attacker, attacker);
    }

    public static class Source extends DamageSource implements TensuraDamageSource {
        private ManasSkillInstance ability;
        private float bypass;
        private boolean spiritual;

        public Source(Holder<DamageType> type, Entity direct, Entity causing) {
            super(type, direct, causing);
        }

        @Override public ManasSkillInstance tensura$getAbilityInstance() { return ability; }
        @Override public void tensura$setAbilityInstance(ManasSkillInstance instance) { this.ability = instance; }
        @Override public float tensura$getResistanceBypassLevel() { return bypass; }
        @Override public void tensura$setResistanceBypassLevel(float level) { this.bypass = level; }
        @Override public boolean tensura$isSpiritual() { return spiritual; }
        @Override public void tensura$setSpiritual() { this.spiritual = true; }
    }
}
