/*
 * Records, per player UUID, the game time of the last hit a player took from another living
 * entity. requireCancelReady allows a cancel only once CALM_TICKS have passed since that hit, and
 * otherwise tells the player how long remains.
 */
package com.jz.jeremistensura.scenario;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** A player may leave a scenario only after two minutes without being attacked. */
public final class ScenarioCancellationManager {
    /**
     * 2400 ticks at 20 per second is two minutes.
     */
    private static final long CALM_TICKS = 2400L;
    private static final Map<UUID, Long> LAST_ATTACKED = new HashMap<>();

    private ScenarioCancellationManager() {}

    /** Records hits on players by any other living attacker. */
    public static void recordAttack(LivingEntity victim, Entity attacker, float amount) {
        if (victim instanceof ServerPlayer player && attacker instanceof LivingEntity && attacker != victim && amount > 0.0F) {
            LAST_ATTACKED.put(player.getUUID(), player.level().getGameTime());
        }
    }

    public static boolean requireCancelReady(ServerPlayer player) {
        Long last = LAST_ATTACKED.get(player.getUUID());
        long now = player.level().getGameTime();
        // No record, or a clock that reads earlier than the stored hit, counts as calm.
        if (last == null || now < last || now - last >= CALM_TICKS) return true;
        // Rounds the remaining ticks up to whole seconds: 1000 ticks after a hit, 1400 remain and
        // show as 70; 10 remaining ticks still show as 1, never 0.
        long seconds = (CALM_TICKS - (now - last) + 19L) / 20L;
        player.sendSystemMessage(Component.literal("You were attacked recently. You can cancel after " + seconds
                + " more seconds without being attacked.").withStyle(ChatFormatting.RED));
        return false;
    }
}
