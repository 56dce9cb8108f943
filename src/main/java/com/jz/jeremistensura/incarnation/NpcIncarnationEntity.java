/*
 * Builds a mob whose identity comes either from a random roll or from a predetermined preset:
 * name, race, class, personality, sponsor, EP and magicules. That identity is turned into
 * attributes, energy values, skills and gear. rollIdentity, applyPreset, bindToScenario and
 * readAdditionalSaveData all end in the same chain: applyRolledStats, display name, persistent
 * markers, scenario defenses, class loadout, combat equipment and Divine Ki. State lives in three
 * places: fields written by the entity's own save data, three synced values that clients read, and
 * persistent-data tags that the static helpers and other classes read by key. On the server,
 * aiStep checks whether the mob is idling far from players, slows its upkeep to match and hands
 * combat to NpcIncarnationCombatAI, while hurt, doHurtTarget and canAttack add retaliation,
 * per-hit preset effects and target filtering to vanilla combat.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Most identity data is kept twice: once in fields, which are saved under short keys in
 * addAdditionalSaveData, and once in persistent-data tags rewritten by writePersistentMarkers.
 * Code that only holds a LivingEntity reads the tags, so every path that changes a field also
 * calls writePersistentMarkers.
 */
public class NpcIncarnationEntity extends PathfinderMob {
    /**
     * These three values reach the client. raceName() and skinName() read them instead of the
     * fields, so every path that changes skinName, raceName or divineKi sets the matching entry
     * right after.
     */
    private static final EntityDataAccessor<String> DATA_SKIN_NAME = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_RACE_NAME = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_DIVINE_KI = SynchedEntityData.defineId(NpcIncarnationEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Public keys into the entity's persistent data. TAG_INCARNATION lets isNpcIncarnation
     * recognise an entity from its tag alone, and TAG_SCENARIO_ID and TAG_DIVINE are read by the
     * static helpers at the bottom of the class.
     */
    public static final String TAG_INCARNATION = "JeremisNpcIncarnation";
    public static final String TAG_SCENARIO_ID = "JeremisNpcIncarnationScenario";
    public static final String TAG_SCOPE = "JeremisNpcIncarnationScenarioScope";
    public static final String TAG_DIVINE = "JeremisNpcIncarnationDivine";
    public static final String TAG_SCENARIO_DEFENSES = "JeremisNpcIncarnationScenarioDefenses";
    public static final String TAG_BESTOWED_UNIQUES = "JeremisNpcIncarnationBestowedUniques";
    public static final String TAG_BETRAYAL_TARGET = "JeremisNpcIncarnationBetrayalTarget";
    public static final String TAG_CLASS_LOADOUT = "JeremisNpcIncarnationClassLoadout";
    /**
     * Retaliation state lives in persistent data rather than fields. TAG_RETALIATION_UNTIL holds
     * an absolute game time, or Long.MAX_VALUE for a grudge with no end.
     */
    public static final String TAG_RETALIATION_TARGET = "JeremisNpcIncarnationRetaliationTarget";
    public static final String TAG_RETALIATION_UNTIL = "JeremisNpcIncarnationRetaliationUntil";

    /**
     * Static caches shared by every instance. Each one is filled from the whole skill registry the
     * first time it is asked for and then kept as an immutable list, so skills registered after
     * that first call do not appear.
     */
    private static final Map<NpcIncarnationData.IncarnationClass, List<ResourceLocation>> CLASS_ABILITY_CACHE = new EnumMap<>(NpcIncarnationData.IncarnationClass.class);
    private static List<ResourceLocation> resistanceAbilityCache;
    private static List<ResourceLocation> nullificationAbilityCache;

    /**
     * These defaults are also the fallbacks that readAdditionalSaveData puts back when a saved
     * name, race or skin is blank.
     */
    private String incarnationName = "Wandering Incarnation";
    private String raceName = "Human";
    private String sponsorId = "";
    private String skinName = "Steve";
    private NpcIncarnationData.IncarnationClass classType = NpcIncarnationData.IncarnationClass.WARRIOR;
    private NpcIncarnationData.Personality personality = NpcIncarnationData.Personality.BOSS_HUNTER;
    private NpcIncarnationData.ScenarioScope scope = NpcIncarnationData.ScenarioScope.REGIONAL;
    private WorldScenarioManager.Grade scenarioGrade = WorldScenarioManager.Grade.C;
    private UUID scenarioId;
    /**
     * The 50,000 default rarely survives: applyRolledStats raises EP to at least 1,000,000 unless
     * the preset has exact authored stats.
     */
    private double existencePoints = 50_000D;
    private double maxMagicules = 5_000D;
    private boolean divineKi;
    // Non-blank for predetermined presets; presets with authored exact stats skip the scaling floors.
    private String customPresetId = "";
    /**
     * A value of 0 means no preset override. applyRolledStats raises both values to a floor (500
     * and 2,500, or 1 for exact presets) and writes them back, so after the first stat pass they
     * stay positive.
     */
    private double presetHp = 0D;
    private double presetShp = 0D;
    /**
     * UUID of the summoned dragon bound to this NPC. While it is set, tickPredeterminedSponsorBond
     * keeps the dragon close, and remove() discards the dragon with its owner.
     */
    private UUID linkedSponsorUuid;
    /**
     * Game times for the next class action and the next retarget. They are re-staggered on load so
     * entities loaded together do not act on the same tick.
     */
    private long nextClassActionTick;
    private long nextRetargetTick;
    /**
     * Long.MIN_VALUE makes the first call to isRemoteIdle run the player scan at once instead of
     * trusting the initial remoteIdle value.
     */
    private long nextAmbientCheckTick = Long.MIN_VALUE;
    /**
     * remoteIdle is the cached result of the last player scan. remoteLookDisabled records whether
     * the LOOK control flag is currently off, so updateRemoteLook only acts when the state
     * changes.
     */
    private boolean remoteIdle;
    private boolean remoteLookDisabled;

    /** AI is fully off for eligible idle world NPCs unless someone is close enough to perceive them. */
    public boolean isRemoteIdle() {
        // Only wandering world NPCs can idle: the mob must be on the server, have no scenario,
        // carry the wander spawn tag and have no preset id.
        if (!(level() instanceof ServerLevel level) || scenarioId != null
                || !getPersistentData().contains("JeremisNpcIncarnationWanderSpawnTick")
                || !customPresetId.isBlank()) return false;
        // Any live target, live attacker, active retaliation, escort link, linked sponsor or death
        // keeps the AI awake. These checks run on every call, before the cached value is used.
        if ((getTarget() != null && getTarget().isAlive())
                || (getLastHurtByMob() != null && getLastHurtByMob().isAlive())
                || getPersistentData().hasUUID("JeremisNpcIncarnationRetaliationTarget")
                || getPersistentData().hasUUID("JeremisNpcDokkaebiEscort")
                || linkedSponsorUuid != null || !isAlive()) return false;
        long now = level.getGameTime();
        // The second test reschedules the check when the stored time lies more than 40 ticks
        // ahead, for example when the level's game time is lower than when the check was
        // scheduled. The id-based offset spreads the checks out: id 37 gives 20 + 7, so the scan
        // runs 27 ticks later.
        if (now >= nextAmbientCheckTick || nextAmbientCheckTick > now + 40L) {
            nextAmbientCheckTick = now + 20L + Math.floorMod(getId(), 10);
            remoteIdle = true;
            // A squared distance, compared with distanceToSqr so no square root is needed: 96
            // blocks becomes 9,216.
            double range = 96.0D * 96.0D;
            for (ServerPlayer player : level.players()) {
                if (player.isAlive() && !player.isSpectator() && distanceToSqr(player) <= range) {
                    remoteIdle = false;
                    break;
                }
            }
        }
        // Between scans the cached value is returned, so a player who walks up can take up to
        // about 29 ticks to wake the mob.
        return remoteIdle;
    }

    /**
     * Turns off the LOOK flag so the look-at-player and random-look goals stop while idle, and
     * stops any path in progress. Turning it back on does not restart navigation; the normal goals
     * do that.
     */
    private void updateRemoteLook(boolean remote) {
        if (remoteLookDisabled == remote) return;
        remoteLookDisabled = remote;
        if (remote) {
            goalSelector.disableControlFlag(Goal.Flag.LOOK);
            getNavigation().stop();
        } else {
            goalSelector.enableControlFlag(Goal.Flag.LOOK);
        }
    }

    /**
     * The incarnation tag is written before any identity is rolled, so isNpcIncarnation is already
     * true for a bare entity made by the entity type.
     */
    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
        getPersistentData().putBoolean(TAG_INCARNATION, true);
        // Stagger the first class action and retarget checks.
        nextClassActionTick = level.getGameTime() + 10L + getRandom().nextInt(40);
        nextRetargetTick = level.getGameTime() + getRandom().nextInt(40);
    }

    /**
     * The defaults match the field defaults, so an entity that never rolls an identity still shows
     * the same skin and race on the client.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder); builder.define(DATA_SKIN_NAME, "Steve"); builder.define(DATA_RACE_NAME, "Human"); builder.define(DATA_DIVINE_KI, false);
    }

    /**
     * Baseline attributes only. applyRolledStats overwrites health, armor, attack, speed, follow
     * range and scale with values worked out from EP and class.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 40D).add(Attributes.ARMOR, 4D).add(Attributes.ATTACK_DAMAGE, 6D).add(Attributes.MOVEMENT_SPEED, 0.30D).add(Attributes.FOLLOW_RANGE, 48D).add(Attributes.KNOCKBACK_RESISTANCE, 0.05D);
    }

    /**
     * Goals are checked by priority, lower number first. Floating in water comes first, and
     * HurtByTargetGoal makes anything that hurts the mob its target.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Generic melee is only used by preset Incarnations.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true) {
            @Override public boolean canUse() { return !customPresetId.isBlank() && super.canUse(); }
        });
        // These look goals use the LOOK control flag, which updateRemoteLook turns off while the
        // mob idles far from players.
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10F)); goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    /**
     * Returns null when the entity type cannot create an instance. Callers must check for null
     * before adding it to the level.
     */
    public static NpcIncarnationEntity createForScenario(ServerLevel level, WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        NpcIncarnationEntity entity = ModEntities.NPC_INCARNATION.get().create(level);
        if (entity != null) entity.rollIdentity(grade, scope, scenarioId);
        return entity;
    }

    /**
     * The grade, scope and scenario id are stored before the preset roll because applyPreset and
     * applyRolledStats read them. A null scenarioId is passed on as the flag meaning a
     * free-roaming spawn when a preset is picked.
     */
    public void rollIdentity(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        this.scenarioGrade = grade; this.scope = scope; this.scenarioId = scenarioId;
        Optional<NpcIncarnationData.CustomPreset> custom = NpcIncarnationData.randomCustomPreset(grade, scope, scenarioId == null, getRandom());
        // When a preset is drawn, applyPreset runs its own full setup chain and the random
        // identity below is skipped entirely.
        if (custom.isPresent()) { applyPreset(custom.get(), grade, scope, scenarioId); return; }
        this.classType = NpcIncarnationData.IncarnationClass.random(getRandom());
        this.personality = NpcIncarnationData.Personality.random(getRandom());
        this.incarnationName = NpcIncarnationData.randomName(getRandom());
        this.raceName = NpcIncarnationData.randomRace(getRandom());
        this.skinName = NpcIncarnationData.randomSkinName(getRandom());
        NpcConstellation[] sponsors = NpcConstellation.values();
        // If there are no constellations, sponsorId stays as it was (blank by default), and
        // sponsorDisplayName then shows "No Sponsor".
        if (sponsors.length > 0) this.sponsorId = sponsors[getRandom().nextInt(sponsors.length)].id();
        this.existencePoints = NpcIncarnationData.baseEpFor(grade, classType, getRandom());
        // Magicules are at least 250 and otherwise a third of EP: a roll of 90,000 EP gives
        // 30,000. applyRolledStats raises both values again afterwards.
        this.maxMagicules = Math.max(250D, existencePoints / 3D);
        // Divine Ki depends on the scenario grade and the rolled EP.
        this.divineKi = NpcIncarnationData.shouldHaveDivineKi(grade, existencePoints);
        entityData.set(DATA_SKIN_NAME, skinName); entityData.set(DATA_RACE_NAME, raceName); entityData.set(DATA_DIVINE_KI, divineKi);
        // The order matters. Stats come first so the EP floor is in place before markers are
        // written and before defense counts are rolled from the grade. Skills are granted before
        // NpcIncarnationCombatAI.equip, and Divine Ki is learned last so its toggle sees the final
        // skill storage.
        applyRolledStats(); refreshDisplayName(); writePersistentMarkers(); grantScenarioDefenses(); grantClassLoadout(); NpcIncarnationCombatAI.equip(this); learnDivineKiIfNeeded();
    }

    /**
     * A null preset does nothing. A null grade falls back to B and a null scope to REGIONAL, while
     * a null scenarioId is kept as it is.
     */
    public void applyPreset(NpcIncarnationData.CustomPreset preset, WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        if (preset == null) return;
        this.customPresetId = preset.id; this.incarnationName = preset.displayName; this.raceName = preset.raceName;
        this.skinName = preset.skinName; this.classType = preset.clazz; this.personality = preset.personality; this.sponsorId = preset.sponsorId;
        this.scenarioGrade = grade == null ? WorldScenarioManager.Grade.B : grade;
        this.scope = scope == null ? NpcIncarnationData.ScenarioScope.REGIONAL : scope; this.scenarioId = scenarioId;
        // Max magicules is the larger of the preset's race magicules and a third of its EP, so a
        // preset with 30,000 EP gets at least 10,000.
        this.existencePoints = preset.ep; this.maxMagicules = Math.max(preset.raceMagicules(), preset.ep / 3D); this.presetHp = preset.hp; this.presetShp = preset.shp;
        // For exact-stat presets, Divine Ki is fixed: only one named preset gets it, whatever it
        // had before. For other presets it can only be gained, from a flag already set, a divine
        // race or the grade rule.
        this.divineKi = preset.authoredExactStats()
                ? preset == NpcIncarnationData.CustomPreset.SAKAI_FUSHIGURO
                : this.divineKi || preset.divineRace() || NpcIncarnationData.shouldHaveDivineKi(this.scenarioGrade, this.existencePoints);
        entityData.set(DATA_SKIN_NAME, skinName); entityData.set(DATA_RACE_NAME, raceName); entityData.set(DATA_DIVINE_KI, divineKi);
        // The preset kit is granted before grantScenarioDefenses because that method counts
        // entries already in the defense record. Kit defenses therefore count toward the graded
        // quota instead of being added on top of it.
        applyRolledStats(); refreshDisplayName(); writePersistentMarkers(); grantPresetKit(preset); equipPresetWeapon(preset); grantScenarioDefenses(); grantClassLoadout(); NpcIncarnationCombatAI.equip(this); learnDivineKiIfNeeded();
    }

    /**
     * Works out attributes from EP and class, then applies preset and race overrides. Presets with
     * exact authored stats get floors of 1 instead of the scaled floors.
     */
    private void applyRolledStats() {
        NpcIncarnationData.CustomPreset preset = NpcIncarnationData.CustomPreset.byId(customPresetId).orElse(null);
        boolean exact = preset != null && preset.authoredExactStats();
        // Non-exact NPCs are raised to at least 1,000,000 EP, so every rolled NPC lands in the
        // upper part of the curve below.
        existencePoints = Math.max(exact ? 1D : 1_000_000D, existencePoints); maxMagicules = Math.max(maxMagicules, existencePoints / 3D);
        // Each power of ten in EP adds 0.2 weight, with a floor of 0.35. For example, 1,000,000 EP
        // gives log10 = 6 and a weight of 1.2, while anything up to about 56 EP stays at 0.35.
        double epWeight = Math.max(0.35D, Math.log10(Math.max(10D, existencePoints)) / 5D);
        // With 1,000,000 EP the weight is 1.2, and with every class scale at 1 this gives 18 +
        // 50.4 = 68.4 health, 2 + 9.6 = 11.6 attack, speed 0.295 and armor 9.6 (15.36 for a tank).
        // Speed is capped at 0.46 and armor at 30.
        double hp = Math.max(20D, 18D + epWeight * 42D * classType.healthScale); double attack = Math.max(3D, 2D + epWeight * 8D * classType.damageScale); double speed = Math.min(0.46D, 0.25D + 0.045D * classType.speedScale); double armor = Math.min(30D, epWeight * 8D * (classType == NpcIncarnationData.IncarnationClass.TANK ? 1.6D : 1D));
        // For the two race-table presets, health, attack, speed and spiritual health come straight
        // from the race stats instead of the formula, and attack speed and knockback resistance
        // are set as well.
        Optional<NpcIncarnationData.RaceBaseStats> race = usesExactRaceBaseStats() ? NpcIncarnationData.raceBaseStats(raceName) : Optional.empty(); if (race.isPresent()) { NpcIncarnationData.RaceBaseStats stats = race.get(); hp = stats.maxHealth(); attack = stats.attack(); speed = stats.movementSpeed(); presetShp = stats.maxSpiritualHealth(); setAttribute(Attributes.ATTACK_SPEED, stats.attackSpeed()); setAttribute(Attributes.KNOCKBACK_RESISTANCE, stats.knockbackResistance()); }
        // A positive presetHp replaces the computed health. A non-negative authored attack damage
        // replaces the computed attack, so a negative value means there is no authored attack.
        if (presetHp > 0D) hp = presetHp; if (preset != null && preset.authoredAttackDamage() >= 0D) attack = preset.authoredAttackDamage();
        // Non-exact NPCs end with at least 500 health and 2,500 spiritual health, so the 68.4 from
        // the example above becomes 500. presetHp is raised as well, so the floor is saved as a
        // positive value.
        hp = Math.max(exact ? 1D : 500D, hp); presetHp = Math.max(exact ? 1D : 500D, presetHp); presetShp = Math.max(exact ? 1D : 2_500D, presetShp);
        // Health is set only after MAX_HEALTH changes, so the entity ends at full health (loading and
        // binding then put back the health it had).
        // Energy is applied last because it reads the final EP.
        setAttribute(Attributes.MAX_HEALTH, hp); setAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH, presetShp); setAttribute(Attributes.ATTACK_DAMAGE, attack); setAttribute(Attributes.MOVEMENT_SPEED, speed); setAttribute(Attributes.ARMOR, armor); setAttribute(Attributes.FOLLOW_RANGE, scenarioGrade.raidGrade() ? 96D : 56D); setAttribute(Attributes.SCALE, "kyrgios".equals(customPresetId) ? 0.25D : 1.0D); setHealth(getMaxHealth()); applyEnergyStats();
    }

    /**
     * Sets max EP first, then race aura, then max magicules, which are raised to at least the safe
     * current level, and finally the stored existence values. If the energy API throws part way
     * through, the rest is skipped, but the magicule state is still cleaned up in the catch block.
     */
    private void applyEnergyStats() {
        try {
            EnergyHelper.setBaseMaxEP(this, existencePoints); Optional<NpcIncarnationData.RaceBaseStats> race = usesExactRaceBaseStats() ? NpcIncarnationData.raceBaseStats(raceName) : Optional.empty(); race.ifPresent(stats -> { EnergyHelper.setMaxAura(this, stats.maxAura()); maxMagicules = Math.max(maxMagicules, stats.maxMagicules()); }); maxMagicules = Math.max(maxMagicules, safeCurrentMagicules());
            // Current magicules are set to the safe value of a third of EP, not to the maximum.
            // Spiritual health uses the same 2,500 floor as the attribute, or 1 for exact presets.
            EnergyHelper.setMaxMagicule(this, maxMagicules); IExistence existence = TensuraStorages.getExistenceFrom(this); existence.setEP(existencePoints); existence.setMagicule(safeCurrentMagicules()); race.ifPresent(stats -> existence.setAura(stats.maxAura())); boolean exact = NpcIncarnationData.CustomPreset.byId(customPresetId).map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false); existence.setSpiritualHealth(Math.max(exact ? 1D : 2_500D, presetShp)); existence.markDirty();
            sanitizeMagiculeState(true);
        } catch (RuntimeException ignored) {
            sanitizeMagiculeState(true);
        }
    }

    /**
     * Current magicules are held at a third of EP, and at least 1 when EP is tiny: 1,000,000 EP
     * gives about 333,333.
     */
    private double safeCurrentMagicules() {
        return Math.max(1D, existencePoints / 3D);
    }

    // Only these presets take their stats straight from the race table.
    private boolean usesExactRaceBaseStats() {
        return "sacrificed_shadow".equals(customPresetId) || "incarnate_beta".equals(customPresetId);
    }

    // Clears Magicule Poison and Insanity and keeps the current magicules at the safe level.
    private void sanitizeMagiculeState(boolean clearExistingEffects) {
        try {
            removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
            removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            // Only the stat rebuild passes true. The periodic and damage-triggered cleanups only
            // remove the two debuffs and correct the magicule values.
            if (clearExistingEffects) {
                // Short magicule regeneration pulse without particles.
                removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
                // A 20-tick pulse at amplifier 255. Because of the addEffect override further
                // down, it also ends up with no particles and no icon.
                addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION), 20, 255, false, false, true));
            }
            IExistence existence = TensuraStorages.getExistenceFrom(this); double safe = safeCurrentMagicules();
            // If max magicules has dropped below the safe level, it is raised first so the current
            // value set next does not exceed the maximum.
            if (maxMagicules < safe) { maxMagicules = safe; EnergyHelper.setMaxMagicule(this, maxMagicules); }
            // Current magicules are pinned to a third of EP. With 3,000,000 EP the safe level is
            // 1,000,000, so a mob that spent down to 400,000 is set back to 1,000,000 at the next
            // cleanup. Gaps of 0.5 or less are left alone to avoid needless dirty marks.
            if (Math.abs(existence.getMagicule() - safe) > 0.5D) {
                existence.setMagicule(safe); existence.markDirty();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A light purple name marks an NPC with Divine Ki and a white name marks all others. The name
     * is always shown, not only on hover.
     */
    private void refreshDisplayName() { setCustomName(Component.literal(incarnationName).withStyle(divineKi ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE)); setCustomNameVisible(true); }
    /**
     * Attributes that this entity type does not have are skipped quietly, which matters for mod
     * attributes such as spiritual health.
     */
    private void setAttribute(Holder<Attribute> attribute, double value) { AttributeInstance instance = getAttribute(attribute); if (instance != null) instance.setBaseValue(value); }

    /**
     * Mirrors the current identity into persistent data so code that only holds a LivingEntity can
     * read it. Keys are overwritten on each call, and the scenario id is only written when one is
     * set.
     */
    private void writePersistentMarkers() {
        CompoundTag data = getPersistentData(); data.putBoolean(TAG_INCARNATION, true); data.putString("JeremisNpcIncarnationName", incarnationName); data.putString("JeremisNpcIncarnationRace", raceName); data.putString("JeremisNpcIncarnationClass", classType.name()); data.putString("JeremisNpcIncarnationPersonality", personality.name()); data.putString("JeremisNpcIncarnationSponsor", sponsorId); data.putString("JeremisNpcIncarnationSkin", skinName); data.putString("JeremisNpcIncarnationGrade", scenarioGrade.name()); data.putString(TAG_SCOPE, scope.name()); if (scenarioId != null) data.putUUID(TAG_SCENARIO_ID, scenarioId); data.putDouble("JeremisNpcIncarnationEP", existencePoints); data.putDouble("JeremisNpcIncarnationMP", maxMagicules); data.putBoolean(TAG_DIVINE, divineKi);
        // Preset-only markers are written only when they apply. The true-hero flag is set only for
        // the alpha berserker preset.
        if (!customPresetId.isBlank()) data.putString("JeremisNpcIncarnationPreset", customPresetId); if (customPresetId.equals("incarnate_alpha_berserker")) data.putBoolean("JeremisNpcIncarnationTrueHero", true); if (presetHp > 0D) data.putDouble("JeremisNpcIncarnationPresetHP", presetHp); if (presetShp > 0D) data.putDouble("JeremisNpcIncarnationPresetSHP", presetShp); if (linkedSponsorUuid != null) data.putUUID("JeremisNpcIncarnationLinkedSponsor", linkedSponsorUuid);
    }

    /**
     * Ids that cannot be parsed are skipped. Each parsed defensive id is recorded whether or not
     * the grant worked, as "nullification" if the id text contains that word and as "resistance"
     * otherwise. Unique skills go into the bestowed record with the value "predetermined", so
     * bestowedUniqueCount includes them.
     */
    private void grantPresetKit(NpcIncarnationData.CustomPreset preset) {
        if (preset == null) return; CompoundTag defensive = getPersistentData().getCompound(TAG_SCENARIO_DEFENSES);
        for (String id : preset.defensiveSkills) { ResourceLocation key = ResourceLocation.tryParse(id); if (key != null) { grantSkillDirect(key, "Predetermined Incarnation Defense"); defensive.putString(key.toString(), id.contains("nullification") ? "nullification" : "resistance"); } }
        getPersistentData().put(TAG_SCENARIO_DEFENSES, defensive); CompoundTag unique = getPersistentData().getCompound(TAG_BESTOWED_UNIQUES); for (String id : preset.uniqueSkills) { ResourceLocation key = ResourceLocation.tryParse(id); if (key != null) { grantSkillDirect(key, "Predetermined Incarnation Unique"); unique.putString(key.toString(), "predetermined"); } } getPersistentData().put(TAG_BESTOWED_UNIQUES, unique);
    }

    /**
     * Only a few presets have a signature weapon; all others return early. An id that is not
     * registered resolves to air and nothing is equipped. One preset also gets a second copy of
     * the weapon in the off hand.
     */
    private void equipPresetWeapon(NpcIncarnationData.CustomPreset preset) {
        if (preset == null) return; String main = switch (preset) { case ALOOFLIME171101 -> "tensura:spatial_blade"; case MATEJ1002 -> "tensura_neb:white_tiger_azure_dragon_halberd"; case SAKAI_FUSHIGURO -> "minecraft:netherite_sword"; case THE_SMERF_LORD -> "minecraft:glass_bottle"; case LUMIXOCTO -> "minecraft:netherite_sword"; default -> ""; };
        if (main.isBlank()) return; Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(main)); if (item == Items.AIR) return; setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item)); if (preset == NpcIncarnationData.CustomPreset.LUMIXOCTO) setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(item));
    }

    /**
     * Presets with exact stats never receive a random class kit. This method is called again from
     * the periodic upkeep, so the loadout flag is what stops it from re-rolling once a kit exists.
     */
    private void grantClassLoadout() {
        if (NpcIncarnationData.CustomPreset.byId(customPresetId).map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false)) return;
        // The shuffle uses a fresh Random seeded from the entity's random source, which keeps the
        // copied candidate list independent of the cached one.
        CompoundTag data = getPersistentData(); if (data.getBoolean(TAG_CLASS_LOADOUT)) return; List<ResourceLocation> candidates = new ArrayList<>(classAbilityCandidates(classType)); Collections.shuffle(candidates, new Random(getRandom().nextLong()));
        String[] preferred = switch (classType) {
            case MAGE -> new String[]{"thunder_rain", "true_darkness", "mental_crush", "electro_blast", "aerial_blade", "blizzard", "swipe", "darkness_cannon"};
            case TANK -> new String[]{"aura_sword", "diamond_path", "violent_break", "heavy_slash", "ogre_sword_guillotine"};
            case HEALER, SUPPORTER -> new String[]{"healing_rain", "recovery", "anti_shock_area", "sleep_mist"};
            case SPELLBLADE -> new String[]{"thunder", "explosion", "darkness_cannon", "solar_beam"};
            default -> new String[0];
        };
        // The preferred list is walked backwards and each match is moved to the front, so the
        // final order follows the list: for a mage, thunder_rain ends up first and darkness_cannon
        // eighth. Matching uses only the path, so the first match from any namespace wins, and
        // names with no registered skill are skipped.
        for (int i = preferred.length - 1; i >= 0; i--) { String wanted = preferred[i]; candidates.stream().filter(key -> key.getPath().equals(wanted)).findFirst().ifPresent(key -> { candidates.remove(key); candidates.add(0, key); }); }
        // The quota counts skills actually held. Mages aim for 8, spellblades, healers and
        // supporters for 6, and every other class for 5.
        int target = switch (classType) { case MAGE -> 8; case SPELLBLADE, HEALER, SUPPORTER -> 6; case BERSERKER, ASSASSIN -> 5; case TANK, WARRIOR, ARCHER, SUMMONER -> 5; };
        // A candidate counts toward the quota if the storage holds it after the grant. That
        // includes skills already known, because grantSkillDirect returns false for those but
        // getSkill still finds them. Errors on lookup count as not granted.
        int granted = 0; for (ResourceLocation key : candidates) { if (granted >= target) break; grantSkillDirect(key, "NPC Incarnation " + classType.name() + " class kit"); try { if (SkillAPI.getSkillsFrom(this).getSkill(key).isPresent()) granted++; } catch (RuntimeException ignored) { } }
        // The loadout flag is set only when at least one learned skill passes isClassAbility for
        // the current class. If nothing could be learned, the periodic upkeep tries again later.
        // The count is clamped to the int range before it is stored.
        try { long learned = SkillAPI.getSkillsFrom(this).getLearnedSkills().stream().filter(skill -> skill != null && skill.getSkill() != null && skill.getSkillId() != null).filter(skill -> isClassAbility(classType, skill.getSkill(), skill.getSkillId())).count(); if (learned > 0L) { data.putBoolean(TAG_CLASS_LOADOUT, true); data.putInt("JeremisNpcIncarnationClassLoadoutCount", (int) Math.min(Integer.MAX_VALUE, learned)); } } catch (RuntimeException ignored) { }
    }

    /**
     * Built once per class from the full registry through isClassAbility and stored as an
     * immutable copy. Callers copy it before shuffling or removing entries.
     */
    private static List<ResourceLocation> classAbilityCandidates(NpcIncarnationData.IncarnationClass clazz) {
        List<ResourceLocation> cached = CLASS_ABILITY_CACHE.get(clazz); if (cached != null) return cached;
        List<ResourceLocation> list = new ArrayList<>();
        for (ResourceLocation key : SkillAPI.getSkillRegistry().getIds()) { ManasSkill skill = SkillAPI.getSkillRegistry().get(key); if (skill != null && isClassAbility(clazz, skill, key)) list.add(key); }
        List<ResourceLocation> immutable = List.copyOf(list); CLASS_ABILITY_CACHE.put(clazz, immutable); return immutable;
    }

    /**
     * The resistance and nullification pools are cached separately. The RegressorCommand
     * predicates decide which registry ids belong to each pool.
     */
    private static List<ResourceLocation> defensiveAbilityCandidates(boolean nullification) {
        List<ResourceLocation> cached = nullification ? nullificationAbilityCache : resistanceAbilityCache; if (cached != null) return cached;
        List<ResourceLocation> list = new ArrayList<>();
        for (ResourceLocation key : SkillAPI.getSkillRegistry().getIds()) {
            boolean matches = nullification ? RegressorCommand.isNullificationAbility(key) : RegressorCommand.isResistanceAbility(key); if (matches) list.add(key);
        }
        cached = List.copyOf(list); if (nullification) nullificationAbilityCache = cached; else resistanceAbilityCache = cached; return cached;
    }

    /**
     * Matches on substrings of the lowercased id path, for example heavy_slash counts for a
     * warrior through "slash". Protected paths are rejected before any class rule. Mage and the
     * battlewill branches use the skill's type; all other rules look only at the name.
     */
    public static boolean isClassAbility(NpcIncarnationData.IncarnationClass clazz, ManasSkill skill, ResourceLocation key) {
        if (clazz == null || skill == null || key == null) return false;
        String path = key.getPath().toLowerCase(java.util.Locale.ROOT); if (isProtectedClassAbility(path)) return false;
        boolean magic = skill instanceof Magic, battlewill = skill instanceof Battlewill;
        return switch (clazz) {
            case WARRIOR -> battlewill || containsAny(path, "sword", "slash", "thrust", "punch", "kick", "martial");
            case MAGE -> magic;
            case SPELLBLADE -> magic || battlewill || containsAny(path, "sword", "slash", "blade", "lightning", "thunder", "electrification");
            case TANK -> containsAny(path, "barrier", "shield", "guard", "defense", "resistance", "armor", "taunt", "aura_sword", "diamond_path", "violent_break", "heavy_slash", "ogre_sword_guillotine");
            case HEALER -> containsAny(path, "heal", "healer", "recovery", "regeneration", "restoration", "holy", "blessing", "anti_shock", "sleep_mist");
            case SUPPORTER -> containsAny(path, "support", "barrier", "shield", "buff", "blessing", "haste", "speed", "weakness", "curse", "recovery", "healing_rain", "sleep_mist", "anti_shock");
            case SUMMONER -> containsAny(path, "summon", "summoning", "elemental", "spirit", "familiar", "golem");
            // An archer takes battlewill skills whose path mentions a projectile word, or any
            // skill whose path mentions arrow, archer, bow or wind.
            case ARCHER -> (battlewill && containsAny(path, "projectile", "bullet", "cannon", "flame")) || containsAny(path, "arrow", "archer", "bow", "wind");
            case ASSASSIN -> containsAny(path, "shadow", "dark", "stealth", "poison", "assassin", "haze", "instant_move");
            case BERSERKER -> battlewill || containsAny(path, "berserk", "strength", "rage", "slash", "punch", "kick");
        };
    }

    /**
     * Paths containing any of these fragments are never offered as class abilities to any class,
     * because isClassAbility checks this before the class rules.
     */
    private static boolean isProtectedClassAbility(String path) {
        return containsAny(path, "return_by_death", "the_oldest_dream", "regressor", "dawn_of_creation", "world_after_the_fall", "empty_domain", "advanced_domain", "malevolent_shrine", "creator", "administrative", "possession");
    }

    /**
     * A plain substring test with no word boundaries, so "heal" also matches any longer path that
     * contains it.
     */
    private static boolean containsAny(String value, String... needles) { for (String needle : needles) if (value.contains(needle)) return true; return false; }

    /**
     * Counts are rolled again from the grade on every call, including load and binding. Only the
     * gap between the new roll and what is already recorded is granted. With two recorded
     * resistances, a roll of 3 grants one more and a roll of 1 grants nothing.
     */
    private void grantScenarioDefenses() {
        if (NpcIncarnationData.CustomPreset.byId(customPresetId).map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false)) return;
        // Kyrgios gets no scenario defenses.
        if ("kyrgios".equals(customPresetId)) return;
        // When both rolls are zero, the method returns before the record is read or written back.
        int resistCount = NpcIncarnationData.randomResistanceCount(scenarioGrade); int nullCount = NpcIncarnationData.randomNullificationCount(scenarioGrade); if (resistCount <= 0 && nullCount <= 0) return;
        // Record values are compared without regard to case. Entries with any other value count
        // toward neither quota.
        CompoundTag record = getPersistentData().getCompound(TAG_SCENARIO_DEFENSES); int resist = 0, nullify = 0; for (String key : record.getAllKeys()) { String value = record.getString(key); if ("nullification".equalsIgnoreCase(value)) nullify++; else if ("resistance".equalsIgnoreCase(value)) resist++; }
        grantRandomDefensiveSkills(Math.max(0, resistCount - resist), false, record); grantRandomDefensiveSkills(Math.max(0, nullCount - nullify), true, record); getPersistentData().put(TAG_SCENARIO_DEFENSES, record);
    }

    private void grantRandomDefensiveSkills(int amount, boolean nullification, CompoundTag record) {
        // Draws without replacement from the cached pool, leaving out ids already recorded. Only
        // grants that succeed are recorded, so a skill the mob already knows is dropped from the
        // pool unrecorded. Fewer than the requested amount are granted when the pool runs dry.
        if (amount <= 0) return; List<ResourceLocation> pool = new ArrayList<>(); for (ResourceLocation key : defensiveAbilityCandidates(nullification)) if (!record.contains(key.toString())) pool.add(key); for (int i = 0; i < amount && !pool.isEmpty(); i++) { ResourceLocation key = pool.remove(getRandom().nextInt(pool.size())); if (grantSkillDirect(key, "Scenario Defense")) record.putString(key.toString(), nullification ? "nullification" : "resistance"); }
    }

    private boolean grantSkillDirect(ResourceLocation key, String origin) {
        // Returns false for a null key, a skill already held, an unregistered id or an error from
        // the storage. An error inside learnSkill itself is swallowed and still returns true,
        // which is why grantClassLoadout checks getSkill again after each grant.
        if (key == null) return false; try { SkillStorage storage = SkillAPI.getSkillsFrom(this); if (storage.getSkill(key).isPresent()) return false; ManasSkill skill = SkillAPI.getSkillRegistry().get(key); if (skill == null) return false; try { storage.learnSkill(skill.createDefaultInstance(), Component.literal(origin)); } catch (RuntimeException ignored) { } storage.markDirty(); return true; } catch (RuntimeException ignored) { return false; }
    }

    /**
     * A blank or null origin falls back to a generic label, so the learn message is never empty.
     */
    public boolean grantScenarioSkill(ResourceLocation key, String origin) { return grantSkillDirect(key, origin == null || origin.isBlank() ? "Scenario NPC" : origin); }
    /**
     * The bestowed record is keyed by skill id text, so the count covers preset uniques and
     * constellation bestowals together.
     */
    public int bestowedUniqueCount() { return getPersistentData().getCompound(TAG_BESTOWED_UNIQUES).getAllKeys().size(); }
    public boolean hasBestowedUnique(ResourceLocation skillId) { return skillId != null && getPersistentData().getCompound(TAG_BESTOWED_UNIQUES).contains(skillId.toString()); }
    /**
     * Fails if the id is null, already recorded or could not be granted. A successful grant
     * records the sponsor's UUID, or "unknown" when there is no sponsor player. The tag is put
     * back because getCompound may return a new, detached tag when the key is missing.
     */
    public boolean grantBestowedUnique(ServerPlayer sponsor, ResourceLocation skillId) { if (skillId == null || hasBestowedUnique(skillId)) return false; CompoundTag record = getPersistentData().getCompound(TAG_BESTOWED_UNIQUES); boolean granted = grantSkillDirect(skillId, "Constellation Bestowal"); if (!granted) return false; record.putString(skillId.toString(), sponsor == null ? "unknown" : sponsor.getUUID().toString()); getPersistentData().put(TAG_BESTOWED_UNIQUES, record); return true; }

    /**
     * Does nothing without the divine flag. The skill's storage is marked dirty only when
     * learnSkill reports a new skill. A toggle-on hook that throws is swallowed, but the instance
     * is still marked as toggled so the next upkeep does not try again.
     */
    private void learnDivineKiIfNeeded() { if (!divineKi) return; try { SkillStorage skills = SkillAPI.getSkillsFrom(this); if (skills.learnSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get())) skills.markDirty(); skills.getSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get()).ifPresent(instance -> { if (!instance.isToggled()) { try { instance.onToggleOn(this); } catch (RuntimeException ignored) { } instance.setToggled(true); instance.markDirty(); } }); } catch (RuntimeException ignored) { } }

    /**
     * Runs on both client and server. Presets with combat flight float while chasing a live
     * target, gaining 0.08 upward speed each tick while below the target's height plus 1.5, and
     * get gravity back as soon as there is no such target.
     */
    @Override public void aiStep() {
        super.aiStep();
        NpcIncarnationData.CustomPreset preset = NpcIncarnationData.CustomPreset.byId(customPresetId).orElse(null);
        if (preset != null && preset.combatFlight() && getTarget() != null && getTarget().isAlive()) {
            setNoGravity(true); LivingEntity target = getTarget(); if (getY() < target.getY() + 1.5D) setDeltaMovement(getDeltaMovement().add(0D, 0.08D, 0D));
        } else if (isNoGravity()) setNoGravity(false);
        // Everything below runs on the server only.
        if (level().isClientSide()) return;
        boolean remote = isRemoteIdle(); updateRemoteLook(remote);
        // Magicule cleanup runs every 20 ticks, or every 200 while idle, counted from the entity's
        // own tick count.
        if (tickCount % (remote ? 200 : 20) == 0) sanitizeMagiculeState(false);
        // Upkeep is phased by entity id so NPCs do not all run it on the same tick. With id 5 it
        // runs when the game time plus 5 is a multiple of 40, at times 35, 75 and so on.
        long now = level().getGameTime(); if (Math.floorMod(now + getId(), remote ? 200L : 40L) == 0L) { grantClassLoadout(); learnDivineKiIfNeeded(); tickPredeterminedSponsorBond(); }
        // The combat AI is skipped entirely while idle far from players.
        if (!remote) NpcIncarnationCombatAI.tick(this);
        // Idle NPCs only push the schedule 40 ticks ahead. Active NPCs reschedule by their class
        // cooldown, but only preset NPCs perform a class action here.
        if (now >= nextClassActionTick) { nextClassActionTick = now + (remote ? 40L : classCooldown()); if (!remote && !customPresetId.isBlank()) NpcIncarnationManager.performClassAction(this); }
    }

    /**
     * Only runs for the alpha berserker preset inside a scenario on the server. Once a sponsor is
     * linked, the NPC dies if that sponsor cannot be found or is dead, and a sponsor that is not
     * currently loaded counts as not found.
     */
    private void tickPredeterminedSponsorBond() {
        if (!"incarnate_alpha_berserker".equals(customPresetId) || scenarioId == null || !(level() instanceof ServerLevel level)) return;
        if (linkedSponsorUuid != null) { Entity entity = level.getEntity(linkedSponsorUuid); if (entity instanceof LivingEntity living && living.isAlive()) keepLinkedSponsorNear(living); else kill(); return; }
        // The dragon is summoned once health drops to 5% of max or lower; with 1,000 max health
        // that is 50.
        if (getHealth() > getMaxHealth() * 0.05F) return;
        // The dragon gets tags pointing back at this NPC and its scenario, so other code can tie
        // it to the NPC.
        ConstellationManifestationEntity dragon = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level); if (dragon == null) return;
        dragon.setConstellationId("abyssal_black_flame_dragon"); dragon.moveTo(getX() + 2.0D, getY(), getZ() + 2.0D, getYRot(), 0F); dragon.setPersistenceRequired(); dragon.setCustomName(Component.literal("Abyssal Black Flame Dragon - Linked Sponsor").withStyle(ChatFormatting.DARK_PURPLE)); dragon.setCustomNameVisible(true); dragon.getPersistentData().putBoolean("JeremisNpcIncarnationLinkedSponsor", true); dragon.getPersistentData().putUUID("JeremisNpcIncarnationLinkedNpc", getUUID()); dragon.getPersistentData().putUUID(TAG_SCENARIO_ID, scenarioId); dragon.getPersistentData().putString("JeremisNpcIncarnationSponsor", "abyssal_black_flame_dragon"); ConstellationDefenseHelper.applyGradeSpiritualDefense(dragon, NpcConstellation.Grade.NARRATIVE);
        // Its health is set after MAX_HEALTH changes, so the dragon starts at its full 4,000.
        setAttributeOn(dragon, Attributes.MAX_HEALTH, 4_000D); setAttributeOn(dragon, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 7_500D); setAttributeOn(dragon, Attributes.ATTACK_DAMAGE, 180D); setAttributeOn(dragon, Attributes.ARMOR, 24D); setAttributeOn(dragon, Attributes.ARMOR_TOUGHNESS, 12D); setAttributeOn(dragon, Attributes.FOLLOW_RANGE, 96D); dragon.setHealth(dragon.getMaxHealth());
        // The link is recorded, and the dragon's energy set, only if the level accepted the spawn.
        // If the spawn is refused, another summon is tried on the next upkeep while health stays
        // low. Energy errors are swallowed and the announcement is still sent.
        if (level.addFreshEntity(dragon)) { linkedSponsorUuid = dragon.getUUID(); getPersistentData().putUUID("JeremisNpcIncarnationLinkedSponsor", linkedSponsorUuid); try { EnergyHelper.setBaseMaxEP(dragon, 10_000_000D); EnergyHelper.setMaxMagicule(dragon, 20_000_000D); IExistence ex = TensuraStorages.getExistenceFrom(dragon); ex.setEP(10_000_000D); ex.setMagicule(20_000_000D); ex.setSpiritualHealth(7_500D); ex.markDirty(); } catch (RuntimeException ignored) { } level.getServer().getPlayerList().broadcastSystemMessage(Component.literal(incarnationName + " called upon the Abyssal Black Flame Dragon!").withStyle(ChatFormatting.DARK_PURPLE), false); }
    }

    /**
     * Past 64 blocks the sponsor is teleported next to this NPC. Closer than that, a mob sponsor
     * takes this NPC's live target, or walks back at speed 1.15 when it is more than 8 blocks away
     * and there is nothing to fight.
     */
    private void keepLinkedSponsorNear(LivingEntity sponsor) {
        if (sponsor == null || !sponsor.isAlive() || sponsor.level() != level()) return; if (sponsor.distanceToSqr(this) > 64D * 64D) sponsor.teleportTo(getX() + 2.0D, getY(), getZ() + 2.0D); else if (sponsor instanceof Mob mob) { LivingEntity target = getTarget(); if (target != null && target.isAlive()) mob.setTarget(target); else if (sponsor.distanceToSqr(this) > 8D * 8D) mob.getNavigation().moveTo(this, 1.15D); }
    }
    /**
     * Same null-safe attribute write as setAttribute, but for another entity.
     */
    private static void setAttributeOn(LivingEntity entity, Holder<Attribute> attribute, double value) { AttributeInstance instance = entity.getAttribute(attribute); if (instance != null) instance.setBaseValue(value); }
    /**
     * Cooldown in ticks between class actions: 80 is four seconds for mages, assassins, berserkers
     * and warriors, and summoners wait the longest, at 140.
     */
    private int classCooldown() { return switch (classType) { case MAGE -> 80; case HEALER, SUPPORTER -> 100; case TANK -> 120; case SPELLBLADE, ARCHER -> 90; case SUMMONER -> 140; case ASSASSIN, BERSERKER, WARRIOR -> 80; }; }

    /** Effects on Incarnations are applied without particles or icon. */
    @Override public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (instance == null) return false; return super.addEffect(new MobEffectInstance(instance.getEffect(), instance.getDuration(), instance.getAmplifier(), instance.isAmbient(), false, false), source);
    }

    /**
     * Magicule Poison and Insanity are refused here, before the vanilla checks run.
     */
    @Override public boolean canBeAffected(MobEffectInstance instance) {
        if (isForbiddenTensuraEffect(instance)) return false; return super.canBeAffected(instance);
    }

    /**
     * Compared by registry holder. If the lookup throws, the effect is treated as allowed.
     */
    private static boolean isForbiddenTensuraEffect(MobEffectInstance instance) {
        if (instance == null) return false;
        try { return instance.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)) || instance.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY)); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * The extra effects apply only on the server and only after the vanilla hit landed on a living
     * target.
     */
    @Override public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (!level().isClientSide() && hit && target instanceof LivingEntity living) {
            NpcIncarnationData.CustomPreset preset = NpcIncarnationData.CustomPreset.byId(customPresetId).orElse(null);
            if (preset != null && preset.trueDamagePerHit() > 0D && living.isAlive()) {
                // True damage lowers health directly, skipping armor and the damage pipeline. If
                // health reaches zero, die is called with a mob-attack source; for example, 50
                // true damage against 30 remaining health kills the target.
                living.setHealth(Math.max(0F, living.getHealth() - (float)preset.trueDamagePerHit()));
                if (living.getHealth() <= 0F) living.die(damageSources().mobAttack(this));
            }
            // 200 ticks is ten seconds of poison at the lowest amplifier.
            if (preset != null && preset.appliesMagiculePoison()) living.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 200, 0));
            // A berserker at or below 45% of its max health adds three seconds of Weakness with
            // every hit.
            if (classType == NpcIncarnationData.IncarnationClass.BERSERKER && getHealth() <= getMaxHealth() * 0.45F)
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
        }
        return hit;
    }

    /**
     * Blocked magicule damage returns false, and health below 1 is raised to 1 so the mob cannot
     * be left at zero health.
     */
    @Override public boolean hurt(DamageSource source, float amount) {
        // Magicule and insanity damage is cancelled for Incarnations.
        if (isMagiculeSystemDamage(source)) {
            sanitizeMagiculeState(false);
            if (getHealth() <= 1F) setHealth(1F);
            return false;
        }
        // Health is read before the hit so the combat AI receives both the actual damage taken and
        // the health at the start, after armor and absorption.
        float before = getHealth();
        boolean damaged = super.hurt(source, amount);
        if (damaged && !level().isClientSide()) NpcIncarnationCombatAI.onHurt(this, before - getHealth(), before);
        // Retaliation starts only when the hit actually lands.
        if (damaged && source != null && source.getEntity() instanceof LivingEntity attacker
                && attacker != this && canAttack(attacker)) {
            beginRetaliation(attacker);
        }
        return damaged;
    }

    /**
     * A new attacker replaces any earlier grudge. Four personalities hold the grudge with no end,
     * an opportunist for 700 ticks, a loyal defender for 1,200 and a coward for 300.
     */
    private void beginRetaliation(LivingEntity attacker) {
        CompoundTag tag = getPersistentData();
        tag.putUUID(TAG_RETALIATION_TARGET, attacker.getUUID());
        long duration = switch (personality) {
            case BOSS_HUNTER, LAST_HIT_THIEF, BETRAYER, SPONSOR_FANATIC -> Long.MAX_VALUE;
            case OPPORTUNIST -> 20L * 35L; case LOYAL_DEFENDER -> 20L * 60L; case COWARD -> 20L * 15L;
        };
        // Long.MAX_VALUE is kept as it is rather than added to the game time, which would overflow
        // into a past time and end the grudge at once.
        tag.putLong(TAG_RETALIATION_UNTIL, duration == Long.MAX_VALUE ? Long.MAX_VALUE : level().getGameTime() + duration);
        setTarget(attacker);
    }

    /**
     * Returns the attacker while the grudge lasts. The record is cleared when it expires or when
     * the attacker is dead or not loaded. On a client level it returns null without clearing
     * anything.
     */
    public LivingEntity retaliationTarget(long now) {
        CompoundTag tag = getPersistentData();
        if (!tag.hasUUID(TAG_RETALIATION_TARGET)) return null;
        long until = tag.getLong(TAG_RETALIATION_UNTIL);
        if (until != Long.MAX_VALUE && now >= until) { clearRetaliation(); return null; }
        if (!(level() instanceof ServerLevel level)) return null;
        if (level.getEntity(tag.getUUID(TAG_RETALIATION_TARGET)) instanceof LivingEntity living && living.isAlive()) return living;
        clearRetaliation(); return null;
    }
    /**
     * Only compares the stored UUID and does not check expiry, which is left to retaliationTarget.
     */
    public boolean isRetaliatingAgainst(LivingEntity entity) { return entity != null && getPersistentData().hasUUID(TAG_RETALIATION_TARGET) && getPersistentData().getUUID(TAG_RETALIATION_TARGET).equals(entity.getUUID()); }
    private void clearRetaliation() { getPersistentData().remove(TAG_RETALIATION_TARGET); getPersistentData().remove(TAG_RETALIATION_UNTIL); }

    private static boolean isMagiculeSystemDamage(DamageSource source) {
        if (source == null) return false;
        // A source without a message id counts as an empty id. Any id containing "magicule" or
        // "insanity" is blocked.
        String id = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(java.util.Locale.ROOT);
        return id.contains("magicule") || id.contains("insanity");
    }

    /**
     * One preset ignores the scenario rules and may only attack the entity recorded as its
     * student. Without that record it attacks nothing.
     */
    @Override public boolean canAttack(LivingEntity target) {
        // Kyrgios only attacks its recorded student.
        if ("kyrgios".equals(customPresetId)) {
            CompoundTag tag = getPersistentData();
            return tag.hasUUID("JeremisKyrgiosStudent") && target != null
                    && tag.getUUID("JeremisKyrgiosStudent").equals(target.getUUID()) && super.canAttack(target);
        }
        return super.canAttack(target) && NpcIncarnationManager.canNpcAttack(this, target);
    }

    /**
     * Right-clicking with the main hand shows the profile on the server. EP is shown with grouping
     * separators, so 1234567 prints as 1,234,567. Both hands return a consumed or successful
     * result, so the click is never passed on to anything else.
     */
    @Override protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide() && hand == InteractionHand.MAIN_HAND) {
            String message = incarnationName + " | Race: " + raceName + " | Class: " + classType.name().replace('_', ' ') + " | Personality: " + personality.name().replace('_', ' ') + " | EP: " + String.format(Locale.ROOT, "%,.0f", existencePoints) + " | Sponsor: " + sponsorDisplayName();
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA));
            if (!hasImplementedSponsor()) player.sendSystemMessage(Component.literal(sponsorDisplayName() + " has not manifested yet. Killing " + incarnationName + " will anger this sponsor.").withStyle(ChatFormatting.DARK_PURPLE));
        }
        return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /**
     * Only the fields are saved. The synced values and persistent markers are rebuilt from them on
     * load, and the linked sponsor is saved only while one exists.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); tag.putString("IncarnationName", incarnationName); tag.putString("RaceName", raceName); tag.putString("SponsorId", sponsorId); tag.putString("SkinName", skinName); tag.putString("ClassType", classType.name()); tag.putString("Personality", personality.name()); tag.putString("ScenarioScope", scope.name()); tag.putString("ScenarioGrade", scenarioGrade.name()); if (scenarioId != null) tag.putUUID("ScenarioId", scenarioId); tag.putDouble("ExistencePoints", existencePoints); tag.putDouble("MaxMagicules", maxMagicules); tag.putBoolean("DivineKi", divineKi); tag.putString("CustomPresetId", customPresetId); tag.putDouble("PresetHp", presetHp); tag.putDouble("PresetShp", presetShp); if (linkedSponsorUuid != null) tag.putUUID("LinkedSponsorUuid", linkedSponsorUuid);
    }

    @Override public void readAdditionalSaveData(CompoundTag tag) {
        // Blank strings fall back to the defaults and an unknown scope to REGIONAL. EP is raised
        // to the same floor as in applyRolledStats, and max magicules to at least a third of EP.
        // The action and retarget times are staggered again from the current game time.
        super.readAdditionalSaveData(tag); this.incarnationName = tag.getString("IncarnationName"); if (incarnationName.isBlank()) incarnationName = "Wandering Incarnation"; this.raceName = tag.getString("RaceName"); if (raceName.isBlank()) raceName = "Human"; this.sponsorId = tag.getString("SponsorId"); this.skinName = tag.getString("SkinName"); if (skinName.isBlank()) skinName = "Steve"; this.classType = NpcIncarnationData.IncarnationClass.parse(tag.getString("ClassType")); this.personality = NpcIncarnationData.Personality.parse(tag.getString("Personality")); try { this.scope = NpcIncarnationData.ScenarioScope.valueOf(tag.getString("ScenarioScope")); } catch (IllegalArgumentException ignored) { scope = NpcIncarnationData.ScenarioScope.REGIONAL; } this.scenarioGrade = NpcIncarnationData.gradeFromString(tag.getString("ScenarioGrade")); this.scenarioId = tag.hasUUID("ScenarioId") ? tag.getUUID("ScenarioId") : null; this.customPresetId = tag.getString("CustomPresetId"); boolean exact = NpcIncarnationData.CustomPreset.byId(customPresetId).map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false); this.existencePoints = Math.max(exact ? 1D : 1_000_000D, tag.getDouble("ExistencePoints")); this.maxMagicules = Math.max(existencePoints / 3D, tag.getDouble("MaxMagicules")); this.divineKi = tag.getBoolean("DivineKi"); this.presetHp = tag.getDouble("PresetHp"); this.presetShp = tag.getDouble("PresetShp"); this.linkedSponsorUuid = tag.hasUUID("LinkedSponsorUuid") ? tag.getUUID("LinkedSponsorUuid") : null; nextClassActionTick = level().getGameTime() + 10L + getRandom().nextInt(40); nextRetargetTick = level().getGameTime() + getRandom().nextInt(40); NpcIncarnationData.CustomPreset loadedPreset = NpcIncarnationData.CustomPreset.byId(customPresetId).orElse(null);
        // On load, Divine Ki is forced for exact-stat presets and can only be gained otherwise.
        // Stats, markers and skills are then rebuilt, keeping the saved health; the skill grants skip
        // anything already known or recorded.
        if (loadedPreset != null && loadedPreset.authoredExactStats()) divineKi = loadedPreset == NpcIncarnationData.CustomPreset.SAKAI_FUSHIGURO; else if (NpcIncarnationData.shouldHaveDivineKi(scenarioGrade, existencePoints)) divineKi = true; entityData.set(DATA_SKIN_NAME, skinName); entityData.set(DATA_RACE_NAME, raceName); entityData.set(DATA_DIVINE_KI, divineKi); applyRolledStats(); if (tag.contains("Health")) setHealth(tag.getFloat("Health")); refreshDisplayName(); writePersistentMarkers(); grantScenarioDefenses(); grantClassLoadout(); NpcIncarnationCombatAI.equip(this); learnDivineKiIfNeeded();
    }

    /**
     * Preset NPCs keep their EP, and exact presets keep their Divine Ki. applyRolledStats fills
     * health to the new max, so the health captured before it is put back afterwards. The usual
     * grant chain then runs, and grants already recorded are skipped.
     */
    public void bindToScenario(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        // Nothing happens without a grade and a scenario id. For non-preset NPCs, binding can only
        // raise EP and magicules, never lower them. The NPC keeps its current health.
        if (grade == null || scenarioId == null) return; this.scenarioGrade = grade; this.scope = scope == null ? NpcIncarnationData.ScenarioScope.REGIONAL : scope; this.scenarioId = scenarioId; if (customPresetId == null || customPresetId.isBlank()) { this.existencePoints = Math.max(this.existencePoints, NpcIncarnationData.baseEpFor(grade, classType, getRandom())); this.maxMagicules = Math.max(this.maxMagicules, this.existencePoints / 3D); } boolean exact = NpcIncarnationData.CustomPreset.byId(customPresetId).map(NpcIncarnationData.CustomPreset::authoredExactStats).orElse(false); if (!exact) this.divineKi = this.divineKi || NpcIncarnationData.shouldHaveDivineKi(grade, this.existencePoints); entityData.set(DATA_DIVINE_KI, divineKi); float health = getHealth(); applyRolledStats(); setHealth(health); refreshDisplayName(); writePersistentMarkers(); grantScenarioDefenses(); grantClassLoadout(); NpcIncarnationCombatAI.equip(this); learnDivineKiIfNeeded();
    }

    /**
     * raceName() and skinName() read synced data, so they also work on the client. divineKi() is
     * true when the field, the synced flag or the persistent tag is set.
     */
    public String incarnationName() { return incarnationName; } public String raceName() { return entityData.get(DATA_RACE_NAME); } public String sponsorId() { return sponsorId; } public String skinName() { return entityData.get(DATA_SKIN_NAME); } public NpcIncarnationData.IncarnationClass classType() { return classType; } public NpcIncarnationData.Personality personality() { return personality; } public NpcIncarnationData.ScenarioScope scope() { return scope; } public WorldScenarioManager.Grade scenarioGrade() { return scenarioGrade; } public Optional<UUID> scenarioId() { return Optional.ofNullable(scenarioId); } public double existencePoints() { return existencePoints; } public double maxMagicules() { return maxMagicules; } public boolean divineKi() { return divineKi || entityData.get(DATA_DIVINE_KI) || getPersistentData().getBoolean(TAG_DIVINE); } public String customPresetId() { return customPresetId == null ? "" : customPresetId; }
    /**
     * Returns true at most once per window and claims it: the next retarget is allowed 36 to 45
     * ticks later.
     */
    public boolean retargetReady(long worldTime) {
        if (worldTime < nextRetargetTick) return false;
        nextRetargetTick = worldTime + 36L + getRandom().nextInt(10); return true;
    }
    /**
     * hasImplementedSponsor is true only when the id resolves to a known constellation. The
     * display name tries, in order, a fixed name for one preset, the constellation's own name, one
     * fixed special id, "No Sponsor" for a blank id, and finally the id in title case:
     * "ancient_sea_king" becomes "Ancient Sea King". An id made only of underscores shows "Unknown
     * Sponsor".
     */
    public boolean hasImplementedSponsor() { return NpcConstellation.byIdOrName(sponsorId).isPresent(); } public String sponsorDisplayName() { if ("incarnate_beta".equals(customPresetId)) return "Abyssal Black Dragon"; return NpcConstellation.byIdOrName(sponsorId).map(NpcConstellation::displayName).orElseGet(() -> "the_shade_of_the_radiant".equals(sponsorId) ? "The Shade of the Radiant" : sponsorId == null || sponsorId.isBlank() ? "No Sponsor" : java.util.Arrays.stream(sponsorId.split("_")).filter(part -> !part.isBlank()).map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1)).collect(java.util.stream.Collectors.joining(" ")).isEmpty() ? "Unknown Sponsor" : java.util.Arrays.stream(sponsorId.split("_")).filter(part -> !part.isBlank()).map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1)).collect(java.util.stream.Collectors.joining(" "))); }
    /**
     * The betrayal target is only stored and read here. Null ids are ignored when marking.
     */
    public Optional<UUID> betrayalTargetId() { CompoundTag data = getPersistentData(); return data.hasUUID(TAG_BETRAYAL_TARGET) ? Optional.of(data.getUUID(TAG_BETRAYAL_TARGET)) : Optional.empty(); } public void markBetrayalTarget(UUID targetId) { if (targetId != null) getPersistentData().putUUID(TAG_BETRAYAL_TARGET, targetId); } public void clearBetrayalTarget() { getPersistentData().remove(TAG_BETRAYAL_TARGET); }

    /**
     * Only removal reasons that destroy the entity count; unloading or changing dimension leaves
     * the linked dragon alone.
     */
    @Override public void remove(RemovalReason reason) {
        // Only a kill or discard on the server ends the bond; an unload or a dimension change keeps it.
        if (reason.shouldDestroy() && !level().isClientSide() && linkedSponsorUuid != null && level() instanceof ServerLevel level) {
            // The linked sponsor is removed together with this Incarnation.
            Entity linked = level.getEntity(linkedSponsorUuid);
            // Only a loaded, living sponsor can be discarded. A sponsor in an unloaded chunk is
            // not found, so it stays.
            if (linked != null && linked.isAlive()) linked.discard();
        }
        // The parent removal runs last, so the linked sponsor is already gone when the entity
        // itself is removed.
        super.remove(reason);
    }

    /**
     * The tag check also counts other entity types that carry the incarnation marker in their
     * persistent data.
     */
    public static boolean isNpcIncarnation(LivingEntity entity) { return entity instanceof NpcIncarnationEntity || entity.getPersistentData().getBoolean(TAG_INCARNATION); }
    /**
     * Reads the tag rather than the field, so it also works for entities that are not of this
     * class but carry the marker.
     */
    public static Optional<UUID> scenarioIdOf(LivingEntity entity) { CompoundTag data = entity.getPersistentData(); return data.hasUUID(TAG_SCENARIO_ID) ? Optional.of(data.getUUID(TAG_SCENARIO_ID)) : Optional.empty(); }
    /**
     * For this class it uses all the Divine Ki sources in divineKi(). For any other entity only
     * the persistent tag counts.
     */
    public static boolean hasDivineKiMarker(LivingEntity entity) { return entity instanceof NpcIncarnationEntity npc && npc.divineKi() || entity.getPersistentData().getBoolean(TAG_DIVINE); }
}
