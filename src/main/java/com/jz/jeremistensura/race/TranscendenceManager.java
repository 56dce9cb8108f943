/*
 * Keeps each player's Transcendence progress in the player's persistent NBT and derives a skill
 * level from 0 to 3 from the highest stage ever recorded. That level drives the side effects:
 * learning the Transcendence skill, resetting its mastery on new stages, awakening a sword skill
 * at stage seven, and a mastery-gain attribute modifier. tick is the reconciliation point,
 * catching recorded data up to the current race and granting at most one successful stage advance
 * once the player has an existence name. progression computes next-stage requirements, which
 * tryManualEvolution re-checks before installing the race.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.TranscendenceSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Tracks Transcendence stage progression and applies its side effects. */
public final class TranscendenceManager {
    /**
     * Outer compound under the player's persistent data; DATA_KEY is a nested compound inside it.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_KEY = "JeremisTranscendence";
    private static final String HIGHEST_STAGE = "HighestStage";
    private static final String SKILL_LEVEL = "SkillLevel";
    private static final String NAMING_ADVANCEMENT_CLAIMED = "NamingAdvancementClaimed";
    /**
     * Fixed modifier id, so the bonus is found and replaced instead of stacking a second copy.
     */
    private static final ResourceLocation LEARNING_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_learning_speed");

    private TranscendenceManager() {}

    /**
     * Null means no race or a race that is not a TranscendentRace; callers treat null as "not
     * transcendent".
     */
    public static TranscendentRace.Stage currentStage(ServerPlayer player) {
        if (player == null) return null;

        return RaceAPI.getRaceFrom(player).getRace()
                .filter(instance -> instance.getRace() instanceof TranscendentRace)
                .map(instance -> ((TranscendentRace)instance.getRace()).stage())
                .orElse(null);
    }

    public static boolean isTranscendent(ServerPlayer player) {
        return currentStage(player) != null;
    }

    public static int highestStage(ServerPlayer player) {
        if (player == null) return 0;

        // A missing key reads as 0, and out-of-range stored values are clamped into 0..7.
        return Math.max(0, Math.min(7, data(player).getInt(HIGHEST_STAGE)));
    }

    public static int skillLevel(ServerPlayer player) {
        if (player == null) return 0;

        return Math.max(0, Math.min(3, data(player).getInt(SKILL_LEVEL)));
    }

    /**
     * Thresholds map stages to levels, e.g. stage 2 gives 0, stage 4 gives 1, stage 6 gives 2,
     * stage 7 or more gives 3.
     */
    public static int levelForStage(int stage) {
        if (stage >= 7) return 3;
        if (stage >= 5) return 2;
        return stage >= 3 ? 1 : 0;
    }

    public static boolean canChooseCosmicRace(ServerPlayer player) {
        // Once stage seven has ever been recorded, this stays false even if the current race is
        // lower.
        if (player == null || highestStage(player) >= 7) return false;

        TranscendentRace.Stage current = currentStage(player);
        return current == null || current.number() < 7;
    }

    public static void onStageReached(ServerPlayer player, TranscendentRace.Stage stage) {
        if (player == null || stage == null) return;

        CompoundTag tag = data(player);
        // Missing or negative stored values count as 0.
        int oldStage = Math.max(0, tag.getInt(HIGHEST_STAGE)), oldLevel = Math.max(0, tag.getInt(SKILL_LEVEL));
        // Both values only grow, so reaching a lower stage never lowers them; e.g. old stage 4 and
        // level 1, reaching stage 5 gives stage 5 and level 2.
        int nextStage = Math.max(oldStage, stage.number()), nextLevel = Math.max(oldLevel, levelForStage(nextStage));
        tag.putInt(HIGHEST_STAGE, nextStage); tag.putInt(SKILL_LEVEL, nextLevel); save(player, tag);

        // ensureSkill reads the level back from the stored data, so the save above must come
        // first.
        if (nextLevel > 0) {
            ManasSkillInstance skill = ensureSkill(player);
            // Mastery is reset only when the stage is new (above the old highest) and is stage 3
            // or later.
            if (skill != null && stage.number() > oldStage && stage.number() >= 3) {
                skill.setMastery(0D); skill.markDirty();
            }
        }
        // The sword skill is granted only on first arrival at stage seven.
        if (stage.number() == 7 && stage.number() > oldStage) unlockBreakingTheSky(player);
        if (stage.number() > oldStage) player.sendSystemMessage(Component.literal("Transcendence advanced to Stage " + stage.number() + ".").withStyle(ChatFormatting.WHITE));
    }

    public static ManasSkillInstance ensureSkill(ServerPlayer player) {
        // Returns the existing instance, learns it if absent, or null when the level is 0 or
        // learning fails.
        if (player == null || skillLevel(player) <= 0) return null;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill((ManasSkill) ModSkills.TRANSCENDENCE.get()).orElse(null);
        if (instance == null && storage.learnSkill((ManasSkill) ModSkills.TRANSCENDENCE.get())) {
            instance = storage.getSkill((ManasSkill) ModSkills.TRANSCENDENCE.get()).orElse(null);
            storage.markDirty();
        }
        return instance;
    }

    private static void unlockBreakingTheSky(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance existing = storage.getSkill((ManasSkill) ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).orElse(null);
        // Already-known skills are left untouched, so their mastery is not overwritten.
        if (existing != null) return;
        if (!storage.learnSkill((ManasSkill) ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get())) return;
        storage.getSkill((ManasSkill) ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).ifPresent(instance -> {
            // The newly learned skill starts at negative mastery, matching the message sent below.
            instance.setMastery(-1000D); instance.markDirty();
        });
        storage.markDirty();
        player.sendSystemMessage(Component.literal("Breaking the Sky Swordsmanship awakened at -1000 mastery.").withStyle(ChatFormatting.GOLD));
    }

    /** Reconciles persisted stage data, the Transcendence skill and the learning-speed modifier. */
    public static void tick(ServerPlayer player) {
        if (player == null) return;

        TranscendentRace.Stage stage = currentStage(player);
        // Catches up when the race reached a stage beyond the recorded highest, as after
        // tryManualEvolution, which does not record the stage itself.
        if (stage != null && stage.number() > highestStage(player)) onStageReached(player, stage);
        // The level is read after the naming advance because that call may raise the stage and the
        // stored level.
        advanceForNaming(player); int level = skillLevel(player);
        if (level > 0) ensureSkill(player);
        // Level 0 passes 0, which removes the bonus; any positive level gives a flat +10.
        replaceLearningSpeed(player, level > 0 ? 10D : 0D);
        TranscendenceSkill.reconcileRelease(player);
    }

    /**
     * Advances the player's Transcendent race by one stage and returns whether the new stage was installed.
     */
    public static boolean advanceOneStage(ServerPlayer player, String milestone) {
        TranscendentRace.Stage current = currentStage(player);
        // currentStage is null-safe, so it can be called before the null check.
        if (player == null || current == null || current == TranscendentRace.Stage.SEVENTH) return false;
        ManasRace next = TranscendentRace.race(current.number() + 1);
        if (next == null) return false;
        // A null or blank milestone falls back to a default phrase; otherwise it is trimmed into
        // the message.
        String reason = milestone == null || milestone.isBlank() ? "A Transcendent milestone" : milestone.trim();
        try {
            if (!RaceAPI.getRaceFrom(player).setRace(next, false, Component.literal(reason + " advanced your Transcendence by one stage."))) return false;
            RaceAPI.getRaceFrom(player).markDirty();
            TranscendentRace.Stage advanced = currentStage(player);
            // Progress is recorded only if exactly the next stage was installed; any other result
            // returns false without touching stored data.
            if (advanced == null || advanced.number() != current.number() + 1) return false;
            onStageReached(player, advanced);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void advanceForNaming(ServerPlayer player) {
        TranscendentRace.Stage current = currentStage(player);
        if (current == null) return;

        CompoundTag tag = data(player);
        // The claim flag limits the naming reward to one successful advance.
        if (tag.getBoolean(NAMING_ADVANCEMENT_CLAIMED)) return;

        String existenceName = TensuraStorages.getExistenceFrom(player).getName();
        if (existenceName == null || existenceName.isBlank()) return;
        // The flag is saved before advancing; at stage seven it stays set with no advance.
        tag.putBoolean(NAMING_ADVANCEMENT_CLAIMED, true); save(player, tag);
        if (current != TranscendentRace.Stage.SEVENTH && !advanceOneStage(player, "Being named")) {
            // On a failed advance the data is re-read and the flag cleared, so a later tick
            // retries.
            tag = data(player); tag.putBoolean(NAMING_ADVANCEMENT_CLAIMED, false); save(player, tag);
        }
    }


    /**
     * Snapshot of next-stage requirements; ready is computed here on the server.
     */
    public record Progress(TranscendentRace.Stage current, TranscendentRace.Stage target, int masteredSkills, int healthInvestment, double maxEp, boolean notCosmic, boolean transcendenceMastered, boolean ready) {}

    public static boolean canOpenProgression(ServerPlayer player) {
        // Requires the player-race game rule and a current race that is either the player race or
        // a Transcendent stage.
        if (player == null || !player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) return false;

        return RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRace() == ModRaces.PLAYER.get() || instance.getRace() instanceof TranscendentRace)
                .orElse(false);
    }

    public static Progress progression(ServerPlayer player) {
        if (player == null) return new Progress(null, null, 0, 0, 0D, false, false, false);
        // Target is null at stage seven, FIRST when not transcendent, otherwise the next Stage
        // constant by ordinal.
        TranscendentRace.Stage current = currentStage(player); TranscendentRace.Stage target = current == TranscendentRace.Stage.SEVENTH ? null : current == null ? TranscendentRace.Stage.FIRST : TranscendentRace.Stage.values()[current.ordinal() + 1];
        int mastered = masteredSkillCount(player), health = PlayerRaceStats.healthInvestment(player); double ep = Math.max(0D, EnergyHelper.getMaxEP(player));
        boolean notCosmic = !CosmicAwakeningManager.isAwakened(player); ManasSkillInstance transcendence = SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) ModSkills.TRANSCENDENCE.get()).orElse(null);
        boolean skillMastered = transcendence != null && transcendence.isMastered(player);
        boolean ready = false;
        if (canOpenProgression(player) && target != null) {
            // The first stage needs no cosmic awakening, at least 25 mastered skills, health
            // investment of 100 and enough EP; later stages need EP, and from stage 4 the
            // Transcendence skill mastered, so a stage 3 target with enough EP is ready without
            // it.
            if (target == TranscendentRace.Stage.FIRST) ready = notCosmic && mastered >= 25 && health >= 100 && ep >= target.requiredEp();
            else ready = ep >= target.requiredEp() && (target.number() < 4 || skillMastered);
        }
        return new Progress(current, target, mastered, health, ep, notCosmic, skillMastered, ready);
    }

    /** Re-validates all requirements on the server before evolving. */
    public static boolean tryManualEvolution(ServerPlayer player) {
        Progress progress = progression(player);
        // The gate is checked again here, so a non-null target alone cannot pass when the game
        // rule is off or the race is not eligible.
        if (!canOpenProgression(player) || progress.target() == null) return false;
        if (!progress.ready()) { player.sendSystemMessage(Component.literal("Transcendence requirements are incomplete. The server refused the evolution.").withStyle(ChatFormatting.RED)); return false; }
        TranscendentRace.Stage target = progress.target(); ManasRace next = TranscendentRace.race(target.number());
        try {
            if (!RaceAPI.getRaceFrom(player).setRace(next, false, Component.literal("All server-authoritative Transcendence requirements were fulfilled."))) return false;
            RaceAPI.getRaceFrom(player).markDirty();
            TranscendentRace.Stage installed = currentStage(player);
            // Success does not call onStageReached; the next tick records the new stage.
            if (installed == target) return true;
            player.sendSystemMessage(Component.literal("Transcendence evolution did not install the expected stage.").withStyle(ChatFormatting.RED)); return false;
        } catch (RuntimeException exception) { player.sendSystemMessage(Component.literal("Transcendence evolution failed safely on the server.").withStyle(ChatFormatting.RED)); return false; }
    }

    public static int masteredSkillCount(ServerPlayer player) {
        if (player == null) return 0; Set<ResourceLocation> mastered = new HashSet<>();
        // Temporary skills and sub-instances are excluded, and the set counts each skill id once.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) if (instance != null && !instance.isTemporarySkill() && !instance.isSubInstance() && instance.isMastered(player) && instance.getSkillId() != null) mastered.add(instance.getSkillId());
        return mastered.size();
    }

    /** True when the target's Transcendence level exceeds the level of the aura source's grade. */
    public static boolean ignoresCosmicAura(ServerPlayer target, CosmicAwakeningManager.Grade sourceGrade) {
        // E.g. level 2 against grade level 1 returns true; equal levels return false.
        return target != null && sourceGrade != null && skillLevel(target) > sourceGrade.level();
    }

    /** Story-property growth multiplier for Transcendence levels II and III. */
    public static double ownStoryMultiplier(ServerPlayer player) {
        // Levels 0 and 1 keep the base multiplier of 1.
        return switch (skillLevel(player)) {
            case 2 -> 1.25D;
            case 3 -> 1.5D;
            default -> 1D;
        };
    }

    /** Levels I/II/III apply 10%/25%/50% hostile story-effect resistance. */
    public static double hostileStoryResistance(ServerPlayer player) {
        return switch (skillLevel(player)) {
            case 1 -> 0.10D;
            case 2 -> 0.25D;
            case 3 -> 0.50D;
            default -> 0D;
        };
    }

    /** Resets the runtime state, removes the learning-speed bonus and clears the persisted Transcendence data. */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) return;
        TranscendenceSkill.resetRuntime(player); replaceLearningSpeed(player, 0D);
        CompoundTag root = player.getPersistentData();
        // Type 10 is the NBT compound id; only the Transcendence entry is removed, and other keys
        // under the outer compound are kept.
        if (root.contains(PLAYER_PERSISTED, 10)) { CompoundTag persisted = root.getCompound(PLAYER_PERSISTED); persisted.remove(DATA_KEY); root.put(PLAYER_PERSISTED, persisted); }
    }

    private static void replaceLearningSpeed(ServerPlayer player, double amount) {
        AttributeInstance attribute = player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (attribute == null) return;
        AttributeModifier old = attribute.getModifier(LEARNING_SPEED);
        // An existing additive modifier with the same amount (within 1e-6) is left as is to avoid
        // needless replacement.
        if (old != null && old.operation() == AttributeModifier.Operation.ADD_VALUE && Math.abs(old.amount() - amount) < 1.0E-6D) return;
        if (old != null) attribute.removeModifier(LEARNING_SPEED);
        // An amount of 0 ends with the modifier removed and none added.
        if (amount != 0D) attribute.addOrReplacePermanentModifier(new AttributeModifier(LEARNING_SPEED, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static CompoundTag data(ServerPlayer player) {
        // Missing compounds are created and put back into the root, so later writes to the
        // returned tag have a stored home.
        CompoundTag root = player.getPersistentData(), persisted = root.contains(PLAYER_PERSISTED, 10) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        CompoundTag data = persisted.contains(DATA_KEY, 10) ? persisted.getCompound(DATA_KEY) : new CompoundTag(); persisted.put(DATA_KEY, data); root.put(PLAYER_PERSISTED, persisted); return data;
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        // Rebuilds the outer compound if absent and stores the given tag under DATA_KEY.
        CompoundTag root = player.getPersistentData(), persisted = root.contains(PLAYER_PERSISTED, 10) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag(); persisted.put(DATA_KEY, data); root.put(PLAYER_PERSISTED, persisted);
    }
}
