/*
 * Defines one Tensura race for each of seven Transcendent stages, with every stat and threshold
 * taken from the chosen Stage constant. The constructor turns the stage's HP and SHP into additive
 * attribute modifiers, and StageConfig reports the same numbers as the race's default config.
 * Stages link into a chain through race(int), which looks up the registered race for a stage
 * number. Evolution requirements read live state for a ServerPlayer and a synced
 * TranscendenceProgressNetwork snapshot otherwise. Setting the race, evolving and ticking hand off
 * to TranscendenceManager and PlayerRaceStats.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance exists per Stage, and every override reads only that stage, so there is no
 * per-player state here.
 */
public final class TranscendentRace extends DefaultRace {
    private final Stage stage;
    private final RaceConfig.Default config;

    public TranscendentRace(Stage stage) {
        super(ManasRace.Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.config = new StageConfig(stage);
        // Both modifiers share this id, e.g. "race_first_stage_transcendent" under the
        // jeremis_tensura namespace; they sit on different attributes.
        ResourceLocation modifier = id("race_" + stage.registryPath());
        // A vanilla player's base max health is 20, so adding hp - 20 gives the stage's total when
        // nothing else applies; FIRST adds 2000 - 20 = 1980.
        this.addAttributeModifier(Attributes.MAX_HEALTH, modifier, stage.hp() - 20.0, AttributeModifier.Operation.ADD_VALUE);
        // Floored at zero so the modifier cannot subtract; FIRST adds 4000 - 20 = 3980, and every
        // shp in the table is well above 20.
        this.addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, modifier, Math.max(0.0, stage.shp() - 20.0), AttributeModifier.Operation.ADD_VALUE);
    }

    public Stage stage() {
        return this.stage;
    }

    public RaceConfig.@NotNull Default getDefaultConfig() {
        return this.config;
    }

    /**
     * Min and max are equal, so the rolled magicule is fixed, e.g. exactly 1,000,000 for FIRST;
     * getBaseAuraRange below does the same for aura.
     */
    public @NotNull Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(this.stage.magicule(), this.stage.magicule());
    }

    public @NotNull Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(this.stage.aura(), this.stage.aura());
    }

    public @NotNull MutableComponent getName() {
        return Component.literal(this.stage.display());
    }

    public @NotNull MutableComponent getRaceDescription() {
        return Component.literal(this.stage.description());
    }

    public @NotNull ResourceLocation getRaceIcon() {
        return id("textures/skill/intrinsic/transcendence.png");
    }

    /**
     * Builds a new list on every call; FIRST and SECOND get only Divine Ki Release, and THIRD
     * onward add Transcendence.
     */
    public @NotNull List<ManasSkill> getIntrinsicSkills(ManasRaceInstance raceInstance, LivingEntity entity) {
        ArrayList<ManasSkill> skills = new ArrayList<>();
        skills.add(IntrinsicSkills.DIVINE_KI_RELEASE.get());
        if (this.stage.number() >= 3) {
            skills.add(ModSkills.TRANSCENDENCE.get());
        }

        return skills;
    }

    @Override
    public void onRaceSet(ManasRaceInstance raceInstance, LivingEntity entity) {
        // Skills are learned before the manager hears about the stage.
        super.onRaceSet(raceInstance, entity);
        this.learnIntrinsicSkills(raceInstance, entity);
        // Only server players get stage handling and stat updates; other entities just learn the
        // skills.
        if (entity instanceof ServerPlayer player) {
            TranscendenceManager.onStageReached(player, this.stage);
            PlayerRaceStats.apply(player);
        }
    }

    @Override
    public void onRaceEvolution(ManasRaceInstance oldRaceInstance, LivingEntity entity, ManasRaceInstance newRaceInstance) {
        super.onRaceEvolution(oldRaceInstance, entity, newRaceInstance);
        // Reads the stage from the race being evolved into, not from this one; if that race is not
        // Transcendent, only the parent's handling runs.
        if (newRaceInstance.getRace() instanceof TranscendentRace newRace) {
            newRace.learnIntrinsicSkills(newRaceInstance, entity);
            if (entity instanceof ServerPlayer player) {
                TranscendenceManager.onStageReached(player, newRace.stage());
                PlayerRaceStats.apply(player);
            }
        }
    }

    public boolean canTick(ManasRaceInstance raceInstance, LivingEntity entity) {
        return entity instanceof ServerPlayer;
    }

    /**
     * Sprint handling runs every tick, while the stat and manager ticks run when tickCount is a
     * multiple of 20, once a second at the normal 20 ticks per second.
     */
    public void onTick(ManasRaceInstance raceInstance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!entity.level().isClientSide) {
                PlayerRaceStats.updateSprint(player);
                if (player.tickCount % 20 == 0) {
                    PlayerRaceStats.tick(player);
                    TranscendenceManager.tick(player);
                }
            }
        }
    }

    public @NotNull List<ManasRace> getNextEvolutions(ManasRaceInstance raceInstance, @Nullable LivingEntity entity) {
        // Empty for SEVENTH, for a null entity, or when the PLAYER_RACE_ENABLED game rule is off;
        // otherwise exactly one race, e.g. THIRD gives race(4).
        return this.stage == Stage.SEVENTH || entity == null || !entity.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)
                ? List.of()
                : List.of(race(this.stage.number() + 1));
    }

    public @NotNull List<ManasRace> getPreviousEvolutions(ManasRaceInstance raceInstance, LivingEntity entity) {
        // FIRST leads back to the base Player race; every other stage leads to the stage below.
        return List.of(this.stage == Stage.FIRST ? ModRaces.PLAYER.get() : race(this.stage.number() - 1));
    }

    public @Nullable ManasRace getDefaultEvolution(ManasRaceInstance raceInstance, LivingEntity entity) {
        // Unlike getNextEvolutions, this ignores the game rule and a null entity, and returns null
        // only for SEVENTH.
        return this.stage == Stage.SEVENTH ? null : race(this.stage.number() + 1);
    }

    /**
     * The floats are weights summing to 100, and the LinkedHashMap keeps them in insertion order.
     * FIRST has four 25-point parts; SECOND and THIRD need only EP, worth 100; FOURTH onward split
     * 50 for EP and 50 for holding Transcendence.
     */
    public @NotNull Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance raceInstance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> result = new LinkedHashMap<>();
        if (this.stage == Stage.FIRST) {
            result.put(new NotCosmicRequirement(), 25.0F);
            result.put(new MasteredSkillsRequirement(25), 25.0F);
            result.put(new HealthInvestmentRequirement(100), 25.0F);
            // Uses this stage's requiredEp, e.g. 2,000,000 for FIRST.
            result.put(new EvolutionRequirement.EPRequirement(this.stage.requiredEp()), 25.0F);
            return result;
        }

        result.put(new EvolutionRequirement.EPRequirement(this.stage.requiredEp()), this.stage.number() >= 4 ? 50.0F : 100.0F);
        if (this.stage.number() >= 4) {
            result.put(new EvolutionRequirement.AbilityRequirement(ModSkills.TRANSCENDENCE.get(), true), 50.0F);
        }

        return result;
    }

    /**
     * Maps a stage number to its registered race. Callers here pass number + 1 only when the stage
     * is not SEVENTH and number - 1 only when it is not FIRST, so the argument stays in 1 to 7.
     */
    static ManasRace race(int number) {
        return switch (number) {
            case 1 -> ModRaces.FIRST_STAGE_TRANSCENDENT.get();
            case 2 -> ModRaces.SECOND_STAGE_TRANSCENDENT.get();
            case 3 -> ModRaces.THIRD_STAGE_TRANSCENDENT.get();
            case 4 -> ModRaces.FOURTH_STAGE_TRANSCENDENT.get();
            case 5 -> ModRaces.FIFTH_STAGE_TRANSCENDENT.get();
            case 6 -> ModRaces.SIXTH_STAGE_TRANSCENDENT.get();
            case 7 -> ModRaces.SEVENTH_STAGE_TRANSCENDENT.get();
            default -> throw new IllegalArgumentException("Unknown Transcendence stage " + number);
        };
    }

    /**
     * Progress is all or nothing: 1 when the player is not cosmically awakened, 0 when they are.
     * On the client a missing snapshot counts as 0.
     */
    private static final class NotCosmicRequirement extends EvolutionRequirement {
        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            if (entity instanceof ServerPlayer player) {
                return !CosmicAwakeningManager.isAwakened(player) ? 1.0F : 0.0F;
            }
            TranscendenceProgressNetwork.Snapshot snapshot = TranscendenceProgressNetwork.forClient(entity);
            return snapshot != null && snapshot.notCosmic() ? 1.0F : 0.0F;
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            return Component.literal("Do not be a Constellation or Demon King");
        }
    }

    /**
     * Progress is current / required capped at 1, e.g. 10 mastered of 25 gives 0.4 and 30 gives
     * 1.0.
     */
    private static final class MasteredSkillsRequirement extends EvolutionRequirement {
        private final int required;

        private MasteredSkillsRequirement(int required) {
            this.required = required;
        }

        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            int current = masteredCount(entity);
            return Math.min(1.0F, (float) current / (float) this.required);
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            int current = masteredCount(entity);
            // Clamps the shown count, so 30 mastered reads "(25/25)".
            return Component.literal("Master 25 Skills (" + Math.min(this.required, current) + "/" + this.required + ")");
        }
    }

    /**
     * Same capped ratio over invested HP and SHP levels, e.g. 40 of 100 gives 0.4.
     */
    private static final class HealthInvestmentRequirement extends EvolutionRequirement {
        private final int required;

        private HealthInvestmentRequirement(int required) {
            this.required = required;
        }

        public float getProgress(ManasRaceInstance raceInstance, LivingEntity entity) {
            int current = investedHealthLevels(entity);
            return Math.min(1.0F, (float) current / (float) this.required);
        }

        public Component getRequirementComponent(ManasRaceInstance raceInstance, LivingEntity entity) {
            int current = investedHealthLevels(entity);
            return Component.literal("Invest 100 total Player Levels into HP + SHP (" + Math.min(this.required, current) + "/" + this.required + ")");
        }
    }

    /**
     * The server counts directly; on the client the count comes from the synced snapshot and falls
     * back to 0 when none has arrived.
     */
    private static int masteredCount(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return TranscendenceManager.masteredSkillCount(player);
        }
        TranscendenceProgressNetwork.Snapshot snapshot = TranscendenceProgressNetwork.forClient(entity);
        return snapshot == null ? 0 : snapshot.masteredSkills();
    }

    /**
     * Same split as masteredCount, reading the snapshot's hpShpLevels on the client and falling
     * back to 0 when no snapshot exists.
     */
    private static int investedHealthLevels(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return PlayerRaceStats.healthInvestment(player);
        }
        TranscendenceProgressNetwork.Snapshot snapshot = TranscendenceProgressNetwork.forClient(entity);
        return snapshot == null ? 0 : snapshot.hpShpLevels();
    }

    /**
     * Every resource id this class builds lives under the jeremis_tensura namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * number runs 1 to 7 in declaration order and must agree with the cases in race(int), since
     * next and previous stages are found by adding or subtracting 1. Each constant also holds HP,
     * SHP, magicule, aura and the EP threshold used by the evolution requirements.
     */
    public enum Stage {
        FIRST(1, "first_stage_transcendent", "1st-stage Transcendent", 2_000.0, 4_000.0, 1_000_000.0, 1_000_000.0, 2_000_000.0, "The first Transcendent stage: divine, two metres tall, and beyond ordinary Player limits."),
        SECOND(2, "second_stage_transcendent", "2nd-stage Transcendent", 5_000.0, 6_000.0, 1_500_000.0, 1_500_000.0, 3_000_000.0, "The second Transcendent stage, with a greatly strengthened physical and spiritual vessel."),
        THIRD(3, "third_stage_transcendent", "3rd-stage Transcendent", 6_000.0, 8_000.0, 5_000_000.0, 5_000_000.0, 10_000_000.0, "The third Transcendent stage. Unlocks Transcendence authority level 1."),
        FOURTH(4, "fourth_stage_transcendent", "4th-stage Transcendent", 7_500.0, 10_000.0, 10_000_000.0, 10_000_000.0, 20_000_000.0, "The fourth Transcendent stage, reached by mastering the first authority cycle."),
        FIFTH(5, "fifth_stage_transcendent", "5th-stage Transcendent", 10_000.0, 12_000.0, 30_000_000.0, 30_000_000.0, 60_000_000.0, "The fifth Transcendent stage. Raises Transcendence authority to level 2."),
        SIXTH(6, "sixth_stage_transcendent", "6th-stage Transcendent", 12_000.0, 15_000.0, 50_000_000.0, 50_000_000.0, 100_000_000.0, "The sixth Transcendent stage, one mastery cycle from the final threshold."),
        SEVENTH(7, "seventh_stage_transcendent", "7th-stage Transcendent", 15_000.0, 20_000.0, 100_000_000.0, 100_000_000.0, 200_000_000.0, "The final Transcendent stage. Unlocks authority level 3 and Breaking the Sky training, and can no longer choose a cosmic race.");

        private final int number;
        private final String registryPath;
        private final String display;
        private final double hp;
        private final double shp;
        private final double magicule;
        private final double aura;
        private final double requiredEp;
        private final String description;

        /**
         * Arguments come in the order number, registry path, display name, hp, shp, magicule,
         * aura, requiredEp, description.
         */
        Stage(int number, String registryPath, String display, double hp, double shp, double magicule, double aura, double requiredEp, String description) {
            this.number = number;
            this.registryPath = registryPath;
            this.display = display;
            this.hp = hp;
            this.shp = shp;
            this.magicule = magicule;
            this.aura = aura;
            this.requiredEp = requiredEp;
            this.description = description;
        }

        public int number() {
            return this.number;
        }

        public String registryPath() {
            return this.registryPath;
        }

        public String display() {
            return this.display;
        }

        public double hp() {
            return this.hp;
        }

        public double shp() {
            return this.shp;
        }

        public double magicule() {
            return this.magicule;
        }

        public double aura() {
            return this.aura;
        }

        public double requiredEp() {
            return this.requiredEp;
        }

        public String description() {
            return this.description;
        }
    }

    /**
     * Reports the stage's aura, magicule, HP and SHP, with equal min and max so these are fixed
     * values; the remaining stats are constants shared by all stages.
     */
    private static final class StageConfig extends RaceConfig.Default {
        private final Stage stage;

        private StageConfig(Stage stage) {
            this.stage = stage;
        }

        public double getMinAura() {
            return this.stage.aura();
        }

        public double getMaxAura() {
            return this.stage.aura();
        }

        public double getMinMagicule() {
            return this.stage.magicule();
        }

        public double getMaxMagicule() {
            return this.stage.magicule();
        }

        /**
         * Returns 0.0 for every stage.
         */
        public double getSize() {
            return 0.0;
        }

        public double getMaxHealth() {
            return this.stage.hp();
        }

        public double getMaxSpiritualHealth() {
            return this.stage.shp();
        }

        /**
         * Attack 1.0, attack speed 4.0 and movement speed 0.1 are the same for all seven stages.
         */
        public double getAttack() {
            return 1.0;
        }

        public double getAttackSpeed() {
            return 4.0;
        }

        public double getKnockbackResistance() {
            return 0.0;
        }

        public double getMovementSpeed() {
            return 0.1;
        }

        public double getSwimSpeed() {
            return 0.0;
        }
    }
}
