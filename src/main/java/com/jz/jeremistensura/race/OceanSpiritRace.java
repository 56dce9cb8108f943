/*
 * Models a two-stage race line from one class. Each Stage constant carries the health, energy
 * ranges, entry EP and text for its stage, and every OceanSpiritRace instance is built for one
 * Stage. The constructor picks the difficulty and wraps the stage in a StageConfig, so the config
 * values and the base ranges read the same enum fields. getDefaultEvolution drives
 * getNextEvolutions, while getEvolutionRequirements returns the entry cost of the race itself: a
 * LESSER instance points forward to HADAL, and the HADAL instance holds the gate.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Ocean Spirit line: a Lesser Ocean Spirit (an entry race of the reincarnation pools) evolves
 * into the God of the Sea, Hadal. Requirements belong to the target stage, as RaceEvolutionManager
 * reads them from the race being evolved into.
 */
public final class OceanSpiritRace extends DefaultRace {
    /**
     * Arguments: registryPath, display, hp, shp, minMagicule, maxMagicule, minAura, maxAura,
     * requiredEp (what it takes to enter this stage) and description.
     */
    public enum Stage {
        /**
         * The entry stage needs no EP, which is why requiredEp is 0 and getEvolutionRequirements
         * returns nothing for it; magicule spans 2,000 to 4,000 and aura 500 to 1,000.
         */
        LESSER("lesser_ocean_spirit", "Lesser Ocean Spirit", 30.0, 120.0, 2_000.0, 4_000.0, 500.0, 1_000.0, 0.0,
                "A young spirit of the sea. It evolves into the God of the Sea, Hadal, once its EP reaches 1,000,000 and its Ocean Memory is mastered."),
        /**
         * Its requiredEp of 1,000,000 becomes the EPRequirement that gates evolving from LESSER;
         * magicule spans 500,000 to 800,000 and aura 200,000 to 400,000.
         */
        HADAL("god_of_the_sea_hadal", "God of the Sea, Hadal", 1_500.0, 5_000.0, 500_000.0, 800_000.0, 200_000.0, 400_000.0, 1_000_000.0,
                "The abyssal sovereign of the sea. Its mastered Ocean Memory evolves into Hadal, Lord of the Abyss.");

        private final String registryPath;
        private final String display;
        private final double hp;
        private final double shp;
        private final double minMagicule;
        private final double maxMagicule;
        private final double minAura;
        private final double maxAura;
        private final double requiredEp;
        private final String description;

        Stage(String registryPath, String display, double hp, double shp, double minMagicule, double maxMagicule,
              double minAura, double maxAura, double requiredEp, String description) {
            this.registryPath = registryPath;
            this.display = display;
            this.hp = hp;
            this.shp = shp;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.minAura = minAura;
            this.maxAura = maxAura;
            this.requiredEp = requiredEp;
            this.description = description;
        }
    }

    private final Stage stage;
    private final RaceConfig.Default config;

    public OceanSpiritRace(Stage stage) {
        // LESSER counts as INTERMEDIATE and HADAL as HARD; the field is not yet assigned when
        // super runs, so the choice reads the argument directly.
        super(stage == Stage.LESSER ? ManasRace.Difficulty.INTERMEDIATE : ManasRace.Difficulty.HARD);
        this.stage = stage;
        // Each instance gets its own StageConfig bound to the same Stage, so getDefaultConfig and
        // the base range methods report the same bounds.
        this.config = new StageConfig(stage);
    }

    @Override public RaceConfig.Default getDefaultConfig() { return config; }
    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(stage.minAura, stage.maxAura); }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(stage.minMagicule, stage.maxMagicule); }
    @Override public MutableComponent getName() {
        return Component.literal(stage.display).withStyle(ChatFormatting.DARK_AQUA);
    }
    @Override public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/" + stage.registryPath);
    }
    @Override public MutableComponent getRaceDescription() {
        return Component.literal(stage.description);
    }

    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace next = getDefaultEvolution(instance, entity);
        // Derived from getDefaultEvolution: for HADAL that is null, giving an empty list, and for
        // LESSER it is a one-element list holding HADAL.
        return next == null ? List.of() : List.of(next);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // The mirror of getDefaultEvolution: only HADAL names a predecessor.
        return stage == Stage.HADAL ? List.of(ModRaces.LESSER_OCEAN_SPIRIT.get()) : List.of();
    }

    /** Null means this is the final stage. */
    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        return stage == Stage.LESSER ? ModRaces.GOD_OF_THE_SEA_HADAL.get() : null;
    }

    /** What it takes to become this stage: half EP, half a mastered Ocean Memory. */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> result = new LinkedHashMap<>();
        // An empty map for the entry stage, which is reached without evolving; LinkedHashMap keeps
        // the EP entry ahead of the skill entry.
        if (stage == Stage.LESSER) return result;
        // The weights are floats summing to 100.0; changing one without the other shifts the split
        // between the two requirements.
        result.put(new EvolutionRequirement.EPRequirement(stage.requiredEp), 50.0F);
        result.put(new EvolutionRequirement.AbilityRequirement(ModSkills.OCEAN_MEMORY.get(), true), 50.0F);
        return result;
    }

    /**
     * Stage-dependent health and energy come straight from the enum, the rest is hard-coded, and
     * attack, knockback resistance and swim speed switch on HADAL rather than on enum fields.
     */
    private static final class StageConfig extends RaceConfig.Default {
        private final Stage stage;

        private StageConfig(Stage stage) {
            this.stage = stage;
        }

        @Override public double getMinAura() { return stage.minAura; }
        @Override public double getMaxAura() { return stage.maxAura; }
        @Override public double getMinMagicule() { return stage.minMagicule; }
        @Override public double getMaxMagicule() { return stage.maxMagicule; }
        @Override public double getSize() { return 0.0d; }
        @Override public double getMaxHealth() { return stage.hp; }
        @Override public double getMaxSpiritualHealth() { return stage.shp; }
        /**
         * HADAL hits ten times as hard as LESSER, 20.0 against 2.0.
         */
        @Override public double getAttack() { return stage == Stage.HADAL ? 20.0d : 2.0d; }
        @Override public double getAttackSpeed() { return 4.0d; }
        @Override public double getKnockbackResistance() { return stage == Stage.HADAL ? 0.5d : 0.0d; }
        @Override public double getMovementSpeed() { return 0.1d; }
        @Override public double getSwimSpeed() { return stage == Stage.HADAL ? 2.0d : 1.0d; }
    }
}
