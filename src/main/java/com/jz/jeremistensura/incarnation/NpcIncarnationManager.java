/*
 * Spawns, tracks and removes NPC Incarnations and drives their combat choices. Every spawn path
 * goes through place, which positions the entity, adds it to the level and records its UUID in a
 * per-server tracked set; tick walks that set once per second to forget Incarnations that are
 * gone, retire old idle wanderers and maybe add a new one. Persistent-data tags carry the state
 * between calls: WANDER_TICK marks a wanderer and its spawn time, SUMMON_OWNER links a summoned
 * mob to its Incarnation, and COLOSSUS records that the one-time colossus was used. Scenario
 * removal and NPC death both clear the owner's summons through the same summon-owner tag.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** Wandering, scenario and preset NPC Incarnations: spawning, cleanup, targets, class actions, Divine Ki. */
public final class NpcIncarnationManager {
    /**
     * Holds the overworld game time at which a wanderer was placed; the tag's presence is what
     * tick uses to tell wanderers from scenario and preset Incarnations.
     */
    private static final String WANDER_TICK = "JeremisNpcIncarnationWanderSpawnTick";
    /**
     * Stores the owning Incarnation's UUID on each summoned mob; counting, healing, targeting and
     * cleanup all match on it.
     */
    private static final String SUMMON_OWNER = "JeremisNpcIncarnationSummonOwner";
    /**
     * Set once a colossus has been called, so ensureColossus acts only the first time.
     */
    private static final String COLOSSUS = "JeremisNpcIncarnationColossus";
    private static final int MAX_WANDERERS = 4;
    /**
     * 2,400 ticks is two minutes at 20 ticks per second between wanderer spawn attempts.
     */
    private static final long WANDER_INTERVAL = 2_400L;
    /**
     * 24,000 ticks, one in-game day, after which an idle wanderer may be retired.
     */
    private static final long WANDER_LIFETIME = 24_000L;
    /**
     * Keyed weakly by server, so an entry can be reclaimed once no server object refers to it; the
     * wrapper synchronises the map, and each inner set is synchronised separately.
     */
    private static final Map<MinecraftServer, Set<UUID>> TRACKED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Game time of the next wanderer spawn attempt for each server, filled lazily by tick.
     */
    private static final Map<MinecraftServer, Long> NEXT_WANDER = Collections.synchronizedMap(new WeakHashMap<>());

    private NpcIncarnationManager() {}

    /** Rolls a scenario Incarnation and puts it in the world; null when disabled or refused. */
    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade,
                                             NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        return spawn(level, pos, grade, scope, scenarioId, null);
    }

    /** As above; a given tag is set on the Incarnation before it joins the level, where join rules read it. */
    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade,
                                             NpcIncarnationData.ScenarioScope scope, UUID scenarioId, String tag) {
        if (level == null || pos == null || !FeatureConfig.npcIncarnationsEnabled()) return null;
        NpcIncarnationEntity npc = NpcIncarnationEntity.createForScenario(level, grade, scope, scenarioId);
        // The tag goes on before place calls addFreshEntity, so level-join handling already sees
        // it; a null tag adds nothing.
        if (npc != null && tag != null) npc.getPersistentData().putBoolean(tag, true);
        return place(level, pos, npc);
    }

    public static NpcIncarnationEntity spawnPreset(ServerLevel level, BlockPos pos, NpcIncarnationData.CustomPreset preset,
                                                   WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        if (level == null || pos == null || preset == null || !FeatureConfig.npcIncarnationsEnabled()) return null;
        // Preset spawns build a bare entity and let applyPreset set every stat, instead of rolling
        // one through createForScenario.
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        if (npc == null) return null;
        npc.applyPreset(preset, grade, scope, scenarioId);
        return place(level, pos, npc);
    }

    /** Three Incarnations, plus one for every two grades above F, around the scenario's centre. */
    public static void spawnForGlobalScenario(MinecraftServer server, UUID scenarioId, WorldScenarioManager.Grade grade,
                                              ServerLevel level, BlockPos center) {
        if (server == null || level == null || center == null) return;
        // Grade must be non-null here. For example a grade with ordinal 5 spawns 3 + 5 / 2 = 5
        // Incarnations.
        int count = 3 + grade.ordinal() / 2;
        for (int i = 0; i < count; i++) {
            // Spreads them evenly on a radius-8 circle: with four spawns the offsets round to
            // (8,0), (0,8), (-8,0) and (0,-8), each then lifted to the surface.
            double angle = Math.PI * 2.0D * i / count;
            BlockPos pos = surface(level, center.offset((int) Math.round(Math.cos(angle) * 8.0D), 0, (int) Math.round(Math.sin(angle) * 8.0D)));
            spawn(level, pos, grade, NpcIncarnationData.ScenarioScope.GLOBAL, scenarioId);
        }
    }

    /** Removes every loaded Incarnation of the scenario, and their summons. */
    public static void cleanupScenario(MinecraftServer server, UUID scenarioId, boolean announce) {
        if (server == null || scenarioId == null) return;
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Only loaded entities are checked, so Incarnations of the scenario in unloaded chunks
            // stay; loaded returns a copy, which lets discard run during the loop.
            for (Entity entity : loaded(level)) {
                if (entity instanceof LivingEntity living && NpcIncarnationEntity.scenarioIdOf(living).filter(scenarioId::equals).isPresent()) {
                    // Summons are removed before their owner, by a second scan of the same level
                    // for the owner's UUID.
                    discardSummons(level, living.getUUID());
                    entity.discard();
                    removed++;
                }
            }
        }
        // Nothing is broadcast when announce is false or nothing was removed.
        if (announce && removed > 0) {
            server.getPlayerList().broadcastSystemMessage(Component.literal(removed + " scenario Incarnation(s) returned to the Star Stream.")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    public static void trackLoadedEntity(Entity entity) {
        // Re-adds an Incarnation to its server's tracked set when it loads, so one that tick
        // forgot while unloaded is tracked again.
        if (entity instanceof NpcIncarnationEntity npc && npc.getServer() != null) tracked(npc.getServer()).add(npc.getUUID());
    }

    /**
     * Once a second: forgets unloaded Incarnations, retires wanderers nobody met for a day, and
     * every two minutes lets one wander in near a random survival player in the overworld.
     */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // All the work below runs only on game ticks divisible by 20, i.e. once per second.
        if (now % 20L != 0L) return;
        Set<UUID> tracked = tracked(server);
        int wanderers = 0;
        // Iterates a copy because entries are removed from the live set inside the loop.
        for (UUID id : List.copyOf(tracked)) {
            NpcIncarnationEntity npc = find(server, id);
            // find returns null for anything unloaded or dead, and such entries are dropped from
            // tracking.
            if (npc == null) {
                tracked.remove(id);
                continue;
            }
            CompoundTag data = npc.getPersistentData();
            // Scenario and preset Incarnations have no wander tag; they are neither retired nor
            // counted toward the wanderer limit.
            if (!data.contains(WANDER_TICK)) continue;
            // A wanderer is retired only once it is older than a day and isRemoteIdle reports
            // true; otherwise it keeps counting toward the limit.
            if (now - data.getLong(WANDER_TICK) > WANDER_LIFETIME && npc.isRemoteIdle()) {
                npc.discard();
                tracked.remove(id);
            } else {
                wanderers++;
            }
        }
        // The wanderer count covers only wanderers found loaded and alive in this pass, so at most
        // four at once from this check.
        if (!FeatureConfig.npcIncarnationsEnabled() || wanderers >= MAX_WANDERERS) return;
        // The first pass only schedules: at game time 1,000 the first attempt is due at 3,400.
        long due = NEXT_WANDER.computeIfAbsent(server, ignored -> now + WANDER_INTERVAL);
        if (now < due) return;
        // Rescheduled before looking for players, so a pass with no eligible player still waits a
        // full interval.
        NEXT_WANDER.put(server, now + WANDER_INTERVAL);
        List<ServerPlayer> candidates = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(Level.OVERWORLD) && !player.isCreative() && !player.isSpectator()) candidates.add(player);
        }
        if (candidates.isEmpty()) return;
        // The anchor is chosen uniformly among overworld players who are neither creative nor
        // spectating.
        ServerPlayer anchor = candidates.get(server.overworld().getRandom().nextInt(candidates.size()));
        double angle = server.overworld().getRandom().nextDouble() * Math.PI * 2.0D;
        // Up to 32 blocks away in a random direction; the int casts truncate toward zero before
        // surface lifts the point to the heightmap top.
        BlockPos pos = surface(anchor.serverLevel(), anchor.blockPosition().offset((int) (Math.cos(angle) * 32.0D), 0, (int) (Math.sin(angle) * 32.0D)));
        // Picks among the first four grades in declaration order.
        WorldScenarioManager.Grade grade = WorldScenarioManager.Grade.values()[server.overworld().getRandom().nextInt(4)];
        // Regional scope with a null scenario id, so canNpcAttack treats the wanderer as a
        // non-scenario Incarnation.
        NpcIncarnationEntity npc = NpcIncarnationEntity.createForScenario(anchor.serverLevel(), grade, NpcIncarnationData.ScenarioScope.REGIONAL, null);
        if (npc != null) {
            // The spawn time is written before place, so tick can age the wanderer from its first
            // pass.
            npc.getPersistentData().putLong(WANDER_TICK, now);
            place(anchor.serverLevel(), pos, npc);
        }
    }

    /**
     * Killing an Incarnation whose sponsor has not manifested angers that sponsor. The
     * Incarnation's summons vanish with it.
     */
    public static void onNpcDeath(NpcIncarnationEntity npc, Entity killer) {
        if (npc == null || !(npc.level() instanceof ServerLevel level)) return;
        // Summons are removed and the UUID untracked for any death, before the killer is examined.
        discardSummons(level, npc.getUUID());
        if (npc.getServer() != null) tracked(npc.getServer()).remove(npc.getUUID());
        if (!(killer instanceof ServerPlayer player)) return;
        // Sponsor anger applies only to a player killer, and only when the sponsor id is non-blank
        // and hasImplementedSponsor is false.
        if (!npc.hasImplementedSponsor() && !npc.sponsorId().isBlank()) {
            // 1,200 ticks is one minute of Weakness I, and likewise for the Slowness below.
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1_200, 0));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1_200, 0));
            player.sendSystemMessage(Component.literal(npc.sponsorDisplayName() + " is angered by the death of its Incarnation.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    /**
     * Incarnations fight hostile mobs, their bounty mark and whoever attacked them.
     * Scenario Incarnations also fight players; wanderers only when they are betrayers. Creative,
     * spectating and allied players are never targets.
     */
    public static boolean canNpcAttack(NpcIncarnationEntity npc, LivingEntity target) {
        if (npc == null || target == null || target == npc || !target.isAlive()) return false;
        // These exclusions come first, so creative, spectating or ally-tagged players are refused
        // even after they strike the Incarnation.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()
                || player.getPersistentData().getBoolean("JeremisNpcIncarnationAlly"))) return false;
        // Whoever struck it last may be struck back; that is how a retaliation begins.
        if (npc.isRetaliatingAgainst(target) || npc.getLastHurtByMob() == target) return true;
        CompoundTag data = npc.getPersistentData();
        // A bounty mark stored on the Incarnation is attackable whatever kind of entity it is.
        if (data.hasUUID(BountyScenarioManager.TAG_TARGET) && data.getUUID(BountyScenarioManager.TAG_TARGET).equals(target.getUUID())) return true;
        if (target instanceof Player) {
            // Against players: scenario Incarnations always, wanderers only with the BETRAYER
            // personality.
            return npc.scenarioId().isPresent() || npc.personality() == NpcIncarnationData.Personality.BETRAYER;
        }
        if (target instanceof NpcIncarnationEntity other) {
            // Two Incarnations fight only when both belong to scenarios and the scenario ids
            // differ; Optional.equals compares the ids inside.
            return npc.scenarioId().isPresent() && other.scenarioId().isPresent() && !npc.scenarioId().equals(other.scenarioId());
        }
        // A summoned mob is a target unless this Incarnation owns it, so summons of other owners
        // count even when they are not hostile mobs.
        if (target.getPersistentData().hasUUID(SUMMON_OWNER)) return !target.getPersistentData().getUUID(SUMMON_OWNER).equals(npc.getUUID());
        return target instanceof Enemy;
    }

    /** Once, at 10% health, a summoner calls a colossus to its side. */
    public static void ensureColossus(NpcIncarnationEntity npc) {
        if (npc == null || !(npc.level() instanceof ServerLevel level) || npc.getPersistentData().getBoolean(COLOSSUS)) return;
        // The flag is set before summoning, so a failed summon still uses up the single colossus.
        npc.getPersistentData().putBoolean(COLOSSUS, true);
        Mob colossus = summon(level, npc, EntityType.IRON_GOLEM);
        if (colossus == null) return;
        colossus.setCustomName(Component.literal(npc.incarnationName() + "'s Colossus").withStyle(ChatFormatting.GOLD));
        AttributeInstance health = colossus.getAttribute(Attributes.MAX_HEALTH);
        // Raising the base value does not raise current health, so the next line fills health to
        // the new maximum of 200.
        if (health != null) health.setBaseValue(200.0D);
        colossus.setHealth(colossus.getMaxHealth());
    }

    /**
     * A class's signature action. Summoners raise up to three servants; healers and supporters
     * heal themselves and their summons; tanks harden, berserkers rage, assassins vanish; the
     * others strike their target within 16 blocks for one and a half times their attack.
     */
    public static void performClassAction(NpcIncarnationEntity npc) {
        if (npc == null || !(npc.level() instanceof ServerLevel level) || !npc.isAlive()) return;
        LivingEntity target = npc.getTarget();
        switch (npc.classType()) {
            case SUMMONER -> {
                // Counts its own summons within 24 blocks of its bounding box; summons further
                // away do not count toward the limit of three.
                long servants = level.getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(24.0D), mob -> mob.getPersistentData().hasUUID(SUMMON_OWNER)
                        && mob.getPersistentData().getUUID(SUMMON_OWNER).equals(npc.getUUID())).size();
                // A servant is raised only while the Incarnation has a target, one per call.
                if (servants < 3 && target != null) summon(level, npc, EntityType.ZOMBIE);
            }
            case HEALER, SUPPORTER -> {
                // Heals 20% of maximum health, e.g. 8 of 40, and the same share for each own
                // summon within 8 blocks.
                npc.heal(npc.getMaxHealth() * 0.2F);
                for (Mob mob : level.getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(8.0D), mob -> mob.getPersistentData().hasUUID(SUMMON_OWNER)
                        && mob.getPersistentData().getUUID(SUMMON_OWNER).equals(npc.getUUID()))) {
                    mob.heal(mob.getMaxHealth() * 0.2F);
                }
            }
            // Amplifier 1 is level II; 100 ticks is five seconds, and the Strength below uses the
            // same level and length.
            case TANK -> npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1));
            case BERSERKER -> npc.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 1));
            case ASSASSIN -> {
                // Three seconds of invisibility with Speed II for the same time.
                npc.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0));
                npc.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1));
            }
            // Every class without its own case takes this branch.
            default -> {
                // 256 is 16 squared, so the target must be within 16 blocks. An attack attribute
                // of 10 deals 15.
                if (target != null && target.isAlive() && npc.canAttack(target) && npc.distanceToSqr(target) <= 256.0D) {
                    target.hurt(npc.damageSources().mobAttack(npc), (float) (npc.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5D));
                }
            }
        }
    }

    /** Divine Ki against one without it hits half again as hard; the reverse loses a quarter. */
    public static float applyDivinePhysicalDamage(LivingEntity attacker, LivingEntity victim, float amount) {
        if (attacker == null || victim == null) return amount;
        boolean attackerDivine = NpcIncarnationEntity.hasDivineKiMarker(attacker);
        boolean victimDivine = NpcIncarnationEntity.hasDivineKiMarker(victim);
        // With 10 damage, a Divine Ki attacker against a victim without it deals 15; the reverse
        // case deals 7.5; both or neither leaves 10.
        if (attackerDivine && !victimDivine) return amount * 1.5F;
        if (victimDivine && !attackerDivine) return amount * 0.75F;
        return amount;
    }

    private static NpcIncarnationEntity place(ServerLevel level, BlockPos pos, NpcIncarnationEntity npc) {
        if (npc == null) return null;
        // Centres the entity on the block and gives it a random facing.
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
        // A refused add returns null and leaves nothing tracked.
        if (!level.addFreshEntity(npc)) return null;
        tracked(level.getServer()).add(npc.getUUID());
        return npc;
    }

    private static <T extends Mob> T summon(ServerLevel level, NpcIncarnationEntity owner, EntityType<T> type) {
        T mob = type.create(level);
        if (mob == null) return null;
        // Lands within two blocks of the owner on each horizontal axis, offsets -2 to 2, at the
        // owner's height and facing.
        mob.moveTo(owner.getX() + level.getRandom().nextInt(5) - 2, owner.getY(), owner.getZ() + level.getRandom().nextInt(5) - 2, owner.getYRot(), 0.0F);
        mob.getPersistentData().putUUID(SUMMON_OWNER, owner.getUUID());
        // A scenario owner's id is also copied onto the summon under the entity's scenario-id tag.
        owner.scenarioId().ifPresent(id -> mob.getPersistentData().putUUID(NpcIncarnationEntity.TAG_SCENARIO_ID, id));
        if (!level.addFreshEntity(mob)) return null;
        // The target is set only after the mob is in the level, and only when the owner has one.
        if (owner.getTarget() != null) mob.setTarget(owner.getTarget());
        return mob;
    }

    private static void discardSummons(ServerLevel level, UUID owner) {
        for (Entity entity : loaded(level)) {
            // Only loaded entities in this one level are checked; summons elsewhere are left in
            // place.
            if (entity.getPersistentData().hasUUID(SUMMON_OWNER) && entity.getPersistentData().getUUID(SUMMON_OWNER).equals(owner)) entity.discard();
        }
    }

    /** A copy, so entities can be removed while walking it. */
    private static List<Entity> loaded(ServerLevel level) {
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        return entities;
    }

    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        // The highest motion-blocking block at that column, ignoring leaves, so spawns can land
        // under tree canopies.
        return new BlockPos(pos.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()), pos.getZ());
    }

    private static NpcIncarnationEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            // Searches every level and returns only a living Incarnation with that UUID.
            if (level.getEntity(id) instanceof NpcIncarnationEntity npc && npc.isAlive()) return npc;
        }
        return null;
    }

    private static Set<UUID> tracked(MinecraftServer server) {
        // Created on first use for each server; a LinkedHashSet keeps insertion order, wrapped for
        // synchronised access.
        return TRACKED.computeIfAbsent(server, ignored -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }
}
