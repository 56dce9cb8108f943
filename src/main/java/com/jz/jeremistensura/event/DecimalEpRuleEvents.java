/*
 * Corrects the base max EP that players gain from kills, and hands player death and respawn to
 * DecimalEpRuleManager. A HIGHEST-priority death handler snapshots the killer's base EP and
 * recorded addon payouts, keyed by victim UUID. A LOWEST-priority handler runs after other
 * listeners have granted EP. It takes that snapshot back out, isolates the native gain and, when a
 * gain override applies, rewrites base EP to a corrected target. Player deaths use the same
 * before/after pattern: base EP is captured at death and corrected at respawn.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.rule.DecimalEpRuleManager;
import com.jz.jeremistensura.rule.EpDecimalMath;
import com.jz.jeremistensura.scenario.EpRewardMath;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DecimalEpRuleEvents {
    private record KillEpCapture(UUID killer, double beforeBaseEp, double recordedAddonPayouts) {
    }

    /**
     * Holds snapshots between the two death handlers, keyed by victim UUID. Entries are taken out
     * by applyKillEpCorrection, which also receives cancelled events.
     */
    private static final Map<UUID, KillEpCapture> KILL_EP_CAPTURES = new HashMap<>();

    private DecimalEpRuleEvents() {
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        DecimalEpRuleManager.markSpawnerSpawn(event.getEntity(), event.getSpawnType());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureKillEpBefore(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;
        ServerPlayer killer = responsiblePlayer(event);
        if (killer == null || killer == victim || killer.getServer() == null) return;

        try {
            // Negative readings are clamped to 0 so the later comparison never starts below zero.
            // Any exception from the energy or reward helpers simply leaves no snapshot.
            double before = Math.max(0.0D, EnergyHelper.getBaseMaxEP(killer));
            KILL_EP_CAPTURES.put(victim.getUUID(),
                    new KillEpCapture(killer.getUUID(), before, ScenarioStatRewardHelper.recordedPayouts(killer)));
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void applyKillEpCorrection(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;
        // Removed before the cancellation check so that a cancelled death does not leave a stale
        // entry behind.
        KillEpCapture capture = KILL_EP_CAPTURES.remove(victim.getUUID());
        if (capture == null || event.isCanceled()) return;
        MinecraftServer server = victim.level().getServer();
        if (server == null) return;
        // The killer is looked up again by UUID. If they are no longer on the player list, no
        // correction is made.
        ServerPlayer killer = server.getPlayerList().getPlayer(capture.killer());
        if (killer == null) return;

        try {
            double after = Math.max(0.0D, EnergyHelper.getBaseMaxEP(killer));
            if (after <= capture.beforeBaseEp()) return;
            // Addon payouts made during this death: 5 recorded before and 12 after gives 7.
            // Clamped at 0 in case the counter went down.
            double addonPayouts = Math.max(0.0D, ScenarioStatRewardHelper.recordedPayouts(killer) - capture.recordedAddonPayouts());
            double nativeEarned = EpRewardMath.nativeAward(capture.beforeBaseEp(), after, addonPayouts);
            if (nativeEarned <= 0.0D) return;

            if (DecimalEpRuleManager.hasGainOverride(killer, victim)) {
                double correction = DecimalEpRuleManager.gainCorrection(victim, killer);
                double correctedNative = EpDecimalMath.correctObservedGainTarget(0.0D, nativeEarned, correction);
                // The target leaves the addon share untouched and replaces only the native share.
                // For example, before 100, addon 7 and corrected native 15 give 125.
                double target = capture.beforeBaseEp() + addonPayouts + correctedNative;
                if (!Double.isFinite(target)) return;
                // Writes only if the target differs by more than 1e-6, avoiding a redundant set
                // caused by floating-point noise.
                if (Math.abs(target - after) > 1.0E-6D) {
                    EnergyHelper.setBaseMaxEP(killer, target);
                }
                nativeEarned = correctedNative;
            }
            // The bonus passed on is the corrected native amount when an override applied,
            // otherwise the raw native award.
            ScenarioStatRewardHelper.addNativeKillBonus(killer, nativeEarned);
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DecimalEpRuleManager.captureDeathBaseEp(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DecimalEpRuleManager.applyDeathPenaltyCorrection(player);
        }
    }

    private static ServerPlayer responsiblePlayer(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player) return player;
        // Falls back to the victim's kill credit when the damage source entity is not a player.
        net.minecraft.world.entity.LivingEntity credit = event.getEntity().getKillCredit();
        return credit instanceof ServerPlayer player ? player : null;
    }
}
