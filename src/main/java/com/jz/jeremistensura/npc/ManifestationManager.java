package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.util.ConstellationDamageHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A sponsor's manifestation keeps its health in persisted data (vanilla health mirrors it) and guards
 * its Incarnation for one minute. Boss and spawn-egg Constellations are announced once to each player near.
 */
public final class ManifestationManager {
    public static final String OWNER = "JeremisManifestationOwner";
    private static final String FLAG = "JeremisConstellationManifestation";
    private static final String GRADE = "JeremisManifestationGrade";
    private static final String HP = "JeremisManifestationHP";
    private static final String MAX_HP = "JeremisManifestationMaxHP";
    private static final String EXPIRES = "JeremisManifestationExpires";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String INTERVENTION_COOLDOWN = "JeremisFinalInterventionUntil";
    private static final int INTERVENTION_FAVOR = 100;
    private static final long INTERVENTION_COOLDOWN_TICKS = 24_000L;
    private static final long GUARD_TICKS = 1_200L;
    private static final double PRESENTATION_RANGE_SQR = 48.0D * 48.0D;
    /** Manifestation id to the players it has been announced to. */
    private static final Map<UUID, Set<UUID>> PRESENTED = Collections.synchronizedMap(new HashMap<>());

    private ManifestationManager() {}

    public static boolean isManifestation(LivingEntity entity) {
        return entity != null && entity.getPersistentData().getBoolean(FLAG);
    }

    /** The Constellation grade of a manifestation or constellation boss; null for anything else. */
    public static NpcConstellation.Grade constellationGrade(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !ConstellationDamageHelper.isConstellation(living)) return null;
        return ConstellationDamageHelper.gradeOf(living);
    }

    /**
     * Damage to a manifestation comes off its stored health; the vanilla hit is then cancelled
     * (true). At zero the manifestation is killed.
     */
    public static boolean applyIncomingDamage(LivingEntity victim, float amount, Entity attacker, boolean melee) {
        if (!isManifestation(victim) || victim.level().isClientSide()) return false;
        CompoundTag data = victim.getPersistentData();
        double hp = data.getDouble(HP) - Math.max(0.0F, amount);
        data.putDouble(HP, Math.max(0.0D, hp));
        ConstellationDamageHelper.recordBossHit(victim);
        if (hp <= 0.0D) {
            victim.kill();
        } else {
            mirrorHealth(victim);
        }
        return true;
    }

    /** A manifestation that dies with stored health left is kept alive (true). */
    public static boolean handleUnexpectedDeath(LivingEntity entity) {
        if (!isManifestation(entity) || entity.getPersistentData().getDouble(HP) <= 0.0D) return false;
        mirrorHealth(entity);
        return true;
    }

    /**
     * A sponsor with at least 100 Favor saves its Incarnation from death once a day: the player
     * is left at half health and the sponsor manifests to fight the attacker for one minute.
     */
    public static boolean tryFinalIntervention(ServerPlayer player) {
        NpcConstellation sponsor = NpcSponsorManager.sponsor(player).orElse(null);
        if (sponsor == null || !(player.level() instanceof ServerLevel level)) return false;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        long now = level.getGameTime();
        if (persisted.getLong(INTERVENTION_COOLDOWN) > now || !NpcSponsorManager.spendFavor(player, INTERVENTION_FAVOR)) return false;
        persisted = root.getCompound(PLAYER_PERSISTED);
        persisted.putLong(INTERVENTION_COOLDOWN, now + INTERVENTION_COOLDOWN_TICKS);
        root.put(PLAYER_PERSISTED, persisted);
        player.setHealth(player.getMaxHealth() * 0.5F);
        player.sendSystemMessage(Component.literal("[Star Stream] '" + sponsor.displayName()
                + "' refuses to let you die and manifests at your side. (-" + INTERVENTION_FAVOR + " Favor)")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        LivingEntity attacker = player.getLastHurtByMob();
        if (attacker != null && attacker.isAlive() && attacker != player) spawnGuardian(level, player, sponsor, attacker, now);
        return true;
    }

    private static void spawnGuardian(ServerLevel level, ServerPlayer owner, NpcConstellation sponsor, LivingEntity attacker, long now) {
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        if (entity == null) return;
        entity.setConstellationId(sponsor.id());
        entity.moveTo(owner.getX() + 1.5D, owner.getY(), owner.getZ() + 1.5D, owner.getYRot(), 0.0F);
        double maxHp = switch (sponsor.grade()) {
            case HISTORICAL -> 2_000.0D;
            case NARRATIVE -> 5_000.0D;
            case MYTH -> 10_000.0D;
        };
        CompoundTag data = entity.getPersistentData();
        data.putBoolean(FLAG, true);
        data.putBoolean("JeremisCreativeConstellation", true);
        data.putDouble("JeremisCreativeConstellationDamage", sponsor.grade() == NpcConstellation.Grade.MYTH ? 60.0D : 25.0D);
        data.putString(GRADE, sponsor.grade().name());
        data.putDouble(HP, maxHp);
        data.putDouble(MAX_HP, maxHp);
        data.putUUID(OWNER, owner.getUUID());
        data.putLong(EXPIRES, now + GUARD_TICKS);
        entity.setTarget(attacker);
        if (level.addFreshEntity(entity)) ConstellationBossCombat.prepare(entity, sponsor);
    }

    /**
     * Runs every tick of a presented constellation: names it, announces it once to each player
     * within 48 blocks, keeps a manifestation's health mirrored, and sends a guardian back once
     * its minute is over or its enemy has fallen.
     */
    public static void tickExternalConstellationPresentation(ConstellationManifestationEntity entity, String constellationId) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        NpcConstellation constellation = NpcConstellation.byIdOrName(constellationId).orElse(null);
        if (constellation == null) return;
        CompoundTag data = entity.getPersistentData();
        if (data.hasUUID(OWNER)) {
            LivingEntity target = entity.getTarget();
            if (level.getGameTime() >= data.getLong(EXPIRES) || target == null || !target.isAlive()
                    || target.getUUID().equals(data.getUUID(OWNER))) {
                // Aiming at itself leaves no one to strike for the rest of this tick.
                entity.setTarget(entity);
                releaseExternalConstellationPresentation(entity);
                entity.discard();
                return;
            }
        }
        if (isManifestation(entity)) mirrorHealth(entity);
        // Checked on its first tick and then once a second, so it is announced before it strikes.
        if (entity.tickCount % 20 != 1) return;
        if (entity.getCustomName() == null) {
            entity.setCustomName(Component.literal(constellation.displayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            entity.setCustomNameVisible(true);
        }
        Set<UUID> told = PRESENTED.computeIfAbsent(entity.getUUID(), ignored -> new HashSet<>());
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) > PRESENTATION_RANGE_SQR || !told.add(player.getUUID())) continue;
            player.sendSystemMessage(Component.literal("[Star Stream] The " + gradeName(constellation.grade())
                    + " Constellation '" + constellation.displayName() + "' has manifested.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static void releaseExternalConstellationPresentation(UUID entityId, MinecraftServer server) {
        if (entityId != null) PRESENTED.remove(entityId);
    }

    public static void releaseExternalConstellationPresentation(LivingEntity entity) {
        if (entity != null) PRESENTED.remove(entity.getUUID());
    }

    private static void mirrorHealth(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        double max = data.getDouble(MAX_HP);
        if (max <= 0.0D) return;
        float health = (float) Math.max(1.0D, entity.getMaxHealth() * Math.min(1.0D, data.getDouble(HP) / max));
        if (Math.abs(entity.getHealth() - health) > 0.01F) entity.setHealth(health);
    }

    private static String gradeName(NpcConstellation.Grade grade) {
        return switch (grade) {
            case HISTORICAL -> "Historical";
            case NARRATIVE -> "Narrative";
            case MYTH -> "Myth-grade";
        };
    }
}
