// Stand-in for ManasCore's ManasRace: a registered race with its attribute modifiers and the hooks its instance calls.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public abstract class ManasRace {
    public enum Difficulty { EASY, INTERMEDIATE, HARD, EXTREME }

    private record Modifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
    }

    private final Difficulty difficulty;
    private final List<Modifier> modifiers = new ArrayList<>();

    protected ManasRace(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public ResourceLocation getRegistryName() {
        return RaceAPI.getRaceRegistry().getKey(this);
    }

    public MutableComponent getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "race.unknown" : id.getNamespace() + ".race." + id.getPath().replace('/', '.'));
    }

    public ManasRaceInstance createDefaultInstance() {
        return new ManasRaceInstance(this);
    }

    public void addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        modifiers.add(new Modifier(attribute, id, amount, operation));
    }

    public void addAttributeModifiers(LivingEntity entity) {
        for (Modifier modifier : modifiers) {
            AttributeInstance instance = entity.getAttribute(modifier.attribute());
            if (instance == null) continue;
            instance.removeModifier(modifier.id());
            instance.addPermanentModifier(new AttributeModifier(modifier.id(), modifier.amount(), modifier.operation()));
        }
    }

    /** What this race's own ADD_VALUE modifiers add to the attribute. */
    public double getAddedValue(Holder<Attribute> attribute) {
        return modifiers.stream().filter(m -> m.attribute().equals(attribute) && m.operation() == AttributeModifier.Operation.ADD_VALUE)
                .mapToDouble(Modifier::amount).sum();
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (Modifier modifier : modifiers) {
            AttributeInstance instance = entity.getAttribute(modifier.attribute());
            if (instance != null) instance.removeModifier(modifier.id());
        }
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
    }

    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
    }

    public void onRaceEvolution(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
    }

    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
    }

    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        return List.of();
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return null;
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
