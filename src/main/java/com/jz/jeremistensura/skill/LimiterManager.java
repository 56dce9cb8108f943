/*
 * Caps outgoing damage per attacker with a fixed window that opens at the attacker's first counted
 * hit and lasts 20 ticks, tracked in a static map keyed by UUID. outgoingDamage returns the part
 * of each amount still under the cap and adds it to the window's total.
 */
package com.jz.jeremistensura.skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/** One attacker deals at most 10,000 damage per 20-tick window; the rest is cut off. */
public final class LimiterManager {
    private static final float LIMIT_PER_WINDOW = 10_000.0F;
    private static final long WINDOW_TICKS = 20L;
    private static final Map<UUID, Window> WINDOWS = new HashMap<>();

    private static final class Window {
        long start;
        float dealt;
    }

    private LimiterManager() {
    }

    public static float outgoingDamage(DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        // Zero, negative and NaN amounts pass through unchanged.
        if (attacker == null || !(amount > 0.0F)) {
            return amount;
        }
        long now = attacker.level().getGameTime();
        // Stale windows of every attacker are dropped on each call, as are windows whose start
        // lies ahead of the current clock.
        WINDOWS.values().removeIf(w -> now - w.start >= WINDOW_TICKS || now < w.start);
        Window window = WINDOWS.computeIfAbsent(attacker.getUUID(), id -> new Window());
        if (now - window.start >= WINDOW_TICKS || now < window.start) {
            window.start = now;
            window.dealt = 0.0F;
        }
        // With 9,500 already dealt, a 1,000 hit is cut to 500 and any later hit in the same window
        // to 0.
        float allowed = Math.max(0.0F, Math.min(amount, LIMIT_PER_WINDOW - window.dealt));
        window.dealt += allowed;
        return allowed;
    }

    public static void onCharacterReset(ServerPlayer player) {
        WINDOWS.remove(player.getUUID());
    }
}
