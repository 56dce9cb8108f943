/*
 * Applies Judgement for holders of either of two skills through damage and heal event handlers. An
 * attacker who hits a holder is marked judged until a game-time deadline; while judged, their
 * healing is halved and hits on them from any holder are multiplied by 1.5. A lethal hit on a
 * holder can be cancelled once per cooldown, which also places a timed corridor that protectsBlock
 * reports on and counts the dodge in a player's persistent data. All timers are absolute game
 * times kept in static maps or a list, pruned by tick and by the death and logout hooks.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.network.ClientNoticeNetwork;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Judgement: whoever strikes the holder is judged for 10 seconds. Once a minute a killing blow is
 * dodged and opens a Final Corridor that can't be altered for 10 seconds.
 */
public final class JudgementManager {
    private static final long JUDGED_TICKS = 200L;
    private static final long DODGE_COOLDOWN = 1200L;
    private static final long CORRIDOR_TICKS = 200L;
    private static final int CORRIDOR_RADIUS = 7;
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DODGES = "JeremisJudgementLethalDodges";
    /**
     * Absolute game time at which each entity's judgement ends; an entry at or below the current
     * time means not judged.
     */
    private static final Map<UUID, Long> JUDGED_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> DODGE_READY_AT = new HashMap<>();
    private static final List<Corridor> CORRIDORS = new ArrayList<>();

    private record Corridor(ServerLevel level, BlockPos center, long until) {
    }

    private JudgementManager() {
    }

    private static boolean isJudge(LivingEntity entity) {
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        return skills.getSkill(ModSkills.JUDGEMENT.get()).isPresent()
                || skills.getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isPresent();
    }

    private static boolean isJudged(LivingEntity entity) {
        Long until = JUDGED_UNTIL.get(entity.getUUID());
        return until != null && until > entity.level().getGameTime();
    }

    public static void handleIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != victim) {
            if (isJudge(attacker) && isJudged(victim)) {
                // Runs before the lethal check below, so when two holders fight the extra damage
                // counts toward whether the victim's dodge fires.
                event.setAmount(event.getAmount() * 1.5F);
            }
            // An attacker already judged keeps its current deadline; repeated hits do not extend
            // it.
            if (isJudge(victim) && !isJudged(attacker)) {
                JUDGED_UNTIL.put(attacker.getUUID(), now + JUDGED_TICKS);
                if (attacker instanceof ServerPlayer judged) {
                    ClientNoticeNetwork.sendVerdict(judged, "[Judgement] " + victim.getName().getString() + " has judged you.");
                }
            }
        }
        // A dodge needs a holder as victim, a hit at least as large as health plus absorption (10
        // health and 4 absorption: 14 or more), damage that does not bypass invulnerability, and
        // an expired cooldown; an entity that never dodged defaults to ready.
        if (!isJudge(victim) || event.getAmount() < victim.getHealth() + victim.getAbsorptionAmount()
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || DODGE_READY_AT.getOrDefault(victim.getUUID(), 0L) > now) {
            return;
        }
        event.setCanceled(true);
        DODGE_READY_AT.put(victim.getUUID(), now + DODGE_COOLDOWN);
        // The corridor is centred on the victim's block position and lasts 200 ticks from now.
        CORRIDORS.add(new Corridor(level, victim.blockPosition(), now + CORRIDOR_TICKS));
        if (victim instanceof Player player) {
            // getCompound returns a fresh tag when the key is absent, so writing it back is what
            // keeps the counter.
            CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
            persisted.putInt(DODGES, persisted.getInt(DODGES) + 1);
            player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        }
        victim.sendSystemMessage(Component.literal("[Judgement] A perfect dodge: the lethal blow finds nothing. The Final Corridor opens.")
                .withStyle(ChatFormatting.GOLD));
    }

    public static void handleHealing(LivingHealEvent event) {
        if (isJudged(event.getEntity())) {
            event.setAmount(event.getAmount() * 0.5F);
        }
    }

    public static int lethalPerfectDodges(ServerPlayer player) {
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getInt(DODGES);
    }

    /** A death that another rule prevented keeps its judgement running for another 10 seconds. */
    public static void onPreventedDeath(LivingEntity entity) {
        if (isJudged(entity)) {
            // Restarts a full 200 ticks from now rather than adding to the old deadline, and does
            // nothing once judgement has lapsed.
            JUDGED_UNTIL.put(entity.getUUID(), entity.level().getGameTime() + JUDGED_TICKS);
        }
    }

    public static void onDeath(LivingEntity entity) {
        JUDGED_UNTIL.remove(entity.getUUID());
        DODGE_READY_AT.remove(entity.getUUID());
    }

    public static void onLogout(ServerPlayer player) {
        // Only judgement is dropped; the dodge cooldown survives a logout.
        JUDGED_UNTIL.remove(player.getUUID());
    }

    public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        for (Corridor corridor : CORRIDORS) {
            if (corridor.level() == level && corridor.until() > now
                    && corridor.center().distSqr(pos) <= CORRIDOR_RADIUS * CORRIDOR_RADIUS) {
                return true;
            }
        }
        return false;
    }

    public static void tick(MinecraftServer server) {
        // Each corridor expires by its own level's clock, while judgement deadlines are pruned by
        // overworld time.
        CORRIDORS.removeIf(corridor -> corridor.until() <= corridor.level().getGameTime());
        long now = server.overworld().getGameTime();
        JUDGED_UNTIL.values().removeIf(until -> until <= now);
    }
}
