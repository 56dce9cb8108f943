/*
 * Runs one server-wide timed challenge per MinecraftServer, moving it through an offer that
 * players accept, a five-second countdown, an active phase with boss, kill, survival or PvP
 * objectives, and an ending that pays or forfeits rewards. The state sits in weak maps keyed by
 * the server. tick advances the phases, and the event hooks onKill, onEntityDeath and
 * onPlayerDeath feed progress into the same ActiveScenario. Bosses are tagged in persistent data
 * and watched by UUID, so a defeat can be told apart from an unloaded chunk or a respawned
 * replacement. Every ending passes through beginEnding, then cleanupBosses and
 * restoreParticipants, which restore cooldowns, send players home and split EP, Probability and
 * Coins.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers. The private constructor keeps it from being instantiated,
 * and each public entry point takes the server or a player to find the matching ActiveScenario.
 */
public final class WorldScenarioManager {
    /**
     * Persistent-data flag that marks an entity as a scenario boss. prepareBoss,
     * replaceTrackedBoss and allowScenarioArenaMob set it, and isScenarioBoss reads it, so every
     * check of boss status goes through this one key.
     */
    public static final String TAG_WORLD_SCENARIO_BOSS = "JeremisWorldScenarioBoss";
    /**
     * Stores the owning scenario's UUID on each boss. Regional bosses carry their region id here
     * as well, which is why belongsToActiveScenario asks RegionalScenarioManager before the world
     * scenario.
     */
    private static final String TAG_WORLD_SCENARIO_ID = "JeremisWorldScenarioId";
    private static final String TAG_CONSTELLATION = "JeremisWorldScenarioConstellation";
    /**
     * Set by cleanupBosses just before it kills or discards a boss, so the resulting death
     * reaching onEntityDeath is ignored and not counted as a defeat.
     */
    private static final String TAG_CLEANUP = "JeremisWorldScenarioCleanup";
    /**
     * Name of a nested compound inside the player's persistent data. The pending return point is
     * stored under it so that it sits apart from other keys.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String RETURN_TAG = "JeremisWorldScenarioReturn";
    /**
     * Dedicated arena dimension. It is used when the WORLD_SCENARIO_DIMENSION game rule is on and
     * the challenge is a boss encounter, and allowScenarioArenaMob filters mobs inside it.
     */
    public static final ResourceKey<Level> WORLD_SCENARIO_ARENA = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));

    /**
     * Converts the interval game rule from minutes to ticks at 1,200 ticks per minute, with at
     * least one minute. For example, a rule value of 30 gives 36,000 ticks and a value of 0 gives
     * 1,200.
     */
    private static long autoInterval(MinecraftServer server) {
        return 1_200L * Math.max(1, server.overworld()
                .getGameRules()
                .getInt(ModGameRules.WORLD_SCENARIO_INTERVAL_MINUTES));
    }

    /**
     * Last interval seen by tick while no scenario runs. When the rule changes, the pending
     * automatic start is shifted by the difference and not restarted.
     */
    private static final Map<MinecraftServer, Long> LAST_AUTO_INTERVAL = new WeakHashMap<>();
    /**
     * 1,200 ticks, the 60 seconds promised in the offer broadcast and the accept message.
     */
    private static final long OFFER_DURATION = 1_200L;
    /**
     * 100 ticks, the five seconds announced by beginCountdown. The last three seconds are counted
     * down in chat.
     */
    private static final long COUNTDOWN = 100L;
    // Fixed grace period after the first clear.
    private static final long FIRST_CLEAR_GRACE = 600L;
    /**
     * Counted in tickBossTargets passes, not game ticks. Those passes run every fourth tick, so 40
     * passes of a missing boss in a loaded chunk is about 160 game ticks before it counts as
     * defeated.
     */
    private static final int MISSING_BOSS_GRACE_TICKS = 40;
    /**
     * Passes a boss may stay found but dead before it is scored, about 240 game ticks at one pass
     * per four ticks. A replacement found within that time takes its place.
     */
    private static final int DEAD_BOSS_GRACE_TICKS = 60;

    // Scenario state is keyed by the running server.
    private static final Map<MinecraftServer, ActiveScenario> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time at which the next automatic offer fires. Each start and each ending rewrites it,
     * so the interval counts from the last start or ending.
     */
    private static final Map<MinecraftServer, Long> NEXT_AUTO = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Last game time tick processed per server. tick returns early when called twice in the same
     * game tick.
     */
    private static final Map<MinecraftServer, Long> LAST_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Seven entries. NARRATIVE_ALL_HISTORICAL spawns each one and has target 7, so adding or
     * removing an entry without changing that target makes the spawn check in spawnChallenge fail
     * or pass wrongly.
     */
    private static final List<NpcConstellation> HISTORICAL_CONSTELLATIONS = List.of(
            NpcConstellation.SLEEPING_LADY_OF_THE_BROCADE,
            NpcConstellation.BALD_GENERAL_OF_JUSTICE,
            NpcConstellation.DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES,
            NpcConstellation.GUAM_DIVINE_DOCTOR,
            NpcConstellation.DEFENSE_MASTER,
            NpcConstellation.OPIYQRS_DOG_TERRY,
            NpcConstellation.GORYEOS_FIRST_SWORD);
    /**
     * MYTHICAL_TWO_NARRATIVE shuffles this list and spawns its first two entries, and
     * NARRATIVE_DUEL spawns one entry at random, so the list needs at least two entries.
     */
    private static final List<NpcConstellation> NARRATIVE_CONSTELLATIONS = List.of(
            NpcConstellation.MASS_PRODUCTION_MAKER,
            NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING,
            NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE,
            NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON,
            NpcConstellation.SUPREME_GOD_OF_LIGHT,
            NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND);
    private static final List<NpcConstellation> MYTHICAL_CONSTELLATIONS = List.of(
            NpcConstellation.FATHER_OF_THE_RICH_NIGHT,
            NpcConstellation.SCRIBE_OF_HEAVEN,
            NpcConstellation.LIGHTNING_THRONE,
            NpcConstellation.MOST_ANCIENT_LIBERATOR,
            NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD,
            NpcConstellation.SECRETIVE_PLOTTER);
    /**
     * One roll in three returns SECRETIVE_PLOTTER outright. Otherwise one of the other five is
     * picked evenly, so each of those has a 2/3 × 1/5 = 2/15 chance.
     */
    private static NpcConstellation chooseMythicalConstellation(ServerPlayer player) {
        if (player.getRandom().nextInt(3) == 0) {
            return NpcConstellation.SECRETIVE_PLOTTER;
        }
        List<NpcConstellation> ordinary = MYTHICAL_CONSTELLATIONS.stream()
                .filter(value -> value != NpcConstellation.SECRETIVE_PLOTTER)
                .toList();
        return ordinary.get(player.getRandom().nextInt(ordinary.size()));
    }

    /**
     * Candidates for C_OTHERWORLDERS. spawnRandomOtherworlders keeps only ids present in the
     * entity registry. matchesReplacementCandidate compares a candidate's full type id against
     * this list.
     */
    private static final List<String> OTHERWORLDER_IDS = List.of(
            "tensura:kirara_mizutani",
            "tensura:kyoya_tachibana",
            "tensura:mai_furuki",
            "tensura:mark_lauren",
            "tensura:shinji_tanimura",
            "tensura:shin_ryusei",
            "tensura:shogo_taguchi");

    private WorldScenarioManager() {
    }

    /**
     * The declaration order is relied on. raidGrade, interveneDifficulty's one-step shift, the
     * fallback boss attack threshold and boss targeting all compare ordinals, so reordering
     * constants changes gameplay.
     */
    public enum Grade { F, D, C, B, A, S, HISTORICAL, NARRATIVE, MYTHICAL;
        public boolean raidGrade() { return ordinal() >= HISTORICAL.ordinal(); }
        public String display() { return switch (this) {
            case HISTORICAL -> "Historical"; case NARRATIVE -> "Narrative"; case MYTHICAL -> "Mythical";
            default -> name() + "-Grade"; }; }
        /**
         * Lowercases the input and maps dashes and spaces to underscores before matching. For
         * example "History" gives HISTORICAL, "MYTH" gives MYTHICAL, and null or an unknown word
         * gives an empty Optional.
         */
        public static Optional<Grade> parse(String raw) {
            if (raw == null) return Optional.empty();
            String value = raw.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            return switch (value) {
                case "f" -> Optional.of(F); case "d" -> Optional.of(D); case "c" -> Optional.of(C);
                case "b" -> Optional.of(B); case "a" -> Optional.of(A); case "s" -> Optional.of(S);
                case "historical", "history" -> Optional.of(HISTORICAL);
                case "narrative" -> Optional.of(NARRATIVE); case "myth", "mythical" -> Optional.of(MYTHICAL);
                default -> Optional.empty();
            };
        }
    }

    /**
     * target counts kills, defeated bosses or players, or seconds survived for the two survival
     * challenges. duration is the time limit in ticks, for example 18,000 ticks = 15 minutes, and
     * the survival target of 900 seconds equals that same 15 minutes.
     */
    private enum Challenge {
        F_KILL_50("Eliminate 50 entities", 50, 18_000L),
        F_SKILLLESS_SURVIVAL("Survive for 15 minutes without any skills", 900, 18_000L),
        F_PVP("Defeat one player", 1, 18_000L),
        D_LOW_HEALTH("Survive for 15 minutes at 10% health without healing", 900, 18_000L),
        D_ORC_LORD("Defeat the Orc Lord", 1, 24_000L), D_KILL_100("Eliminate 100 entities", 100, 24_000L),
        D_ELEMENTAL("Defeat the Elemental Colossus", 1, 24_000L), D_PVP("Defeat two players", 2, 24_000L),
        C_ORC_LORD("Defeat the Orc Lord", 1, 24_000L), C_OTHERWORLDERS("Defeat two Otherworlders", 2, 24_000L),
        C_PVP("Defeat a player with at least 500,000 EP", 1, 24_000L),
        B_RIMURU("Defeat Rimuru", 1, 30_000L), B_ORC_DISASTERS("Defeat two Orc Disasters", 2, 30_000L),
        B_PVP("Defeat a player with at least 1,000,000 EP", 1, 30_000L),
        A_CARRION("Defeat Carrion", 1, 36_000L), A_HINATA("Defeat Hinata Sakaguchi", 1, 36_000L),
        A_FIVE_RIMURU("Defeat five Rimuru challengers", 5, 36_000L),
        A_PVP("Defeat three players with at least 1,000,000 EP", 3, 36_000L),
        S_LUMINOUS("Defeat Luminous Valentine", 1, 42_000L),
        S_HISTORICAL("Defeat a Historical-grade Constellation", 1, 42_000L),
        S_THREE_HINATA("Defeat three Hinata challengers", 3, 42_000L),
        S_PVP("Defeat five players with at least 1,000,000 EP", 5, 42_000L),
        HISTORICAL_DUEL("Defeat two Historical-grade Constellations without Ultimate Skills; damage cannot be healed", 2, 48_000L),
        HISTORICAL_LUMINOUS("Defeat Luminous with Ultimates, Resistances and Nullifications sealed", 1, 48_000L),
        NARRATIVE_ALL_HISTORICAL("Defeat all Historical-grade Constellations at once", 7, 54_000L),
        NARRATIVE_DUEL("Defeat one Narrative-grade Constellation", 1, 54_000L),
        MYTHICAL_DUEL("Defeat one Myth-grade Constellation", 1, 72_000L),
        MYTHICAL_TWO_NARRATIVE("Defeat two Narrative-grade Constellations while one Ultimate is sealed, MP is halved and damage cannot be healed", 2, 72_000L);

        final String description; final int target; final long duration;
        Challenge(String description, int target, long duration) {
            this.description = description; this.target = target; this.duration = duration;
        }
        boolean survival() { return this == F_SKILLLESS_SURVIVAL || this == D_LOW_HEALTH; }
        /**
         * True for exactly the six *_PVP constants. This relies on naming, so a new constant
         * ending in _PVP becomes a PvP challenge automatically.
         */
        boolean pvp() { return name().endsWith("_PVP"); }
        /**
         * Whatever is not survival, PvP or one of the two kill counts. This is the same set that
         * challengeMatches accepts for "boss", and resolveArenaTarget uses it to decide arena
         * relocation.
         */
        boolean bossEncounter() { return !survival() && !pvp() && this != F_KILL_50 && this != D_KILL_100; }
    }

    /**
     * A saved position with rotation. It serves both as the place to send a player home and as the
     * activation anchor that the escape check measures from.
     */
    private record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {}
    /**
     * When relocatePlayers is false, level and center are null and activate leaves players where
     * they stand.
     */
    private record ArenaTarget(ServerLevel level, BlockPos center, boolean relocatePlayers) {}
    private enum State { OFFERING, COUNTDOWN, ACTIVE }

    /**
     * Last known state of a tracked boss. It lets tickBossTargets judge a boss it cannot find by
     * the dimension and chunk where it was last seen, and it lets replacement matching compare
     * type and custom name.
     */
    private static final class BossWatch {
        ResourceKey<Level> dimension;
        BlockPos position;
        ResourceLocation typeId;
        String customName = "";
        boolean constellation;
        int missingTicks;
        long nextAttackTick;
        BossWatch(LivingEntity entity) { update(entity); }
        /**
         * Refreshes the snapshot from a live entity and resets missingTicks, so a boss that
         * reappears before its grace runs out is no longer counted toward defeat.
         */
        void update(LivingEntity entity) {
            dimension = entity.level().dimension();
            position = entity.blockPosition();
            typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            customName = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
            constellation = entity.getPersistentData().getBoolean(TAG_CONSTELLATION);
            missingTicks = 0;
        }
        /**
         * Cooldown gate for direct boss hits. It returns true and books the next slot, at least
         * one tick later. For example, now = 100 with a cooldown of 14 returns true and blocks
         * calls until tick 114.
         */
        boolean actionReady(long now, int cooldownTicks) {
            if (now < nextAttackTick) return false;
            nextAttackTick = now + Math.max(1, cooldownTicks);
            return true;
        }
    }

    /**
     * Mutable state of one world scenario. It is shared by tick, the event hooks and the command
     * entry points, and it is dropped from ACTIVE only after beginEnding has marked it ending.
     */
    private static final class ActiveScenario {
        /**
         * Random by default. spawnRegionalChallenge overwrites it with the region id so that
         * spawned bosses carry that id in TAG_WORLD_SCENARIO_ID.
         */
        UUID id = UUID.randomUUID();
        Grade grade; final Challenge challenge; final int requiredPlayers;
        int startedParticipantCount;
        final Set<UUID> accepted = new LinkedHashSet<>();
        final Set<UUID> deadParticipants = new LinkedHashSet<>();
        final Map<UUID, Integer> individualProgress = new LinkedHashMap<>();
        /**
         * Insertion order is the clear ranking. restoreParticipants takes the first rewardSlots
         * entries as winners, and a set add that fails marks a repeated clear.
         */
        final LinkedHashSet<UUID> finishOrder = new LinkedHashSet<>();
        /**
         * Zero means nobody has cleared yet. Once set, it replaces the deadline as the end time,
         * and later progress or clears are ignored from that tick on.
         */
        long firstClearDeadline;
        final Set<UUID> trackedBosses = new LinkedHashSet<>();
        final Map<UUID, BossWatch> bossWatches = new LinkedHashMap<>();
        final Map<UUID, ReturnPoint> returnPoints = new LinkedHashMap<>();
        final Map<UUID, ReturnPoint> activationPoints = new LinkedHashMap<>();
        final Map<UUID, Float> lowestHealth = new HashMap<>();
        final Map<UUID, String> lockedUltimate = new HashMap<>();
        /**
         * Per player, the cooldown lists of every skill that will be sealed, captured at
         * activation. Cancelling or ending writes them back, so sealing never leaves lasting
         * cooldowns.
         */
        final Map<UUID, Map<String, List<Integer>>> cooldownSnapshots = new HashMap<>();
        /**
         * lastCountdownSecond starts at -1 so that the first countdown second, 3, is announced.
         * lastWorldPulse and lastCataclysmPulse start at zero, so the first Mythical pulses fire
         * on the first active tick.
         */
        State state = State.OFFERING; long offerEnds; long countdownEnds; long deadline; long lastCountdownSecond = -1L; long lastWorldPulse; long lastCataclysmPulse;
        long worldBaselineDayTime; boolean worldBaselineRaining; boolean worldBaselineThundering; boolean worldBaselineCaptured; boolean ending; int progress; UUID anchor; final String modifiers;
        /**
         * Sets offerEnds from the game time passed in and rolls hidden modifiers once, so the
         * modifiers stay fixed even if interveneDifficulty later changes the grade.
         */
        ActiveScenario(Grade grade, Challenge challenge, int requiredPlayers, long now) {
            this.grade = grade; this.challenge = challenge; this.requiredPlayers = requiredPlayers; this.offerEnds = now + OFFER_DURATION;
            // A temporary Scenario with the matching Difficulty is built only so that
            // ScenarioModifier.assignHiddenModifiers can fill its modifiers string, which is
            // copied here.
            Scenario probe = new Scenario();
            probe.difficulty = switch (grade) {
                case F -> Scenario.Difficulty.F; case D -> Scenario.Difficulty.D; case C -> Scenario.Difficulty.C;
                case B -> Scenario.Difficulty.B; case A -> Scenario.Difficulty.A; case S -> Scenario.Difficulty.S;
                case HISTORICAL -> Scenario.Difficulty.HISTORICAL; case NARRATIVE -> Scenario.Difficulty.NARRATIVE;
                case MYTHICAL -> Scenario.Difficulty.MYTHICAL;
            };
            ScenarioModifier.assignHiddenModifiers(probe, RandomSource.create());
            this.modifiers = probe.modifiers;
        }
    }

    /**
     * Unlike hasActive, this ignores FeatureConfig and only checks for a scenario in ACTIVE.
     */
    public static boolean hasActiveWorldScenario(MinecraftServer server) {
        return server != null && ACTIVE.get(server) != null;
    }

    /**
     * Reports the end time of the current state. Ticks are rounded up to whole seconds: 21 ticks
     * left gives (21 + 19) / 20 = 2 s, and a past end shows 0 s.
     */
    public static int adminStatus(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ActiveScenario scenario = ACTIVE.get(server);
        if (scenario == null) {
            source.sendSuccess(() -> Component.literal("No World Scenario is active. Paid Service: "
                    + (PaidServiceManager.isActive(server) ? "ACTIVE" : "NOT STARTED")
                    + "; scenariosEnabled=" + ScenarioRules.enabled(server)
                    + "; worldScenariosEnabled=" + FeatureConfig.worldScenariosEnabled())
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        long now = server.overworld().getGameTime();
        long end = switch (scenario.state) {
            case OFFERING -> scenario.offerEnds;
            case COUNTDOWN -> scenario.countdownEnds;
            case ACTIVE -> scenario.deadline;
        };
        source.sendSuccess(() -> Component.literal("World Scenario: " + scenario.grade.display()
                        + " / " + scenario.challenge.name().toLowerCase(Locale.ROOT)
                        + " / " + scenario.state
                        + " / accepted=" + scenario.accepted.size()
                        + " / " + Math.max(0L, (end - now + 19L) / 20L) + "s remaining")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * Player-facing shortcut with a random challenge. It delegates to the four-argument overload,
     * which checks the rule and config again and also requires the paid service.
     */
    public static int start(MinecraftServer server, String rawGrade, ServerPlayer source) {
        if (!ScenarioRules.enabled(server)) return fail(source, "Scenarios are disabled by the scenariosEnabled gamerule.");
        if (!FeatureConfig.worldScenariosEnabled()) { return fail(source, "World scenarios are disabled by server config."); }
        return start(server, rawGrade, "random", source);
    }

    /**
     * Validates the rule, the paid service, the config and the grade in that order, and reports
     * the first failure to source when source is not null. The grade must parse, or the caller is
     * told the accepted words.
     */
    public static int start(MinecraftServer server, String rawGrade, String rawChallenge, ServerPlayer source) {
        if (!ScenarioRules.enabled(server)) return fail(source, "Scenarios are disabled by the scenariosEnabled gamerule.");
        if (!PaidServiceManager.isActive(server)) {
            if (source != null) PaidServiceManager.requireActive(source, "World Scenarios");
            return 0;
        }
        if (!FeatureConfig.worldScenariosEnabled()) return fail(source, "World scenarios are disabled by server config.");
        Optional<Grade> parsed = Grade.parse(rawGrade);
        if (parsed.isEmpty()) return fail(source, "Choose f, d, c, b, a, s, historical, narrative, or mythical.");
        return start(server, parsed.get(), rawChallenge, source, false);
    }

    /**
     * Silent variant for callers without a player. Every failed check returns 0 without a message.
     */
    public static int start(MinecraftServer server, String rawGrade) {
        if (!ScenarioRules.enabled(server)) return 0;
        if (!PaidServiceManager.isActive(server)) return 0;
        if (!FeatureConfig.worldScenariosEnabled()) return 0;
        Optional<Grade> parsed = Grade.parse(rawGrade);
        return parsed.isEmpty() ? 0 : start(server, parsed.get(), "random", null, false);
    }

    /**
     * Skips when any scenario already exists for this server, unlike the command paths, which
     * report that case through the private start.
     */
    public static int startAutomatic(MinecraftServer server) {
        if (!ScenarioRules.enabled(server)) return 0;
        if (!PaidServiceManager.isActive(server)) return 0;
        if (!FeatureConfig.worldScenariosEnabled()) return 0;
        if (server == null || ACTIVE.containsKey(server)) return 0;

        // Automatic offers pick evenly among the high grades.
        Grade[] pool = new Grade[] { Grade.S, Grade.HISTORICAL, Grade.NARRATIVE, Grade.MYTHICAL };
        // Each of S, HISTORICAL, NARRATIVE and MYTHICAL has a one-in-four chance. Lower grades are
        // never started automatically.
        Grade grade = pool[server.overworld().getRandom().nextInt(pool.length)];
        return start(server, grade, "random", null, true);
    }

    /**
     * Builds display text for a grade and selection. An unparsable grade returns the selection
     * itself, or "Regional Scenario" when blank. With no server no challenge is chosen, so the
     * text falls back to "<Grade> Regional Scenario" or the selection with underscores turned into
     * spaces.
     */
    public static String describeChallenge(MinecraftServer server, String rawGrade, String rawChallenge) {
        Optional<Grade> parsed = Grade.parse(rawGrade);
        if (parsed.isEmpty()) {
            return rawChallenge == null || rawChallenge.isBlank() ? "Regional Scenario" : rawChallenge;
        }
        String selection = rawChallenge == null || rawChallenge.isBlank()
                ? "random" : rawChallenge;
        // The PvP choices are offered only when more than one survival or adventure player is
        // online, the same test start uses.
        boolean multiplayer = server != null && survivalPlayers(server).size() > 1;
        Optional<Challenge> selected = server == null ? Optional.empty()
                : selectChallenge(server, parsed.get(), selection, multiplayer);
        if (selected.isPresent()) return selected.get().description;
        return selection.equalsIgnoreCase("random")
                ? parsed.get().display() + " Regional Scenario"
                : selection.replace('_', ' ');
    }

    /** The challenge id a regional selection picks, as a World Scenario's would; empty when none of the grade matches. */
    static Optional<String> regionalChallenge(MinecraftServer server, Grade grade, String selection) {
        // Returns the lowercased enum name, which spawnRegionalChallenge turns back into a
        // constant with valueOf. An id that does not match exactly makes that valueOf throw
        // IllegalArgumentException.
        return selectChallenge(server, grade, selection, survivalPlayers(server).size() > 1)
                .map(challenge -> challenge.name().toLowerCase(Locale.ROOT));
    }

    /** Spawns a regional challenge's enemies around the region's centre, tagged with the region's id; returns their ids. */
    static List<UUID> spawnRegionalChallenge(ServerPlayer anchor, BlockPos center, Grade grade, String challenge, UUID region) {
        // Builds a throwaway ActiveScenario that is never put in ACTIVE. If spawnChallenge calls
        // failScenario on it, beginEnding returns false because ACTIVE does not hold it, so that
        // call has no effect here.
        MinecraftServer server = anchor.getServer();
        ActiveScenario scenario = new ActiveScenario(grade, Challenge.valueOf(challenge.toUpperCase(Locale.ROOT)), 1, server.overworld().getGameTime());
        // Replacing the id before spawning makes prepareBoss tag every boss with the region's UUID
        // instead of a world scenario id.
        scenario.id = region;
        spawnChallenge(server, scenario, anchor);
        // Bosses were placed around the anchor, so each is moved by the same offset relative to
        // the region centre. For example, a boss 4 blocks east of and 5 above the anchor, with
        // centre (100, 64, 200), lands at (104.5, 69, 200.5). Only entities in the anchor's level
        // are found.
        for (UUID id : scenario.trackedBosses) {
            Entity boss = anchor.serverLevel().getEntity(id);
            if (boss != null) boss.teleportTo(center.getX() + 0.5D + boss.getX() - anchor.getX(), center.getY() + boss.getY() - anchor.getY(),
                    center.getZ() + 0.5D + boss.getZ() - anchor.getZ());
        }
        return List.copyOf(scenario.trackedBosses);
    }

    public static List<String> challengeNames(String rawGrade) {
        return challengeNames(null, rawGrade);
    }

    /**
     * Lists "random", then each category that at least one eligible challenge falls into, then
     * every eligible challenge id in lowercase. With no server, multiplayer is assumed, so PvP ids
     * are always included.
     */
    public static List<String> challengeNames(MinecraftServer server, String rawGrade) {
        Optional<Grade> parsed = Grade.parse(rawGrade);
        if (parsed.isEmpty()) return List.of("random");
        boolean multiplayer = server == null || survivalPlayers(server).size() > 1;
        List<Challenge> eligible = choicesFor(parsed.get(), multiplayer);
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("random");
        if (eligible.stream().anyMatch(Challenge::bossEncounter)) names.add("boss");
        if (eligible.stream().anyMatch(value -> value.name().contains("_KILL_"))) names.add("kill_entities");
        if (eligible.stream().anyMatch(Challenge::survival)) names.add("survival");
        if (eligible.stream().anyMatch(Challenge::pvp)) names.add("pvp");
        for (Challenge challenge : eligible) {
            names.add(challenge.name().toLowerCase(Locale.ROOT));
        }
        return List.copyOf(names);
    }

    /**
     * Common start path. It refuses while a global reset is pending or another scenario exists,
     * picks the challenge, stores the new scenario, schedules the next automatic start and
     * announces the offer.
     */
    private static int start(MinecraftServer server, Grade grade, String rawChallenge, ServerPlayer source, boolean automatic) {
        if (server == null || !ScenarioRules.enabled(server)) return 0;
        if (GlobalWorldReset.isPending(server)) {
            return fail(source, "The global scenario world is queued for regeneration. Restart the server to finish resetting it.");
        }
        ActiveScenario existing = ACTIVE.get(server);
        if (existing != null) {
            return fail(source, "A global scenario is already active: " + existing.grade.display()
                    + " (" + existing.state + "). Use /jeremistensura scenario global status, or cancel it before restarting.");
        }
        // At least one survival or adventure player must be online. Otherwise the offer would
        // reach nobody and would expire unanswered.
        if (survivalPlayers(server).isEmpty()) return fail(source, "No eligible Survival/Adventure players are online to receive the World Scenario.");
        boolean multiplayer = survivalPlayers(server).size() > 1;
        Optional<Challenge> selected = selectChallenge(server, grade, rawChallenge, multiplayer);
        if (selected.isEmpty()) {
            return fail(source, "No " + grade.display() + " World Scenario matches '" + rawChallenge
                    + "'. Use random, boss, kill_entities, survival, pvp, or an exact challenge ID.");
        }
        Challenge challenge = selected.get();
        // Every world scenario needs only one accepted player to proceed, so a solo player can run
        // one.
        int required = 1;
        ActiveScenario scenario = new ActiveScenario(grade, challenge, required, server.overworld().getGameTime());
        ACTIVE.put(server, scenario);
        // The automatic timer is pushed forward from this start, so a manual start also delays the
        // next automatic offer.
        NEXT_AUTO.put(server, server.overworld().getGameTime() + autoInterval(server));
        broadcast(server, "[World Scenario Offer] " + grade.display() + " — " + challenge.description
                + ". You have 60 seconds to join: /jeremistensura scenario global accept", ChatFormatting.GOLD);
        if (source != null) {
        source.sendSystemMessage(Component.literal("Started " + grade.display()
                    + " World Scenario offer: " + challenge.name().toLowerCase(Locale.ROOT) + ". Players may accept for 60 seconds. /jeremistensura scenario global status")
                    .withStyle(ChatFormatting.GREEN));
        }
        // Opening the card is queued. The callback checks that this same scenario is still the one
        // in ACTIVE, so a card never opens for an offer that has ended or been replaced.
        for (ServerPlayer player : survivalPlayers(server)) {
            com.jz.jeremistensura.gui.ScenarioTensuraMenus.queueOpen(player, current -> {
                if (current.getServer() != null && ACTIVE.get(current.getServer()) == scenario) openScenarioCard(current, scenario);
            });
        }
        return 1;
    }

    /**
     * Joining is allowed only during OFFERING and not for creative or spectator players. A second
     * accept is refused through the set add that fails.
     */
    public static int accept(ServerPlayer player) {
        if (!ScenarioRules.requireEnabled(player)) return 0;
        if (!com.jz.jeremistensura.starstream.PaidServiceManager.requireActive(player, "World Scenarios")) return 0;
        if (!FeatureConfig.worldScenariosEnabled()) return fail(player, "World scenarios are disabled by server config.");
        ActiveScenario scenario = ACTIVE.get(player.getServer());
        if (scenario == null || scenario.state != State.OFFERING) return fail(player, "There is no global scenario accepting participants.");
        if (player.isCreative() || player.isSpectator()) return fail(player, "Creative and spectator players cannot join a World Scenario.");
        if (!scenario.accepted.add(player.getUUID())) return fail(player, "You already accepted this global scenario.");
        // The current position is kept as the return point and also written to player data, so
        // restorePendingReturn can send the player back after a disconnect or restart. When
        // activate relocates players, it overwrites this point with their position at activation.
        scenario.returnPoints.putIfAbsent(player.getUUID(), new ReturnPoint(player.level().dimension(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        savePendingReturn(player, scenario.returnPoints.get(player.getUUID()));
        player.sendSystemMessage(Component.literal("World Scenario joined. The announcement remains open for 60 seconds.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Works for any player during the offer, accepted or not, and removes the saved return data
     * along with the acceptance.
     */
    public static int decline(ServerPlayer player) {
        ActiveScenario scenario = ACTIVE.get(player.getServer());
        if (scenario == null || scenario.state != State.OFFERING) return fail(player, "There is no global scenario awaiting your answer.");
        scenario.accepted.remove(player.getUUID()); scenario.returnPoints.remove(player.getUUID()); clearPendingReturn(player);
        return 1;
    }

    /**
     * Public variant of the card. It reads the current scenario itself and adds a CANCEL SCENARIO
     * button for accepted players once the offer has closed.
     */
    public static int openScenarioCard(ServerPlayer player) {
        // Opens the card for the current World Scenario, if there is one.
        ActiveScenario scenario = player == null || player.getServer() == null ? null : ACTIVE.get(player.getServer());
        if (scenario == null) return 0;
        java.util.List<com.jz.jeremistensura.gui.TensuraListMenu.Entry> entries = new java.util.ArrayList<>();
        entries.add(scenarioInfo("Category", "World"));
        entries.add(scenarioInfo("Grade", scenario.grade.display()));
        entries.add(scenarioInfo("Requirement", scenario.challenge.description));
        entries.add(scenarioInfo("Time", formatScenarioTime(player, scenario)));
        double rewardPool = worldRewardPool(scenario.grade);
        entries.add(scenarioInfo("Reward", Math.round(rewardPool) + " EP total, max "
                + Math.round(WorldScenarioRewardConfig.playerEpCap(scenario.grade.name()))
                + " EP per winner (first 33%). " + WorldScenarioRewardConfig.participantCoins(scenario.grade.name())
                + " Coins per surviving participant; Probability unchanged."));
        // The "30 seconds" matches FIRST_CLEAR_GRACE of 600 ticks, and "first 33%" is the integer
        // division by three in rewardSlots.
        entries.add(scenarioInfo("Failure", "After first clear, 30 seconds remain; only first 33% qualify"));
        entries.add(scenarioInfo("Progress", scenario.individualProgress.getOrDefault(player.getUUID(), 0) + " / " + scenario.challenge.target));
        if (scenario.state == State.OFFERING) {
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("ACCEPT", "", "world_accept", "minecraft:lime_dye"));
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("DECLINE", "", "world_decline", "minecraft:red_dye"));
        } else if (scenario.accepted.contains(player.getUUID())) {
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("CANCEL SCENARIO",
                    "Leave the World Scenario and return to your prior location. No reward is granted. You must not have been attacked for 2 minutes.",
                    "world_cancel", "minecraft:red_dye"));
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        } else {
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        }
        com.jz.jeremistensura.gui.TensuraListMenu.open(player,
                com.jz.jeremistensura.gui.TensuraListMenu.Kind.SCENARIO_POPUP,
                scenario.grade.display() + " World Scenario", "", "world_scenario", entries);
        return 1;
    }

    /**
     * Allowed only in COUNTDOWN or ACTIVE for an accepted player, and only after
     * ScenarioCancellationManager.requireCancelReady agrees. The player's entries are removed
     * before restoring, so a later finish ignores them and gives no reward or result.
     */
    public static int cancelForPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0;
        ActiveScenario scenario = ACTIVE.get(player.getServer());
        if (scenario == null
                || (scenario.state != State.COUNTDOWN && scenario.state != State.ACTIVE)
                || !scenario.accepted.contains(player.getUUID())) {
            return fail(player, "You are not an active participant in a cancellable World Scenario.");
        }
        if (!com.jz.jeremistensura.scenario.ScenarioCancellationManager.requireCancelReady(player)) return 0;
        MinecraftServer server = player.getServer();
        // The return point and cooldown snapshot are removed from the maps and handed to
        // restoreCancelledParticipant. The remaining bookkeeping is simply discarded.
        ReturnPoint returnPoint = scenario.returnPoints.remove(player.getUUID());
        scenario.accepted.remove(player.getUUID());
        scenario.deadParticipants.remove(player.getUUID());
        Map<String, List<Integer>> snapshot = scenario.cooldownSnapshots.remove(player.getUUID());
        scenario.lowestHealth.remove(player.getUUID());
        scenario.activationPoints.remove(player.getUUID());
        restoreCancelledParticipant(player, returnPoint, snapshot);
        player.sendSystemMessage(Component.literal("World Scenario was cancelled for you. You returned to your prior location. No reward is granted.")
                .withStyle(ChatFormatting.YELLOW));
        player.closeContainer();
        // When the last participant leaves, the scenario ends as cancelled with recordFailure
        // false, so no SCENARIO_FAILED story event is sent.
        if (scenario.accepted.isEmpty()) {
            finish(server, scenario, false, "The World Scenario was cancelled because no participants remained.", false);
        }
        return 1;
    }

    /**
     * Writes back the captured cooldown lists for skills the player still has, skipping ids that
     * fail to parse or skills no longer learned. It then sends the player home if alive and the
     * dimension exists.
     */
    private static void restoreCancelledParticipant(ServerPlayer player, ReturnPoint point, Map<String, List<Integer>> snapshot) {
        if (player == null) return;
        if (snapshot != null) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            for (Map.Entry<String, List<Integer>> entry : snapshot.entrySet()) {
                ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                if (id == null) continue;
                ManasSkillInstance instance = storage.getSkill(id).orElse(null);
                if (instance == null) continue;
                instance.setCoolDownList(new ArrayList<>(entry.getValue()));
                instance.markDirty();
            }
            storage.markDirty();
        }
        if (point != null && player.isAlive()) {
            ServerLevel level = player.getServer().getLevel(point.dimension());
            if (level != null) {
                player.teleportTo(level, point.x(), point.y(), point.z(), java.util.Set.of(), point.yaw(), point.pitch());
                // The pending return tag is cleared only after a teleport actually happened. If
                // the target dimension is missing, the tag stays for restorePendingReturn to try
                // later.
                clearPendingReturn(player);
            }
        }
        // Removes the Weakness and Slowness that the escape penalty or the Mythical pulses may
        // have applied.
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
    }

    /**
     * Card queued to everyone when an offer starts. Unlike the public overload, it never shows a
     * cancel button.
     */
    private static void openScenarioCard(ServerPlayer player, ActiveScenario scenario) {
        java.util.List<com.jz.jeremistensura.gui.TensuraListMenu.Entry> entries = new java.util.ArrayList<>();
        entries.add(scenarioInfo("Category", "World"));
        entries.add(scenarioInfo("Grade", scenario.grade.display()));
        entries.add(scenarioInfo("Requirement", scenario.challenge.description));
        entries.add(scenarioInfo("Time", formatScenarioTime(player, scenario)));
        double rewardPool = worldRewardPool(scenario.grade);
        entries.add(scenarioInfo("Reward", Math.round(rewardPool) + " EP total, max "
                + Math.round(WorldScenarioRewardConfig.playerEpCap(scenario.grade.name()))
                + " EP per winner (first 33%). " + WorldScenarioRewardConfig.participantCoins(scenario.grade.name())
                + " Coins per surviving participant; Probability unchanged."));
        entries.add(scenarioInfo("Failure", "After first clear, 30 seconds remain; only first 33% qualify"));
        entries.add(scenarioInfo("Progress", scenario.individualProgress.getOrDefault(player.getUUID(), 0) + " / " + scenario.challenge.target));
        if (scenario.state == State.OFFERING) {
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("ACCEPT", "", "world_accept", "minecraft:lime_dye"));
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("DECLINE", "", "world_decline", "minecraft:red_dye"));
        } else {
            entries.add(new com.jz.jeremistensura.gui.TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
        }
        com.jz.jeremistensura.gui.TensuraListMenu.open(player,
                com.jz.jeremistensura.gui.TensuraListMenu.Kind.SCENARIO_POPUP,
                scenario.grade.display() + " World Scenario", "", "world_scenario", entries);
    }

    private static com.jz.jeremistensura.gui.TensuraListMenu.Entry scenarioInfo(String label, String value) {
        return new com.jz.jeremistensura.gui.TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
    }

    /**
     * Counts down to offerEnds, countdownEnds, or the first-clear deadline when set and the normal
     * deadline otherwise. For example, 1,250 ticks rounds up to 63 s and shows "1m 3s", while 59 s
     * shows "59s".
     */
    private static String formatScenarioTime(ServerPlayer player, ActiveScenario scenario) {
        long ticks = scenario.state == State.OFFERING
                ? Math.max(0, scenario.offerEnds - player.level().getGameTime())
                : scenario.state == State.COUNTDOWN
                ? Math.max(0, scenario.countdownEnds - player.level().getGameTime())
                : Math.max(0, (scenario.firstClearDeadline > 0L ? scenario.firstClearDeadline : scenario.deadline) - player.level().getGameTime());
        long seconds = Math.max(0, (ticks + 19L) / 20L);
        return seconds >= 60L ? (seconds / 60L) + "m " + (seconds % 60L) + "s" : seconds + "s";
    }

    public static boolean isOffering(MinecraftServer server) {
        ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
        return scenario != null && scenario.state == State.OFFERING;
    }

    /**
     * Returns the difficultyLevel of the current grade, or -1 when no scenario exists.
     */
    public static int currentDifficultyLevel(MinecraftServer server) {
        ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
        return scenario == null ? -1 : difficultyLevel(scenario.grade);
    }

    /**
     * Reports the level that a one-grade shift would produce, or -1 at either end. For example, F
     * harder goes to D, level 2, and MYTHICAL harder goes past the end and gives -1.
     */
    public static int interventionDifficultyLevel(MinecraftServer server, boolean harder) {
        ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
        if (scenario == null) return -1;
        int ordinal = scenario.grade.ordinal() + (harder ? 1 : -1);
        return ordinal < 0 || ordinal >= Grade.values().length ? -1
                : difficultyLevel(Grade.values()[ordinal]);
    }

    /**
     * Only in ACTIVE and before ending. Moving the grade by one ordinal changes everything that
     * reads scenario.grade later, such as the reward pool, Mythical world effects, boss chasing
     * and the escape radius, while the challenge, deadline and spawned bosses stay as they were.
     */
    public static boolean interveneDifficulty(MinecraftServer server, boolean harder) {
        ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
        if (scenario == null || scenario.state != State.ACTIVE || scenario.ending) return false;
        int ordinal = scenario.grade.ordinal() + (harder ? 1 : -1);
        if (ordinal < 0 || ordinal >= Grade.values().length) return false;
        scenario.grade = Grade.values()[ordinal];
        Component message = Component.literal("The Star Stream shifted the World Scenario to " + scenario.grade.display() + ".")
                .withStyle(harder ? ChatFormatting.RED : ChatFormatting.GREEN);
        for (ServerPlayer participant : participants(server, scenario)) {
            participant.displayClientMessage(message, true);
        }
        return true;
    }

    /**
     * Maps a numeric difficulty level to a lowercase reward key and asks WorldScenarioRewardConfig
     * for that pool. Any level outside 0 to 9 uses the empty key.
     */
    public static double configuredRewardPool(int difficultyLevel) {
        String key = switch (difficultyLevel) {
            case 0 -> "f";
            case 1 -> "e";
            case 2 -> "d";
            case 3 -> "c";
            case 4 -> "b";
            case 5 -> "a";
            case 6 -> "s";
            case 7 -> "historical";
            case 8 -> "narrative";
            case 9 -> "mythical";
            default -> "";
        };
        return WorldScenarioRewardConfig.rewardPool(key);
    }

    /**
     * Level numbers shared with configuredRewardPool. F is 0, D is 2, and each later grade adds
     * one up to MYTHICAL at 9.
     */
    private static int difficultyLevel(Grade grade) {
        if (grade == null) return -1;
        return switch (grade) {
            case F -> 0; case D -> 2; case C -> 3; case B -> 4; case A -> 5;
            case S -> 6; case HISTORICAL -> 7; case NARRATIVE -> 8; case MYTHICAL -> 9;
        };
    }

    /**
     * Prints the calling player's own progress and the number of currently tracked bosses. The
     * time line appears only in ACTIVE and uses the first-clear deadline once it is set.
     */
    public static int status(ServerPlayer player) {
        ActiveScenario scenario = ACTIVE.get(player.getServer());
        if (scenario == null) return fail(player, "No global scenario is currently active.");
        player.sendSystemMessage(Component.literal("[World Scenario] " + scenario.grade.display())
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Objective: " + scenario.challenge.description));
        player.sendSystemMessage(Component.literal("State: " + scenario.state
                + " | Participants: " + scenario.accepted.size() + "/" + scenario.requiredPlayers
                + " | Survivors: " + survivingParticipants(player.getServer(), scenario).size()
                + " | Progress: " + scenario.individualProgress.getOrDefault(player.getUUID(), 0) + "/" + scenario.challenge.target
                + " | Active challengers: " + scenario.trackedBosses.size()));
        if (scenario.state == State.ACTIVE) {
            long until = scenario.firstClearDeadline > 0L ? scenario.firstClearDeadline : scenario.deadline;
            long seconds = Math.max(0L, (until - player.level().getGameTime() + 19L) / 20L);
            player.sendSystemMessage(Component.literal("Time remaining: " + (seconds / 60L) + "m " + (seconds % 60L) + "s")
                    .withStyle(ChatFormatting.AQUA));
        }
        player.sendSystemMessage(Component.literal("EP reward budget: " + Math.round(worldRewardPool(scenario.grade))
                + " total, capped at " + Math.round(WorldScenarioRewardConfig.playerEpCap(scenario.grade.name())) + " EP per eligible winner (first "
                + rewardSlots(scenario) + "). All surviving participants earn "
                + WorldScenarioRewardConfig.participantCoins(scenario.grade.name()) + " Coins."));
        return 1;
    }

    /**
     * Saves the rectangle through WorldScenarioArenaData and echoes back its min and max values as
     * the data reports them.
     */
    public static int setWorldBossArea(ServerPlayer source, int x1, int z1, int x2, int z2) {
        if (source == null || source.getServer() == null) return 0;
        WorldScenarioArenaData data = WorldScenarioArenaData.get(source.getServer());
        data.setArea(x1, z1, x2, z2);
        source.sendSystemMessage(Component.literal("World Scenario boss area set: "
                + data.minX() + ", " + data.minZ() + " to " + data.maxX() + ", " + data.maxZ())
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int clearWorldBossArea(ServerPlayer source) {
        if (source == null || source.getServer() == null) return 0;
        WorldScenarioArenaData.get(source.getServer()).clearArea();
        source.sendSystemMessage(Component.literal("World Scenario boss area cleared.")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public static int worldBossAreaStatus(ServerPlayer source) {
        if (source == null || source.getServer() == null) return 0;
        // With the dedicated-dimension rule on, a saved area is not reported, because
        // resolveArenaTarget tries the arena dimension first for boss encounters.
        boolean dedicated = source.getServer().getGameRules().getBoolean(ModGameRules.WORLD_SCENARIO_DIMENSION);
        if (dedicated) {
            source.sendSystemMessage(Component.literal("World Scenario bosses use jeremis_tensura:world_scenario_arena.")
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        WorldScenarioArenaData data = WorldScenarioArenaData.get(source.getServer());
        if (!data.hasArea()) {
            source.sendSystemMessage(Component.literal("No custom World Scenario boss area is set. Raid-grade scenarios use world spawn.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }
        source.sendSystemMessage(Component.literal("World Scenario boss area: "
                + data.minX() + ", " + data.minZ() + " to " + data.maxX() + ", " + data.maxZ())
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Differs from hasActiveWorldScenario in returning false whenever world scenarios are disabled
     * in config.
     */
    public static boolean hasActive(MinecraftServer server) {
        if (!FeatureConfig.worldScenariosEnabled()) return false;
        return server != null && ACTIVE.containsKey(server);
    }

    /**
     * True only for an accepted, not disqualified player while the scenario is ACTIVE and not
     * ending.
     */
    public static boolean isActiveParticipant(ServerPlayer player) {
        if (!FeatureConfig.worldScenariosEnabled()) return false;
        if (player == null || player.getServer() == null) return false;
        ActiveScenario scenario = ACTIVE.get(player.getServer());
        return scenario != null && scenario.state == State.ACTIVE && !scenario.ending
                && scenario.accepted.contains(player.getUUID())
                && !scenario.deadParticipants.contains(player.getUUID());
    }

    public static int cancel(MinecraftServer server, ServerPlayer source) {
        return cancel(server, "all", "all", source);
    }

    /**
     * A blank or "all" grade matches any grade, and an unparsable grade is reported. A grade or
     * selection that does not match returns 0 silently and leaves the scenario running.
     */
    public static int cancel(MinecraftServer server, String rawGrade, String rawSelection, ServerPlayer source) {
        ActiveScenario scenario = ACTIVE.get(server);
        if (scenario == null) return 0;
        if (rawGrade != null && !rawGrade.isBlank() && !rawGrade.equalsIgnoreCase("all")) {
            Optional<Grade> grade = Grade.parse(rawGrade);
            if (grade.isEmpty()) return fail(source, "Choose all, f, d, c, b, a, s, historical, narrative, or mythical.");
            if (scenario.grade != grade.get()) return 0;
        }
        if (!challengeMatches(scenario.challenge, rawSelection)) return 0;
        finish(server, scenario, false, "The World Scenario was cancelled by an administrator.");
        return 1;
    }

    /**
     * Drives the state machine once per game tick. With no scenario it schedules automatic starts;
     * otherwise it handles the offer timeout, the countdown or the active phase. Active checks are
     * spread out, with disqualification every 10 ticks, restrictions every 5 and boss handling
     * every 4.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // While the paid service is inactive nothing moves: timers keep running in game time but
        // the scenario neither advances nor ends.
        if (!PaidServiceManager.isActive(server)) return;
        // Turning scenarios off ends a running one quietly, with no failure story event, and
        // forgets the automatic schedule, so it restarts fresh when re-enabled.
        if (!FeatureConfig.worldScenariosEnabled() || !ScenarioRules.enabled(server)) {
            ActiveScenario disabled = ACTIVE.get(server);
            if (disabled != null) finish(server, disabled, false, "The World Scenario ended because scenarios were disabled.", false);
            NEXT_AUTO.remove(server);
            return;
        }
        long now = server.overworld().getGameTime();
        // Process each game tick only once.
        Long previous = LAST_TICK.put(server, now);
        // Protects against two callers in one tick, which would double countdown messages,
        // progress pulses and bosses' missing counts.
        if (previous != null && previous == now) return;
        ActiveScenario scenario = ACTIVE.get(server);
        if (scenario == null) {
            long interval = autoInterval(server);
            Long oldInterval = LAST_AUTO_INTERVAL.put(server, interval);
            // Shifts the pending start by the change in interval but never earlier than now. For
            // example, going from 36,000 to 24,000 ticks moves a start planned for 50,000 to
            // 38,000.
            if (oldInterval != null && oldInterval != interval) {
                NEXT_AUTO.computeIfPresent(server, (ignored, scheduled) ->
                        Math.max(now, scheduled + interval - oldInterval));
            }
            long next = NEXT_AUTO.computeIfAbsent(server, ignored -> now + interval);
            if (now >= next) {
                // The timer is re-armed before startAutomatic, so a start that is refused still
                // waits a full interval before the next try.
                NEXT_AUTO.put(server, now + autoInterval(server)); startAutomatic(server);
            }
            return;
        }
        if (scenario.state == State.OFFERING) {
            // After the offer, one accepted player is enough for the countdown. With none, the
            // scenario ends as failed.
            if (now >= scenario.offerEnds) {
                if (scenario.accepted.size() >= scenario.requiredPlayers) beginCountdown(server, scenario);
                else finish(server, scenario, false, "The World Scenario vanished because nobody joined.");
            }
            return;
        }
        if (scenario.state == State.COUNTDOWN) {
            long remaining = scenario.countdownEnds - now;
            // Rounds remaining ticks up to seconds. For example, 41 ticks gives 3, and
            // lastCountdownSecond makes "3", "2" and "1" each print once.
            long second = (remaining + 19L) / 20L;
            if (second <= 3L && second > 0L && second != scenario.lastCountdownSecond) {
                scenario.lastCountdownSecond = second;
                broadcast(server, "Enemies descend in " + second + "...", ChatFormatting.RED);
            }
            if (remaining <= 0L) activate(server, scenario);
            return;
        }
        // Disqualification and the empty-survivor check run every 10 ticks. A scenario with nobody
        // left alive fails here, even before the deadline.
        if (now % 10L == 0L) {
            disqualifyInvalidParticipants(server, scenario);
            disqualifyEscapedParticipants(server, scenario);
            if (survivingParticipants(server, scenario).isEmpty()) {
                failScenario(server, scenario, "No surviving participants remain.");
                return;
            }
        }
        if (now % 5L == 0L) enforceRestrictions(server, scenario);
        if (now % 4L == 0L) tickBossTargets(server, scenario);
        // The steps above may already have ended this scenario.
        if (scenario.ending || ACTIVE.get(server) != scenario) return;
        // Only Mythical grade darkens the overworld and hurts players. Because interveneDifficulty
        // can change the grade, this can start or stop mid-scenario.
        if (scenario.grade == Grade.MYTHICAL) tickWorldEndingEffects(server, scenario, now);
        tickHiddenWorldModifiers(server, scenario);
        displayScenarioTimer(server, scenario, now);
        if (scenario.challenge.survival()) {
            // Elapsed seconds = (duration - ticks left) / 20, capped at target. For example, 6,000
            // ticks in gives 300 of 900, and the clear lands on the deadline tick itself, which
            // sets firstClearDeadline before the time-out check runs.
            int elapsed = (int) Math.min(scenario.challenge.target, Math.max(0L, scenario.challenge.duration - (scenario.deadline - now)) / 20L);
            scenario.progress = elapsed;
            for (ServerPlayer player : survivingParticipants(server, scenario)) {
                scenario.individualProgress.put(player.getUUID(), elapsed);
                if (elapsed >= scenario.challenge.target) recordIndividualClear(server, scenario, player.getUUID());
            }
        }
        // After a first clear the scenario completes when its 30-second grace ends. Without a
        // clear it fails at the deadline.
        if (scenario.firstClearDeadline > 0 && now >= scenario.firstClearDeadline) complete(server, scenario);
        else if (now >= scenario.deadline && scenario.firstClearDeadline == 0L) failScenario(server, scenario, "Time expired before any participant cleared their objective.");
    }

    /**
     * One third of the larger of the starting count and the current accepted count, rounded down,
     * but at least one. For example, 7 players gives 2 slots, and 2 players gives 1.
     */
    private static int rewardSlots(ActiveScenario scenario) {
        return Math.max(1, Math.max(scenario.startedParticipantCount, scenario.accepted.size()) / 3);
    }

    /**
     * Adds one step for a player who is accepted, alive in the scenario and not yet finished,
     * capped at target. Steps after the first-clear grace has ended are dropped.
     */
    private static void recordIndividualProgress(MinecraftServer server, ActiveScenario scenario, UUID playerId) {
        if (scenario.ending || scenario.deadParticipants.contains(playerId) || scenario.finishOrder.contains(playerId)
                || !scenario.accepted.contains(playerId)) return;
        if (scenario.firstClearDeadline > 0L && server.overworld().getGameTime() >= scenario.firstClearDeadline) return;
        int progress = Math.min(scenario.challenge.target,
                scenario.individualProgress.getOrDefault(playerId, 0) + 1);
        scenario.individualProgress.put(playerId, progress);
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            com.jz.jeremistensura.skill.SkillFeedback.status(player,
                    Component.literal("World Scenario: " + progress + "/" + scenario.challenge.target)
                            .withStyle(ChatFormatting.GOLD));
        }
        if (progress >= scenario.challenge.target) recordIndividualClear(server, scenario, playerId);
    }

    /**
     * Ranks a player in finishOrder the first time they reach the target. The first clear starts
     * the 600-tick grace and announces how many reward slots exist.
     */
    private static void recordIndividualClear(MinecraftServer server, ActiveScenario scenario, UUID playerId) {
        if (!scenario.accepted.contains(playerId) || scenario.deadParticipants.contains(playerId)) return;
        long now = server.overworld().getGameTime();
        if (scenario.firstClearDeadline > 0L && now >= scenario.firstClearDeadline) return;
        if (!scenario.finishOrder.add(playerId)) return;
        if (scenario.firstClearDeadline == 0L) {
            scenario.firstClearDeadline = now + FIRST_CLEAR_GRACE;
            broadcast(server, "First World Scenario clear! Everyone else has 30 seconds to finish. Only the first "
                    + rewardSlots(scenario) + " participant(s) receive rewards.", ChatFormatting.GOLD);
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            // Qualification uses the current slot count, so the rank shown can later fall outside
            // rewardSlots if that value changes. The final cut is made again in
            // restoreParticipants.
            boolean qualified = scenario.finishOrder.size() <= rewardSlots(scenario);
            player.sendSystemMessage(Component.literal(qualified
                    ? "You qualified for a World Scenario reward (rank " + scenario.finishOrder.size() + "/" + rewardSlots(scenario) + "). Survive until the scenario concludes."
                    : "You completed the World Scenario objective (rank " + scenario.finishOrder.size() + "), but the first " + rewardSlots(scenario) + " reward place(s) are already taken.")
                    .withStyle(qualified ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }
    }

    private static void beginCountdown(MinecraftServer server, ActiveScenario scenario) {
        scenario.state = State.COUNTDOWN;
        scenario.countdownEnds = server.overworld().getGameTime() + COUNTDOWN;
        broadcast(server, "World Scenario starts in 5 seconds.", ChatFormatting.GOLD);
    }

    /**
     * Moves to ACTIVE with the online non-creative participants. It fixes the start count,
     * deadline and anchor, relocates players if needed, sets up restrictions, then spawns NPC
     * incarnations and the challenge's bosses.
     */
    private static void activate(MinecraftServer server, ActiveScenario scenario) {
        List<ServerPlayer> participants = participants(server, scenario).stream()
                .filter(player -> !player.isCreative() && !player.isSpectator()).toList();
        if (participants.size() < scenario.requiredPlayers) {
            finish(server, scenario, false, "The World Scenario ended because only "
                    + participants.size() + "/" + scenario.requiredPlayers + " required participants remained online.");
            return;
        }
        scenario.state = State.ACTIVE;
        scenario.startedParticipantCount = participants.size();
        scenario.deadline = server.overworld().getGameTime() + scenario.challenge.duration;
        // The anchor is the first of the online participants in accept order. Bosses spawn around
        // and target this player.
        scenario.anchor = participants.get(0).getUUID();
        for (ServerPlayer participant : participants) {
            scenario.individualProgress.put(participant.getUUID(), 0);
        }
        BlockPos globalNpcSpawnCenter = null;
        ServerLevel globalNpcSpawnLevel = null;
        // Relocation happens for boss encounters in the arena or set area, and for raid grades at
        // world spawn. Other scenarios play out where each participant stands.
        ArenaTarget arenaTarget = resolveArenaTarget(server, scenario);
        if (arenaTarget.relocatePlayers()) {
            ServerLevel arena = arenaTarget.level();
            BlockPos spawn = arenaTarget.center();
            globalNpcSpawnCenter = spawn;
            globalNpcSpawnLevel = arena;
            int index = 0;
            for (ServerPlayer player : participants) {
                ReturnPoint returnPoint = new ReturnPoint(player.level().dimension(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
                scenario.returnPoints.put(player.getUUID(), returnPoint);
                savePendingReturn(player, returnPoint);
                // Lays players out in rows of three, three blocks apart: dx is -3, 0 or 3 and dz
                // grows by 3 each row. For example, index 4 lands at dx 0, dz 3.
                int dx = (index % 3) * 3 - 3;
                int dz = (index / 3) * 3;
                // The extra three blocks apply only in the dedicated arena. safeArenaSpawn has
                // already added three above the heightmap.
                player.teleportTo(arena, spawn.getX() + 0.5 + dx,
                        spawn.getY() + (arena.dimension().equals(WORLD_SCENARIO_ARENA) ? 3 : 0),
                        spawn.getZ() + 0.5 + dz, java.util.Set.of(), player.getYRot(), 0.0F);
                index++;
            }
        }
        // The activation point is taken after any teleport, because disqualifyEscapedParticipants
        // measures distance from it.
        for (ServerPlayer player : participants) {
            scenario.activationPoints.put(player.getUUID(), new ReturnPoint(player.level().dimension(), player.getX(),
                    player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
            // The locked ultimate must be chosen before snapshotBlockedCooldowns, which reads
            // lockedUltimate to decide which skill to save.
            if (scenario.challenge == Challenge.MYTHICAL_TWO_NARRATIVE) chooseLockedUltimate(player, scenario);
            snapshotBlockedCooldowns(player, scenario);
            scenario.lowestHealth.put(player.getUUID(), player.getHealth());
            if (scenario.challenge == Challenge.D_LOW_HEALTH) {
                // Sets health to 10% of maximum, at least 1. For example, 20 max health becomes
                // 2.0, and the lowest-health ratchet then starts from that value.
                player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.10F));
                scenario.lowestHealth.put(player.getUUID(), player.getHealth());
            }
        }
        ServerPlayer anchor = participants.get(0);
        // Without relocation, NPC incarnations spawn at the anchor player's position instead of
        // the arena centre.
        if (globalNpcSpawnLevel == null && anchor.level() instanceof ServerLevel anchorLevel) {
            globalNpcSpawnLevel = anchorLevel;
            globalNpcSpawnCenter = anchor.blockPosition();
        }
        if (globalNpcSpawnLevel != null && globalNpcSpawnCenter != null) {
            NpcIncarnationManager.spawnForGlobalScenario(server, scenario.id, scenario.grade,
                    globalNpcSpawnLevel, globalNpcSpawnCenter);
        }
        // spawnChallenge fails the scenario when too few bosses could spawn.
        spawnChallenge(server, scenario, anchor);
        if (scenario.ending || ACTIVE.get(server) != scenario) return;
        broadcast(server, "[WORLD SCENARIO START] " + scenario.challenge.description, ChatFormatting.DARK_RED);
    }

    /**
     * Returns a fresh mutable list per call, so the PvP option can be added without touching
     * shared data. PvP variants exist only from F to S and only in multiplayer.
     */
    private static List<Challenge> choicesFor(Grade grade, boolean multiplayer) {
        List<Challenge> choices = switch (grade) {
            case F -> new ArrayList<>(List.of(Challenge.F_KILL_50, Challenge.F_SKILLLESS_SURVIVAL));
            case D -> new ArrayList<>(List.of(Challenge.D_LOW_HEALTH, Challenge.D_ORC_LORD, Challenge.D_KILL_100, Challenge.D_ELEMENTAL));
            case C -> new ArrayList<>(List.of(Challenge.C_ORC_LORD, Challenge.C_OTHERWORLDERS));
            case B -> new ArrayList<>(List.of(Challenge.B_RIMURU, Challenge.B_ORC_DISASTERS));
            case A -> new ArrayList<>(List.of(Challenge.A_CARRION, Challenge.A_HINATA, Challenge.A_FIVE_RIMURU));
            case S -> new ArrayList<>(List.of(Challenge.S_LUMINOUS, Challenge.S_HISTORICAL, Challenge.S_THREE_HINATA));
            case HISTORICAL -> new ArrayList<>(List.of(Challenge.HISTORICAL_DUEL, Challenge.HISTORICAL_LUMINOUS));
            case NARRATIVE -> new ArrayList<>(List.of(Challenge.NARRATIVE_ALL_HISTORICAL, Challenge.NARRATIVE_DUEL));
            case MYTHICAL -> new ArrayList<>(List.of(Challenge.MYTHICAL_DUEL, Challenge.MYTHICAL_TWO_NARRATIVE));
        };
        if (multiplayer) {
            switch (grade) {
                case F -> choices.add(Challenge.F_PVP);
                case D -> choices.add(Challenge.D_PVP);
                case C -> choices.add(Challenge.C_PVP);
                case B -> choices.add(Challenge.B_PVP);
                case A -> choices.add(Challenge.A_PVP);
                case S -> choices.add(Challenge.S_PVP);
                default -> { }
            }
        }
        return choices;
    }

    private static Challenge chooseChallenge(MinecraftServer server, Grade grade, boolean multiplayer) {
        List<Challenge> choices = choicesFor(grade, multiplayer);
        return choices.get(server.overworld().getRandom().nextInt(choices.size()));
    }

    /**
     * Blank means random. The selection is trimmed, lowercased and its dashes turned into
     * underscores, then matched first as an exact id and then as a category, with a random pick
     * among matches. An empty Optional means nothing in the grade fits.
     */
    private static Optional<Challenge> selectChallenge(MinecraftServer server, Grade grade, String raw, boolean multiplayer) {
        String selection = raw == null || raw.isBlank()
                ? "random" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        List<Challenge> available = choicesFor(grade, multiplayer);
        if (selection.equals("random")) return Optional.of(chooseChallenge(server, grade, multiplayer));
        for (Challenge challenge : available) {
            if (challenge.name().equalsIgnoreCase(selection)) return Optional.of(challenge);
        }
        List<Challenge> filtered = new ArrayList<>();
        for (Challenge challenge : available) {
            if (challengeMatches(challenge, selection)) {
                filtered.add(challenge);
            }
        }
        if (filtered.isEmpty()) return Optional.empty();
        return Optional.of(filtered.get(server.overworld().getRandom().nextInt(filtered.size())));
    }

    /**
     * Blank, "all" and "random" match everything. Otherwise an exact id or one of the category
     * words decides, and any other word matches nothing.
     */
    private static boolean challengeMatches(Challenge challenge, String rawSelection) {
        if (challenge == null) return false;
        String selection = rawSelection == null || rawSelection.isBlank()
                ? "all" : rawSelection.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (selection.equals("all") || selection.equals("random")) return true;
        if (challenge.name().equalsIgnoreCase(selection)) return true;
        return switch (selection) {
            case "boss", "bosses" -> !challenge.pvp() && !challenge.survival() && !challenge.name().contains("_KILL_");
            case "kill", "kill_entities", "entities" -> challenge.name().contains("_KILL_");
            case "survival", "survive" -> challenge.survival();
            case "pvp", "players" -> challenge.pvp();
            default -> false;
        };
    }

    /**
     * Spawns the bosses for a challenge around the anchor, using the spawn index to spread them.
     * Kill, survival and PvP challenges spawn nothing, and a boss challenge fails the scenario
     * when fewer bosses were tracked than its target.
     */
    private static void spawnChallenge(MinecraftServer server, ActiveScenario scenario, ServerPlayer anchor) {
        switch (scenario.challenge) {
            case D_ORC_LORD, C_ORC_LORD -> spawnRegistered(anchor, scenario, "tensura:orc_lord", "Orc Lord", 0);
            case D_ELEMENTAL -> spawnRegistered(anchor, scenario, "tensura:elemental_colossus", "Elemental Colossus", 0);
            case C_OTHERWORLDERS -> spawnRandomOtherworlders(anchor, scenario, 2);
            case B_RIMURU -> spawnRegisteredOrFallback(anchor, scenario, "tensura_neb:rimuru_ogre_fight", "Rimuru", 0);
            case B_ORC_DISASTERS -> spawnMany(anchor, scenario, "tensura:orc_disaster", "Orc Disaster", 2);
            case A_CARRION -> spawnRegisteredOrFallback(anchor, scenario, "tensura_neb:carrion", "Carrion", 0);
            case A_HINATA -> spawnRegistered(anchor, scenario, "tensura:hinata_sakaguchi", "Hinata Sakaguchi", 0);
            case A_FIVE_RIMURU -> spawnManyRegisteredOrFallback(anchor, scenario, "tensura_neb:rimuru_ogre_fight", "Rimuru", 5);
            case S_LUMINOUS, HISTORICAL_LUMINOUS -> spawnLuminous(anchor, scenario, 0);
            case S_HISTORICAL -> spawnHistoricalConstellation(anchor, scenario,
                    HISTORICAL_CONSTELLATIONS.get(anchor.getRandom().nextInt(HISTORICAL_CONSTELLATIONS.size())), 0);
            case S_THREE_HINATA -> spawnMany(anchor, scenario, "tensura:hinata_sakaguchi", "Hinata Sakaguchi", 3);
            case HISTORICAL_DUEL -> {
                // Collections.shuffle here uses its own random source, not the world's, so the
                // pair of constellations is not tied to the world seed.
                List<NpcConstellation> shuffled = new ArrayList<>(HISTORICAL_CONSTELLATIONS);
                Collections.shuffle(shuffled);
                spawnHistoricalConstellation(anchor, scenario, shuffled.get(0), 0);
                spawnHistoricalConstellation(anchor, scenario, shuffled.get(1), 1);
            }
            case NARRATIVE_ALL_HISTORICAL -> {
                for (int i = 0; i < HISTORICAL_CONSTELLATIONS.size(); i++) spawnHistoricalConstellation(anchor, scenario, HISTORICAL_CONSTELLATIONS.get(i), i);
            }
            case NARRATIVE_DUEL -> spawnConstellation(anchor, scenario,
                    NARRATIVE_CONSTELLATIONS.get(anchor.getRandom().nextInt(NARRATIVE_CONSTELLATIONS.size())), false, 0);
            case MYTHICAL_DUEL -> spawnConstellation(anchor, scenario,
                    chooseMythicalConstellation(anchor), true, 0);
            case MYTHICAL_TWO_NARRATIVE -> {
                List<NpcConstellation> shuffled = new ArrayList<>(NARRATIVE_CONSTELLATIONS);
                Collections.shuffle(shuffled);
                spawnConstellation(anchor, scenario, shuffled.get(0), false, 0);
                spawnConstellation(anchor, scenario, shuffled.get(1), false, 1);
            }
            default -> { }
        }
        // This condition is the same as Challenge.bossEncounter. It compares the number of tracked
        // bosses with target, so a challenge that spawns fewer bosses than its target fails at
        // once.
        boolean bossObjective = !scenario.challenge.survival() && !scenario.challenge.pvp()
                && scenario.challenge != Challenge.F_KILL_50 && scenario.challenge != Challenge.D_KILL_100;
        if (bossObjective && scenario.trackedBosses.size() < scenario.challenge.target) {
            failScenario(server, scenario, "Only " + scenario.trackedBosses.size() + "/"
                    + scenario.challenge.target + " required boss entities could spawn. "
                    + "The mod tried every registered fallback for this boss.");
        }
    }

    /**
     * Tries four registry ids in order and spawns the first one that is registered and accepted.
     * Otherwise a stat-boosted iron golem named Luminous Valentine stands in, with endless
     * Resistance III and Regeneration II.
     */
    private static void spawnLuminous(ServerPlayer anchor, ActiveScenario scenario, int index) {
        if (spawnFirstRegistered(anchor, scenario, List.of(
                "tensura_neb:luminous_valentine", "tensura:luminous_valentine",
                "tensura:luminous", "tensura_neb:luminous"), "Luminous Valentine", index)) return;
        IronGolem fallback = EntityType.IRON_GOLEM.create(anchor.serverLevel());
        if (fallback == null) return;
        prepareBoss(anchor, scenario, fallback, "Luminous Valentine", index, false);
        setAttribute(fallback, Attributes.MAX_HEALTH, 1_200.0D);
        setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2_400.0D);
        setAttribute(fallback, Attributes.ATTACK_DAMAGE, 180.0D);
        setAttribute(fallback, Attributes.ARMOR, 30.0D);
        setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 18.0D);
        setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.42D);
        setAttribute(fallback, Attributes.FOLLOW_RANGE, 160.0D);
        setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 2));
        fallback.addEffect(new MobEffectInstance(MobEffects.REGENERATION, Integer.MAX_VALUE, 1));
        fallback.setHealth(fallback.getMaxHealth());
        if (anchor.serverLevel().addFreshEntity(fallback)) {
            configureExistence(fallback);
            IExistence existence = TensuraStorages.getExistenceFrom(fallback);
            existence.setSpiritualHealth(2_400.0D);
            existence.markDirty();
            trackBoss(scenario, fallback);
        }
    }

    /**
     * Judges success by growth of trackedBosses, because spawnRegistered returns nothing. It stops
     * after the first id that added a boss.
     */
    private static boolean spawnFirstRegistered(ServerPlayer anchor, ActiveScenario scenario,
                                                List<String> ids, String name, int index) {
        for (String raw : ids) {
            int before = scenario.trackedBosses.size();
            spawnRegistered(anchor, scenario, raw, name, index);
            if (scenario.trackedBosses.size() > before) return true;
        }
        return false;
    }

    /**
     * Names come out numbered, for example "Orc Disaster 1" and "Orc Disaster 2", and the index
     * spreads them around the anchor.
     */
    private static void spawnMany(ServerPlayer anchor, ActiveScenario scenario, String id, String name, int amount) {
        for (int i = 0; i < amount; i++) spawnRegistered(anchor, scenario, id, name + " " + (i + 1), i);
    }

    /**
     * Only registered ids take part, so a world without some of them spawns fewer than requested
     * and the boss check in spawnChallenge then fails the scenario.
     */
    private static void spawnRandomOtherworlders(ServerPlayer anchor, ActiveScenario scenario, int amount) {
        List<String> choices = new ArrayList<>(OTHERWORLDER_IDS.stream().filter(raw -> {
            ResourceLocation otherworlderId = ResourceLocation.tryParse(raw);
            return otherworlderId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(otherworlderId);
        }).toList());
        Collections.shuffle(choices);
        for (int i = 0; i < Math.min(amount, choices.size()); i++) {
            String id = choices.get(i);
            // Takes the id's path and turns underscores into spaces. For example
            // "tensura:kyoya_tachibana" becomes "Otherworlder: Kyoya Tachibana" after titleCase.
            String name = id.substring(id.indexOf(':') + 1).replace('_', ' ');
            spawnRegistered(anchor, scenario, id, "Otherworlder: " + titleCase(name), i);
        }
    }

    /**
     * Capitalizes the first letter of each space-separated word and skips empty pieces, so
     * repeated spaces collapse to one.
     */
    private static String titleCase(String raw) {
        StringBuilder result = new StringBuilder();
        for (String part : raw.split(" ")) {
            if (part.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    /**
     * Returns without effect when the id is unparsable, unregistered or not a living entity. The
     * boss is tracked only if the level accepted it, so callers detect failure through
     * trackedBosses.
     */
    private static void spawnRegistered(ServerPlayer anchor, ActiveScenario scenario, String rawId, String name, int index) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return;
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(id).create(anchor.serverLevel());
        if (!(created instanceof LivingEntity living)) return;
        prepareBoss(anchor, scenario, living, name, index, false);
        if (anchor.serverLevel().addFreshEntity(living)) {
            configureExistence(living);
            trackBoss(scenario, living);
        }
    }

    /**
     * Falls back to a golem only for the four ids listed in isKnownOptionalBoss. Any other missing
     * boss is left unspawned and may fail the scenario.
     */
    private static void spawnRegisteredOrFallback(ServerPlayer anchor, ActiveScenario scenario, String rawId,
                                                 String name, int index) {
        int before = scenario.trackedBosses.size();
        spawnRegistered(anchor, scenario, rawId, name, index);
        if (scenario.trackedBosses.size() > before) return;
        if (!isKnownOptionalBoss(rawId)) return;
        spawnFallbackBoss(anchor, scenario, name, index);
    }

    private static void spawnManyRegisteredOrFallback(ServerPlayer anchor, ActiveScenario scenario,
                                                      String id, String name, int amount) {
        for (int i = 0; i < amount; i++) {
            spawnRegisteredOrFallback(anchor, scenario, id, name + " " + (i + 1), i);
        }
    }

    private static boolean isKnownOptionalBoss(String rawId) {
        return rawId != null && (rawId.equals("tensura_neb:rimuru_ogre_fight")
                || rawId.equals("tensura_neb:carrion")
                || rawId.equals("tensura_neb:luminous_valentine")
                || rawId.equals("tensura_neb:luminous"));
    }

    private static void spawnFallbackBoss(ServerPlayer anchor, ActiveScenario scenario, String name, int index) {
        IronGolem fallback = EntityType.IRON_GOLEM.create(anchor.serverLevel());
        if (fallback == null) return;
        prepareBoss(anchor, scenario, fallback, name + " [Fallback]", index, false);
        double hp = switch (scenario.grade) {
            case A -> 1_000.0D;
            case S, HISTORICAL -> 1_200.0D;
            default -> 800.0D;
        };
        setAttribute(fallback, Attributes.MAX_HEALTH, hp);
        setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, hp * 2.0D);
        setAttribute(fallback, Attributes.ATTACK_DAMAGE, scenario.grade.ordinal() >= Grade.S.ordinal() ? 170.0D : 125.0D);
        setAttribute(fallback, Attributes.ARMOR, 28.0D);
        setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 18.0D);
        setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.42D);
        setAttribute(fallback, Attributes.FOLLOW_RANGE, 160.0D);
        setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));
        fallback.setHealth(fallback.getMaxHealth());
        if (anchor.serverLevel().addFreshEntity(fallback)) {
            configureExistence(fallback);
            IExistence existence = TensuraStorages.getExistenceFrom(fallback);
            existence.setSpiritualHealth(hp * 2.0D);
            existence.markDirty();
            trackBoss(scenario, fallback);
        }
    }

    /**
     * Historical constellations are tough iron golems flagged as constellations, so
     * tickBossTargets gives them the close-range constellation hits.
     */
    private static void spawnHistoricalConstellation(ServerPlayer anchor, ActiveScenario scenario, NpcConstellation constellation, int index) {
        IronGolem golem = EntityType.IRON_GOLEM.create(anchor.serverLevel());
        if (golem == null) return;
        prepareBoss(anchor, scenario, golem, "Historical Constellation: " + constellation.displayName(), index, true);
        setAttribute(golem, Attributes.MAX_HEALTH, 2_000.0D);
        setAttribute(golem, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5_000.0D);
        setAttribute(golem, Attributes.ATTACK_DAMAGE, 120.0D);
        setAttribute(golem, Attributes.ARMOR, 26.0D);
        setAttribute(golem, Attributes.ARMOR_TOUGHNESS, 16.0D);
        setAttribute(golem, Attributes.MOVEMENT_SPEED, 0.38D);
        setAttribute(golem, Attributes.FOLLOW_RANGE, 128.0D);
        setAttribute(golem, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        golem.setHealth(golem.getMaxHealth());
        if (anchor.serverLevel().addFreshEntity(golem)) {
            configureExistence(golem);
            IExistence existence = TensuraStorages.getExistenceFrom(golem);
            existence.setSpiritualHealth(5_000.0D);
            existence.markDirty();
            trackBoss(scenario, golem);
        }
    }

    /**
     * Builds a constellation manifestation sized by rank: SECRETIVE_PLOTTER is strongest, mythical
     * next, narrative lowest. Energy, spiritual defense and combat setup run only after the level
     * accepts the entity.
     */
    private static void spawnConstellation(ServerPlayer anchor, ActiveScenario scenario, NpcConstellation constellation, boolean mythical, int index) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(anchor.serverLevel());
        if (entity == null) return;
        entity.setConstellationId(constellation.id());
        prepareBoss(anchor, scenario, entity, (mythical ? "Myth-grade Constellation: " : "Narrative Constellation: ")
                + constellation.displayName(), index, true);
        boolean plotter = constellation == NpcConstellation.SECRETIVE_PLOTTER;
        // Health, spiritual health and EP go in three steps: plotter 50,000 / 75,000 / 1e9, other
        // mythical 10,000 / 15,000 / 2.5e8, narrative 4,000 / 7,500 / 5e7.
        double constellationHp = plotter ? 50_000.0D : mythical ? 10_000.0D : 4_000.0D;
        double spiritualHp = plotter ? 75_000.0D : mythical ? 15_000.0D : 7_500.0D;
        setAttribute(entity, Attributes.MAX_HEALTH, constellationHp);
        setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHp);
        setAttribute(entity, Attributes.ATTACK_DAMAGE, 1.0D);
        setAttribute(entity, Attributes.ARMOR, mythical ? 30.0D : 26.0D);
        setAttribute(entity, Attributes.ARMOR_TOUGHNESS, mythical ? 20.0D : 14.0D);
        setAttribute(entity, Attributes.MOVEMENT_SPEED, mythical ? 0.48D : 0.42D);
        setAttribute(entity, Attributes.FOLLOW_RANGE, 160.0D);
        setAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        entity.setHealth(entity.getMaxHealth());
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, mythical ? 3 : 2));
        if (anchor.serverLevel().addFreshEntity(entity)) {
            ConstellationDefenseHelper.applyGradeSpiritualDefense(entity,
                    mythical ? NpcConstellation.Grade.MYTH : NpcConstellation.Grade.NARRATIVE);
            double ep = plotter ? 1_000_000_000.0D : mythical ? 250_000_000.0D : 50_000_000.0D;
            EnergyHelper.setBaseMaxEP(entity, ep);
            EnergyHelper.setMaxMagicule(entity, mythical ? 500_000_000.0D : 100_000_000.0D);
            EnergyHelper.setMaxAura(entity, mythical ? 250_000_000.0D : 50_000_000.0D);
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setEP(ep);
            existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
            existence.setAura(EnergyHelper.getMaxAura(entity));
            existence.setSpiritualHealth(spiritualHp);
            existence.setSkippingEPDrop(true);
            existence.setSpawnType(MobSpawnType.EVENT);
            existence.markDirty();
            entity.setHealth(entity.getMaxHealth());
            ConstellationBossCombat.prepare(entity, constellation);
            trackBoss(scenario, entity);
        }
    }

    /**
     * Places the boss on a ring around the anchor and five blocks up, names and tags it with the
     * scenario id, and has mobs stay loaded and target the anchor.
     */
    private static void prepareBoss(ServerPlayer anchor, ActiveScenario scenario, LivingEntity entity,
                                    String name, int index, boolean constellation) {
        // The angle splits a full turn by target, and the radius is 0 for the first boss, 6 for
        // odd indexes and 4 for even ones. For example, with target 5, index 2 sits at 144° and
        // radius 4, about (-3.24, +2.35).
        double angle = Math.PI * 2.0D * index / Math.max(1, scenario.challenge.target);
        double radius = index == 0 ? 0.0D : 4.0D + (index % 2) * 2.0D;
        entity.moveTo(anchor.getX() + Math.cos(angle) * radius, anchor.getY() + 5.0D,
                anchor.getZ() + Math.sin(angle) * radius, anchor.getYRot(), 0.0F);
        entity.setCustomName(Component.literal(name).withStyle(constellation ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
        entity.setCustomNameVisible(true);
        entity.getPersistentData().putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
        entity.getPersistentData().putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
        entity.getPersistentData().putBoolean(TAG_CONSTELLATION, constellation);
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
            mob.setTarget(anchor);
        }
    }

    /**
     * Keeps scenario bosses from dropping EP and marks them as event spawns in their existence
     * data.
     */
    private static void configureExistence(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSkippingEPDrop(true);
        existence.setSpawnType(MobSpawnType.EVENT);
        existence.markDirty();
    }

    /**
     * Every tracked boss gets a BossWatch at once, so tickBossTargets always has a last known
     * position to work from.
     */
    private static void trackBoss(ActiveScenario scenario, LivingEntity entity) {
        UUID id = entity.getUUID();
        scenario.trackedBosses.add(id);
        scenario.bossWatches.put(id, new BossWatch(entity));
    }

    /**
     * Counts ordinary kills for the kill challenges and player kills for PvP, only for active, not
     * disqualified participants. PvP victims must meet the EP threshold.
     */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (!FeatureConfig.worldScenariosEnabled()) return;
        ActiveScenario scenario = ACTIVE.get(killer.getServer());
        if (scenario == null || scenario.state != State.ACTIVE || !scenario.accepted.contains(killer.getUUID())
                || scenario.deadParticipants.contains(killer.getUUID())) return;
        if (isScenarioBoss(victim)) return; // scenario bosses are scored separately
        switch (scenario.challenge) {
            case F_KILL_50, D_KILL_100 -> recordIndividualProgress(killer.getServer(), scenario, killer.getUUID());
            case F_PVP, D_PVP, C_PVP, B_PVP, A_PVP, S_PVP -> {
                if (!(victim instanceof ServerPlayer defeated)) return;
                // C needs at least 500,000 max EP, B, A and S need 1,000,000, and F and D accept
                // any player.
                double minimum = switch (scenario.challenge) {
                    case C_PVP -> 500_000.0D; case B_PVP, A_PVP, S_PVP -> 1_000_000.0D; default -> 0.0D;
                };
                if (EnergyHelper.getMaxEP(defeated) < minimum) return;
                recordIndividualProgress(killer.getServer(), scenario, killer.getUUID());
            }
            default -> { }
        }
    }

    /**
     * Does not score the defeat itself. It confirms the boss belongs to this active scenario and
     * starts its missing count, and tickBossTargets records the defeat once the grace has passed.
     */
    public static void onEntityDeath(LivingEntity entity) {
        if (!FeatureConfig.worldScenariosEnabled()) return;
        if (!isScenarioBoss(entity) || entity.getPersistentData().getBoolean(TAG_CLEANUP)
                || entity.getServer() == null) return;
        ActiveScenario scenario = ACTIVE.get(entity.getServer());
        if (scenario == null || scenario.state != State.ACTIVE
                || !entity.getPersistentData().hasUUID(TAG_WORLD_SCENARIO_ID)
                || !scenario.id.equals(entity.getPersistentData().getUUID(TAG_WORLD_SCENARIO_ID))) return;
        // computeIfAbsent gives a watch to a tagged boss that had none, so its death is still
        // followed up.
        BossWatch watch = scenario.bossWatches.computeIfAbsent(entity.getUUID(), ignored -> new BossWatch(entity));
        // Start the missing count so tickBossTargets scores the defeat.
        watch.missingTicks = Math.max(1, watch.missingTicks);
    }

    /**
     * Marks an accepted participant as dead once. The dead player loses any reward but stays in
     * accepted, so still gets a result card at the end.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        if (!FeatureConfig.worldScenariosEnabled()) return;
        MinecraftServer server = player.getServer();
        ActiveScenario scenario = ACTIVE.get(server);
        if (scenario == null || scenario.state != State.ACTIVE
                || !scenario.accepted.contains(player.getUUID()) || scenario.ending) return;
        if (!scenario.deadParticipants.add(player.getUUID())) return;
        broadcast(server, player.getGameProfile().getName() + " died and lost the World Scenario reward.", ChatFormatting.RED);
        // The check for remaining survivors is run later on the server thread, after this death
        // has finished being processed. It first confirms the same scenario is still active.
        server.execute(() -> {
            if (ACTIVE.get(server) != scenario) return;
            if (survivingParticipants(server, scenario).isEmpty()) {
                failScenario(server, scenario, "Every participant died during the World Scenario.");
            }
        });
    }

    public static boolean isScenarioBoss(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_WORLD_SCENARIO_BOSS);
    }

    /**
     * Outside the arena dimension every mob is allowed. Inside it, only global NPC incarnations,
     * tagged bosses and untagged entities that pass as a replacement for a missing tracked boss
     * are allowed, and those are tagged on the spot.
     */
    public static boolean allowScenarioArenaMob(Entity entity) {
        if (entity == null || !entity.level().dimension().equals(WORLD_SCENARIO_ARENA)) return true;
        if (belongsToActiveGlobalScenario(entity)) return true;
        if (isScenarioBoss(entity)) return true;
        // Recognize an untagged replacement by the active challenge, proximity to the tracked
        // arena position, and the expected entity family before denying the area.
        if (!(entity instanceof LivingEntity living) || entity.level().getServer() == null) return false;
        CompoundTag tag = entity.getPersistentData();
        // An entity already carrying the id of an active scenario is accepted and given the boss
        // flag it was missing.
        for (ActiveScenario scenario : ACTIVE.values()) {
            if (scenario.state != State.ACTIVE) continue;
            if (tag.hasUUID(TAG_WORLD_SCENARIO_ID) && scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID))) {
                tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
                return true;
            }
            for (Map.Entry<UUID, BossWatch> entry : scenario.bossWatches.entrySet()) {
                BossWatch watch = entry.getValue();
                // Only arena watches whose tracked boss is gone or dead can lend their place to a
                // newcomer. The newcomer must be within 18 blocks of the last known position and
                // pass matchesReplacementCandidate.
                if (watch == null || !WORLD_SCENARIO_ARENA.equals(watch.dimension) || watch.position == null) continue;
                Entity tracked = findEntity(entity.level().getServer(), entry.getKey());
                if (tracked instanceof LivingEntity trackedLiving
                        && trackedLiving.isAlive() && !trackedLiving.isDeadOrDying()) continue;
                if (living.distanceToSqr(Vec3.atCenterOf(watch.position)) <= 18.0D * 18.0D
                        && matchesReplacementCandidate(living, scenario, watch)) {
                    tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
                    tag.putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Players who switch to creative or spectator are disqualified. Offline players are not
     * touched here.
     */
    private static void disqualifyInvalidParticipants(MinecraftServer server, ActiveScenario scenario) {
        for (UUID id : scenario.accepted) {
            if (scenario.deadParticipants.contains(id)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && (player.isCreative() || player.isSpectator())) {
                scenario.deadParticipants.add(id);
                broadcast(server, player.getGameProfile().getName()
                        + " became Creative/Spectator and was disqualified from the World Scenario reward.", ChatFormatting.RED);
            }
        }
    }

    /**
     * Disqualifies anyone who changed dimension or moved too far from their activation point. The
     * limit is 192 blocks for raid grades and 512 otherwise, compared squared, so being 200 blocks
     * away in a Historical scenario counts as escaping.
     */
    private static void disqualifyEscapedParticipants(MinecraftServer server, ActiveScenario scenario) {
        double maximumDistance = scenario.grade.raidGrade() ? 192.0D : 512.0D;
        double maximumDistanceSq = maximumDistance * maximumDistance;
        for (UUID id : scenario.accepted) {
            if (scenario.deadParticipants.contains(id)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            ReturnPoint anchor = scenario.activationPoints.get(id);
            if (player == null || anchor == null) continue;
            boolean escaped = !player.level().dimension().equals(anchor.dimension()) || player.distanceToSqr(anchor.x(), anchor.y(), anchor.z()) > maximumDistanceSq;
            if (!escaped) continue;
            scenario.deadParticipants.add(id);
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1_200, 2));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 1));
            // Penalty damage is a quarter of max health, at least 4. For example, 40 max health
            // takes 10, and 12 max health takes 4.
            player.hurt(player.damageSources().magic(), Math.max(4.0F, player.getMaxHealth() * 0.25F));
            com.jz.jeremistensura.gui.ScenarioTensuraMenus.queueResult(player, false,
                    scenario.grade.display() + " World Scenario", scenario.grade.display(), scenario.challenge.description,
                    scenario.individualProgress.getOrDefault(player.getUUID(), 0) + " / " + scenario.challenge.target,
                    "Forfeited", "You left the World Scenario area");
            for (ServerPlayer observer : server.getPlayerList().getPlayers()) {
                if (!observer.getUUID().equals(player.getUUID())) {
                    observer.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                            + " abandoned the World Scenario and forfeited their reward.").withStyle(ChatFormatting.RED));
                }
            }
            // The escaped player is sent home right away if alive. Otherwise the pending return
            // stays for restorePendingReturn.
            ReturnPoint returnPoint = scenario.returnPoints.get(id);
            if (returnPoint != null && player.isAlive()) {
                ServerLevel returnLevel = server.getLevel(returnPoint.dimension());
                if (returnLevel != null) {
                    player.teleportTo(returnLevel, returnPoint.x(), returnPoint.y(), returnPoint.z(),
                            java.util.Set.of(), returnPoint.yaw(), returnPoint.pitch());
                    clearPendingReturn(player);
                }
            }
        }
    }

    /**
     * Runs once per second. Shows the time to the first-clear deadline if set, otherwise to the
     * main deadline, with each survivor's own progress. For example, 619 ticks left shows "0:31",
     * and the grace opens at 600 ticks, "0:30".
     */
    private static void displayScenarioTimer(MinecraftServer server, ActiveScenario scenario, long now) {
        if (now % 20L != 0L) return;
        long end = scenario.firstClearDeadline > 0L ? scenario.firstClearDeadline : scenario.deadline;
        long seconds = Math.max(0L, end - now + 19L) / 20L;
        for (ServerPlayer player : survivingParticipants(server, scenario)) {
            String title = scenario.firstClearDeadline > 0L ? "WORLD SCENARIO • FINAL 30s "
                    : "WORLD SCENARIO • ";
            Component line = Component.literal(title + (seconds / 60L) + ":"
                    + String.format(Locale.ROOT, "%02d", seconds % 60L)
                    + " • " + scenario.individualProgress.getOrDefault(player.getUUID(), 0) + "/" + scenario.challenge.target)
                    .withStyle(ChatFormatting.DARK_PURPLE);
            com.jz.jeremistensura.skill.SkillFeedback.status(player, line);
        }
    }

    /**
     * Reapplied every 5 ticks to each survivor. It blocks healing for three challenges, seals
     * skills according to the challenge, and caps Magicule at half for MYTHICAL_TWO_NARRATIVE.
     */
    private static void enforceRestrictions(MinecraftServer server, ActiveScenario scenario) {
        for (ServerPlayer player : survivingParticipants(server, scenario)) {
            boolean noHealing = EnumSet.of(Challenge.D_LOW_HEALTH, Challenge.HISTORICAL_DUEL, Challenge.MYTHICAL_TWO_NARRATIVE).contains(scenario.challenge);
            if (noHealing) {
                // Health can only go down: the lowest value seen is kept and any higher health is
                // cut back to it. For example, a player recorded at 8 who heals to 10 is set back
                // to 8.
                float lowest = Math.min(scenario.lowestHealth.getOrDefault(player.getUUID(), player.getHealth()), player.getHealth());
                scenario.lowestHealth.put(player.getUUID(), lowest);
                if (player.getHealth() > lowest) player.setHealth(Math.max(1.0F, lowest));
                player.removeEffect(MobEffects.REGENERATION);
                player.removeEffect(MobEffects.ABSORPTION);
            }
            // The seal rules here must stay in step with snapshotBlockedCooldowns, or a sealed
            // skill's cooldown would not be saved and restored.
            if (scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL) sealSkills(player, scenario, true, true, null);
            if (scenario.challenge == Challenge.D_LOW_HEALTH) sealSkills(player, scenario, false, true, null);
            if (scenario.challenge == Challenge.HISTORICAL_DUEL) sealSkills(player, scenario, false, false, "all_ultimates");
            if (scenario.challenge == Challenge.HISTORICAL_LUMINOUS) sealSkills(player, scenario, false, true, "all_ultimates");
            if (scenario.challenge == Challenge.MYTHICAL_TWO_NARRATIVE) {
                sealSkills(player, scenario, false, false, scenario.lockedUltimate.get(player.getUUID()));
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                double cap = EnergyHelper.getMaxMagicule(player) * 0.5D;
                if (existence.getMagicule() > cap) { existence.setMagicule(cap); existence.markDirty(); }
            }
        }
    }

    /**
     * Turns off every matching toggled skill and sets its cooldowns to 40. Since this repeats
     * every enforcement pass, sealed skills never come off cooldown during the scenario.
     */
    private static void sealSkills(ServerPlayer player, ActiveScenario scenario, boolean all, boolean resistances, String ultimateRule) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean changed = false;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (!shouldBlock(instance, all, resistances, ultimateRule)) continue;
            if (instance.isToggled()) {
                // A failing onToggleOff is ignored so that the skill is still marked untoggled and
                // sealed.
                try { instance.onToggleOff(player); } catch (RuntimeException ignored) { }
                instance.setToggled(false);
            }
            instance.setCoolDowns(40);
            instance.markDirty(); changed = true;
        }
        if (changed) storage.markDirty();
    }

    /**
     * all blocks every skill. resistances adds ResistSkill types. ultimateRule "all_ultimates"
     * blocks every skill that RegressorCommand treats as ultimate, and any other value blocks only
     * that one id. A null rule blocks no ultimates.
     */
    private static boolean shouldBlock(ManasSkillInstance instance, boolean all, boolean resistances, String ultimateRule) {
        if (all) return true;
        if (resistances && instance.getSkill() instanceof ResistSkill) return true;
        ResourceLocation id = instance.getSkillId();
        return ultimateRule != null && id != null && RegressorCommand.isUltimateAbility(id)
                && (ultimateRule.equals("all_ultimates") || id.toString().equals(ultimateRule));
    }

    /**
     * Saves current cooldown lists, keyed by skill id string, for exactly the skills that the
     * matching sealSkills call will block, so that ending restores them to their state before the
     * scenario.
     */
    private static void snapshotBlockedCooldowns(ServerPlayer player, ActiveScenario scenario) {
        boolean all = scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL;
        boolean resistances = scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL || scenario.challenge == Challenge.D_LOW_HEALTH || scenario.challenge == Challenge.HISTORICAL_LUMINOUS;
        String ultimateRule = switch (scenario.challenge) {
            case HISTORICAL_DUEL, HISTORICAL_LUMINOUS -> "all_ultimates";
            case MYTHICAL_TWO_NARRATIVE -> scenario.lockedUltimate.get(player.getUUID());
            default -> null;
        };
        Map<String, List<Integer>> snapshot = new LinkedHashMap<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id != null && shouldBlock(instance, all, resistances, ultimateRule)) {
                snapshot.put(id.toString(), new ArrayList<>(instance.getCooldownList()));
            }
        }
        scenario.cooldownSnapshots.put(player.getUUID(), snapshot);
    }

    /**
     * Picks one learned ultimate at random and records its id. A player with no ultimates gets no
     * entry, so their seal rule is null and no ultimate is sealed.
     */
    private static void chooseLockedUltimate(ServerPlayer player, ActiveScenario scenario) {
        List<ResourceLocation> ultimates = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id != null && RegressorCommand.isUltimateAbility(id)) ultimates.add(id);
        }
        if (ultimates.isEmpty()) return;
        ResourceLocation locked = ultimates.get(player.getRandom().nextInt(ultimates.size()));
        scenario.lockedUltimate.put(player.getUUID(), locked.toString());
        player.sendSystemMessage(Component.literal("Ultimate Skill sealed: " + locked.getPath().replace('_', ' '))
                .withStyle(ChatFormatting.RED));
    }

    private static void restoreParticipants(MinecraftServer server, ActiveScenario scenario, boolean completed, String failureReason) {
        restoreParticipants(server, scenario, completed, failureReason, true);
    }

    /**
     * Ends the scenario for every online participant: writes cooldowns back, sends living players
     * home, shows a result card, and for survivors pays Coins plus EP and Probability to the first
     * rewardSlots finishers still alive. Failures send a story event unless recordFailure is
     * false.
     */
    private static void restoreParticipants(MinecraftServer server, ActiveScenario scenario, boolean completed, String failureReason, boolean recordFailure) {
        List<ServerPlayer> livingAtEnd = survivingParticipants(server, scenario);
        // Winners are the first rewardSlots ids in finishOrder who are online and still among the
        // surviving participants. Later finishers and anyone who died get no EP or Probability.
        List<ServerPlayer> survivors = completed ? scenario.finishOrder.stream().limit(rewardSlots(scenario))
                .map(id -> server.getPlayerList().getPlayer(id)).filter(Objects::nonNull)
                .filter(livingAtEnd::contains).toList() : List.of();
        double totalReward = worldRewardPool(scenario.grade);
        int started = Math.max(1, scenario.startedParticipantCount);
        double individualCap = WorldScenarioRewardConfig.playerEpCap(scenario.grade.name());
        // The base EP share is the pool divided by the starting count, capped per player. For
        // example, a 500,000 pool, 5 starters and a 150,000 cap give 100,000 each.
        double rewardShare = Math.min(individualCap, totalReward / started);
        long participantCoins = WorldScenarioRewardConfig.participantCoins(scenario.grade.name());
        Map<UUID, Double> epShares = new HashMap<>();
        double intendedEp = 0.0D;
        for (ServerPlayer winner : survivors) {
            // These multipliers scale only EP, never Coins or Probability.
            double multiplier = StoryEffectManager.scenarioRewardMultiplier(winner)
                    * CosmicAwakeningManager.scenarioEpMultiplier(winner)
                    * (1.0 + ScenarioStatRewardHelper.earnedBonusRate(winner));
            // The combined multiplier scales the share, which is then clamped to 0 and the player
            // cap. A non-finite multiplier gives zero instead of spreading NaN or infinity.
            double value = Double.isFinite(multiplier)
                    ? Math.min(individualCap, Math.max(0.0D, rewardShare * multiplier)) : 0.0D;
            epShares.put(winner.getUUID(), value);
            intendedEp += value;
        }
        // If boosted shares add up to more than the pool, every share is scaled by pool / sum. For
        // example, a sum of 600,000 against 500,000 multiplies each by about 0.833.
        if (intendedEp > totalReward && intendedEp > 0.0D) {
            double ratio = totalReward / intendedEp;
            epShares.replaceAll((playerId, amount) -> amount * ratio);
        }
        // Probability is a tenth of the pool, split evenly, with the remainder going one each to
        // the earliest finishers. For example, 50,000 among 3 winners gives 16,667, 16,667 and
        // 16,666.
        int totalProbability = (int) Math.min(Integer.MAX_VALUE, Math.floor(totalReward / 10.0D));
        int baseProbabilityShare = survivors.isEmpty() ? 0 : totalProbability / survivors.size();
        int probabilityRemainder = survivors.isEmpty() ? 0 : totalProbability % survivors.size();
        Map<UUID, Integer> probabilityShares = new HashMap<>();
        for (int index = 0; index < survivors.size(); index++) {
            probabilityShares.put(survivors.get(index).getUUID(),
                    baseProbabilityShare + (index < probabilityRemainder ? 1 : 0));
        }
        // Loops over all online accepted players, including the dead and disqualified, so everyone
        // gets cooldowns back and a result card.
        for (ServerPlayer player : participants(server, scenario)) {
            Map<String, List<Integer>> snapshot = scenario.cooldownSnapshots.get(player.getUUID());
            if (snapshot != null) {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                for (Map.Entry<String, List<Integer>> entry : snapshot.entrySet()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
                    if (id == null) continue;
                    ManasSkillInstance instance = storage.getSkill(id).orElse(null);
                    if (instance == null) continue;
                    instance.setCoolDownList(new ArrayList<>(entry.getValue()));
                    instance.markDirty();
                }
                storage.markDirty();
            }
            boolean alive = player.isAlive() && !player.isDeadOrDying();
            ReturnPoint point = scenario.returnPoints.get(player.getUUID());
            if (point != null && alive) {
                ServerLevel level = server.getLevel(point.dimension());
                if (level != null) {
                    player.teleportTo(level, point.x(), point.y(), point.z(), java.util.Set.of(), point.yaw(), point.pitch());
                    clearPendingReturn(player);
                }
            }
            // Winners are shown Probability after the story multiplier and rounding up, the same
            // formula grantWorldReward applies, so the card matches what is granted.
            boolean eligible = completed && survivors.contains(player);
            double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
            double resultEp = eligible ? epShares.getOrDefault(player.getUUID(), 0.0D) : 0.0D;
            int resultProbability = Math.max(0, (int) Math.ceil(probabilityShares.getOrDefault(player.getUUID(), 0) * storyScale));
            boolean coinsEligible = completed && alive && livingAtEnd.contains(player);
            String resultReward = eligible ? Math.round(resultEp) + " EP + " + resultProbability + " Probability + "
                    + participantCoins + " Coins" : coinsEligible ? participantCoins + " Coins (participation)" : "Forfeited";
            String resultFailure = completed ? (eligible ? "First 33% finisher"
                    : "Did not finish among the first 33% within the 30-second grace window")
                    : failureReason == null || failureReason.isBlank() ? "World Scenario failed" : failureReason;
            com.jz.jeremistensura.gui.ScenarioTensuraMenus.queueResult(player, eligible,
                    scenario.grade.display() + " World Scenario", scenario.grade.display(),
                    scenario.challenge.description, scenario.individualProgress.getOrDefault(player.getUUID(), 0) + " / " + scenario.challenge.target,
                    resultReward, resultFailure);
            // Dead players stop here: no Coins, rewards, story events or healing.
            if (!alive) continue;
            // Participants still surviving when a completed scenario ends receive the participation Coins.
            if (coinsEligible) com.jz.jeremistensura.nebula.CoinManager.add(player, participantCoins);
            if (eligible) {
                grantWorldReward(player, resultEp, probabilityShares.getOrDefault(player.getUUID(), 0));
                com.jz.jeremistensura.nebula.NebulaManager.onScenarioCompleted(player, scenario.grade.name(), true);
                com.jz.jeremistensura.domain.DomainManager.recordWorldScenarioCompletion(player, scenario.grade.name());
                com.jz.jeremistensura.story.StoryEventDispatcher.dispatch(com.jz.jeremistensura.story.StoryEventContext.builder(
                                com.jz.jeremistensura.story.StoryEventType.SCENARIO_COMPLETED, player)
                        .related(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                                "world_scenario/" + scenario.id.toString().toLowerCase(java.util.Locale.ROOT)))
                        .grade(scenario.grade.name()).unique(scenario.id.toString())
                        .flag("above_grade", com.jz.jeremistensura.story.StoryManager.isTwoGradesAboveNormal(player, scenario.grade.name()))
                        .flag("last_alive", survivors.size() == 1)
                        .flag("hidden_modifier", scenario.modifiers != null && !scenario.modifiers.isBlank())
                        .flag("global", true).contributor(scenario.anchor).build());
                com.jz.jeremistensura.story.StoryManager.onGlobalScenarioCompletion(player, scenario.grade.name());
            } else if (recordFailure && (!completed || !eligible)) {
                com.jz.jeremistensura.story.StoryEventDispatcher.dispatch(com.jz.jeremistensura.story.StoryEventContext.builder(
                                com.jz.jeremistensura.story.StoryEventType.SCENARIO_FAILED, player)
                        .related(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                                "world_scenario/" + scenario.id.toString().toLowerCase(java.util.Locale.ROOT)))
                        .grade(scenario.grade.name()).unique(scenario.id.toString()).flag("global", true)
                        .flag("stayed_behind", livingAtEnd.size() == 1 && livingAtEnd.contains(player))
                        .contributor(scenario.anchor).build());
            }
            // Living players leave fully healed with full Magicule and Aura, and lose the
            // Weakness, Darkness and Slowness that the scenario may have applied.
            player.setHealth(player.getMaxHealth());
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            existence.setMagicule(EnergyHelper.getMaxMagicule(player));
            existence.setAura(EnergyHelper.getMaxAura(player));
            existence.markDirty();
            player.removeEffect(MobEffects.WEAKNESS); player.removeEffect(MobEffects.DARKNESS); player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        }
    }

    private static double worldRewardPool(Grade grade) {
        return WorldScenarioRewardConfig.rewardPool(grade == null ? "" : grade.name());
    }

    /**
     * Adds the already capped EP through ScenarioStatRewardHelper and tells the player if it was
     * not applied. Probability gets the story multiplier and is rounded up.
     */
    private static void grantWorldReward(ServerPlayer player, double cappedEp, int probabilityShare) {
        double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
        double ep = Math.max(0.0D, cappedEp);
        if (ep > 0.0D && !ScenarioStatRewardHelper.addCappedWorldScenarioExistencePoints(player, ep)) {
            player.sendSystemMessage(Component.literal("Couldn't apply the World Scenario EP reward. Please report this.")
                    .withStyle(ChatFormatting.RED));
        }
        int probability = Math.max(0, (int) Math.ceil(probabilityShare * storyScale));
        ConstellationData.addProbability(player, probability);
    }

    /**
     * Runs every 4 ticks. It follows each tracked boss, swaps in replacements, counts missing or
     * dead passes, and for live mobs chooses the nearest valid target, moves toward it and deals
     * constellation hits. Defeats found during the loop are recorded afterwards.
     */
    private static void tickBossTargets(MinecraftServer server, ActiveScenario scenario) {
        if (scenario.ending || ACTIVE.get(server) != scenario) return;
        long now = server.overworld().getGameTime();
        List<UUID> defeated = new ArrayList<>();
        // Iterates over a copy because replaceTrackedBoss removes and adds entries in
        // trackedBosses during the loop.
        for (UUID id : new ArrayList<>(scenario.trackedBosses)) {
            Entity found = findEntity(server, id);
            BossWatch watch = scenario.bossWatches.get(id);
            if (!(found instanceof LivingEntity entity)) {
                LivingEntity replacement = watch == null ? null : findReplacementBoss(server, scenario, id, watch);
                if (replacement != null) {
                    replaceTrackedBoss(server, scenario, id, replacement);
                    continue;
                }
                // A boss that cannot be found counts toward defeat only while its last chunk is
                // loaded. If the chunk is unloaded the count resets, so an unloaded boss is never
                // scored.
                if (watch != null && bossAreaIsLoaded(server, watch)) {
                    watch.missingTicks++;
                    if (watch.missingTicks >= MISSING_BOSS_GRACE_TICKS) defeated.add(id);
                } else if (watch != null) watch.missingTicks = 0;
                continue;
            }
            if (watch == null) { watch = new BossWatch(entity); scenario.bossWatches.put(id, watch); }
            // A dead boss gets a chance to be replaced, else it counts to DEAD_BOSS_GRACE_TICKS.
            // The count carries on from any start made by onEntityDeath.
            if (!entity.isAlive() || entity.isDeadOrDying()) {
                LivingEntity replacement = findReplacementBoss(server, scenario, id, watch);
                if (replacement != null) {
                    replaceTrackedBoss(server, scenario, id, replacement);
                    continue;
                }
                watch.missingTicks++;
                // A boss that stays dead counts as defeated after the grace period.
                if (watch.missingTicks >= DEAD_BOSS_GRACE_TICKS) defeated.add(id);
                continue;
            }
            watch.update(entity);
            // Point the boss at the nearest valid player and drive constellation attacks.
            if (entity instanceof Mob mob) {
                if (entity instanceof ConstellationManifestationEntity constellationEntity) {
                    ManifestationManager.tickExternalConstellationPresentation(
                            constellationEntity, constellationEntity.getConstellationId());
                }
                // Narrative and Mythical bosses chase any online survival or adventure player.
                // Lower grades chase only surviving participants.
                List<ServerPlayer> possible = scenario.grade.ordinal() >= Grade.NARRATIVE.ordinal()
                        ? survivalPlayers(server) : survivingParticipants(server, scenario);
                ServerPlayer target = possible.stream()
                        .filter(player -> validScenarioTarget(entity, player))
                        .min(Comparator.comparingDouble(entity::distanceToSqr)).orElse(null);
                // Regeneration ticks even when no valid target is in the boss's level.
                ConstellationDamageHelper.tickBossRegeneration(entity);
                if (target == null) continue;
                mob.setTarget(target);
                // 12.25 is 3.5 squared: pathing starts only beyond 3.5 blocks, faster for
                // Mythical.
                if (entity.distanceToSqr(target) > 12.25D) {
                    mob.getNavigation().moveTo(target, scenario.grade == Grade.MYTHICAL ? 1.45D : 1.25D);
                }
                // The delay is checked only on these 4-tick passes, so the real spacing rounds up
                // to a multiple of 4. For example, 14 fires at 100, is blocked at 104, 108 and
                // 112, and fires next at 116, giving 16 ticks, while 8 stays 8.
                int attackDelay = scenario.grade == Grade.MYTHICAL ? 8 : 14;
                if (entity instanceof ConstellationManifestationEntity constellationEntity
                        && ConstellationBossCombat.tick(constellationEntity, target, now,
                        scenario.grade == Grade.MYTHICAL ? 600.0F : 260.0F)) continue;
                // Direct constellation hits need close range and are limited by the attack delay.
                if (!entity.getPersistentData().getBoolean(TAG_CONSTELLATION)
                        || entity.distanceToSqr(target) > 36.0D
                        || !watch.actionReady(now, attackDelay)) continue;
                // Direct hits need a constellation boss within 6 blocks, and only when
                // ConstellationBossCombat.tick did not act this pass. Mythical deals the larger of
                // 100 and 35% of target max health, others the larger of 45 and 18%. For example,
                // a 400-health target takes 72 from a narrative boss.
                float damage = scenario.grade == Grade.MYTHICAL
                        ? Math.max(100.0F, target.getMaxHealth() * 0.35F)
                        : Math.max(45.0F, target.getMaxHealth() * 0.18F);
                // Secretive Plotter hits five times harder.
                if (entity instanceof ConstellationManifestationEntity constellationEntity
                        && NpcConstellation.byIdOrName(constellationEntity.getConstellationId())
                        .filter(value -> value == NpcConstellation.SECRETIVE_PLOTTER).isPresent()) {
                    damage *= 5.0F;
                }
                ConstellationDamageHelper.deal(mob, target, damage, true);
            }
        }
        // Defeats are recorded after the loop, so that changing trackedBosses does not disturb the
        // loop over the copy.
        for (UUID id : defeated) {
            if (recordBossDefeat(server, scenario, id)) return;
        }
    }

    /**
     * Searches a box 18 blocks each way around the last position, in its own dimension and only if
     * that chunk is loaded. Returns the nearest living candidate that is not already tracked and
     * that matches.
     */
    private static LivingEntity findReplacementBoss(MinecraftServer server, ActiveScenario scenario,
                                                    UUID missingId,
                                                    BossWatch watch) {
        // Look for a matching boss near the last tracked position.
        if (watch.dimension == null || watch.position == null) return null;
        ServerLevel level = server.getLevel(watch.dimension);
        if (level == null || !level.hasChunkAt(watch.position)) return null;
        Vec3 center = new Vec3(watch.position.getX() + 0.5D,
                watch.position.getY() + 0.5D, watch.position.getZ() + 0.5D);
        AABB search = new AABB(center, center).inflate(18.0D);
        return level.getEntitiesOfClass(LivingEntity.class, search,
                        candidate -> candidate.isAlive() && !candidate.isDeadOrDying()
                                && !candidate.getUUID().equals(missingId)
                                && !scenario.trackedBosses.contains(candidate.getUUID())
                                && matchesReplacementCandidate(candidate, scenario, watch)).stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Accepts a candidate with this scenario's id, or one with the watched custom name, case
     * ignored. Otherwise only entities at most 100 ticks old are judged by type, either the
     * challenge's type family or the exact watched type.
     */
    private static boolean matchesReplacementCandidate(LivingEntity candidate, ActiveScenario scenario, BossWatch watch) {
        CompoundTag tag = candidate.getPersistentData();
        if (tag.hasUUID(TAG_WORLD_SCENARIO_ID) && scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID))) return true;
        String candidateName = candidate.getCustomName() == null ? "" : candidate.getCustomName().getString();
        if (!watch.customName.isBlank() && watch.customName.equalsIgnoreCase(candidateName)) return true;
        // Older untagged, differently named entities are not accepted by type alone.
        if (candidate.tickCount > 100) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        return switch (scenario.challenge) {
            // The orc challenges accept either orc_lord or orc_disaster type paths, both for the
            // Orc Lord and for the Orc Disasters challenge.
            case D_ORC_LORD, C_ORC_LORD -> path.contains("orc_lord") || path.contains("orc_disaster");
            case D_ELEMENTAL -> path.contains("elemental_colossus");
            case C_OTHERWORLDERS -> OTHERWORLDER_IDS.contains(id == null ? "" : id.toString());
            case B_RIMURU, A_FIVE_RIMURU -> path.contains("rimuru");
            case B_ORC_DISASTERS -> path.contains("orc_disaster") || path.contains("orc_lord");
            case A_CARRION -> path.contains("carrion");
            case A_HINATA, S_THREE_HINATA -> path.contains("hinata");
            case S_LUMINOUS, HISTORICAL_LUMINOUS -> path.contains("luminous");
            default -> watch.typeId != null && watch.typeId.equals(id);
        };
    }

    /**
     * Moves tracking from the old UUID to the replacement. It releases the old presentation, tags
     * the new entity and carries over the constellation flag and custom name, without changing
     * progress or the missing count of other bosses.
     */
    private static void replaceTrackedBoss(MinecraftServer server, ActiveScenario scenario, UUID oldId, LivingEntity replacement) {
        BossWatch oldWatch = scenario.bossWatches.get(oldId);
        ManifestationManager.releaseExternalConstellationPresentation(oldId, server);
        scenario.trackedBosses.remove(oldId); scenario.bossWatches.remove(oldId);
        CompoundTag tag = replacement.getPersistentData();
        tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true); tag.putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
        // The constellation flag is kept if it came from the entity class, the entity's own tag or
        // the old watch. This keeps direct constellation attacks running after the swap.
        boolean constellation = replacement instanceof com.jz.jeremistensura.npc.ConstellationManifestationEntity
                || tag.getBoolean(TAG_CONSTELLATION) || oldWatch != null && oldWatch.constellation;
        tag.putBoolean(TAG_CONSTELLATION, constellation);
        if (oldWatch != null && !oldWatch.customName.isBlank() && replacement.getCustomName() == null) {
            replacement.setCustomName(Component.literal(oldWatch.customName));
            replacement.setCustomNameVisible(true);
        }
        if (replacement instanceof Mob mob) mob.setPersistenceRequired();
        configureExistence(replacement); trackBoss(scenario, replacement);
    }

    /**
     * A valid target must be alive, in survival or adventure mode and in the same level object as
     * the boss.
     */
    private static boolean validScenarioTarget(LivingEntity boss, ServerPlayer player) {
        return player != null && player.isAlive() && !player.isDeadOrDying()
                && !player.isCreative() && !player.isSpectator() && player.level() == boss.level();
    }

    /**
     * Same dimension and chunk test as findReplacementBoss, used to tell a missing boss apart from
     * one that is just unloaded.
     */
    private static boolean bossAreaIsLoaded(MinecraftServer server, BossWatch watch) {
        if (watch.dimension == null || watch.position == null) return false;
        ServerLevel level = server.getLevel(watch.dimension);
        return level != null && level.hasChunkAt(watch.position);
    }

    /**
     * Removing the id from trackedBosses first makes a second call for the same boss do nothing,
     * so each boss is scored once. It returns false on every path.
     */
    private static boolean recordBossDefeat(MinecraftServer server, ActiveScenario scenario, UUID bossId) {
        if (server == null || scenario == null || scenario.ending
                || ACTIVE.get(server) != scenario) return false;
        boolean activeBoss = scenario.trackedBosses.remove(bossId);
        if (!activeBoss) return false;
        scenario.bossWatches.remove(bossId);
        ManifestationManager.releaseExternalConstellationPresentation(bossId, server);
        scenario.progress = Math.min(scenario.challenge.target, scenario.progress + 1);
        // A boss defeat adds one step for every surviving participant, so in boss challenges all
        // survivors clear together and their ranking in finishOrder follows accept order.
        for (ServerPlayer participant : survivingParticipants(server, scenario)) {
            recordIndividualProgress(server, scenario, participant.getUUID());
        }
        broadcast(server, "Challenger defeated: " + scenario.progress + "/" + scenario.challenge.target,
                ChatFormatting.GREEN);
        return false;
    }

    /**
     * Every 100 ticks this sets the overworld to thunder at night, darkens and weakens each
     * survival player and strikes lightning near them. Every 600 ticks it withers and hurts them.
     * Both hit all survival players, participants or not.
     */
    private static void tickWorldEndingEffects(MinecraftServer server, ActiveScenario scenario, long now) {
        if (now - scenario.lastWorldPulse >= 100L) {
            scenario.lastWorldPulse = now; ServerLevel overworld = server.overworld();
            if (!scenario.worldBaselineCaptured) {
                // First visible impact: capture the exact world state that ending the scenario must restore.
                scenario.worldBaselineDayTime = overworld.getDayTime();
                scenario.worldBaselineRaining = overworld.isRaining();
                scenario.worldBaselineThundering = overworld.isThundering();
                scenario.worldBaselineCaptured = true;
            }
            // Zero clear time and 12,000 ticks of rain with thunder, with day time fixed at
            // 18,000, reapplied on each pulse.
            overworld.setWeatherParameters(0, 12_000, true, true); overworld.setDayTime(18_000L);
            for (ServerPlayer player : survivalPlayers(server)) {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
                if (player.level() instanceof ServerLevel level) {
                    Entity lightning = EntityType.LIGHTNING_BOLT.create(level);
                    // Lightning lands at a whole-block offset from -6 to +6 on each horizontal
                    // axis around the player, at the player's height.
                    if (lightning != null) { double x = player.getX() + player.getRandom().nextInt(13) - 6.0D; double z = player.getZ() + player.getRandom().nextInt(13) - 6.0D; lightning.setPos(x, player.getY(), z); level.addFreshEntity(lightning); }
                }
            }
        }
        if (now - scenario.lastCataclysmPulse >= 600L) {
            scenario.lastCataclysmPulse = now;
            for (ServerPlayer player : survivalPlayers(server)) {
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
                // Takes 8% of max health, at least 4. For example, 100 max health loses 8.
                player.hurt(player.damageSources().magic(), Math.max(4.0F, player.getMaxHealth() * 0.08F));
            }
            broadcast(server, "The Mythical Scenario tears at every living story in the world.", ChatFormatting.DARK_PURPLE);
        }
    }

    /**
     * Successful ending. Cleared bosses are discarded instead of killed, participants are paid,
     * and the next automatic start is counted from now.
     */
    private static void complete(MinecraftServer server, ActiveScenario scenario) {
        if (!beginEnding(server, scenario)) return;
        cleanupBosses(server, scenario, true);
        restoreParticipants(server, scenario, true, "");
        ACTIVE.remove(server, scenario);
        NEXT_AUTO.put(server, server.overworld().getGameTime() + autoInterval(server));
    }

    /**
     * Accepts bosses of a running regional scenario first, then of the world scenario if it is not
     * ending. Untagged entities and those without an id are rejected.
     */
    public static boolean belongsToActiveScenario(Entity entity) {
        if (!isScenarioBoss(entity) || entity.getServer() == null) return false;
        CompoundTag tag = entity.getPersistentData();
        if (!tag.hasUUID(TAG_WORLD_SCENARIO_ID)) return false;
        if (RegionalScenarioManager.isActiveScenario(entity.getServer(), tag.getUUID(TAG_WORLD_SCENARIO_ID))) return true;
        ActiveScenario scenario = ACTIVE.get(entity.getServer());
        return scenario != null && !scenario.ending
                && scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID));
    }

    public static boolean isActiveScenario(MinecraftServer server, UUID scenarioId) {
        if (server == null || scenarioId == null) return false;
        ActiveScenario scenario = ACTIVE.get(server);
        return scenario != null && !scenario.ending && scenario.id.equals(scenarioId);
    }

    /**
     * Only global-scope NPC incarnations whose scenario id is the active, not-ending world
     * scenario.
     */
    public static boolean belongsToActiveGlobalScenario(Entity entity) {
        if (!(entity instanceof com.jz.jeremistensura.incarnation.NpcIncarnationEntity npc)
                || npc.scope() != com.jz.jeremistensura.incarnation.NpcIncarnationData.ScenarioScope.GLOBAL
                || npc.getServer() == null) return false;
        return npc.scenarioId().filter(id -> isActiveScenario(npc.getServer(), id)).isPresent();
    }

    /**
     * Ends a running scenario as failed, with a story failure event, then removes all per-server
     * entries except LAST_AUTO_INTERVAL.
     */
    public static void shutdown(MinecraftServer server) {
        if (server == null) return;
        ActiveScenario scenario = ACTIVE.get(server);
        if (scenario != null) finish(server, scenario, false, "The World Scenario ended because the server is stopping.");
        ACTIVE.remove(server); NEXT_AUTO.remove(server); LAST_TICK.remove(server);
    }

    /**
     * Hidden modifiers tick through a temporary ACTIVE-status Scenario holding the stored
     * modifiers string, for every online participant including disqualified ones.
     */
    private static void tickHiddenWorldModifiers(MinecraftServer server, ActiveScenario scenario) {
        if (server == null || scenario == null || scenario.modifiers == null || scenario.modifiers.isBlank()) return;
        Scenario probe = new Scenario(); probe.status = Scenario.Status.ACTIVE; probe.modifiers = scenario.modifiers;
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : participants(server, scenario)) ScenarioModifier.tick(player, probe, now);
    }

    /**
     * Failure ending, the same as finish with completed false and a failure event.
     */
    private static void failScenario(MinecraftServer server, ActiveScenario scenario, String reason) {
        if (!beginEnding(server, scenario)) return;
        cleanupBosses(server, scenario, false); restoreParticipants(server, scenario, false, reason);
        ACTIVE.remove(server, scenario); NEXT_AUTO.put(server, server.overworld().getGameTime() + autoInterval(server));
    }

    private static void finish(MinecraftServer server, ActiveScenario scenario, boolean completed, String message) {
        finish(server, scenario, completed, message, true);
    }

    /**
     * Shared ending path. recordFailure false suppresses SCENARIO_FAILED events, as used when
     * scenarios are disabled or the last participant cancels.
     */
    private static void finish(MinecraftServer server, ActiveScenario scenario, boolean completed, String message,
                               boolean recordFailure) {
        if (!beginEnding(server, scenario)) return;
        cleanupBosses(server, scenario, completed); restoreParticipants(server, scenario, completed, message, recordFailure);
        ACTIVE.remove(server, scenario); NEXT_AUTO.put(server, server.overworld().getGameTime() + autoInterval(server));
    }

    /**
     * Gate against ending twice. It succeeds only for the scenario currently in ACTIVE that is not
     * already ending, sets ending, and first puts back any Mythical weather and time.
     */
    private static boolean beginEnding(MinecraftServer server, ActiveScenario scenario) {
        if (server == null || scenario == null || scenario.ending
                || ACTIVE.get(server) != scenario) return false;
        scenario.ending = true;
        restoreWorldEndingBaseline(server, scenario);
        return true;
    }

    /**
     * Puts back the captured day time. Captured rain continues for 6,000 ticks with its thunder
     * state, and otherwise the sky is kept clear for 6,000 ticks.
     */
    private static void restoreWorldEndingBaseline(MinecraftServer server, ActiveScenario scenario) {
        if (server == null || scenario == null || !scenario.worldBaselineCaptured) return;
        ServerLevel overworld = server.overworld();
        overworld.setDayTime(scenario.worldBaselineDayTime);
        if (scenario.worldBaselineRaining) {
            overworld.setWeatherParameters(0, 6_000, true, scenario.worldBaselineThundering);
        } else {
            overworld.setWeatherParameters(6_000, 0, false, false);
        }
        scenario.worldBaselineCaptured = false;
    }

    /**
     * Cleans up this scenario's NPC incarnations, then each tracked boss that can still be found.
     * Unfound bosses are just forgotten when the sets are cleared.
     */
    private static void cleanupBosses(MinecraftServer server, ActiveScenario scenario, boolean cleared) {
        NpcIncarnationManager.cleanupScenario(server, scenario.id, false);
        for (UUID id : new HashSet<>(scenario.trackedBosses)) {
            ManifestationManager.releaseExternalConstellationPresentation(id, server);
            Entity entity = findEntity(server, id);
            if (entity == null) continue;
            // The cleanup tag must be set before kill, so the death reaching onEntityDeath is
            // ignored.
            entity.getPersistentData().putBoolean(TAG_CLEANUP, true);
            // On failure bosses are killed, and discarded if still alive afterwards. On success
            // they are discarded directly, without a death.
            if (!cleared && entity instanceof LivingEntity living) {
                living.kill();
                if (living.isAlive()) {
                    living.discard();
                }
            } else {
                entity.discard();
            }
        }
        scenario.trackedBosses.clear(); scenario.bossWatches.clear();
    }

    /**
     * Online accepted players in accept order, including dead and disqualified ones.
     */
    private static List<ServerPlayer> participants(MinecraftServer server, ActiveScenario scenario) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID id : scenario.accepted) {
            ServerPlayer player = server.getPlayerList().getPlayer(id); if (player != null) result.add(player);
        }
        return result;
    }

    /**
     * Online accepted players not disqualified, alive and in survival or adventure mode. Most
     * checks for who can progress or be rewarded go through this.
     */
    private static List<ServerPlayer> survivingParticipants(MinecraftServer server, ActiveScenario scenario) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID id : scenario.accepted) {
            if (scenario.deadParticipants.contains(id)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.isAlive() && !player.isDeadOrDying()
                    && !player.isCreative() && !player.isSpectator()) result.add(player);
        }
        return result;
    }

    /**
     * Every online player not in creative or spectator mode, whether or not they joined.
     */
    private static List<ServerPlayer> survivalPlayers(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> !player.isCreative() && !player.isSpectator()).toList();
    }

    /**
     * Creates the nested compound on first use and returns it. Callers write it back under the
     * same key after changing it.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }

    /**
     * Saves dimension, position and rotation under RETURN_TAG, replacing any earlier point.
     */
    private static void savePendingReturn(ServerPlayer player, ReturnPoint point) {
        CompoundTag data = persisted(player); CompoundTag returnTag = new CompoundTag();
        returnTag.putString("Dimension", point.dimension().location().toString()); returnTag.putDouble("X", point.x());
        returnTag.putDouble("Y", point.y()); returnTag.putDouble("Z", point.z());
        returnTag.putFloat("Yaw", point.yaw()); returnTag.putFloat("Pitch", point.pitch());
        data.put(RETURN_TAG, returnTag); player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    private static void clearPendingReturn(ServerPlayer player) {
        CompoundTag data = persisted(player); data.remove(RETURN_TAG); player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    /**
     * Sends a player to their saved return point and clears it. It does nothing while the player
     * is a living participant of a scenario past the offer, because their return is still needed
     * at the end.
     */
    public static void restorePendingReturn(ServerPlayer player) {
        ActiveScenario active = ACTIVE.get(player.getServer());
        if (active != null && active.state != State.OFFERING
                && active.accepted.contains(player.getUUID())
                && !active.deadParticipants.contains(player.getUUID())) return;
        CompoundTag data = persisted(player); if (!data.contains(RETURN_TAG, Tag.TAG_COMPOUND)) return;
        CompoundTag returnTag = data.getCompound(RETURN_TAG);
        ResourceLocation dimensionId = ResourceLocation.tryParse(returnTag.getString("Dimension"));
        // An unparsable dimension can never work, so the tag is dropped. A valid id whose level is
        // not loaded keeps the tag for a later call.
        if (dimensionId == null) { clearPendingReturn(player); return; }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel level = player.getServer().getLevel(dimension); if (level == null) return;
        player.teleportTo(level, returnTag.getDouble("X"), returnTag.getDouble("Y"), returnTag.getDouble("Z"),
                Set.of(), returnTag.getFloat("Yaw"), returnTag.getFloat("Pitch"));
        clearPendingReturn(player);
    }

    /**
     * Priority order: the dedicated arena when its rule is on and the challenge is a boss
     * encounter; then a saved area for boss encounters; then world spawn for raid grades.
     * Otherwise players stay where they are.
     */
    private static ArenaTarget resolveArenaTarget(MinecraftServer server, ActiveScenario scenario) {
        if (server.getGameRules().getBoolean(ModGameRules.WORLD_SCENARIO_DIMENSION) && scenario.challenge.bossEncounter()) {
            ServerLevel dedicated = server.getLevel(WORLD_SCENARIO_ARENA);
            if (dedicated != null) return new ArenaTarget(dedicated, safeArenaSpawn(dedicated, 0, 0), true);
        }
        WorldScenarioArenaData area = WorldScenarioArenaData.get(server);
        if (scenario.challenge.bossEncounter() && area.hasArea()) {
            ServerLevel overworld = server.overworld();
            return new ArenaTarget(overworld, randomAreaSpawn(overworld, area), true);
        }
        if (scenario.grade.raidGrade()) {
            ServerLevel overworld = server.overworld();
            return new ArenaTarget(overworld, safeWorldSpawn(overworld), true);
        }
        return new ArenaTarget(null, null, false);
    }

    /**
     * Picks a random column inside the saved area, shrunk by 8 blocks on a side when that side
     * spans at least 16. For example, X from 0 to 100 becomes 8 to 92. Up to 32 tries look for
     * ground without fluid below, then it falls back to the centre.
     */
    private static BlockPos randomAreaSpawn(ServerLevel level, WorldScenarioArenaData area) {
        int minX = area.minX(); int maxX = area.maxX(); int minZ = area.minZ(); int maxZ = area.maxZ();
        if (maxX - minX >= 16) { minX += 8; maxX -= 8; }
        if (maxZ - minZ >= 16) { minZ += 8; maxZ -= 8; }
        int width = Math.max(1, maxX - minX + 1);
        int depth = Math.max(1, maxZ - minZ + 1);
        for (int attempt = 0; attempt < 32; attempt++) {
            int x = minX + level.getRandom().nextInt(width);
            int z = minZ + level.getRandom().nextInt(depth);
            BlockPos pos = safeArenaSpawn(level, x, z);
            if (level.getFluidState(pos.below()).isEmpty()) return pos;
        }
        return safeArenaSpawn(level, minX + (maxX - minX) / 2, minZ + (maxZ - minZ) / 2);
    }

    /**
     * Loads the chunk first so the heightmap is real, then stands 3 blocks above the highest
     * motion-blocking non-leaf block, but at least 2 above the world floor.
     */
    private static BlockPos safeArenaSpawn(ServerLevel level, int x, int z) {
        level.getChunk(x >> 4, z >> 4);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 3;
        return new BlockPos(x, Math.max(level.getMinBuildHeight() + 2, y), z);
    }

    /**
     * World spawn column, with the height taken from safeArenaSpawn instead of the stored spawn Y.
     */
    private static BlockPos safeWorldSpawn(ServerLevel level) {
        BlockPos spawn = level.getSharedSpawnPos();
        return safeArenaSpawn(level, spawn.getX(), spawn.getZ());
    }

    /**
     * Checks every loaded level in turn, so a boss that changed dimension is still found. Returns
     * null when no level holds the UUID.
     */
    private static Entity findEntity(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id); if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Sets a base attribute if the entity has it. If setBaseValue throws IllegalArgumentException,
     * it retries with the value clamped to 0–1024, so 2,000 would become 1,024.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        try { instance.setBaseValue(value); }
        catch (IllegalArgumentException ignored) { instance.setBaseValue(Math.max(0.0D, Math.min(1024.0D, value))); }
    }

    private static void broadcast(MinecraftServer server, String message, ChatFormatting formatting) {
        if (server != null) server.getPlayerList().broadcastSystemMessage(Component.literal(message).withStyle(formatting), false);
    }

    /**
     * Sends the message in red only when there is a player, and always returns 0 so command paths
     * can return its result directly.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
