/*
 * Decides which damage and kills may count toward Stories. validDamage and validDamageTaken are
 * stateless checks on who hit whom and on the damage message id. validKill also records every kill
 * it accepts in one of two static maps keyed by the killer's UUID, so each call both tests and
 * uses up a slot. Kills of one entity type form a sliding window of game times, and kills of
 * another player keep one timestamp per victim.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Keeps farmed damage and kills out of Stories: self-harm, environmental damage, AI-less mobs and
 * armor stands never count; at most KILLS_PER_WINDOW kills of one entity type count per minute,
 * and the same player counts as a kill at most once per PLAYER_KILL_COOLDOWN.
 */
public final class StoryAntiFarm {
    /**
     * Damage message ids that never count in either direction; the id passed in is matched
     * exactly.
     */
    private static final Set<String> ENVIRONMENT = Set.of("outOfWorld", "genericKill", "starve", "fall", "inWall", "cramming", "drown");
    private static final ResourceLocation ARMOR_STAND = ResourceLocation.withDefaultNamespace("armor_stand");
    private static final int KILLS_PER_WINDOW = 20;
    /**
     * Measured in game ticks; at 20 ticks per second, 1200 ticks is one minute.
     */
    private static final long KILL_WINDOW = 1200L;
    /**
     * 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private static final long PLAYER_KILL_COOLDOWN = 6000L;
    /**
     * Killer UUID to victim entity type to the game times of accepted kills, oldest first.
     */
    private static final Map<UUID, Map<ResourceLocation, Deque<Long>>> RECENT_KILLS = new HashMap<>();
    /**
     * Killer UUID to victim player UUID to the game time of the last accepted kill of that player.
     */
    private static final Map<UUID, Map<UUID, Long>> RECENT_PLAYER_KILLS = new HashMap<>();

    private StoryAntiFarm() {}

    public static boolean validDamage(ServerPlayer attacker, LivingEntity target, String damageMsgId) {
        return attacker != null && target != null && target != attacker && !ENVIRONMENT.contains(damageMsgId) && !farmed(target);
    }

    public static boolean validDamageTaken(ServerPlayer player, Entity source, String damageMsgId) {
        // There is no farmed check on the source, and a null source passes because only identity
        // with the player is rejected.
        return player != null && source != player && !ENVIRONMENT.contains(damageMsgId);
    }

    public static boolean validKill(ServerPlayer player, LivingEntity victim) {
        // Nothing is recorded for a kill rejected here, so it uses up no window slot.
        if (player == null || victim == null || victim == player || farmed(victim)) return false;
        long now = player.level().getGameTime();
        // Player victims skip the per-type cap and use the cooldown instead.
        if (victim instanceof ServerPlayer) {
            Map<UUID, Long> kills = RECENT_PLAYER_KILLS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
            Long last = kills.get(victim.getUUID());
            // With last at 1000, a kill at 6999 gives 5999 < 6000 and is refused, and one at 7000
            // counts; a stored time later than now does not block. A refused kill keeps the old
            // time.
            if (last != null && now >= last && now - last < PLAYER_KILL_COOLDOWN) return false;
            kills.put(victim.getUUID(), now);
            return true;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        Deque<Long> times = RECENT_KILLS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .computeIfAbsent(type, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && (now - times.peekFirst() >= KILL_WINDOW || now < times.peekFirst())) times.pollFirst();
        // The 21st kill inside the window is refused and not recorded, so refused kills do not
        // extend the block.
        if (times.size() >= KILLS_PER_WINDOW) return false;
        times.addLast(now);
        return true;
    }

    /**
     * Mobs with AI turned off and anything registered as an armor stand, whatever its class.
     */
    private static boolean farmed(LivingEntity entity) {
        return (entity instanceof Mob mob && mob.isNoAi()) || ARMOR_STAND.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }
}
