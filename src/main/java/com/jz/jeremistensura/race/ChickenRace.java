/*
 * Defines a fixed-stat race that ends its line. The constructor marks it HARD, and
 * getDefaultConfig hands out one shared Config whose aura and magicule bounds match the base
 * ranges reported here. The evolution methods tie the race back to the Dokkaebi Egg and offer
 * nothing forward.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * What a Dokkaebi Egg hatches into after eating exactly 32 raw chicken. It ends the line: there is
 * no evolution out of it.
 */
public final class ChickenRace extends DefaultRace {
    /**
     * Config has no fields, so one static instance is shared by every ChickenRace object and
     * returned by every getDefaultConfig call.
     */
    private static final RaceConfig.Default CONFIG = new Config();

    public ChickenRace() {
        super(ManasRace.Difficulty.HARD);
    }

    @Override public RaceConfig.Default getDefaultConfig() { return CONFIG; }
    /** Keep these ranges equal to the aura and magicule bounds in Config. */
    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(50.0d, 100.0d); }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(50.0d, 100.0d); }
    @Override public MutableComponent getName() {
        return Component.literal("Chicken").withStyle(ChatFormatting.YELLOW);
    }
    @Override public ResourceLocation getRaceIcon() {
        // A fixed id, jeremis_tensura:icons/races/chicken; no stage or instance data goes into it.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/chicken");
    }
    @Override public MutableComponent getRaceDescription() {
        return Component.literal("A Dokkaebi Egg that ate exactly 32 raw chicken hatched into a chicken. It cannot evolve further.");
    }
    @Override public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // An empty immutable list, so no evolution target is offered for any instance or entity.
        return List.of();
    }
    @Override public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // Looked up through the registry holder on each call, so ModRaces must already be
        // registered when this runs; the Egg is the only race listed as leading here.
        return List.of(ModRaces.DOKKAEBI_EGG.get());
    }

    /** A small, quick and frail body, half a player's size. */
    private static final class Config extends RaceConfig.Default {
        @Override public double getMinAura() { return 50.0d; }
        @Override public double getMaxAura() { return 100.0d; }
        @Override public double getMinMagicule() { return 50.0d; }
        @Override public double getMaxMagicule() { return 100.0d; }
        @Override public double getSize() { return -0.5d; }
        /**
         * Eight health points, well under a vanilla player's 20.
         */
        @Override public double getMaxHealth() { return 8.0d; }
        @Override public double getMaxSpiritualHealth() { return 20.0d; }
        @Override public double getAttack() { return 0.5d; }
        @Override public double getAttackSpeed() { return 4.0d; }
        @Override public double getKnockbackResistance() { return 0.0d; }
        @Override public double getMovementSpeed() { return 0.12d; }
        @Override public double getSwimSpeed() { return 0.0d; }
    }
}
