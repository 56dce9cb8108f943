// Stand-in for Tensura's DefaultRace: a race with a config, energy ranges, intrinsic skills and evolution requirements.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class DefaultRace extends ManasRace {
    private static final RaceConfig.Default DEFAULT_CONFIG = new RaceConfig.Default();

    public DefaultRace(Difficulty difficulty) {
        super(difficulty);
    }

    public RaceConfig.Default getDefaultConfig() {
        return DEFAULT_CONFIG;
    }

    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(getDefaultConfig().getMinAura(), getDefaultConfig().getMaxAura());
    }

    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(getDefaultConfig().getMinMagicule(), getDefaultConfig().getMaxMagicule());
    }

    public ResourceLocation getRaceIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "icons/races/" + id.getPath());
    }

    public MutableComponent getRaceDescription() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "race.unknown.description" : id.getNamespace() + ".race." + id.getPath() + ".description");
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        List<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) if (skill instanceof TensuraSkill tensura) result.add(tensura);
        return result;
    }

    /** The base takes what the race's own modifiers don't add to the config's stats. */
    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        RaceConfig.Default config = getDefaultConfig();
        setBase(entity, Attributes.MAX_HEALTH, config.getMaxHealth());
        setBase(entity, Attributes.ATTACK_DAMAGE, config.getAttack());
        setBase(entity, Attributes.ATTACK_SPEED, config.getAttackSpeed());
        setBase(entity, Attributes.KNOCKBACK_RESISTANCE, config.getKnockbackResistance());
        setBase(entity, Attributes.MOVEMENT_SPEED, config.getMovementSpeed());
        setBase(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, config.getMaxSpiritualHealth());
        // Rolled inside the race's ranges only when the race is taken anew; an evolution keeps the earned maximums.
        if (RaceAPI.getRaceFrom(entity).isTakenAnew()) {
            EnergyHelper.setMaxMagicule(entity, roll(entity, getBaseMagiculeRange()));
            EnergyHelper.setMaxAura(entity, roll(entity, getBaseAuraRange()));
        }
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.markDirty();
        entity.setHealth(entity.getMaxHealth());
    }

    private void setBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value - getAddedValue(attribute));
    }

    private static double roll(LivingEntity entity, Pair<Double, Double> range) {
        return range.getFirst() + entity.getRandom().nextDouble() * Math.max(0.0, range.getSecond() - range.getFirst());
    }

    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        boolean changed = false;
        for (ManasSkill skill : getIntrinsicSkills(instance, entity)) {
            if (skill != null && storage.getSkill(skill).isEmpty()) changed |= storage.learnSkill(skill);
        }
        if (changed) storage.markDirty();
    }

    /** Weights add up to 100. */
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        return Map.of();
    }

    /** In percent. */
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace targetRace) {
        if (!(targetRace instanceof DefaultRace target)) return 0.0F;
        Map<EvolutionRequirement, Float> requirements = target.getEvolutionRequirements(instance, entity);
        if (requirements.isEmpty()) return 100.0F;
        float total = 0.0F;
        for (Map.Entry<EvolutionRequirement, Float> entry : requirements.entrySet()) {
            total += entry.getValue() * Math.max(0.0F, Math.min(1.0F, entry.getKey().getProgress(instance, entity)));
        }
        return Math.min(100.0F, total);
    }
}
