/*
 * Runs the server-side lifecycle of NPC dokkaebis: spawning near players, steering each loaded
 * dokkaebi every tick, contract offers and their accept or decline, the gold-and-torch summoning
 * altar, channel calls and scenario requests, and retaliation against qualified attackers. Two
 * static per-server maps hold the next automatic spawn time and the UUIDs of loaded dokkaebis.
 * Everything that must survive a restart is kept in StarStreamWorldData: reserved names, dormant
 * snapshots, escort checkpoints, recall generations and the altar cooldown. Per-player offer and
 * request state sits in a compound under the player's persistent data. A dokkaebi is snapshotted
 * before it is discarded, and each restore advances its recall generation so older saved copies
 * are rejected when they load.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.gui.StarStreamMenus;
import com.jz.jeremistensura.gui.UnannouncedGuiGate;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.race.TranscendentRace;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.unique.MercilessSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class NpcDokkaebiManager {
    /**
     * Pool that reserveName draws from in shuffled order. When every name is already reserved
     * under another UUID, reserveName returns null and no dokkaebi is spawned.
     */
    public static final List<String> NAMES = List.of("Bihyung", "Youngki", "Dokgak", "Biyoo", "Baram", "Paul", "Biryu", "Ganul", "Gildal", "Garang", "Noksu", "Horong", "Heoju", "Heoche", "Haesol", "Haram", "Halong", "Onsae");
    /**
     * Entity persistent-data key for the recall generation stamped on restore. rejectStaleLoaded
     * compares it with the generation held in world data.
     */
    private static final String RECALL_GENERATION = "JeremisDokkaebiRecallGeneration";
    /**
     * Sub-compound of the player's persistent data. persisted() hands out a copy, so every change
     * must be written back with save().
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * The next three keys describe one open offer: the dokkaebi UUID, the rolled player share, and
     * whether Bag access is included.
     */
    private static final String PENDING = "JeremisNpcDokkaebiPending";
    private static final String PENDING_SHARE = "JeremisNpcDokkaebiPlayerShare";
    private static final String PENDING_BAG = "JeremisNpcDokkaebiBag";
    /**
     * Request keys: cooldown end tick, the owner a player-hosted request is waiting on, and when
     * that wait expires. All are in overworld game time.
     */
    private static final String REQUEST_COOLDOWN = "JeremisChannelScenarioRequestCooldown";
    private static final String REQUEST_PENDING_OWNER = "JeremisChannelScenarioRequestPendingOwner";
    private static final String REQUEST_PENDING_UNTIL = "JeremisChannelScenarioRequestPendingUntil";
    /**
     * Cap on tracked loaded dokkaebis. Only the periodic tick checks it; the ritual and direct
     * spawnNear calls do not.
     */
    private static final int MAX_LOADED = 4;
    /**
     * 64 blocks, squared, for comparison with distanceToSqr.
     */
    private static final double DESPAWN_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second, with no player nearby before a
     * dokkaebi goes dormant.
     */
    private static final long DESPAWN_GRACE_TICKS = 100L;
    /**
     * 4,800 ticks is 4 minutes. tick() adds a random 0..4,800 on top, so automatic spawns come 4
     * to 8 minutes apart.
     */
    private static final long MIN_SPAWN_INTERVAL = 240L * 20L;
    /**
     * 18,000 ticks, which is 15 minutes between altar uses.
     */
    private static final long RITUAL_COOLDOWN = 15L * 60L * 20L;
    /**
     * Matched against the registry key of the block under the fire, not against a block instance.
     */
    private static final ResourceLocation HIGH_MAGISTEEL_BLOCK =
            ResourceLocation.fromNamespaceAndPath("tensura", "high_magisteel_block");
    /**
     * Overworld game tick of the next automatic spawn attempt for each server. Weak keys let a
     * stopped server's entry be collected.
     */
    private static final Map<MinecraftServer, Long> NEXT_SPAWN = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * UUIDs of dokkaebis seen loaded on each server. The inner LinkedHashSet has no
     * synchronization of its own.
     */
    private static final Map<MinecraftServer, Set<UUID>> TRACKED = Collections.synchronizedMap(new WeakHashMap<>());

    private NpcDokkaebiManager() {
    }

    /**
     * Runs its work once every 20 ticks. The disabled gamerule takes priority over the scenario
     * and paid-service checks, so turning it off parks dokkaebis even when scenarios are off.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        long now = server.overworld().getGameTime();
        if (now % 20L != 0L) return;
        if (!npcDokkaebisEnabled(server)) {
            parkLoadedDokkaebis(server);
            return;
        }
        if (!ScenarioRules.enabled(server) || !PaidServiceManager.isActive(server)) return;
        // tracked() also prunes UUIDs that find() can no longer resolve to a living loaded
        // dokkaebi, so the cap below counts only live ones.
        Set<UUID> loaded = tracked(server);
        // The first call on a server schedules the first attempt 1,200 ticks (one minute) ahead
        // instead of spawning at once.
        long next = NEXT_SPAWN.computeIfAbsent(server, ignored -> now + 1_200L);
        if (now < next) return;
        // Rescheduled before the cap and candidate checks, so a skipped attempt still waits a full
        // interval. Example: now=24,000 and a roll of 1,000 gives next=24,000+4,800+1,000=29,800.
        // nextInt's bound of 4,801 includes 4,800.
        NEXT_SPAWN.put(server, now + MIN_SPAWN_INTERVAL
                + server.overworld().getRandom().nextInt((int) (MIN_SPAWN_INTERVAL + 1L)));
        if (loaded.size() >= MAX_LOADED) return;
        List<ServerPlayer> candidates = server.getPlayerList().getPlayers().stream()
                .filter(NpcDokkaebiManager::eligibleTarget).toList();
        if (candidates.isEmpty()) return;
        // Picks one eligible online player uniformly, from any dimension.
        spawnNear(candidates.get(server.overworld().getRandom().nextInt(candidates.size())));
    }

    /**
     * Per-tick order: gamerule off parks the dokkaebi; every 20 ticks idle escorts are pruned and
     * dormancy is checked; a valid retaliation target overrides everything else; then it follows
     * its target player and may make an offer.
     */
    public static void tickEntity(NpcDokkaebiEntity dokkaebi) {
        if (!(dokkaebi.level() instanceof ServerLevel level)) return;
        if (!npcDokkaebisEnabled(level.getServer())) {
            discardAllEscorts(dokkaebi);
            makeDormant(dokkaebi);
            return;
        }
        // Adding the entity id staggers the once-per-second work across dokkaebis. floorMod keeps
        // the result in 0..19 even if the sum is negative.
        if (Math.floorMod(dokkaebi.tickCount + dokkaebi.getId(), 20) == 0) {
            discardIdleEscorts(dokkaebi);
            if (shouldBecomeDormant(dokkaebi)) {
                makeDormant(dokkaebi);
                return;
            }
        }
        MinecraftServer server = level.getServer();
        ServerPlayer retaliation = dokkaebi.retaliationTargetId() == null ? null
                : server.getPlayerList().getPlayer(dokkaebi.retaliationTargetId());
        // Retaliation continues only while the attacker is alive, in the same level and within 64
        // blocks. Otherwise the mark and the mob target are cleared below.
        if (retaliation != null && retaliation.isAlive()
                && retaliation.level() == level
                && dokkaebi.distanceToSqr(retaliation) <= DESPAWN_DISTANCE_SQR) {
            tickRetaliation(dokkaebi, retaliation);
            return;
        }
        if (dokkaebi.retaliationTargetId() != null) {
            dokkaebi.clearRetaliationTarget();
            dokkaebi.setTarget(null);
        }
        ServerPlayer target = dokkaebi.targetPlayerId() == null ? null
                : server.getPlayerList().getPlayer(dokkaebi.targetPlayerId());
        // && binds tighter than ||, so the last two lines mean "not eligible AND not in this
        // dokkaebi's channel". Channel members are ineligible because they have an owner, yet they
        // are still followed.
        if (target == null || target.level() != level || !target.isAlive()
                || dokkaebi.distanceToSqr(target) > DESPAWN_DISTANCE_SQR
                || !eligibleTarget(target)
                && !dokkaebi.getUUID().equals(StarStreamManager.channelOwner(target))) {
            target = null;
            // Re-scans for the nearest eligible player within 64 blocks only every 100 ticks
            // (staggered by id). Between scans a lost target leaves the dokkaebi hovering.
            if (Math.floorMod(dokkaebi.tickCount + dokkaebi.getId(), 100) == 0) {
                target = level.players().stream()
                        .filter(NpcDokkaebiManager::eligibleTarget)
                        .filter(player -> dokkaebi.distanceToSqr(player) <= DESPAWN_DISTANCE_SQR)
                        .min(java.util.Comparator.comparingDouble(dokkaebi::distanceToSqr))
                        .orElse(null);
                if (target != null) dokkaebi.setTargetPlayer(target.getUUID());
                else dokkaebi.clearTargetPlayer();
            }
            if (target == null) {
                // Damps velocity by 0.75 each tick and adds a small vertical sine bob, at most
                // 0.004 per tick, so it idles in place.
                dokkaebi.setDeltaMovement(dokkaebi.getDeltaMovement().scale(0.75)
                        .add(0.0, Math.sin((dokkaebi.tickCount + dokkaebi.getId()) * 0.08) * 0.004, 0.0));
                return;
            }
        }
        dokkaebi.flyToward(target);
        long now = level.getGameTime();
        // Offers are made within 5 blocks (25 squared), and only to eligible players. A channel
        // member is followed but never offered a contract.
        if (eligibleTarget(target) && dokkaebi.distanceToSqr(target) <= 25.0
                && now >= dokkaebi.nextOfferTick() && !hasPendingOffer(target)) {
            showOffer(target, dokkaebi, false);
        }
    }

    /**
     * noNearbyPlayerSince is -1 while a player is in range and holds the first tick nobody was
     * otherwise. It is only evaluated every 20 ticks, so a start at T returns true at the check on
     * or after T+100. Players in other levels do not count.
     */
    private static boolean shouldBecomeDormant(NpcDokkaebiEntity dokkaebi) {
        ServerLevel level = (ServerLevel) dokkaebi.level();
        long now = level.getGameTime();
        boolean nearby = level.players().stream().anyMatch(player ->
                player.isAlive() && dokkaebi.distanceToSqr(player) <= DESPAWN_DISTANCE_SQR);
        if (nearby) {
            dokkaebi.setNoNearbyPlayerSince(-1L);
            return false;
        }
        if (dokkaebi.noNearbyPlayerSince() < 0L) dokkaebi.setNoNearbyPlayerSince(now);
        return now - dokkaebi.noNearbyPlayerSince() >= DESPAWN_GRACE_TICKS;
    }

    /**
     * The unloading variant snapshots even a removed entity and leaves escorts in place.
     */
    public static void onUnloading(NpcDokkaebiEntity dokkaebi) {
        snapshotForRecall(dokkaebi, false, true);
    }

    /**
     * A dokkaebi saves a recall snapshot only when unloaded with its chunk. Escorts are recognised
     * by their owner tag: a killed escort is forgotten, and an unloaded one is checkpointed with
     * its type id so the full tag can be recreated later.
     */
    public static void onEntityLeaving(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (entity instanceof NpcDokkaebiEntity npc) {
            if (entity.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                onUnloading(npc);
            }
            return;
        }
        if (!entity.getPersistentData().hasUUID("JeremisNpcDokkaebiEscort")) return;
        // A stale escort copy, older than the recorded generation, must not overwrite or erase
        // newer checkpoint data.
        if (rejectStaleLoaded(entity)) return;
        UUID owner = entity.getPersistentData().getUUID("JeremisNpcDokkaebiEscort");
        StarStreamWorldData data = StarStreamWorldData.get(level.getServer());
        if (entity.getRemovalReason() == Entity.RemovalReason.KILLED) {
            data.forgetDokkaebiEscort(owner, entity.getUUID());
            NpcDokkaebiEntity host = find(level.getServer(), owner);
            if (host != null) host.removeEscort(entity.getUUID());
        } else if (entity.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            CompoundTag snapshot = new CompoundTag();
            snapshot.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            entity.saveWithoutId(snapshot);
            data.checkpointDokkaebiEscort(owner, entity.getUUID(), snapshot);
        }
    }

    /**
     * Copies the set before iterating because snapshotting can reach code that edits TRACKED.
     * Escorts are kept loaded, since discardEscorts is false.
     */
    public static void onServerStopping(MinecraftServer server) {
        Set<UUID> ids = TRACKED.get(server);
        if (ids == null) return;
        for (UUID id : List.copyOf(ids)) {
            NpcDokkaebiEntity npc = find(server, id);
            if (npc != null) snapshotForRecall(npc, false);
        }
    }

    /**
     * Returns true when the entity is a dokkaebi or an escort whose stored generation is below the
     * one world data expects for its UUID. A missing tag reads as 0. Example: after a restore
     * advances the expected value to 3, an older chunk copy stamped 2 is rejected. Other entities
     * always return false.
     */
    public static boolean rejectStaleLoaded(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        if (!(entity instanceof NpcDokkaebiEntity)
                && !entity.getPersistentData().hasUUID("JeremisNpcDokkaebiEscort")) return false;
        long expected = StarStreamWorldData.get(level.getServer())
                .dokkaebiRecallGeneration(entity.getUUID());
        return entity.getPersistentData().getLong(RECALL_GENERATION) < expected;
    }

    /**
     * Only a successful snapshot leads to removal. setDormant runs before discard so onDestroyed
     * sees the flag and keeps the reserved name and the snapshot.
     */
    private static void makeDormant(NpcDokkaebiEntity dokkaebi) {
        if (!snapshotForRecall(dokkaebi, true)) return;
        dokkaebi.setDormant();
        dokkaebi.discard();
        Set<UUID> tracked = TRACKED.get(dokkaebi.getServer());
        if (tracked != null) tracked.remove(dokkaebi.getUUID());
    }

    private static boolean snapshotForRecall(NpcDokkaebiEntity dokkaebi, boolean discardEscorts) {
        return snapshotForRecall(dokkaebi, discardEscorts, false);
    }

    /**
     * Returns false, storing nothing, if there is no server, the entity is removed outside
     * unloading, the copy is stale, or save() refuses.
     */
    private static boolean snapshotForRecall(
            NpcDokkaebiEntity dokkaebi, boolean discardEscorts, boolean unloading) {
        MinecraftServer server = dokkaebi.getServer();
        if (server == null || !unloading && dokkaebi.isRemoved() || rejectStaleLoaded(dokkaebi)) return false;
        CompoundTag snapshot = new CompoundTag();
        // On unload the type id is written by hand and saveWithoutId is used, so the snapshot does
        // not depend on save()'s boolean.
        if (unloading) {
            snapshot.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(dokkaebi.getType()).toString());
            dokkaebi.saveWithoutId(snapshot);
        } else if (!dokkaebi.save(snapshot)) return false;
        StarStreamWorldData data = StarStreamWorldData.get(server);
        // Escort tags merge by UUID in three layers: the previous dormant snapshot, then stored
        // checkpoints, then live escorts. Later layers overwrite earlier ones, so the freshest
        // state wins.
        Map<UUID, CompoundTag> mergedEscorts = new LinkedHashMap<>();
        CompoundTag previous = data.dormantDokkaebi(dokkaebi.getUUID());
        if (previous != null) {
            ListTag previousEscorts = previous.getList("DormantEscorts", Tag.TAG_COMPOUND);
            for (int i = 0; i < previousEscorts.size(); i++) {
                CompoundTag saved = previousEscorts.getCompound(i);
                if (saved.hasUUID("UUID")) mergedEscorts.put(saved.getUUID("UUID"), saved.copy());
            }
        }
        CompoundTag checkpoints = data.dokkaebiEscortCheckpoints(dokkaebi.getUUID());
        for (String id : checkpoints.getAllKeys()) {
            CompoundTag saved = checkpoints.getCompound(id);
            if (saved.hasUUID("UUID")) mergedEscorts.put(saved.getUUID("UUID"), saved.copy());
        }
        List<NpcIncarnationEntity> loadedEscorts = resolveEscorts(dokkaebi);
        for (NpcIncarnationEntity escort : loadedEscorts) {
            // When discarding, an escort still fighting a living target is dropped from the
            // snapshot and left in the world.
            if (discardEscorts && escort.getTarget() != null && escort.getTarget().isAlive()) {
                mergedEscorts.remove(escort.getUUID());
                continue;
            }
            CompoundTag saved = new CompoundTag();
            if (escort.save(saved)) {
                mergedEscorts.put(escort.getUUID(), saved);
                // Live escort state is also refreshed as a checkpoint, so later snapshots and the
                // leave handler share one record.
                data.checkpointDokkaebiEscort(dokkaebi.getUUID(), escort.getUUID(), saved);
            }
        }
        ListTag escorts = new ListTag();
        mergedEscorts.values().forEach(escorts::add);
        snapshot.put("DormantEscorts", escorts);
        data.storeDormantDokkaebi(dokkaebi.getUUID(), snapshot);
        // Discards only escorts that remain in the merged list and are loaded in the dokkaebi's
        // own level. Combat escorts were removed from the list above and survive.
        if (discardEscorts) {
            for (int i = 0; i < escorts.size(); i++) {
                Entity escort = ((ServerLevel) dokkaebi.level())
                        .getEntity(escorts.getCompound(i).getUUID("UUID"));
                if (escort != null) escort.discard();
            }
        }
        return true;
    }

    /**
     * Finds a non-removed entity of any type with this UUID in any level, unlike find(), which
     * accepts only living dokkaebis.
     */
    private static Entity findLoaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(id);
            if (found != null && !found.isRemoved()) return found;
        }
        return null;
    }

    /**
     * Returns an already-loaded dokkaebi unchanged, without moving it. Otherwise it rebuilds the
     * entity from its dormant snapshot next to the caller. The snapshot is deleted only after the
     * entity enters the world.
     */
    private static NpcDokkaebiEntity restoreDormant(ServerPlayer caller, UUID id) {
        if (!ScenarioRules.enabled(caller) || !npcDokkaebisEnabled(caller)) return null;
        StarStreamWorldData data = StarStreamWorldData.get(caller.getServer());
        CompoundTag snapshot = data.dormantDokkaebi(id);
        if (snapshot == null) return null;
        NpcDokkaebiEntity existing = find(caller.getServer(), id);
        if (existing != null) return existing;
        NpcDokkaebiEntity npc = ModEntities.NPC_DOKKAEBI.get().create(caller.serverLevel());
        if (npc == null) return null;
        npc.load(snapshot);
        // Advancing the generation marks any older copy of this UUID still saved in a chunk as
        // stale for rejectStaleLoaded.
        npc.getPersistentData().putLong(RECALL_GENERATION,
                data.advanceDokkaebiRecallGeneration(id));
        npc.moveTo(caller.getX() + 3.0, caller.getY() + 3.0, caller.getZ() + 3.0,
                caller.getYRot(), 0.0F);
        npc.setDeltaMovement(Vec3.ZERO);
        npc.clearRetaliationTarget();
        npc.setTargetPlayer(caller.getUUID());
        if (!caller.serverLevel().addFreshEntity(npc)) return null;
        // track() runs only after a successful add, so a failed restore leaves the snapshot for a
        // later attempt.
        data.removeDormantDokkaebi(id);
        track(npc);
        // Saved escort tags are used here only for their UUIDs. Every escort id from the entity,
        // the snapshot and the checkpoints is unlinked, so the restored dokkaebi starts with no
        // escorts.
        java.util.Set<UUID> legacyEscortIds = new java.util.LinkedHashSet<>(npc.escorts());
        ListTag escorts = snapshot.getList("DormantEscorts", Tag.TAG_COMPOUND);
        for (int i = 0; i < escorts.size(); i++) {
            CompoundTag saved = escorts.getCompound(i);
            if (saved.hasUUID("UUID")) legacyEscortIds.add(saved.getUUID("UUID"));
        }
        CompoundTag checkpoints = data.dokkaebiEscortCheckpoints(id);
        for (String key : checkpoints.getAllKeys()) {
            CompoundTag saved = checkpoints.getCompound(key);
            if (saved.hasUUID("UUID")) legacyEscortIds.add(saved.getUUID("UUID"));
        }
        for (UUID escortId : legacyEscortIds) {
            Entity loaded = findLoaded(caller.getServer(), escortId);
            boolean activeCombat = loaded instanceof NpcIncarnationEntity incarnation
                    && incarnation.getTarget() != null && incarnation.getTarget().isAlive();
            // An escort still in combat stays in the world but is unlinked all the same.
            if (loaded != null && !activeCombat && !loaded.isRemoved()) loaded.discard();
            data.forgetDokkaebiEscort(id, escortId);
            npc.removeEscort(escortId);
        }
        return npc;
    }

    /**
     * Checks run in order: gamerule, channel membership, eligibility, an open offer (which reopens
     * the same terms instead of rolling new ones), then the offer cooldown.
     */
    public static void interact(ServerPlayer player, NpcDokkaebiEntity dokkaebi) {
        if (player == null || dokkaebi == null) return;
        if (!npcDokkaebisEnabled(player)) {
            player.displayClientMessage(Component.literal("NPC Dokkaebis are disabled by gamerule.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (dokkaebi.members().contains(player.getUUID())
                || dokkaebi.getUUID().equals(StarStreamManager.channelOwner(player))) {
            player.sendSystemMessage(Component.literal(dokkaebi.dokkaebiName() + " is your channel's Dokkaebi.")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        if (!eligibleTarget(player)) {
            player.sendSystemMessage(Component.literal("This Dokkaebi cannot offer you a channel contract right now.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (hasPendingOffer(player)) {
            StarStreamMenus.openNpcDokkaebiOffer(player);
            return;
        }
        if (dokkaebi.level().getGameTime() < dokkaebi.nextOfferTick()) {
            player.sendSystemMessage(Component.literal("This Dokkaebi has not prepared another offer yet.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        dokkaebi.setTargetPlayer(player.getUUID());
        // A forced offer skips the GUI queue but not the cooldown checked just above.
        showOffer(player, dokkaebi, true);
    }

    public static NpcDokkaebiEntity spawnNear(ServerPlayer player) {
        return spawnNear(player, true);
    }

    /**
     * The name is reserved before the entity is added and released if the add fails, so a rejected
     * spawn keeps no name. Placement is a random angle at 14 to 24 blocks horizontally and 5
     * blocks above the player.
     */
    private static NpcDokkaebiEntity spawnNear(ServerPlayer player, boolean announceArrival) {
        if (player == null || !ScenarioRules.enabled(player) || !npcDokkaebisEnabled(player)
                || !(player.level() instanceof ServerLevel level)) return null;
        NpcDokkaebiEntity entity = ModEntities.NPC_DOKKAEBI.get().create(level);
        if (entity == null) return null;
        String name = reserveName(level.getServer(), entity.getUUID());
        if (name == null) return null;
        entity.initializeName(name);
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double radius = 14.0 + level.getRandom().nextDouble() * 10.0;
        entity.moveTo(player.getX() + Math.cos(angle) * radius, player.getY() + 5.0,
                player.getZ() + Math.sin(angle) * radius, level.getRandom().nextFloat() * 360.0F, 0.0F);
        entity.setTargetPlayer(player.getUUID());
        if (!level.addFreshEntity(entity)) {
            StarStreamWorldData.get(level.getServer()).releaseDokkaebiName(name, entity.getUUID());
            return null;
        }
        // Combat stats are initialised only after the entity is actually in the world.
        entity.initializeCombatStats(true);
        track(entity);
        if (announceArrival) {
            player.sendSystemMessage(Component.literal("The dokkaebi " + name + " appeared nearby.")
                    .withStyle(ChatFormatting.AQUA));
        }
        return entity;
    }

    /**
     * Returns false only when the placement is not a complete altar: fire on a high magisteel
     * block, that block over a 3x3 of gold, and a torch or wall torch on each horizontal side of
     * the magisteel. Once the structure matches it returns true even when the ritual is refused.
     */
    public static boolean trySummoningRitual(ServerPlayer player, BlockPos firePos, BlockState placed) {
        if (player == null || firePos == null || placed == null || !placed.is(Blocks.FIRE)
                || !(player.level() instanceof ServerLevel level)) return false;
        BlockPos center = firePos.below();
        if (!HIGH_MAGISTEEL_BLOCK.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(center).getBlock()))) {
            return false;
        }
        BlockPos base = center.below();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!level.getBlockState(base.offset(x, 0, z)).is(Blocks.GOLD_BLOCK)) return false;
            }
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState torch = level.getBlockState(center.relative(direction));
            if (!torch.is(Blocks.TORCH) && !torch.is(Blocks.WALL_TORCH)) return false;
        }
        // requireEnabled is called here only for its side effects; its result is ignored because
        // scenarios are already known to be off.
        if (!ScenarioRules.enabled(player)) {
            ScenarioRules.requireEnabled(player);
            return true;
        }
        if (!npcDokkaebisEnabled(player)) {
            player.displayClientMessage(Component.literal("NPC Dokkaebis are disabled by gamerule.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        MinecraftServer server = level.getServer();
        long now = server.overworld().getGameTime();
        StarStreamWorldData data = StarStreamWorldData.get(server);
        long cooldown = data.dokkaebiRitualCooldownUntil();
        if (cooldown > now) {
            player.displayClientMessage(Component.literal("The Dokkaebi altar is dormant for another "
                    + formatDuration(cooldown - now) + ".").withStyle(ChatFormatting.YELLOW), true);
            return true;
        }
        // The cooldown is claimed before a dokkaebi is found, and automatic spawning is pushed
        // back to at least the same tick. It is handed back below if nothing answers.
        long claimedUntil = now + RITUAL_COOLDOWN;
        data.setDokkaebiRitualCooldownUntil(claimedUntil);
        NEXT_SPAWN.put(server, Math.max(NEXT_SPAWN.getOrDefault(server, 0L), claimedUntil));
        UUID channelOwner = StarStreamManager.channelOwner(player);
        // Search order: the caller's own channel dokkaebi if loaded, then its dormant snapshot,
        // then any dormant dokkaebi in world-data order, then a fresh unannounced spawn.
        NpcDokkaebiEntity summoned = channelOwner == null ? null : find(server, channelOwner);
        if (summoned == null && channelOwner != null) summoned = restoreDormant(player, channelOwner);
        if (summoned == null) {
            for (UUID id : data.dormantDokkaebiIds()) {
                summoned = restoreDormant(player, id);
                if (summoned != null) break;
            }
        }
        if (summoned == null) summoned = spawnNear(player, false);
        else {
            summoned.setTargetPlayer(player.getUUID());
            summoned.teleportTo(player.serverLevel(), player.getX() + 3.0, player.getY() + 3.0,
                    player.getZ() + 3.0, java.util.Set.of(), player.getYRot(), 0.0F);
        }
        // Resetting the cooldown to now makes the altar usable again at once. NEXT_SPAWN keeps its
        // later value.
        if (summoned == null) {
            data.setDokkaebiRitualCooldownUntil(now);
            player.displayClientMessage(Component.literal("No unclaimed Dokkaebi name answered the altar.")
                    .withStyle(ChatFormatting.RED), true);
            return true;
        }
        // The altar is consumed only on success, after any dokkaebi has been placed.
        transformAltar(level, firePos, center, base);
        server.getPlayerList().broadcastSystemMessage(Component.literal("The dokkaebi "
                + summoned.dokkaebiName() + " has answered your call").withStyle(ChatFormatting.AQUA), false);
        return true;
    }

    /**
     * Has a side effect: a pending offer whose dokkaebi is no longer loaded and alive is cleared,
     * and false is returned.
     */
    public static boolean hasPendingOffer(ServerPlayer player) {
        CompoundTag data = persisted(player);
        if (!data.hasUUID(PENDING)) return false;
        if (find(player.getServer(), data.getUUID(PENDING)) != null) return true;
        clearPending(player);
        return false;
    }

    public static NpcDokkaebiEntity pendingDokkaebi(ServerPlayer player) {
        CompoundTag data = persisted(player);
        return !data.hasUUID(PENDING) ? null : find(player.getServer(), data.getUUID(PENDING));
    }

    /**
     * Clamped to 20..70. A missing tag reads as 0 and becomes 20.
     */
    public static int pendingPlayerShare(ServerPlayer player) {
        return Math.max(20, Math.min(70, persisted(player).getInt(PENDING_SHARE)));
    }

    public static boolean pendingBag(ServerPlayer player) {
        return persisted(player).getBoolean(PENDING_BAG);
    }

    /**
     * The dokkaebi's share is 100 minus the player's, so a rolled player share of 35 gives the
     * dokkaebi 65. The offered range is 30..80 for the dokkaebi.
     */
    public static int acceptOffer(ServerPlayer player) {
        if (!npcDokkaebisEnabled(player)) {
            clearPending(player);
            return fail(player, "NPC Dokkaebis are disabled by gamerule.");
        }
        NpcDokkaebiEntity dokkaebi = pendingDokkaebi(player);
        if (dokkaebi == null || !eligibleTarget(player)) {
            clearPending(player);
            return fail(player, "That contract offer expired.");
        }
        int playerShare = pendingPlayerShare(player);
        boolean bag = pendingBag(player);
        StarStreamManager.ContractTerms terms = new StarStreamManager.ContractTerms(
                true, 100 - playerShare, true, true, bag);
        // A failed join leaves the offer pending, so the player can still retry.
        if (StarStreamManager.joinNpcDokkaebiChannel(player, dokkaebi, terms) <= 0) return 0;
        dokkaebi.addMember(player.getUUID());
        dokkaebi.clearTargetPlayer();
        clearPending(player);
        player.sendSystemMessage(Component.literal("You signed " + dokkaebi.dokkaebiName()
                + "'s contract: " + playerShare + "% to you / " + (100 - playerShare)
                + "% to the Dokkaebi" + (bag ? " • permanent Bag access" : "") + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * The offer is cleared before the refusal is counted. From the fourth refusal on a bounty is
     * started; otherwise the dokkaebi waits 300 ticks (15 seconds) before offering again.
     */
    public static int declineOffer(ServerPlayer player) {
        if (!npcDokkaebisEnabled(player)) {
            clearPending(player);
            return fail(player, "NPC Dokkaebis are disabled by gamerule.");
        }
        NpcDokkaebiEntity dokkaebi = pendingDokkaebi(player);
        if (dokkaebi == null) {
            clearPending(player);
            return fail(player, "That contract offer expired.");
        }
        clearPending(player);
        int refused = dokkaebi.recordRefusal();
        if (refused >= 4) {
            // Escorts are spawned before the bounty starts, and the list is passed to it.
            List<NpcIncarnationEntity> escorts = spawnBountyEscorts(dokkaebi, player);
            dokkaebi.playBountyAnimation();
            boolean started = BountyScenarioManager.start(dokkaebi.getUUID(),
                    dokkaebi.dokkaebiName(), player, escorts);
            // On failure only idle escorts are removed; escorts already fighting stay.
            if (!started) discardIdleEscorts(dokkaebi);
            dokkaebi.clearTargetPlayer();
        } else {
            dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 300L);
        }
        return 1;
    }

    /**
     * Prefers the loaded or restored channel dokkaebi, teleporting it only if it is in another
     * level or beyond 64 blocks. If none exists, the channel owner UUID is treated as an online
     * player, who is notified and pulled over when in the same level.
     */
    public static int callDokkaebi(ServerPlayer member) {
        if (member == null || member.getServer() == null) return 0;
        if (!npcDokkaebisEnabled(member)) return fail(member, "NPC Dokkaebis are disabled by gamerule.");
        UUID ownerId = StarStreamManager.channelOwner(member);
        if (ownerId == null) return fail(member, "You do not have a channel Dokkaebi.");
        NpcDokkaebiEntity npc = find(member.getServer(), ownerId);
        if (npc == null) npc = restoreDormant(member, ownerId);
        if (npc != null) {
            npc.setTargetPlayer(member.getUUID());
            if (npc.level() != member.level() || npc.distanceToSqr(member) > DESPAWN_DISTANCE_SQR) {
                npc.teleportTo(member.serverLevel(), member.getX() + 3.0, member.getY() + 3.0,
                        member.getZ() + 3.0, java.util.Set.of(), member.getYRot(), 0.0F);
            }
            member.sendSystemMessage(Component.literal(npc.dokkaebiName() + " is on the way.")
                    .withStyle(ChatFormatting.AQUA));
            return 1;
        }
        ServerPlayer owner = member.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) return fail(member, "Your Dokkaebi is currently unavailable.");
        owner.sendSystemMessage(Component.literal(member.getGameProfile().getName()
                + " called for their Dokkaebi.").withStyle(ChatFormatting.AQUA));
        if (owner.level() == member.level()) {
            // An owner in a different level is notified but not moved. The call still returns 1.
            owner.teleportTo(member.getX() + 3.0, member.getY(), member.getZ() + 3.0);
        }
        return 1;
    }

    /**
     * Applies new terms only after both floors pass: the dokkaebi needs at least 30%, and Bag
     * access needs at least 50%. Example: 40% with Bag is rejected by the second check; 40%
     * without Bag is applied. The previous contract stays when any check or the join fails.
     */
    public static int reviewContractRequest(
            ServerPlayer member, UUID ownerId, StarStreamManager.ContractTerms terms) {
        if (member == null || ownerId == null || member.getServer() == null || terms == null
                || !ownerId.equals(StarStreamManager.channelOwner(member))) {
            return fail(member, "You must belong to this Dokkaebi's channel to negotiate terms.");
        }
        if (!npcDokkaebisEnabled(member)) return fail(member, "NPC Dokkaebis are disabled by gamerule.");
        NpcDokkaebiEntity npc = find(member.getServer(), ownerId);
        if (npc == null) npc = restoreDormant(member, ownerId);
        if (npc == null) return fail(member, "Your NPC Dokkaebi is unavailable; the contract was not changed.");
        if (terms.dokkaebiSharePercent() < 30) {
            return fail(member, npc.dokkaebiName()
                    + " rejected your proposal: an NPC Dokkaebi requires at least 30% of the Coins.");
        }
        if (terms.mayUseDokkaebiBag() && terms.dokkaebiSharePercent() < 50) {
            return fail(member, npc.dokkaebiName()
                    + " rejected your proposal: Bag permission requires at least a 50% Dokkaebi share.");
        }
        if (StarStreamManager.joinNpcDokkaebiChannel(member, npc, terms) <= 0) {
            return fail(member, "Could not apply the NPC Dokkaebi contract. Your previous terms remain in effect.");
        }
        member.sendSystemMessage(Component.literal(npc.dokkaebiName()
                + " accepted your Behind-the-Scenes Contract: " + terms.dokkaebiSharePercent()
                + "% Dokkaebi / " + terms.incarnationSharePercent() + "% Incarnation, Sponsor "
                + (terms.mayReceiveSponsor() ? "allowed" : "restricted") + ", PvP "
                + (terms.mayKillPlayers() ? "allowed" : "restricted") + ", Bag "
                + (terms.mayUseDokkaebiBag() ? "permitted" : "restricted") + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Checks are ordered so a refusal never consumes the cooldown. An NPC-hosted channel starts at
     * once and the 6,000-tick (5-minute) cooldown begins. A player-hosted one only records a
     * 2,400-tick (2-minute) pending request and opens the owner's grade menu.
     */
    public static int requestScenario(ServerPlayer member) {
        UUID ownerId = StarStreamManager.channelOwner(member);
        if (ownerId == null || member.getServer() == null) {
            return fail(member, "Join a channel before requesting a scenario.");
        }
        if (!ScenarioRules.requireEnabled(member)) return 0;
        CompoundTag data = persisted(member);
        long now = member.getServer().overworld().getGameTime();
        long until = data.getLong(REQUEST_COOLDOWN);
        if (until > now) {
            // Rounds up to whole seconds: 21 ticks left shows "2s".
            return fail(member, "You may request another scenario in "
                    + ((until - now + 19L) / 20L) + "s.");
        }
        if (ScenarioManager.activeCount(member) >= ScenarioManager.activeLimit(member)) {
            return fail(member, "You have no free scenario slot. No cooldown was consumed.");
        }
        NpcDokkaebiEntity npc = find(member.getServer(), ownerId);
        if (npc == null) npc = restoreDormant(member, ownerId);
        if (npc != null) {
            // An NPC channel can start its owned event immediately without an owner client.
            if (ChannelScenarioManager.startNpc(npc, member) <= 0) return 0;
            // Any stale player-hosted request is cleared along with starting the cooldown.
            data.putLong(REQUEST_COOLDOWN, now + 6_000L);
            data.remove(REQUEST_PENDING_OWNER);
            data.remove(REQUEST_PENDING_UNTIL);
            save(member, data);
            return 1;
        }
        ServerPlayer owner = member.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return fail(member, "Your Dokkaebi is currently unavailable. No cooldown was consumed.");
        }
        // Only one unexpired request per owner is allowed. An expired one is silently overwritten
        // below.
        if (data.hasUUID(REQUEST_PENDING_OWNER)
                && ownerId.equals(data.getUUID(REQUEST_PENDING_OWNER))
                && data.getLong(REQUEST_PENDING_UNTIL) > now) {
            return fail(member, "Your Dokkaebi has an outstanding scenario request. No cooldown was consumed.");
        }
        // A player-hosted event has no cost until the Channel Host's generation succeeds.
        data.putUUID(REQUEST_PENDING_OWNER, ownerId);
        data.putLong(REQUEST_PENDING_UNTIL, now + 2_400L);
        save(member, data);
        owner.sendSystemMessage(Component.literal(member.getGameProfile().getName()
                + " requested a channel scenario. Choose its grade and type now.")
                .withStyle(ChatFormatting.AQUA));
        StarStreamMenus.openChannelScenarioGrades(owner);
        member.sendSystemMessage(Component.literal(
                "Your Dokkaebi has two minutes to choose a scenario. Your five-minute cooldown begins only after you receive it.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * Called once a player-hosted run exists. Each online member waiting on this owner and still
     * in that channel is resolved. The cooldown starts only if the run is found for that member
     * and the request window has not passed; the pending fields are cleared either way.
     */
    static void confirmPlayerHostedScenario(ServerPlayer owner, UUID run) {
        if (owner == null || run == null || owner.getServer() == null) return;
        long now = owner.getServer().overworld().getGameTime();
        for (ServerPlayer member : owner.getServer().getPlayerList().getPlayers()) {
            CompoundTag data = persisted(member);
            if (!data.hasUUID(REQUEST_PENDING_OWNER)
                    || !owner.getUUID().equals(data.getUUID(REQUEST_PENDING_OWNER))
                    || !owner.getUUID().equals(StarStreamManager.channelOwner(member))) continue;
            boolean started = ScenarioManager.channelScenario(member, run) != null;
            if (started && now <= data.getLong(REQUEST_PENDING_UNTIL)) {
                data.putLong(REQUEST_COOLDOWN, now + 6_000L);
                member.sendSystemMessage(Component.literal(
                        "Your requested channel scenario started. The five-minute request cooldown has begun.")
                        .withStyle(ChatFormatting.GREEN));
            }
            data.remove(REQUEST_PENDING_OWNER);
            data.remove(REQUEST_PENDING_UNTIL);
            save(member, data);
        }
    }

    /**
     * Re-reserves the loaded dokkaebi's name under its UUID. If another UUID holds it, a fresh
     * name is drawn; if none is free, the existing name is kept.
     */
    public static void trackLoaded(Entity entity) {
        if (entity instanceof NpcDokkaebiEntity dokkaebi) {
            track(dokkaebi);
            StarStreamWorldData data = StarStreamWorldData.get(dokkaebi.getServer());
            if (!data.reserveDokkaebiName(dokkaebi.dokkaebiName(), dokkaebi.getUUID())) {
                String replacement = reserveName(dokkaebi.getServer(), dokkaebi.getUUID());
                if (replacement != null) dokkaebi.initializeName(replacement);
            }
        }
    }

    /**
     * Scans every level and returns only a living NpcDokkaebiEntity. Dead entities and other types
     * with this UUID yield null.
     */
    public static NpcDokkaebiEntity find(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof NpcDokkaebiEntity dokkaebi && dokkaebi.isAlive()) return dokkaebi;
        }
        return null;
    }

    /**
     * Permanent removal of a non-dormant dokkaebi drops its snapshot, frees its name and untracks
     * it.
     */
    public static void onDestroyed(NpcDokkaebiEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        if (entity.isDormant()) return; // dormant: keep name and snapshot
        StarStreamWorldData data = StarStreamWorldData.get(entity.getServer());
        data.removeDormantDokkaebi(entity.getUUID());
        data.releaseDokkaebiName(entity.dokkaebiName(), entity.getUUID());
        Set<UUID> ids = TRACKED.get(entity.getServer());
        if (ids != null) ids.remove(entity.getUUID());
    }

    /**
     * Only players qualify, either directly or as the owner of a projectile, checking the causing
     * entity before the direct one. They must be a Mythical-grade Demon King or at Transcendent
     * stage seven.
     */
    public static ServerPlayer qualifiedAttacker(DamageSource source) {
        if (source == null) return null;
        ServerPlayer player = playerOwner(source.getEntity());
        if (player == null) player = playerOwner(source.getDirectEntity());
        if (player == null) return null;
        boolean mythicalDemonKing = CosmicAwakeningManager.isDemonKing(player)
                && CosmicAwakeningManager.grade(player)
                == CosmicAwakeningManager.Grade.MYTHICAL;
        boolean seventhTranscendent = TranscendenceManager.currentStage(player)
                == TranscendentRace.Stage.SEVENTH;
        return mythicalDemonKing || seventhTranscendent ? player : null;
    }

    /**
     * Uses the same qualification as qualifiedAttacker but only on the given attacker, and starts
     * retaliation as a side effect. Returns whether the hit may go through.
     */
    public static boolean allowSpiritualDamage(
            NpcDokkaebiEntity victim, Entity attacker, Changeable<Float> amount) {
        ServerPlayer player = playerOwner(attacker);
        if (player == null) return false;
        boolean qualified = CosmicAwakeningManager.isDemonKing(player)
                && CosmicAwakeningManager.grade(player)
                == CosmicAwakeningManager.Grade.MYTHICAL
                || TranscendenceManager.currentStage(player) == TranscendentRace.Stage.SEVENTH;
        if (!qualified) return false;
        onAuthorizedAttack(victim, player);
        if (amount != null && amount.isPresent()) {
            float value = amount.get();
            // Example: with 10,000 spiritual health a huge hit becomes 9,999. With 30,000 it is
            // capped at 25,000. With 0.5 it becomes 0.
            if (!Float.isFinite(value) || value >= 900_000.0F) {
                // Replace non-finite or huge amounts with a finite value below the current spiritual health.
                double current = TensuraStorages.getExistenceFrom(victim).getSpiritualHealth();
                amount.set((float) Math.min(25_000.0, Math.max(0.0, current - 1.0)));
            }
        }
        return true;
    }

    /**
     * Follows only one level of projectile ownership.
     */
    private static ServerPlayer playerOwner(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer player) return player;
        return null;
    }

    /**
     * Marks the attacker for retaliation and starts a bounty unless one is already active for
     * them. Escorts are spawned as an argument, before start() runs.
     */
    public static void onAuthorizedAttack(NpcDokkaebiEntity dokkaebi, ServerPlayer attacker) {
        if (dokkaebi == null || attacker == null || dokkaebi.level().isClientSide()) return;
        if (!npcDokkaebisEnabled(attacker)) return;
        dokkaebi.setRetaliationTarget(attacker.getUUID());
        dokkaebi.setTarget(attacker);
        if (!BountyScenarioManager.isActive(attacker)) {
            boolean started = BountyScenarioManager.start(dokkaebi.getUUID(),
                    dokkaebi.dokkaebiName(), attacker, spawnBountyEscorts(dokkaebi, attacker));
            if (!started) {
                discardIdleEscorts(dokkaebi);
            } else {
                attacker.sendSystemMessage(Component.literal(dokkaebi.dokkaebiName()
                        + " has marked you for attacking a Dokkaebi.").withStyle(ChatFormatting.DARK_RED));
            }
        }
    }

    /**
     * Another level means teleporting next to the target, with no attack that tick. Melee fires
     * within 6 blocks (36 squared) every 20 ticks, Shrine within 40 blocks every 100 ticks, and
     * Merciless within 16 blocks every 240 ticks.
     */
    private static void tickRetaliation(NpcDokkaebiEntity dokkaebi, ServerPlayer target) {
        if (!(dokkaebi.level() instanceof ServerLevel level)) return;
        if (target.level() != level) {
            dokkaebi.teleportTo(target.serverLevel(), target.getX() + 5.0, target.getY() + 3.0,
                    target.getZ() + 5.0, java.util.Set.of(), target.getYRot(), 0.0F);
            return;
        }
        long now = level.getGameTime();
        ensureCombatLoadout(dokkaebi);
        dokkaebi.flyToward(target);
        face(dokkaebi, target);
        if (dokkaebi.distanceToSqr(target) <= 36.0 && now >= dokkaebi.nextMeleeTick()) {
            dokkaebi.setNextMeleeTick(now + 20L);
            // Resetting invulnerability frames keeps this hit from being ignored right after
            // another damage source. The damage is at least 1.
            target.invulnerableTime = 0;
            target.hurt(dokkaebi.damageSources().mobAttack(dokkaebi),
                    (float) Math.max(1.0, dokkaebi.getAttributeValue(Attributes.ATTACK_DAMAGE)));
        }
        if (now >= dokkaebi.nextShrineTick() && dokkaebi.distanceToSqr(target) <= 1_600.0) {
            dokkaebi.setNextShrineTick(now + 100L);
            SkillAPI.getSkillsFrom(dokkaebi).getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get())
                    .ifPresent(instance -> {
                        // Mode 0 is forced and the cooldown cleared so the release works every
                        // time, regardless of stored skill state.
                        instance.getOrCreateTag().putInt("ShrineSelectedMode", 0);
                        instance.setCoolDowns(0);
                        instance.markDirty();
                        ModSkills.SHRINE_OF_THE_FALLEN.get()
                                .onRelease(instance, dokkaebi, 1, 0, 1);
                    });
        }
        // Merciless is allowed once the target is at or below half health, or has the Fear effect.
        boolean mercilessWindow = target.getHealth() <= target.getMaxHealth() * 0.50F
                || target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        if (mercilessWindow && now >= dokkaebi.nextMercilessTick()
                && dokkaebi.distanceToSqr(target) <= 256.0) {
            dokkaebi.setNextMercilessTick(now + 240L);
            SkillAPI.getSkillsFrom(dokkaebi).getSkill(UniqueSkills.MERCILESS.get())
                    .ifPresent(instance -> {
                        instance.setCoolDowns(0);
                        ((MercilessSkill) UniqueSkills.MERCILESS.get()).onHeld(instance, dokkaebi, 20, 0);
                    });
        }
    }

    /**
     * The flag is set only once all three skills are present, so an incomplete or failed attempt
     * is retried on the next retaliation tick. A RuntimeException is swallowed and leaves the flag
     * unset.
     */
    private static void ensureCombatLoadout(NpcDokkaebiEntity dokkaebi) {
        if (dokkaebi.getPersistentData().getBoolean("JeremisDokkaebiCombatLoadout")) return;
        try {
            SkillStorage storage = SkillAPI.getSkillsFrom(dokkaebi);
            if (storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isEmpty()) {
                storage.learnSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
            }
            if (storage.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isEmpty()) {
                storage.learnSkill(ModSkills.SHRINE_OF_THE_FALLEN.get());
            }
            if (storage.getSkill(UniqueSkills.MERCILESS.get()).isEmpty()) {
                storage.learnSkill(UniqueSkills.MERCILESS.get());
            }
            boolean complete = storage.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isPresent()
                    && storage.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isPresent()
                    && storage.getSkill(UniqueSkills.MERCILESS.get()).isPresent();
            storage.markDirty();
            if (complete) dokkaebi.getPersistentData().putBoolean("JeremisDokkaebiCombatLoadout", true);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Eye-to-eye yaw uses atan2(-dx, dz): a target straight along +z gives yaw 0, and one along +x
     * gives -90. Pitch is negative when the target is higher.
     */
    private static void face(NpcDokkaebiEntity source, LivingEntity target) {
        Vec3 delta = target.getEyePosition().subtract(source.getEyePosition());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        source.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        source.setYHeadRot(source.getYRot());
        source.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, horizontal)));
        source.getLookControl().setLookAt(target, 90.0F, 90.0F);
    }

    /**
     * Turns the gold base into redstone blocks, removes the magisteel and the fire, and puts a
     * standing redstone torch on each side. Wall torches are replaced with the default standing
     * state too.
     */
    private static void transformAltar(
            ServerLevel level, BlockPos firePos, BlockPos center, BlockPos base) {
        List<BlockPos> torchPositions = new java.util.ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = center.relative(direction);
            torchPositions.add(pos);
        }
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.setBlockAndUpdate(base.offset(x, 0, z), Blocks.REDSTONE_BLOCK.defaultBlockState());
            }
        }
        level.setBlockAndUpdate(center, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(firePos, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < torchPositions.size(); i++) {
            level.setBlockAndUpdate(torchPositions.get(i), Blocks.REDSTONE_TORCH.defaultBlockState());
        }
    }

    /**
     * A non-forced offer sets the one-minute cooldown right away so the proximity check does not
     * queue again. It waits for the GUI gate, and the queued callback re-checks at show time,
     * including an 8-block (64 squared) range.
     */
    private static void showOffer(ServerPlayer player, NpcDokkaebiEntity dokkaebi, boolean force) {
        if (player == null || dokkaebi == null || hasPendingOffer(player)) return;
        if (!force) {
            if (UnannouncedGuiGate.isPending(player)) return;
            dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 1_200L);
            UnannouncedGuiGate.queue(player, current -> {
                if (!current.isAlive() || !eligibleTarget(current) || !dokkaebi.isAlive()
                        || dokkaebi.isRemoved() || current.level() != dokkaebi.level()
                        || dokkaebi.distanceToSqr(current) > 64.0 || hasPendingOffer(current)) {
                    return;
                }
                showOfferNow(current, dokkaebi);
            });
            return;
        }
        showOfferNow(player, dokkaebi);
    }

    private static void showOfferNow(ServerPlayer player, NpcDokkaebiEntity dokkaebi) {
        CompoundTag data = persisted(player);
        data.putUUID(PENDING, dokkaebi.getUUID());
        // nextInt(51) gives 0..50, so the player share is 20..70 inclusive. Bag access is a coin
        // flip.
        data.putInt(PENDING_SHARE, 20 + dokkaebi.getRandom().nextInt(51));
        data.putBoolean(PENDING_BAG, dokkaebi.getRandom().nextBoolean());
        save(player, data);
        dokkaebi.playOfferAnimation();
        dokkaebi.setNextOfferTick(dokkaebi.level().getGameTime() + 1_200L);
        StarStreamMenus.openNpcDokkaebiOffer(player);
    }

    /**
     * Eligible means alive, in neither creative nor spectator, not a Dokkaebi by race, in no
     * channel, and without an active bounty.
     */
    private static boolean eligibleTarget(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isCreative() && !player.isSpectator()
                && DokkaebiRace.currentStage(player) == null
                && StarStreamManager.channelOwner(player) == null
                && !BountyScenarioManager.isActive(player);
    }

    /**
     * The gamerule is always read from the overworld's rules.
     */
    private static boolean npcDokkaebisEnabled(MinecraftServer server) {
        return server != null && server.overworld().getGameRules()
                .getBoolean(ModGameRules.NPC_DOKKAEBIS_ON);
    }

    private static boolean npcDokkaebisEnabled(ServerPlayer player) {
        return player != null && npcDokkaebisEnabled(player.getServer());
    }

    /**
     * Iterates a copy because makeDormant removes ids from the set. Ids that no longer resolve are
     * pruned. All escorts, fighting or not, are discarded before the dormant snapshot.
     */
    private static void parkLoadedDokkaebis(MinecraftServer server) {
        Set<UUID> ids = TRACKED.get(server);
        if (ids == null || ids.isEmpty()) return;
        for (UUID id : List.copyOf(ids)) {
            NpcDokkaebiEntity dokkaebi = find(server, id);
            if (dokkaebi == null) { ids.remove(id); continue; }
            discardAllEscorts(dokkaebi);
            makeDormant(dokkaebi);
        }
    }

    /** Removes escorts that are not currently fighting a living target. */
    private static void discardIdleEscorts(NpcDokkaebiEntity dokkaebi) {
        // Escorts that are not loaded are forgotten and unlinked too, not only the idle loaded
        // ones.
        if (dokkaebi == null || dokkaebi.getServer() == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(dokkaebi.getServer());
        for (UUID id : List.copyOf(dokkaebi.escorts())) {
            Entity entity = findLoaded(dokkaebi.getServer(), id);
            if (entity instanceof NpcIncarnationEntity escort && escort.isAlive()
                    && escort.getTarget() != null && escort.getTarget().isAlive()) continue;
            if (entity != null && !entity.isRemoved()) entity.discard();
            data.forgetDokkaebiEscort(dokkaebi.getUUID(), id);
            dokkaebi.removeEscort(id);
        }
    }

    /**
     * Same as discardIdleEscorts but with no exception for escorts in combat.
     */
    private static void discardAllEscorts(NpcDokkaebiEntity dokkaebi) {
        if (dokkaebi == null || dokkaebi.getServer() == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(dokkaebi.getServer());
        for (UUID id : List.copyOf(dokkaebi.escorts())) {
            Entity entity = findLoaded(dokkaebi.getServer(), id);
            if (entity != null && !entity.isRemoved()) entity.discard();
            data.forgetDokkaebiEscort(dokkaebi.getUUID(), id);
            dokkaebi.removeEscort(id);
        }
    }

    /**
     * Idle escorts are pruned first; if any live escort remains, the existing group is reused.
     * Otherwise 3 to 5 grade C personal incarnations are spawned on the surface, tagged with their
     * owner and made persistent. The returned list holds only those that actually exist.
     */
    private static List<NpcIncarnationEntity> spawnBountyEscorts(
            NpcDokkaebiEntity dokkaebi, ServerPlayer target) {
        if (dokkaebi == null || target == null || !(dokkaebi.level() instanceof ServerLevel level)
                || !npcDokkaebisEnabled(level.getServer())) return List.of();
        discardIdleEscorts(dokkaebi);
        List<NpcIncarnationEntity> existing = resolveEscorts(dokkaebi);
        if (!existing.isEmpty()) return existing;
        int count = 3 + level.getRandom().nextInt(3);
        for (int i = 0; i < count; i++) {
            // The spread grows with each escort: radii 4, 6, 8, 10, 12 blocks around the target.
            BlockPos pos = groundNear(level, target.blockPosition(), 4 + i * 2);
            NpcIncarnationEntity npc = NpcIncarnationManager.spawn(level, pos,
                    WorldScenarioManager.Grade.C, NpcIncarnationData.ScenarioScope.PERSONAL, null);
            if (npc != null) {
                npc.setPersistenceRequired();
                npc.getPersistentData().putUUID("JeremisNpcDokkaebiEscort", dokkaebi.getUUID());
                npc.getPersistentData().putBoolean("JeremisNpcDokkaebiTemporaryEscort", true);
                dokkaebi.addEscort(npc.getUUID());
            }
        }
        return resolveEscorts(dokkaebi);
    }

    /**
     * Resolves only escorts loaded in the dokkaebi's own level and still alive. It does not modify
     * the stored escort list.
     */
    private static List<NpcIncarnationEntity> resolveEscorts(NpcDokkaebiEntity dokkaebi) {
        List<NpcIncarnationEntity> values = new java.util.ArrayList<>();
        for (UUID id : dokkaebi.escorts()) {
            Entity entity = ((ServerLevel) dokkaebi.level()).getEntity(id);
            if (entity instanceof NpcIncarnationEntity npc && npc.isAlive()) values.add(npc);
        }
        return values;
    }

    /**
     * Requires a server; without one the entity is not tracked.
     */
    private static void track(NpcDokkaebiEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        TRACKED.computeIfAbsent(entity.getServer(), ignored -> new LinkedHashSet<>()).add(entity.getUUID());
    }

    /**
     * Creates the set on first use and removes ids that find() no longer resolves.
     */
    private static Set<UUID> tracked(MinecraftServer server) {
        Set<UUID> values = TRACKED.computeIfAbsent(server, ignored -> new LinkedHashSet<>());
        values.removeIf(id -> find(server, id) == null);
        return values;
    }

    /**
     * Shuffling with a seed from the overworld random spreads names. The first name world data
     * accepts for this UUID is returned, or null when all are refused.
     */
    private static String reserveName(MinecraftServer server, UUID id) {
        List<String> shuffled = new java.util.ArrayList<>(NAMES);
        Collections.shuffle(shuffled, new Random(server.overworld().getRandom().nextLong()));
        StarStreamWorldData data = StarStreamWorldData.get(server);
        for (String name : shuffled) {
            if (data.reserveDokkaebiName(name, id)) return name;
        }
        return null;
    }

    /**
     * Picks a random column in a square of side 2*radius+1 and uses the heightmap height, ignoring
     * leaves, as the spawn y.
     */
    private static BlockPos groundNear(ServerLevel level, BlockPos center, int radius) {
        int x = center.getX() + level.getRandom().nextInt(radius * 2 + 1) - radius;
        int z = center.getZ() + level.getRandom().nextInt(radius * 2 + 1) - radius;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Rounds up to whole seconds, then formats as m:ss. Example: 18,000 ticks gives 900 seconds,
     * shown as "15:00"; 21 ticks shows "0:02".
     */
    private static String formatDuration(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Returns a copy, or an empty compound when none exists, so reads never change stored data
     * until save().
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
    }

    /**
     * Replaces the entire stored compound, so the data passed in must be a full copy from
     * persisted().
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    private static void clearPending(ServerPlayer player) {
        CompoundTag data = persisted(player);
        data.remove(PENDING);
        data.remove(PENDING_SHARE);
        data.remove(PENDING_BAG);
        save(player, data);
    }

    /**
     * Shows the message on the action bar and returns 0, letting command-style callers return its
     * result directly.
     */
    private static int fail(ServerPlayer player, String text) {
        if (player != null) {
            player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
        }
        return 0;
    }
}
