/*
 * Keeps a per-player probability budget. authorize adds each intervention cost to a spending
 * window that resets after 1,200 ticks and compares the total with a permitted amount: allowance
 * divided by factors for scenario grade and caster-to-target EP ratio. Overspend becomes debt in
 * PlayerStoryData, and stage maps that debt to 0–4, with stage 4 denying authorize outright. tick
 * runs every 20 ticks: it applies stage penalties, seals random skills through persistent-data
 * locks read by isSkillLocked, and pays debt down. recordCombatInterference feeds lopsided fights
 * into authorize, and active boss players are exempt.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.scenario.PlayerBossScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class ProbabilityLawManager {
    private static final String DEBT = "ProbabilityViolationDebt";
    private static final String WINDOW = "JeremisProbabilityInterventionWindow";
    private static final String LOCKS = "JeremisProbabilityTemporarySkillLocks";
    /**
     * Length of the spending window in ticks; spending older than this is forgotten when the
     * window restarts.
     */
    private static final long WINDOW_TICKS = 1_200L;

    private ProbabilityLawManager() {
    }

    private static long gameTime(ServerPlayer player) {
        // Prefers overworld time, so window and lock timestamps agree across dimensions.
        return player.getServer() == null ? player.level().getGameTime() : player.getServer().overworld().getGameTime();
    }

    private static int scenarioLevel(ServerPlayer player, ServerPlayer target) {
        // Uses the target's scenario when a target is given; callers below treat a negative level
        // as unconstrained.
        ServerPlayer focus = target == null ? player : target;
        if (WorldScenarioManager.isActiveParticipant(focus)) {
            return WorldScenarioManager.currentDifficultyLevel(focus.getServer());
        }
        return ScenarioManager.activeDifficultyLevel(focus);
    }

    private static double scenarioRecommendedEp(int level) {
        // Negative levels and levels above 8 both fall to the default.
        return switch (level) {
            case 0 -> 25_000.0D;
            case 1 -> 75_000.0D;
            case 2 -> 150_000.0D;
            case 3 -> 300_000.0D;
            case 4 -> 750_000.0D;
            case 5 -> 1_500_000.0D;
            case 6 -> 3_000_000.0D;
            case 7 -> 7_500_000.0D;
            case 8 -> 25_000_000.0D;
            default -> 75_000_000.0D;
        };
    }

    public static double allowance(ServerPlayer player) {
        if (player == null) return 0.0D;
        int level = scenarioLevel(player, null);
        boolean constrained = level >= 0;
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        // EP and constellation probability add square-root bonuses, each with its own cap, and
        // unconstrained players get a multiplier of 8 instead of 2: 1,000,000 max EP adds 1,000 ×
        // 2 = 2,000 inside a scenario.
        double allowed = (constrained ? StoryConfig.scenarioProbabilityAllowance() : StoryConfig.freeProbabilityAllowance())
                + Math.min(200_000.0D, Math.sqrt(ep) * (constrained ? 2.0D : 8.0D))
                + Math.min(250_000.0D, Math.sqrt(Math.max(0.0D, ConstellationData.probability(player))) * 10.0D);

        PlayerStoryData data = PlayerStoryData.get(player);
        for (ResourceLocation id : data.awakenedGiantStories()) {
            // Each awakened giant adds 100,000 scaled by the player's share fraction and authority
            // power: a 50% share with power 0.5 adds 100,000 × 0.5 × 1.5 = 75,000.
            double share = GiantStoryChronicle.get(player.getServer()).share(player, id);
            allowed += 100_000.0D * (share / 100.0D) * (1.0D + data.authorityGrade(id).power());
        }
        // Floored at 1, so the division in authorize never divides by zero.
        return Math.max(1.0D, allowed);
    }

    public static boolean authorize(ServerPlayer player, double cost) {
        return authorize(player, null, cost);
    }

    public static boolean authorize(ServerPlayer player, ServerPlayer target, double cost) {
        // A null player, a disabled law or an active boss is approved without any charge.
        if (player == null || !StoryConfig.probabilityLawEnabled() || PlayerBossScenarioManager.isActiveBoss(player)) return true;
        // NaN, infinite or negative costs are refused.
        if (!Double.isFinite(cost) || cost < 0.0D) return false;
        if (stage(player) >= 4) {
            player.displayClientMessage(Component.literal("[Star Stream] Probability Catastrophe: intervention denied.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }

        int level = scenarioLevel(player, target);
        double casterEp = Math.max(1.0D, EnergyHelper.getMaxEP(player));
        double targetEp = target == null ? scenarioRecommendedEp(level) : Math.max(1.0D, EnergyHelper.getMaxEP(target));
        // Lower levels shrink the budget: level 7 gives 1.0, level 3 gives 1.55^4 ≈ 5.77, level 0
        // gives about 21.5 clamped to 12, and level 10 gives 0.27 raised to 0.4.
        double gradeFactor = level < 0 ? 1.0D : Math.max(0.4D, Math.min(12.0D, Math.pow(1.55D, 7 - level)));
        // A caster with 100 times the target's EP reaches the cap of 10.
        double epFactor = Math.max(1.0D, Math.min(10.0D, Math.sqrt(casterEp / Math.max(1.0D, targetEp))));
        double permitted = Math.max(1.0D, allowance(player) / (gradeFactor * epFactor));

        CompoundTag window = player.getPersistentData().getCompound(WINDOW);
        long now = gameTime(player);
        long since = window.getLong("Started");
        // A missing start, a clock that ran backwards, or an elapsed window all start a fresh
        // window with nothing spent.
        if (!window.contains("Started") || now < since || now - since >= WINDOW_TICKS) {
            window = new CompoundTag();
            window.putLong("Started", now);
        }
        double total = Math.max(0.0D, window.getDouble("Spent")) + cost;
        // The stored sum is capped at 1e15, while the uncapped total is used below.
        window.putDouble("Spent", Math.min(1.0E15D, total));
        player.getPersistentData().put(WINDOW, window);

        // Part of this cost that pushes the window's spending past the permitted budget
        double overflow = Math.max(0.0D, total - permitted) - Math.max(0.0D, total - cost - permitted);
        // Example with permitted 100: spent 80 plus cost 50 overflows by 30; a further 50 then
        // overflows by 80 − 30 = 50, so earlier overspend is never charged twice.
        if (overflow <= 0.0D) return true;

        double impact = Math.min(10.0D, gradeFactor * Math.sqrt(epFactor));
        // Debt grows from 1 to 250 per call: overflow 30, permitted 100 and impact 2 give 0.3 × 35
        // × 2 = 21.
        double increment = Math.max(1.0D, Math.min(250.0D, overflow / permitted * 35.0D * impact));
        PlayerStoryData data = PlayerStoryData.get(player);
        // Total debt is capped at 1,000.
        data.setDoubleCounter(DEBT, Math.min(1_000.0D, data.doubleCounter(DEBT) + increment));
        data.save();
        player.displayClientMessage(Component.literal("[Star Stream] Probability violation! Stage " + stage(player) + "/4")
                .withStyle(ChatFormatting.AQUA), true);
        // Overspending is still approved; only the debt rises.
        return true;
    }

    public static int stage(ServerPlayer player) {
        if (player == null || PlayerBossScenarioManager.isActiveBoss(player)) return 0;
        double debt = PlayerStoryData.get(player).doubleCounter(DEBT);
        // Debt thresholds 5, 40, 100 and 180 mark stages 1 to 4.
        return debt >= 180.0D ? 4 : debt >= 100.0D ? 3 : debt >= 40.0D ? 2 : debt >= 5.0D ? 1 : 0;
    }

    public static boolean isSkillLocked(ServerPlayer player, ResourceLocation skillId, int heldTicks) {
        if (player == null || skillId == null || !StoryConfig.probabilityLawEnabled() || PlayerBossScenarioManager.isActiveBoss(player)) return false;
        CompoundTag locks = player.getPersistentData().getCompound(LOCKS);
        long expires = locks.getLong(skillId.toString());
        // A missing key reads as 0, so a skill with no lock is never treated as sealed.
        if (expires <= gameTime(player)) return false;
        // Warns only on the first held tick, and rounds the remainder up to whole seconds: 21
        // ticks left shows 2s.
        if (heldTicks == 0) {
            player.displayClientMessage(Component.literal("Probability backlash: " + skillId.getPath() + " is sealed for "
                    + Math.max(1L, (expires - gameTime(player) + 19L) / 20L) + "s.").withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    private static void lockRandomSkills(ServerPlayer player, int count, long now) {
        List<ResourceLocation> learned = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkillId() != null) learned.add(instance.getSkillId());
        }
        if (learned.isEmpty()) return;
        Collections.shuffle(learned);
        CompoundTag locks = player.getPersistentData().getCompound(LOCKS);
        // Seals up to count distinct learned skills for 200 ticks; sealing an already sealed skill
        // resets its expiry.
        for (int i = 0; i < Math.min(count, learned.size()); i++) locks.putLong(learned.get(i).toString(), now + 200L);
        player.getPersistentData().put(LOCKS, locks);
    }

    private static void expireLocks(ServerPlayer player, long now) {
        CompoundTag locks = player.getPersistentData().getCompound(LOCKS);
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String key : new ArrayList<>(locks.getAllKeys())) {
            if (locks.getLong(key) <= now) locks.remove(key);
        }
        // An empty lock set is removed from persistent data instead of being stored.
        if (locks.isEmpty()) player.getPersistentData().remove(LOCKS);
        else player.getPersistentData().put(LOCKS, locks);
    }

    public static void recordCombatInterference(ServerPlayer attacker, ServerPlayer target, float damage) {
        if (attacker == null || target == null || attacker == target || damage <= 0.0F || !StoryConfig.probabilityLawEnabled()
                || PlayerBossScenarioManager.isActiveBoss(attacker)) return;
        if (!CosmicAwakeningManager.isAwakened(attacker)) return;

        int grade = scenarioLevel(attacker, target);
        if (grade < 0) return;
        double attackerEp = Math.max(1.0D, EnergyHelper.getMaxEP(attacker));
        double opponentEp = Math.max(1.0D, EnergyHelper.getMaxEP(target));
        // Only strongly one-sided hits count: at least 8 times the opponent's EP and 3 times the
        // EP recommended for the grade.
        if (attackerEp < opponentEp * 8.0D || attackerEp < scenarioRecommendedEp(grade) * 3.0D) return;

        long now = gameTime(attacker);
        long previous = attacker.getPersistentData().getLong("JeremisProbabilityLastCombatInterference");
        // At most one charge every 40 ticks per attacker.
        if (previous > 0L && now >= previous && now - previous < 40L) return;
        attacker.getPersistentData().putLong("JeremisProbabilityLastCombatInterference", now);
        // Turns damage into a cost between 1,000 and 1e9: 5 damage becomes 2,500.
        double disturbance = Math.min(1.0E9D, Math.max(1_000.0D, damage * 500.0D));
        authorize(attacker, target, disturbance);
    }

    public static void tick(ServerPlayer player) {
        if (player == null || player.tickCount % 20 != 0) return;
        long now = gameTime(player);
        // Locks expire here even when the law is off or the player is a boss.
        expireLocks(player, now);
        if (!StoryConfig.probabilityLawEnabled() || PlayerBossScenarioManager.isActiveBoss(player)) return;

        PlayerStoryData data = PlayerStoryData.get(player);
        double debt = data.doubleCounter(DEBT);
        if (debt <= 0.0D) return;
        int level = stage(player);
        // tick passes the earlier gate only on multiples of 20, so this fires on every other run.
        if (level >= 1 && player.tickCount % 40 == 0) {
            player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D,
                    player.getZ(), level * 6, 0.6D, 0.8D, 0.6D, 0.03D);
        }
        // The 35-tick effect is renewed every 20 ticks, so weakness stays on while the stage
        // holds.
        if (level >= 2) player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35, 2, false, false, true));
        if (level == 3) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            // Stage 3 drains 5% of maximum magicule per run; stage 4 drains spiritual health
            // instead.
            existence.setMagicule(Math.max(0.0D, existence.getMagicule() - Math.max(0.0D, EnergyHelper.getMaxMagicule(player)) * 0.05D));
            existence.markDirty();
        } else if (level >= 4) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double maximum = Math.max(0.0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            existence.setSpiritualHealth(Math.max(0.0D, existence.getSpiritualHealth() - maximum * 0.05D));
            existence.markDirty();
        }
        // Reseals 5 or 10 random skills every 40 ticks, each lock lasting 200 ticks.
        if (level >= 3 && player.tickCount % 40 == 0) lockRandomSkills(player, level == 3 ? 5 : 10, now);
        // The configured recovery is subtracted once per run, every 20 ticks, and debt never drops
        // below zero.
        double recovered = Math.max(0.0D, debt - StoryConfig.probabilityDebtRecovery());
        data.setDoubleCounter(DEBT, recovered);
        data.save();
    }
}
