/*
 * Applies permanent stat rewards by raising a player's maximum EP, magicule or aura and marking
 * the player's existence storage dirty. Each apply re-reads the stored value and treats the reward
 * as applied only if it reached the expected total within a 0.01 tolerance. EP gains actually
 * measured are summed per player in an in-memory map, which is emptied whenever a player from a
 * different server instance is seen. The uncapped EP paths scale the base amount by
 * earnedBonusRate through EpRewardMath, while the capped world-scenario path adds the amount
 * unchanged.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.SalesmanManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.story.StoryEffectManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ScenarioStatRewardHelper {
    private ScenarioStatRewardHelper() {}

    /**
     * Allows small floating-point drift when comparing the re-read maximum with the expected
     * total.
     */
    private static final double VERIFY_EPSILON = 0.01D;
    private static MinecraftServer payoutServer;
    /**
     * Shared static state, not persisted, keyed by player UUID and valid only for the server held
     * in payoutServer.
     */
    private static final Map<UUID, Double> RECORDED_PAYOUTS = new HashMap<>();

    private static void bindServer(ServerPlayer player) {
        MinecraftServer current = player.getServer();
        // Compares server instances by reference, so any different server clears all recorded
        // totals.
        if (payoutServer != current) {
            payoutServer = current;
            RECORDED_PAYOUTS.clear();
        }
    }

    /**
     * Total EP gain recorded for this player on the current server, or 0 when nothing was recorded
     * or the player is null.
     */
    public static double recordedPayouts(ServerPlayer player) {
        if (player == null) return 0D;
        bindServer(player);
        return RECORDED_PAYOUTS.getOrDefault(player.getUUID(), 0D);
    }

    private static void recordPayout(ServerPlayer player, double amount) {
        // Non-finite or non-positive gains are dropped, so the totals only grow.
        if (!Double.isFinite(amount) || amount <= 0D) return;
        bindServer(player);
        RECORDED_PAYOUTS.merge(player.getUUID(), amount, Double::sum);
    }

    public static double earnedBonusRate(ServerPlayer player) {
        if (player == null) return 0D;
        double bonus = Math.max(0D, StoryEffectManager.epGainBonus(player))
                + Math.max(0D, NebulaManager.epGainBonus(player))
                // The Salesman bonus counts at half.
                + Math.max(0D, SalesmanManager.epGainBonus(player)) * 0.5D;
        // Regression count is clamped to 0-100 at 0.005 each: 40 regressions add 0.2 and the most
        // is 0.5. With Story 0.2, Nebula 0.1 and Salesman 0.4 (counted as 0.2), plus Dawn
        // authority 0.5, the rate is 1.2.
        bonus += Math.min(100, Math.max(0, RegressorSkill.getRegressionCount(player))) * 0.005D;
        if (DawnOfCreationManager.hasAuthority(player)) bonus += 0.5D;
        return Double.isFinite(bonus) ? Math.max(0D, bonus) : 0D;
    }

    // Grants only the earned-bonus portion on top of an already granted base EP amount.
    public static void addNativeKillBonus(ServerPlayer player, double earnedBaseEp) {
        if (player == null || !Double.isFinite(earnedBaseEp) || earnedBaseEp <= 0D) return;
        // Only the part above the base counts as bonus; a zero rate or a non-positive difference
        // returns without changing EP.
        double bonus = EpRewardMath.rewardedAmount(earnedBaseEp, earnedBonusRate(player)) - earnedBaseEp;
        if (!Double.isFinite(bonus) || bonus <= 0D) return;
        double before = EnergyHelper.getBaseMaxEP(player);
        // Skips the grant if the new total would overflow to infinity.
        if (!Double.isFinite(before) || !Double.isFinite(before + bonus)) return;
        EnergyHelper.increaseMaxEP(player, bonus);
        TensuraStorages.getExistenceFrom(player).markDirty();
        double after = EnergyHelper.getBaseMaxEP(player);
        // Records the measured increase rather than the requested bonus.
        if (Double.isFinite(after) && after > before) recordPayout(player, after - before);
    }

    public static boolean addExistencePoints(ServerPlayer player, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0D) return false;

        double before = EnergyHelper.getBaseMaxEP(player);
        // The bonus rate is applied here, so total already includes the earned bonus on top of
        // amount.
        double total = EpRewardMath.rewardedAmount(amount, earnedBonusRate(player));
        if (!Double.isFinite(before) || total <= 0D || !Double.isFinite(before + total)) return false;
        double expected = before + total;

        try {
            EnergyHelper.increaseMaxEP(player, total);
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("Couldn't apply the permanent EP reward. Please report this.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // With before 100 and total 50, expected is 150; a re-read of 149.995 still passes because
        // of the 0.01 tolerance.
        boolean applied = EnergyHelper.getBaseMaxEP(player) + VERIFY_EPSILON >= expected;
        if (applied) {
            recordPayout(player, EnergyHelper.getBaseMaxEP(player) - before);
        } else {
            player.sendSystemMessage(Component.literal("Couldn't verify the permanent EP reward. Please report this.")
                    .withStyle(ChatFormatting.RED));
        }
        return applied;
    }

    /** Applies the cosmic awakening scenario multiplier before EP-gain modifiers. */
    public static boolean addScenarioExistencePoints(ServerPlayer player, double amount) {
        // Scales by the cosmic multiplier first, then addExistencePoints adds the earned bonus on
        // top, so both stack; a non-finite product returns false.
        if (player == null || !Double.isFinite(amount) || amount <= 0D) return false;
        double scaled = amount * CosmicAwakeningManager.scenarioEpMultiplier(player);
        return Double.isFinite(scaled) && addExistencePoints(player, scaled);
    }

    public static boolean addCappedWorldScenarioExistencePoints(ServerPlayer player, double amount) {
        // Adds the amount unchanged, with no bonus rate or multiplier, which keeps world-scenario
        // EP at the capped value worked out by the caller.
        if (player == null || !Double.isFinite(amount) || amount <= 0D) return false;
        double before = EnergyHelper.getBaseMaxEP(player);
        if (!Double.isFinite(before) || !Double.isFinite(before + amount)) return false;
        try {
            EnergyHelper.increaseMaxEP(player, amount);
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("Couldn't apply capped World Scenario EP. Please report this.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        double after = EnergyHelper.getBaseMaxEP(player);
        // A failed check returns false without messaging the player, unlike addExistencePoints.
        boolean applied = Double.isFinite(after) && after + VERIFY_EPSILON >= before + amount;
        if (applied) recordPayout(player, Math.max(0D, after - before));
        return applied;
    }

    public static boolean addToMaximum(ServerPlayer player, String stat, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0D) return false;
        // Only "magicule" or "aura" are accepted, in any case; a null or other stat returns false.
        String normalized = stat == null ? "" : stat.toLowerCase(Locale.ROOT);
        if (!normalized.equals("magicule") && !normalized.equals("aura")) return false;

        double before = normalized.equals("magicule")
                ? EnergyHelper.getBaseMaxMagicule(player)
                : EnergyHelper.getBaseMaxAura(player);
        // Sets the maximum to the base plus the amount instead of incrementing it, and, unlike the
        // EP paths, records no payout.
        double expected = before + amount;
        try {
            if (normalized.equals("magicule")) {
                EnergyHelper.setMaxMagicule(player, expected);
            } else {
                EnergyHelper.setMaxAura(player, expected);
            }
            TensuraStorages.getExistenceFrom(player).markDirty();
        } catch (RuntimeException exception) {
            player.sendSystemMessage(Component.literal("The scenario could not apply its " + normalized
                    + " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
            return false;
        }

        double after = normalized.equals("magicule")
                ? EnergyHelper.getBaseMaxMagicule(player)
                : EnergyHelper.getBaseMaxAura(player);
        boolean applied = after + VERIFY_EPSILON >= expected;
        if (!applied) {
            player.sendSystemMessage(Component.literal("The scenario could not verify its " + normalized
                    + " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
        }
        return applied;
    }
}
