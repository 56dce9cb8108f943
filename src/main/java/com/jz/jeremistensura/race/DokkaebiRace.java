/*
 * Implements the seven Dokkaebi race stages as one race class, with a Stage enum row holding each
 * stage's stats, EP threshold and scenario requirements. Each race instance adds attribute
 * modifiers for its stage and reports its magicule and aura ranges. When the race is set or
 * evolved, it grants that stage's intrinsic skills and forgets the ones a later stage replaces.
 * Evolution progress blends maximum EP with scenario counts, a stored promotion-kill flag for
 * Advanced, and throne availability for Great. A per-server throne record (DokkaebiThroneData)
 * keeps one King; a King that cannot claim it is queued back to Great Dokkaebi, and a qualified
 * Great who kills the King takes the throne. Static helpers give other systems stage-dependent
 * limits and progress text, and most paths return early or neutral values when the Dokkaebi
 * feature flag is off.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * One instance exists per Stage; most behaviour switches on the stage field, so adding a stage
 * means updating every switch below as well as Stage.next, nextRace and previousRace.
 */
public final class DokkaebiRace extends DefaultRace {
    /**
     * PROMOTED and KING_GRANTED live on the race instance tag.
     * KING_DEMOTION_PENDING, RAW_CHICKEN_COUNT and FLIGHT_GRANTED live in the player's persistent data.
     */
    private static final String PROMOTED = "JeremisDokkaebiBureau500kKillPromoted";
    /**
     * Set only when the Probability Dominion grant has been paid, so the 10,000,000,000
     * Probability is added once per race instance rather than on every tick.
     */
    private static final String KING_GRANTED = "JeremisDokkaebiKingProbabilityGranted";
    /**
     * Records that the race hotkey turned on mayfly, so that toggling flight off removes mayfly
     * only when this race granted it and not when another source did.
     */
    private static final String FLIGHT_GRANTED = "JeremisDokkaebiFlightGranted";
    /**
     * Guards against queueing more than one demotion while the first is still waiting on the
     * server queue; the queued task clears it once the race change has run.
     */
    private static final String KING_DEMOTION_PENDING = "JeremisDokkaebiKingDemotionPending";
    /**
     * Public so that other code can read it; it is reset to 0 whenever the race becomes Egg and is
     * only incremented by recordRawChickenEaten.
     */
    public static final String RAW_CHICKEN_COUNT = "JeremisDokkaebiEggRawChickenCount";

    /**
     * Constants are declared in evolution order and the code compares ordinal() values, for
     * example "stage.ordinal() >= Stage.LOW.ordinal()", so reordering them changes which skills,
     * flight and limits each stage gets.
     */
    public enum Stage {
        /**
         * Argument order follows the constructor: hp, shp, scale, preview size, magicule min/max,
         * aura min/max, attack damage, attack speed, knockback resistance, movement speed, then
         * the EP, hosted and completed counts needed to leave this stage.
         */
        EGG("egg", "dokkaebi_egg", "Dokkaebi Egg",
                10.0, 30.0, 0.35, -0.75, 100.0, 150.0, 500.0, 750.0,
                0.5, 3.0, 0.0, 0.08, 1_000.0, 0, 0,
                "A fragile unhatched channel operator. It cannot host scenarios yet, but it can sense beings through the Star Stream and evolves at 1,000 EP."),
        LOW("low", "low_grade_dokkaebi", "Low-grade Dokkaebi",
                20.0, 80.0, 0.5, -0.55, 700.0, 950.0, 1_200.0, 1_800.0,
                1.0, 4.0, 0.05, 0.11, 25_000.0, 0, 0,
                "A young Dokkaebi with a small channel, Dokkaebi Cap and D-grade scenarios. Evolves at 25,000 EP."),
        INTERMEDIATE("intermediate", "intermediate_grade_dokkaebi", "Intermediate-grade Dokkaebi",
                35.0, 150.0, 0.7, -0.3, 2_500.0, 4_000.0, 4_000.0, 6_000.0,
                2.0, 4.2, 0.10, 0.12, 150_000.0, 20, 0,
                "Can host C-grade scenarios and fly with the race hotkey. Evolves at 150,000 EP after hosting and clearing 20 scenarios."),
        SEMI_ADVANCED("semi_advanced", "semi_advanced_grade_dokkaebi", "Semi-Advanced-grade Dokkaebi",
                60.0, 300.0, 1.0, 0.0, 10_000.0, 16_000.0, 15_000.0, 24_000.0,
                5.0, 4.5, 0.20, 0.13, 500_000.0, 30, 5,
                "A more humanoid Dokkaebi that can enforce Probability and host B-grade/chained scenarios. Evolves at 500,000 EP after 30 hosted and 5 completed scenarios."),
        ADVANCED("advanced", "advanced_grade_dokkaebi", "Advanced-grade Dokkaebi",
                200.0, 800.0, 1.2, 0.2, 80_000.0, 200_000.0, 80_000.0, 200_000.0,
                10.0, 4.8, 0.35, 0.14, 1_000_000.0, 50, 0,
                "A-grade scenario access and Enforcer's Punishment. Evolves at 1,000,000 EP after 50 hosted and cleared scenarios and killing a living entity with at least 500,000 maximum EP."),
        GREAT("great", "great_dokkaebi", "Great Dokkaebi",
                500.0, 2_000.0, 2.0, 1.0, 500_000.0, 1_000_000.0, 400_000.0, 850_000.0,
                20.0, 5.0, 0.55, 0.15, 10_000_000.0, 75, 0,
                "Narrative-grade scenario access, Bureau Detention and Probability Judgment. Evolves at 10,000,000 EP after 75 hosted and cleared scenarios if the throne is free, or by killing the current King after meeting the other requirements."),
        /**
         * KING's zero EP and scenario counts are never used as targets, because next() is null for
         * KING and every requirement path stops there first.
         */
        KING("king", "dokkaebi_king", "Dokkaebi King",
                1_000.0, 10_000.0, 1.0, 0.0, 4_500_000.0, 5_500_000.0, 2_500_000.0, 4_000_000.0,
                25.0, 5.2, 0.80, 0.16, 0.0, 0, 0,
                "The sovereign of the Star Stream. It can host Mythical scenarios, receives Probability Dominion and uses Royal Enforcement plus Executive Bureau Detention.");

        private final String id;
        private final String registryPath;
        private final String displayName;
        private final double hp;
        private final double shp;
        private final double scale;
        private final double previewSize;
        private final double minMagicule;
        private final double maxMagicule;
        private final double minAura;
        private final double maxAura;
        private final double attackDamage;
        private final double attackSpeed;
        private final double knockbackResistance;
        private final double movementSpeed;
        /**
         * These three fields describe the requirements for evolving out of this stage, not into
         * it; readyForNextStage and the progress code read them from the player's current stage.
         */
        private final double requiredEp;
        private final int requiredHosted;
        private final int requiredCompleted;
        private final String description;

        Stage(String id, String registryPath, String displayName, double hp, double shp, double scale, double previewSize, double minMagicule, double maxMagicule, double minAura, double maxAura, double attackDamage, double attackSpeed, double knockbackResistance, double movementSpeed, double requiredEp, int requiredHosted, int requiredCompleted, String description) {
            this.id = id;
            this.registryPath = registryPath;
            this.displayName = displayName;
            this.hp = hp;
            this.shp = shp;
            this.scale = scale;
            this.previewSize = previewSize;
            this.minMagicule = minMagicule;
            this.maxMagicule = maxMagicule;
            this.minAura = minAura;
            this.maxAura = maxAura;
            this.attackDamage = attackDamage;
            this.attackSpeed = attackSpeed;
            this.knockbackResistance = knockbackResistance;
            this.movementSpeed = movementSpeed;
            this.requiredEp = requiredEp;
            this.requiredHosted = requiredHosted;
            this.requiredCompleted = requiredCompleted;
            this.description = description;
        }

        /**
         * Null marks the final stage; requirement display, progress and readiness checks all treat
         * next() == null as having no further evolution, so this must stay in step with nextRace.
         */
        private Stage next() {
            return switch (this) {
                case EGG -> LOW;
                case LOW -> INTERMEDIATE;
                case INTERMEDIATE -> SEMI_ADVANCED;
                case SEMI_ADVANCED -> ADVANCED;
                case ADVANCED -> GREAT;
                case GREAT -> KING;
                case KING -> null;
            };
        }
    }

    /**
     * Fixed at construction; every per-stage value this race reports comes from this row.
     */
    private final Stage stage;
    private final RaceConfig.Default defaultConfig;

    /**
     * The Egg is registered with the HARD difficulty and every other stage with INTERMEDIATE.
     */
    public DokkaebiRace(Stage stage) {
        super(stage == Stage.EGG ? Difficulty.HARD : Difficulty.INTERMEDIATE);
        this.stage = stage;
        this.defaultConfig = new StageDefaultConfig(stage);

        // All seven modifiers of a stage share this one id, built from the stage id, for example
        // jeremis_tensura:dokkaebi_king.
        var id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "dokkaebi_" + stage.id);
        // The modifiers are ADD_VALUE offsets from fixed base numbers (20 health, 1 attack damage,
        // 4 attack speed, 0.1 movement speed, scale 1), so the final value equals the stage row.
        // Example: KING's hp 1000 adds +980, and EGG's hp 10 adds -10.
        addAttributeModifier(Attributes.MAX_HEALTH, id, stage.hp - 20.0, AttributeModifier.Operation.ADD_VALUE);
        // Spiritual health is offset by the same 20 but clamped at zero, so a stage row below 20
        // would never lower it.
        addAttributeModifier(TensuraAttributes.MAX_SPIRITUAL_HEALTH, id, Math.max(0.0, stage.shp - 20.0), AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.SCALE, id, stage.scale - 1.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, id, stage.attackDamage - 1.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, id, stage.attackSpeed - 4.0, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, id, stage.knockbackResistance, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, id, stage.movementSpeed - 0.1, AttributeModifier.Operation.ADD_VALUE);
    }

    public Stage stage() {
        return stage;
    }

    @Override
    public RaceConfig.Default getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public Pair<Double, Double> getBaseAuraRange() {
        return Pair.of(stage.minAura, stage.maxAura);
    }

    @Override
    public Pair<Double, Double> getBaseMagiculeRange() {
        return Pair.of(stage.minMagicule, stage.maxMagicule);
    }

    @Override
    public MutableComponent getName() {
        return Component.literal(stage.displayName);
    }

    @Override
    public ResourceLocation getRaceIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "icons/races/" + stage.registryPath);
    }

    @Override
    public MutableComponent getRaceDescription() {
        return Component.literal(stage.description);
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        ArrayList<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : getIntrinsicSkills(instance, entity))
            if (skill instanceof TensuraSkill tensuraSkill)
                result.add(tensuraSkill);
        return result;
    }

    /**
     * Star Stream Sense is given at every stage and Dokkaebi Cap from LOW upward. The authority
     * skills are tied to a single stage, and syncStageIntrinsicSkills forgets the ones that later
     * stages do not list.
     */
    @Override
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled())
            return List.of();

        ArrayList<ManasSkill> skills = new ArrayList<>();
        skills.add(ModSkills.DOKKAEBI_STAR_STREAM_SENSE.get());

        if (stage.ordinal() >= Stage.LOW.ordinal())
            skills.add(ModSkills.DOKKAEBI_CAP.get());
        switch (stage) {
            case SEMI_ADVANCED -> skills.add(ModSkills.DOKKAEBI_PROBABILITY_ENFORCEMENT.get());
            case ADVANCED -> skills.add(ModSkills.DOKKAEBI_ENFORCERS_PUNISHMENT.get());
            case GREAT -> {
                skills.add(ModSkills.DOKKAEBI_PROBABILITY_JUDGMENT.get());
                skills.add(ModSkills.DOKKAEBI_BUREAU_DETENTION.get());
            }
            case KING -> {
                skills.add(ModSkills.DOKKAEBI_ROYAL_ENFORCEMENT.get());
                skills.add(ModSkills.DOKKAEBI_BUREAU_DETENTION.get());
                skills.add(ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get());
            }
            default -> { }
        }

        return skills;
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        super.onRaceSet(instance, entity);
        if (!FeatureConfig.dokkaebiEnabled())
            return;

        if (entity instanceof ServerPlayer player) {
            // Becoming an Egg restarts the raw chicken count, so chicken eaten under an earlier
            // Egg instance does not carry over toward the exact-32 Chicken evolution.
            if (stage == Stage.EGG)
                player.getPersistentData().putInt(RAW_CHICKEN_COUNT, 0);
            // A King claims the throne here, and any other stage releases a claim this player may
            // still hold.
            enforceWorldThrone(player);
        }

        syncStageIntrinsicSkills(instance, entity);
    }

    @Override
    public void onRaceEvolution(ManasRaceInstance oldInstance, LivingEntity entity, ManasRaceInstance newInstance) {
        super.onRaceEvolution(oldInstance, entity, newInstance);
        if (!FeatureConfig.dokkaebiEnabled())
            return;

        if (entity instanceof ServerPlayer player)
            enforceWorldThrone(player);

        // Skills are learned for the new instance, so the stage being entered receives its list.
        syncStageIntrinsicSkills(newInstance, entity);
    }

    /**
     * Runs on race set, on evolution and every 200 ticks from onTick. For players it first forgets
     * authorities replaced by this stage: Probability Enforcement from ADVANCED, Enforcer's
     * Punishment from GREAT, Probability Judgment at KING. It then learns the current list and
     * marks the skill storage dirty. Non-player entities only learn skills.
     */
    private void syncStageIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            var storage = SkillAPI.getSkillsFrom(player);
            if (stage.ordinal() >= Stage.ADVANCED.ordinal())
                storage.forgetSkill(ModSkills.DOKKAEBI_PROBABILITY_ENFORCEMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            if (stage.ordinal() >= Stage.GREAT.ordinal())
                storage.forgetSkill(ModSkills.DOKKAEBI_ENFORCERS_PUNISHMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            if (stage == Stage.KING)
                storage.forgetSkill(ModSkills.DOKKAEBI_PROBABILITY_JUDGMENT.get().getRegistryName(), Component.literal("Dokkaebi authority evolved"));
            learnIntrinsicSkills(instance, player);
            storage.markDirty();
            return;
        }

        learnIntrinsicSkills(instance, entity);
    }

    /**
     * An Egg offers two branches, the next Dokkaebi stage and Chicken; KING offers none because
     * nextRace returns null.
     */
    @Override
    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled())
            return List.of();

        ManasRace next = nextRace();
        if (next == null)
            return List.of();
        if (stage == Stage.EGG)
            return List.of(next, ModRaces.CHICKEN.get());
        return List.of(next);
    }

    @Override
    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace previous = previousRace();
        return previous == null ? List.of() : List.of(previous);
    }

    @Override
    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // Chicken becomes the default only when exactly 32 raw chicken were eaten and maximum EP
        // has reached the Egg's 1,000 EP; 31 or 33 both fall back to Low-grade.
        if (stage == Stage.EGG && entity instanceof ServerPlayer player)
            if (rawChickenCount(player) == 32 && EnergyHelper.getMaxEP(player) >= Stage.EGG.requiredEp)
                return ModRaces.CHICKEN.get();
        return nextRace();
    }

    /**
     * Shows everything as one combined requirement whose text has one line per condition; its
     * progress is the weighted percentage divided by 100, stored with a weight of 100.
     */
    @Override
    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance instance, LivingEntity entity) {
        LinkedHashMap<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
        Stage requirementStage = requirementStageForDisplay(entity);
        // Returns an empty map for non-Dokkaebi entities and when the stage to show is KING.
        if (requirementStage == null || requirementStage.next() == null)
            return requirements;

        ArrayList<String> lines = new ArrayList<>();
        // format drops a trailing .0 from whole numbers, so 25000.0 prints as "25000".
        lines.add("Reach " + format(requirementStage.requiredEp) + " EP");
        if (requirementStage == Stage.EGG && entity instanceof ServerPlayer player)
            lines.add("Special evolution: Chicken if you ate exactly 32 raw chicken as a Dokkaebi Egg (" + rawChickenCount(player) + "/32)");
        if (requirementStage.requiredHosted > 0) {
            int current = entity instanceof ServerPlayer player ? ConstellationData.dokkaebiHostedProgress(player) : 0;
            // The shown count is capped at the requirement; with 23 hosted against 20 it reads
            // "(20/20)".
            lines.add("Host and Complete " + requirementStage.requiredHosted + " Scenarios (" + Math.min(current, requirementStage.requiredHosted) + "/" + requirementStage.requiredHosted + ")");
        }
        if (requirementStage.requiredCompleted > 0) {
            int current = entity instanceof ServerPlayer player ? NpcSponsorManager.completedScenarios(player) : 0;
            lines.add("Complete " + requirementStage.requiredCompleted + " scenarios (" + Math.min(current, requirementStage.requiredCompleted) + "/" + requirementStage.requiredCompleted + ")");
        }
        if (requirementStage == Stage.ADVANCED)
            lines.add("Defeat an entity with at least 500,000 maximum EP as an Advanced Dokkaebi");
        if (requirementStage == Stage.GREAT)
            lines.add("No other online Dokkaebi King exists, or defeat the current Dokkaebi King");

        // Uses the same weighted calculation as getEvolutionProgress, so the list and the progress
        // bar agree.
        float progress = computeWeightedEvolutionProgress(instance, entity, requirementStage);
        requirements.put(new SimpleRequirement(String.join("\n", lines), progress / 100.0f), 100.0f);
        return requirements;
    }

    @Override
    public float getEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, ManasRace targetRace) {
        Stage requirementStage = requirementStageForDisplay(entity);

        if (targetRace instanceof ChickenRace) {
            if (stage == Stage.EGG && entity instanceof ServerPlayer player) {
                int eaten = rawChickenCount(player);
                // Chicken progress reaches 100 only at exactly 32 and is otherwise held at 99 or
                // below. Example: 16 eaten gives 50, and 40 eaten gives min(99, 125) = 99.
                float chickenProgress = eaten == 32 ? 100.0f : Math.min(99.0f, eaten * 100.0f / 32.0f);
                float epProgress = ratio(EnergyHelper.getMaxEP(player), Stage.EGG.requiredEp);
                // Both the chicken count and the EP threshold must be met, so the lower of the two
                // is reported; 16 eaten with 800 of 1,000 EP gives min(50, 80) = 50.
                return Math.min(chickenProgress, epProgress);
            }
            return 0.0f;
        }

        if (targetRace instanceof DokkaebiRace target) {
            // A Dokkaebi target counts only if it is the stage directly after the one whose
            // requirements are shown; a skipped stage reports 0.
            if (requirementStage == null || target.stage != requirementStage.next())
                return 0.0f;
        }

        if (requirementStage == null || requirementStage.next() == null)
            return 0.0f;
        return computeWeightedEvolutionProgress(instance, entity, requirementStage);
    }

    @Override
    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return FeatureConfig.dokkaebiEnabled();
    }

    @Override
    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled() || entity.level().isClientSide() || !(entity instanceof ServerPlayer player))
            return;

        if (player.tickCount % 200 == 0)
            syncStageIntrinsicSkills(instance, player);
        DokkaebiIntrinsicSkill.tickOwnedCages(player);

        if (stage == Stage.KING) {
            // The throne is rechecked every 20 ticks, and every tick until the Probability grant
            // has been made. The pending flag makes sure a rejected King schedules only one
            // demotion. The race change is deferred to the server queue rather than done inside
            // this tick. The return skips the King perks while rejected.
            if ((player.tickCount % 20 == 0 || !instance.getOrCreateTag().getBoolean(KING_GRANTED)) && !claimWorldThrone(player)) {
                if (!player.getPersistentData().getBoolean(KING_DEMOTION_PENDING)) {
                    player.getPersistentData().putBoolean(KING_DEMOTION_PENDING, true);
                    player.sendSystemMessage(Component.literal("The Star Stream rejected a duplicate Dokkaebi King. You are being returned to Great Dokkaebi.")
                            .withStyle(ChatFormatting.RED));
                    if (player.getServer() != null)
                        player.getServer().execute(() -> {
                            applyRace(player, ModRaces.GREAT_DOKKAEBI.get(), "Only one Dokkaebi King may exist in this world.");
                            player.getPersistentData().remove(KING_DEMOTION_PENDING);
                        });
                }
                return;
            }

            // After a successful throne check, the one-time grant is paid, flagged on the instance
            // tag and marked dirty so that the flag is saved and synced.
            if (!instance.getOrCreateTag().getBoolean(KING_GRANTED)) {
                ConstellationData.addProbabilityRaw(player, 10_000_000_000.0);
                instance.getOrCreateTag().putBoolean(KING_GRANTED, true);
                instance.markDirty();
                player.sendSystemMessage(Component.literal("Probability Dominion flooded your channel with 10,000,000,000 Probability.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }

            // A 40-tick Fire Resistance is reapplied on every tick, so it never lapses while the
            // player remains King; it has no particles but still shows its icon.
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, true));
            // Slowness, Mining Fatigue, Weakness, Levitation and Blindness are removed on every
            // tick, so a King cannot be kept under them.
            clearControlEffects(player);
        }
    }

    @Override
    public boolean onHurt(ManasRaceInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!FeatureConfig.dokkaebiEnabled())
            return true;
        if (!amount.isPresent())
            return true;

        float incoming = amount.get();
        if (!Float.isFinite(incoming) || incoming <= 0.0f)
            return true;

        // An Egg takes 20% more damage, but only from hits that have a direct entity; Great takes
        // 15% less and King 25% less. Each result is floored at 0.1, so a 10 damage hit on a King
        // becomes 7.5, and a 0.1 hit stays at 0.1.
        if (stage == Stage.EGG && source.getDirectEntity() != null)
            amount.set(Math.max(0.1f, incoming * 1.20f));
        else if (stage == Stage.GREAT)
            amount.set(Math.max(0.1f, incoming * 0.85f));
        else if (stage == Stage.KING)
            amount.set(Math.max(0.1f, incoming * 0.75f));

        return true;
    }

    @Override
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled() || entity.level().isClientSide() || !(entity instanceof ServerPlayer player))
            return;
        if (player.isCreative() || player.isSpectator())
            return;

        if (stage.ordinal() < Stage.INTERMEDIATE.ordinal())
            return;

        var tag = instance.getOrCreateTag();
        // The flag is read from both the instance tag and persistent data, while granting writes
        // it only to persistent data; clearing removes it from both.
        boolean enabledByDokkaebi = tag.getBoolean(FLIGHT_GRANTED) || player.getPersistentData().getBoolean(FLIGHT_GRANTED);
        boolean enable = !player.getAbilities().flying;

        if (enable) {
            // If mayfly was off, this race grants it and records the grant. If something else had
            // already granted mayfly, the flag is cleared so that turning flight off later leaves
            // that grant alone.
            if (!player.getAbilities().mayfly) {
                player.getAbilities().mayfly = true;
                player.getPersistentData().putBoolean(FLIGHT_GRANTED, true);
                instance.markDirty();
            } else {
                tag.remove(FLIGHT_GRANTED);
                player.getPersistentData().remove(FLIGHT_GRANTED);
                instance.markDirty();
            }
            player.getAbilities().flying = true;
        } else {
            player.getAbilities().flying = false;
            // Mayfly is revoked only when this race granted it; flying itself is always stopped.
            if (enabledByDokkaebi)
                player.getAbilities().mayfly = false;
            tag.remove(FLIGHT_GRANTED);
            player.getPersistentData().remove(FLIGHT_GRANTED);
            instance.markDirty();
        }

        // Without this call the changed abilities would not reach the client.
        player.onUpdateAbilities();
    }

    /**
     * Chooses whose requirements are shown for this race. It is the player's current stage when
     * this race is that stage or the one right after it; otherwise it is this race's own stage, or
     * null for KING. Example: a Low player viewing Intermediate sees Low's 25,000 EP target, while
     * an Egg viewing Great sees Great's requirements.
     */
    private Stage requirementStageForDisplay(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null)
            return null;
        if (current == stage)
            return current;
        if (current.next() == stage)
            return current;
        return stage.next() == null ? null : stage;
    }

    /**
     * Blends EP progress and the other requirements half and half. Example at SEMI_ADVANCED: full
     * EP (100), 15/30 hosted (50) and 5/5 completed (100) average to 75 for the others, giving
     * 100*0.5 + 75*0.5 = 87.5.
     */
    private float computeWeightedEvolutionProgress(ManasRaceInstance instance, LivingEntity entity, Stage requirementStage) {
        float epProgress = ratio(EnergyHelper.getMaxEP(entity), requirementStage.requiredEp);
        ArrayList<Float> otherProgress = new ArrayList<>();
        if (entity instanceof ServerPlayer player) {
            if (requirementStage.requiredHosted > 0)
                otherProgress.add(ratio(ConstellationData.dokkaebiHostedProgress(player), requirementStage.requiredHosted));
            if (requirementStage.requiredCompleted > 0)
                otherProgress.add(ratio(NpcSponsorManager.completedScenarios(player), requirementStage.requiredCompleted));
            if (requirementStage == Stage.ADVANCED)
                otherProgress.add(instance.getOrCreateTag().getBoolean(PROMOTED) ? 100.0f : 0.0f);
            if (requirementStage == Stage.GREAT)
                otherProgress.add(hasAnotherKing(player) ? 0.0f : 100.0f);
        }

        // Non-player entities cannot have scenario or throne progress, so for stages that need
        // those they are held below 100 on EP alone.
        if (!(entity instanceof ServerPlayer) && (requirementStage.requiredHosted > 0 || requirementStage.requiredCompleted > 0 || requirementStage == Stage.GREAT))
            return Math.min(99.0f, epProgress);

        // EGG and LOW have no other requirements and use EP progress alone, clamped to 0 to 100.
        if (otherProgress.isEmpty())
            return Math.max(0.0f, Math.min(100.0f, epProgress));

        float otherAverage = 0.0f;
        for (float value : otherProgress)
            otherAverage += value;
        otherAverage /= otherProgress.size();

        float weighted = epProgress * 0.50f + otherAverage * 0.50f;
        return Math.max(0.0f, Math.min(100.0f, weighted));
    }

    /**
     * Records the ADVANCED promotion kill on the killer's race instance tag. It returns true only
     * the first time; self-kills, victims below 500,000 maximum EP, non-Advanced killers and an
     * already set flag all return false.
     */
    public static boolean recordBureauPromotionKill(ServerPlayer killer, LivingEntity defeated) {
        if (killer == null || defeated == null || killer == defeated || !FeatureConfig.dokkaebiEnabled() || currentStage(killer) != Stage.ADVANCED)
            return false;
        if (EnergyHelper.getMaxEP(defeated) < 500_000.0)
            return false;

        ManasRaceInstance race = RaceAPI.getRaceFrom(killer).getRace().orElse(null);
        if (race == null || !(race.getRace() instanceof DokkaebiRace dokkaebi) || dokkaebi.stage != Stage.ADVANCED)
            return false;

        if (race.getOrCreateTag().getBoolean(PROMOTED))
            return false;

        race.getOrCreateTag().putBoolean(PROMOTED, true);
        race.markDirty();
        killer.sendSystemMessage(Component.literal("The Bureau recognizes your victory over a 500,000+ EP entity. Promotion granted! Complete your remaining requirements to become a Great Dokkaebi.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * The flag counts only while the player is ADVANCED, so a leftover flag on another stage reads
     * false.
     */
    public static boolean hasBureauPromotion(ServerPlayer player) {
        if (player == null || currentStage(player) != Stage.ADVANCED)
            return false;
        return RaceAPI.getRaceFrom(player).getRace().map(race -> race.getOrCreateTag().getBoolean(PROMOTED)).orElse(false);
    }

    /**
     * An all-or-nothing version of the requirements: EP, hosted and completed counts must each
     * reach the current stage's targets, ADVANCED also needs the promotion kill, and GREAT needs a
     * free throne. Killing the King is handled separately by handleKingChallengeDeath.
     */
    public static boolean readyForNextStage(ServerPlayer player) {
        Stage current = currentStage(player);
        if (current == null || current.next() == null)
            return false;
        if (EnergyHelper.getMaxEP(player) < current.requiredEp)
            return false;
        if (ConstellationData.dokkaebiHostedProgress(player) < current.requiredHosted)
            return false;
        if (NpcSponsorManager.completedScenarios(player) < current.requiredCompleted)
            return false;
        if (current == Stage.ADVANCED && !hasBureauPromotion(player))
            return false;
        return current != Stage.GREAT || !hasAnotherKing(player);
    }

    public static String nextStageProgress(ServerPlayer player) {
        Stage current = currentStage(player);
        if (current == null || current.next() == null)
            return "No further Dokkaebi evolution.";
        StringBuilder out = new StringBuilder();
        // EP values are rounded to whole numbers for display.
        out.append("Maximum EP: ").append(Math.round(EnergyHelper.getMaxEP(player))).append("/").append(Math.round(current.requiredEp));
        if (current.requiredHosted > 0)
            out.append(" | Hosted: ").append(ConstellationData.dokkaebiHostedProgress(player)).append("/").append(current.requiredHosted);
        if (current.requiredCompleted > 0)
            out.append(" | Completed: ").append(NpcSponsorManager.completedScenarios(player)).append("/").append(current.requiredCompleted);
        if (current == Stage.ADVANCED)
            out.append(" | 500k+ EP kill: ").append(hasBureauPromotion(player) ? "DONE" : "PENDING");
        if (current == Stage.GREAT)
            out.append(" | King throne: ").append(hasAnotherKing(player) ? "OCCUPIED" : "AVAILABLE");
        return out.toString();
    }

    /**
     * The challenger must be a different player at GREAT with at least 10,000,000 maximum EP and
     * 75 hosted scenarios, and the victim must currently be KING; throne ownership is not checked
     * here.
     */
    public static boolean isQualifiedGreatDokkaebiChallenger(ServerPlayer player, ServerPlayer currentKing) {
        if (player == null || currentKing == null || player.getUUID().equals(currentKing.getUUID()))
            return false;
        if (currentStage(player) != Stage.GREAT || currentStage(currentKing) != Stage.KING)
            return false;
        return EnergyHelper.getMaxEP(player) >= Stage.GREAT.requiredEp
                && ConstellationData.dokkaebiHostedProgress(player) >= Stage.GREAT.requiredHosted;
    }

    /**
     * The King is demoted first, and the killer is raised only if that demotion succeeded. The
     * throne is then forced to the killer directly rather than claimed, since the old record may
     * still name the previous King.
     */
    public static boolean handleKingChallengeDeath(ServerPlayer defeatedKing, ServerPlayer killer) {
        if (!isQualifiedGreatDokkaebiChallenger(killer, defeatedKing))
            return false;

        boolean demoted = applyRace(defeatedKing, ModRaces.GREAT_DOKKAEBI.get(), "The Star Stream throne was taken. You have been demoted to Great Dokkaebi.");
        boolean ascended = demoted && applyRace(killer, ModRaces.DOKKAEBI_KING.get(), "You slew the Dokkaebi King and seized the Star Stream throne.");
        if (ascended) {
            if (killer.getServer() != null)
                DokkaebiThroneData.get(killer.getServer()).force(killer.getUUID());
            defeatedKing.sendSystemMessage(Component.literal("The Bureau recognizes " + killer.getGameProfile().getName() + " as the new Dokkaebi King.")
                    .withStyle(ChatFormatting.RED));
            killer.sendSystemMessage(Component.literal("Probability Dominion accepts your claim. You are now the Dokkaebi King.")
                    .withStyle(ChatFormatting.GOLD));
            if (killer.getServer() != null)
                killer.getServer().getPlayerList().broadcastSystemMessage(Component.literal(killer.getGameProfile().getName()
                        + " has defeated the Dokkaebi King and seized the Star Stream throne!").withStyle(ChatFormatting.GOLD), false);
            return true;
        }

        // When the demotion worked but the ascension did not, the throne is left without a King
        // and the old King is pointed to the edit command.
        if (demoted)
            defeatedKing.sendSystemMessage(Component.literal("Your throne was broken, but the challenger could not be elevated automatically. Use /tensura edit race if needed.")
                    .withStyle(ChatFormatting.YELLOW));
        return false;
    }

    /**
     * Succeeds only if the player really ends on the requested race. The API path checks that the
     * resulting stage matches; any exception there, including a race that is not a DokkaebiRace,
     * drops to the command fallback.
     */
    private static boolean applyRace(ServerPlayer player, ManasRace race, String message) {
        if (player == null || race == null)
            return false;
        try {
            if (RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal(message))) {
                RaceAPI.getRaceFrom(player).markDirty();
                return currentStage(player) == ((DokkaebiRace) race).stage;
            }
        } catch (Throwable ignored) {
        }

        // Fall back to the edit command when the API call did not apply the race
        if (player.getServer() == null)
            return false;
        var id = race.getRegistryName();
        if (id == null)
            return false;
        // The fallback runs the Tensura edit command with permission level 4 and suppressed
        // output, then succeeds only if the player's race id now equals the target id.
        String command = "tensura edit race " + player.getGameProfile().getName() + " set " + id + " false";
        try {
            player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4).withSuppressedOutput(), command);
            return RaceAPI.getRaceFrom(player).getRace().map(instance -> id.equals(instance.getRaceId())).orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the feature is off or the entity has no race or a non-Dokkaebi race, so
     * every static helper treats a disabled feature like a non-Dokkaebi entity.
     */
    public static Stage currentStage(LivingEntity entity) {
        if (!FeatureConfig.dokkaebiEnabled())
            return null;
        var current = RaceAPI.getRaceFrom(entity).getRace();
        if (current.isEmpty() || !(current.get().getRace() instanceof DokkaebiRace dokkaebi))
            return null;
        return dokkaebi.stage;
    }

    /**
     * Grade caps rise with stage; an Egg gets the same -1 as a non-Dokkaebi entity.
     */
    public static int maximumScenarioGrade(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null)
            return -1;
        return switch (current) {
            case EGG -> -1;
            case LOW -> 2;
            case INTERMEDIATE -> 3;
            case SEMI_ADVANCED -> 4;
            case ADVANCED -> 5;
            case GREAT -> 8;
            case KING -> 9;
        };
    }

    public static int maximumActiveScenarios(LivingEntity entity) {
        Stage current = currentStage(entity);
        // Non-Dokkaebi entities get 2 active scenarios, more than the 1 allowed to an Egg or
        // Low-grade.
        if (current == null)
            return 2;
        return switch (current) {
            case EGG, LOW -> 1;
            case INTERMEDIATE -> 2;
            case SEMI_ADVANCED -> 3;
            case ADVANCED, GREAT, KING -> 4;
        };
    }

    /**
     * Probability gains scale from 1.0 for an Egg or non-Dokkaebi entity up to 1.9 for a King.
     */
    public static double probabilityGainMultiplier(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current == null)
            return 1.0;
        return switch (current) {
            case EGG -> 1.0;
            case LOW, INTERMEDIATE -> 1.1;
            case SEMI_ADVANCED -> 1.45;
            case ADVANCED -> 1.6;
            case GREAT -> 1.75;
            case KING -> 1.9;
        };
    }

    /**
     * The null-safe wrappers below return 0 for a null player and otherwise delegate to
     * ConstellationData.
     */
    public static int hostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiHostedProgress(player);
    }

    public static int exactlyTrackedHostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiHostedScenarios(player);
    }

    public static int failedHostedScenarios(ServerPlayer player) {
        return player == null ? 0 : ConstellationData.dokkaebiFailedHostedProgress(player);
    }

    /**
     * This is the hosted count needed to leave the current stage; it is 0 for non-Dokkaebi
     * entities and for stages without that requirement.
     */
    public static int requiredHostedForNext(LivingEntity entity) {
        Stage current = currentStage(entity);
        return current == null ? 0 : current.requiredHosted;
    }

    public static int rawChickenCount(ServerPlayer player) {
        // A missing key reads as 0, and a stored negative value is clamped to 0.
        return player == null ? 0 : Math.max(0, player.getPersistentData().getInt(RAW_CHICKEN_COUNT));
    }

    /**
     * Counts only while the player is an Egg. Each call adds one and reports the count, so the
     * 33rd raw chicken pushes the count past 32 for good and rules out the Chicken evolution until
     * the count is reset.
     */
    public static int recordRawChickenEaten(ServerPlayer player) {
        if (player == null || currentStage(player) != Stage.EGG)
            return 0;
        int next = rawChickenCount(player) + 1;
        player.getPersistentData().putInt(RAW_CHICKEN_COUNT, next);
        if (next == 32)
            player.sendSystemMessage(Component.literal("You have eaten exactly 32 raw chicken as a Dokkaebi Egg. Your next evolution can become Chicken.")
                    .withStyle(ChatFormatting.GOLD));
        else if (next > 32)
            player.sendSystemMessage(Component.literal("You ate more than exactly 32 raw chicken as a Dokkaebi Egg. Chicken evolution is no longer exact.")
                    .withStyle(ChatFormatting.RED));
        else
            player.sendSystemMessage(Component.literal("Dokkaebi Egg raw chicken count: " + next + "/32")
                    .withStyle(ChatFormatting.YELLOW));
        return next;
    }

    private static void clearControlEffects(ServerPlayer player) {
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        player.removeEffect(MobEffects.DIG_SLOWDOWN);
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.LEVITATION);
        player.removeEffect(MobEffects.BLINDNESS);
    }

    /**
     * Maps each stage to a translation key of the form jeremis_tensura.race.<registry
     * path>.description.
     */
    private static String stageDescriptionKey(Stage stage) {
        return switch (stage) {
            case EGG -> "jeremis_tensura.race.dokkaebi_egg.description";
            case LOW -> "jeremis_tensura.race.low_grade_dokkaebi.description";
            case INTERMEDIATE -> "jeremis_tensura.race.intermediate_grade_dokkaebi.description";
            case SEMI_ADVANCED -> "jeremis_tensura.race.semi_advanced_grade_dokkaebi.description";
            case ADVANCED -> "jeremis_tensura.race.advanced_grade_dokkaebi.description";
            case GREAT -> "jeremis_tensura.race.great_dokkaebi.description";
            case KING -> "jeremis_tensura.race.dokkaebi_king.description";
        };
    }

    /**
     * Returns the player's stage when it comes directly before this one; otherwise it returns this
     * stage, or null for KING.
     */
    private Stage requirementStageForThisTarget(LivingEntity entity) {
        Stage current = currentStage(entity);
        if (current != null && current.next() == this.stage)
            return current;
        return stage.next() != null ? stage : null;
    }

    /**
     * Must agree with Stage.next(), which the requirement code uses, so that the offered evolution
     * and the requirements shown refer to the same stage.
     */
    private ManasRace nextRace() {
        return switch (stage) {
            case EGG -> ModRaces.LOW_GRADE_DOKKAEBI.get();
            case LOW -> ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get();
            case INTERMEDIATE -> ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI.get();
            case SEMI_ADVANCED -> ModRaces.ADVANCED_GRADE_DOKKAEBI.get();
            case ADVANCED -> ModRaces.GREAT_DOKKAEBI.get();
            case GREAT -> ModRaces.DOKKAEBI_KING.get();
            case KING -> null;
        };
    }

    private ManasRace previousRace() {
        return switch (stage) {
            case EGG -> null;
            case LOW -> ModRaces.DOKKAEBI_EGG.get();
            case INTERMEDIATE -> ModRaces.LOW_GRADE_DOKKAEBI.get();
            case SEMI_ADVANCED -> ModRaces.INTERMEDIATE_GRADE_DOKKAEBI.get();
            case ADVANCED -> ModRaces.SEMI_ADVANCED_GRADE_DOKKAEBI.get();
            case GREAT -> ModRaces.ADVANCED_GRADE_DOKKAEBI.get();
            case KING -> ModRaces.GREAT_DOKKAEBI.get();
        };
    }

    /**
     * Called on race set and on evolution. A King that fails to claim the throne schedules one
     * deferred demotion, guarded by the pending flag; any other stage releases its claim and
     * clears a leftover pending flag.
     */
    private void enforceWorldThrone(ServerPlayer player) {
        if (player == null || player.getServer() == null)
            return;
        DokkaebiThroneData throne = DokkaebiThroneData.get(player.getServer());
        if (stage == Stage.KING) {
            if (!throne.claim(player.getUUID()) && !player.getPersistentData().getBoolean(KING_DEMOTION_PENDING)) {
                player.getPersistentData().putBoolean(KING_DEMOTION_PENDING, true);
                player.getServer().execute(() -> {
                    applyRace(player, ModRaces.GREAT_DOKKAEBI.get(), "Only one Dokkaebi King may exist in this world.");
                    player.getPersistentData().remove(KING_DEMOTION_PENDING);
                });
            }
        } else {
            throne.release(player.getUUID());
            player.getPersistentData().remove(KING_DEMOTION_PENDING);
        }
    }

    /**
     * False without a server; otherwise it returns the throne record's claim result, which onTick
     * treats as a rejection when false.
     */
    private static boolean claimWorldThrone(ServerPlayer player) {
        return player != null && player.getServer() != null && DokkaebiThroneData.get(player.getServer()).claim(player.getUUID());
    }

    /**
     * Besides answering the question, this may update the throne record: it releases an online
     * owner who is no longer King, and it claims the throne for the first online King it finds
     * when no owner is recorded.
     */
    private static boolean hasAnotherKing(ServerPlayer player) {
        if (player == null || player.getServer() == null)
            return false;

        DokkaebiThroneData throne = DokkaebiThroneData.get(player.getServer());
        UUID owner = throne.owner();
        if (owner != null) {
            if (owner.equals(player.getUUID()))
                return false;
            // An online owner who is no longer a King loses the throne; an offline owner keeps it
            ServerPlayer onlineOwner = player.getServer().getPlayerList().getPlayer(owner);
            if (onlineOwner != null && currentStage(onlineOwner) != Stage.KING) {
                throne.release(owner);
                owner = null;
            }
        }
        if (owner != null)
            return true;

        for (ServerPlayer online : player.getServer().getPlayerList().getPlayers())
            if (currentStage(online) == Stage.KING) {
                throne.claim(online.getUUID());
                // An unowned throne found with the asking player as King counts as theirs, not
                // another's.
                return !online.getUUID().equals(player.getUUID());
            }
        return false;
    }

    /**
     * Returns a percentage capped at 100, where a requirement of zero or less counts as met; 600
     * out of 1,000 gives 60.
     */
    private static float ratio(double current, double required) {
        if (required <= 0.0)
            return 100.0f;
        return (float) Math.min(100.0, current * 100.0 / required);
    }

    /**
     * Whole values are printed through a long cast without ".0"; 1000000.0 prints as "1000000",
     * while fractional values keep their decimals.
     */
    private static String format(double value) {
        if (Math.rint(value) == value)
            return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /**
     * Holds text and progress fixed when created, and ignores the instance and entity it is later
     * asked about, so getEvolutionRequirements builds a fresh one each call.
     */
    private static final class SimpleRequirement extends EvolutionRequirement {
        private final Component component;
        private final float progress;

        private SimpleRequirement(String text, float progress) {
            this.component = Component.literal(text);
            this.progress = progress;
        }

        @Override
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            return progress;
        }

        @Override
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return component;
        }
    }

    /**
     * Reports the same stage row values as the race itself, so configuration defaults match the
     * attribute modifiers; swim speed is fixed at 0.
     */
    private static final class StageDefaultConfig extends RaceConfig.Default {
        private final Stage stage;

        private StageDefaultConfig(Stage stage) {
            this.stage = stage;
        }

        @Override public double getMinAura() { return stage.minAura; }
        @Override public double getMaxAura() { return stage.maxAura; }
        @Override public double getMinMagicule() { return stage.minMagicule; }
        @Override public double getMaxMagicule() { return stage.maxMagicule; }
        @Override public double getSize() { return stage.previewSize; }
        @Override public double getMaxHealth() { return stage.hp; }
        @Override public double getMaxSpiritualHealth() { return stage.shp; }
        @Override public double getAttack() { return stage.attackDamage; }
        @Override public double getAttackSpeed() { return stage.attackSpeed; }
        @Override public double getKnockbackResistance() { return stage.knockbackResistance; }
        @Override public double getMovementSpeed() { return stage.movementSpeed; }
        @Override public double getSwimSpeed() { return 0.0; }
    }
}
