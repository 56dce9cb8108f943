/*
 * Runs player-versus-player "boss" encounters in which one player is the target and the other
 * eligible players each get an elimination scenario aimed at that player. Every challenger's
 * scenario shares one random encounter UUID, stored in its channelRun field, and targets the
 * boss's UUID string. After at least one scenario starts, the boss's persistent data gets a marker
 * holding that UUID and an expiry in overworld game time. isActiveBoss, cancel and onBossDeath
 * pair the marker with the matching live scenarios of online players. reward later pays each
 * challenger's EP and coins.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryRegistry;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerBossScenarioManager {
    /**
     * Persistent-data key for the boss marker, a compound holding "Encounter" (UUID) and "Expires"
     * (overworld game time); start writes it, while cancel and onBossDeath remove it.
     */
    private static final String ACTIVE = "JeremisPlayerScenarioBoss";
    private PlayerBossScenarioManager() {}

    public record BossReward(String type, String value, int count) {
        public BossReward(String type, String value, int count) {
            // A null type or value becomes "", and the type is lowercased, so "EP" is accepted as
            // "ep"; an empty type falls through to the default branch and throws.
            type = type == null ? "" : type.toLowerCase(Locale.ROOT); value = value == null ? "" : value;
            // The count range is checked before the type, so every reward, not only items, must
            // pass it.
            if (count < 1 || count > 2304) throw new IllegalArgumentException("Item count must be 1-2304.");
            switch (type) {
                // The range IllegalArgumentException thrown inside the try is not caught by the
                // NumberFormatException handler: "0" reports the range message, while "1.5" or
                // "abc" reports "Invalid numeric reward".
                case "ep", "coins", "favor" -> { try { long amount = Long.parseLong(value); if (amount <= 0 || amount > 1_000_000_000L) throw new IllegalArgumentException("Reward amount must be between 1 and 1,000,000,000."); } catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid numeric reward: " + value); } }
                // Skill, story and item values must parse as resource locations and exist in their
                // registries; a malformed id makes tryParse return null and is rejected the same
                // way.
                case "skill" -> { ResourceLocation id = ResourceLocation.tryParse(value); if (id == null || SkillAPI.getSkillRegistry().get(id) == null) throw new IllegalArgumentException("Unknown skill: " + value); }
                case "story" -> { ResourceLocation id = ResourceLocation.tryParse(value); if (id == null || StoryRegistry.get(id).isEmpty()) throw new IllegalArgumentException("Unknown Story: " + value); }
                case "item" -> { ResourceLocation id = ResourceLocation.tryParse(value); if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item: " + value); }
                default -> throw new IllegalArgumentException("Reward type must be ep, coins, favor, item, skill, or story.");
            }
            // Non-item types need count 1, so a caller building an EP reward must pass 1
            // explicitly.
            if (!type.equals("item") && count != 1) throw new IllegalArgumentException("Only item rewards accept a count.");
            this.type=type; this.value=value; this.count=count;
        }
    }

    /**
     * True only when the marker exists, has not expired, and some online player holds an ACTIVE
     * player_boss scenario with the same encounter UUID that targets this player; an expired
     * marker is left in place, only ignored.
     */
    public static boolean isActiveBoss(ServerPlayer player) {
        if (player == null || player.getServer() == null) return false;
        CompoundTag boss = player.getPersistentData().getCompound(ACTIVE);
        long now = player.getServer().overworld().getGameTime();
        // getCompound yields an empty tag when the key is missing, so hasUUID fails; an expiry
        // equal to the current tick already counts as expired.
        if (!boss.hasUUID("Encounter") || boss.getLong("Expires") <= now) return false;
        UUID encounter = boss.getUUID("Encounter");
        for (ServerPlayer candidate : player.getServer().getPlayerList().getPlayers())
            for (Scenario scenario : ScenarioManager.scenarios(candidate))
                if (scenario.status == Scenario.Status.ACTIVE && "player_boss".equals(scenario.objective)
                        && encounter.equals(scenario.channelRun) && player.getUUID().toString().equals(scenario.target)) return true;
        return false;
    }

    public static int start(ServerPlayer boss, Collection<ServerPlayer> targets, String rawGrade, int durationMinutes) { return start(boss, targets, rawGrade, durationMinutes, null); }
    /**
     * Returns how many challengers' scenarios actually started; any failed precondition, an
     * unknown grade name (matched case-insensitively) or an already active boss yields 0.
     */
    public static int start(ServerPlayer boss, Collection<ServerPlayer> targets, String rawGrade, int durationMinutes, BossReward customReward) {
        if (boss == null || boss.getServer() == null || targets == null || !ScenarioRules.enabled(boss) || !FeatureConfig.personalScenariosEnabled()) return 0;
        Scenario.Difficulty grade;
        try { grade = Scenario.Difficulty.valueOf(rawGrade.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { return 0; }
        if (isActiveBoss(boss)) { boss.sendSystemMessage(Component.literal("You are already assigned as an active scenario boss.").withStyle(ChatFormatting.RED)); return 0; }
        List<ServerPlayer> players = new ArrayList<>();
        // Challengers must be other players, not in creative or spectator, in the boss's level,
        // with an active paid service and a free scenario slot; duplicates in the collection are
        // kept once.
        for (ServerPlayer target : targets)
            if (target != null && target != boss && !target.isCreative() && !target.isSpectator()
                    && target.level() == boss.level() && PaidServiceManager.isActive(target)
                    && ScenarioManager.activeCount(target) < ScenarioManager.activeLimit(target)
                    && !players.contains(target)) players.add(target);
        if (players.isEmpty()) return 0;
        UUID encounter = UUID.randomUUID();
        // Durations below 1 minute become 1, at 1200 ticks per minute: 10 minutes gives now +
        // 12000.
        long expires = boss.getServer().overworld().getGameTime() + Math.max(1, durationMinutes) * 1200L;
        double cap = WorldScenarioRewardConfig.playerEpCap(grade.name());
        // The grade's pool is split evenly and then capped per player: a pool of 1000 over 4
        // challengers is 250, cut to 200 by a cap of 200; a negative result becomes 0.
        double share = WorldScenarioRewardConfig.rewardPool(grade.name()) / players.size();
        double reward = Math.max(0, Math.min(cap, share));
        int started = 0;
        for (ServerPlayer participant : players) {
            Scenario scenario = new Scenario();
            scenario.difficulty = grade; scenario.type = Scenario.Type.ELIMINATION; scenario.objective = "player_boss";
            scenario.target = boss.getUUID().toString(); scenario.amount = 1; scenario.channelRun = encounter;
            scenario.channelParticipantCount = players.size();
            scenario.customName = "Defeat " + boss.getGameProfile().getName();
            scenario.customTitle = "Player Boss: " + boss.getGameProfile().getName();
            scenario.hostingCustom = true; scenario.allowPrivilegedCustomCommands = false;
            scenario.rewardType = Scenario.RewardType.EP; scenario.rewardAmount = reward;
            scenario.channelCoinReward = WorldScenarioRewardConfig.participantCoins(grade.name());
            if (customReward != null) {
                // A custom reward replaces the default one: EP and coins are zeroed first, so only
                // the chosen type pays.
                scenario.rewardAmount = 0; scenario.channelCoinReward = 0;
                switch (customReward.type()) {
                    // Custom EP is still limited by the per-player share computed above, so asking
                    // for more than that share yields only the share.
                    case "ep" -> scenario.rewardAmount = Math.min(Double.parseDouble(customReward.value()), reward);
                    case "favor" -> scenario.customRewardFavor = Integer.parseInt(customReward.value());
                    // Encodes the reward as "JT_REWARD|type|value", with "|count" appended for
                    // items, e.g. "JT_REWARD|item|minecraft:diamond|5", and sets the privileged
                    // flag for this scenario only.
                    case "story", "skill", "item", "coins" -> { scenario.allowPrivilegedCustomCommands = true; scenario.customRewardCommands = "JT_REWARD|" + customReward.type() + "|" + customReward.value() + (customReward.type().equals("item") ? "|" + customReward.count() : ""); }
                    default -> { }
                }
            }
            // The scenario time limit matches the marker's lifetime, using the same clamped minute
            // count.
            scenario.timeLimitTicks = Math.max(1, durationMinutes) * 1200L;
            // Only a return of 1 counts as started; a challenger whose start fails gets no message
            // and is left out of the count.
            if (ScenarioManager.startConfigured(boss, participant, scenario) == 1) {
                started++;
                // The default EP shown is truncated to a whole number, while the scenario keeps
                // the fractional amount.
                participant.sendSystemMessage(Component.literal("[World] " + grade.display() + " player-boss scenario: defeat " + boss.getGameProfile().getName() + " within " + durationMinutes + " minutes. Reward: up to " + (customReward == null ? (long) reward + " EP and " + scenario.channelCoinReward + " Coins" : customReward.type() + " " + customReward.value() + (customReward.type().equals("item") ? " x" + customReward.count() : "")) + ".").withStyle(ChatFormatting.GOLD));
            }
        }
        // With no challenger started, no marker is written, so the boss can be assigned again
        // right away.
        if (started == 0) return 0;
        CompoundTag marker = new CompoundTag(); marker.putUUID("Encounter", encounter); marker.putLong("Expires", expires);
        boss.getPersistentData().put(ACTIVE, marker);
        boss.sendSystemMessage(Component.literal("[World] You are the " + grade.display() + " scenario boss for " + started + " challenger(s). You are exempt from Probability backlash during this encounter.").withStyle(ChatFormatting.DARK_RED));
        return started;
    }

    /**
     * Removes the marker before cancelling, then sums the cancellations reported for every online
     * player; the expiry is not checked, so a stale marker can also be cleared here.
     */
    public static int cancel(ServerPlayer boss) {
        if (boss == null || boss.getServer() == null) return 0;
        CompoundTag marker = boss.getPersistentData().getCompound(ACTIVE);
        if (!marker.hasUUID("Encounter")) return 0;
        UUID encounter = marker.getUUID("Encounter");
        boss.getPersistentData().remove(ACTIVE);
        int cancelled = 0;
        for (ServerPlayer participant : boss.getServer().getPlayerList().getPlayers()) cancelled += ScenarioManager.cancelPlayerBoss(participant, boss.getUUID(), encounter);
        return cancelled;
    }

    public static void onBossDeath(ServerPlayer boss, Entity creditedKiller) {
        // Requires isActiveBoss, so an expired marker or one with no live challenger scenario
        // leaves the marker untouched and resolves nothing.
        if (boss == null || boss.getServer() == null || !isActiveBoss(boss)) return;
        CompoundTag marker = boss.getPersistentData().getCompound(ACTIVE);
        UUID encounter = marker.getUUID("Encounter");
        // The marker is removed before any scenario is resolved.
        boss.getPersistentData().remove(ACTIVE);
        boolean eligibleKill = false;
        // The kill counts only when the credited killer is another player who holds a matching
        // ACTIVE scenario; mob kills, self-kills and unrelated players make the encounter fail.
        if (creditedKiller instanceof ServerPlayer killer && !boss.getUUID().equals(killer.getUUID()))
            for (Scenario scenario : ScenarioManager.scenarios(killer))
                if (scenario.status == Scenario.Status.ACTIVE && "player_boss".equals(scenario.objective)
                        && encounter.equals(scenario.channelRun) && boss.getUUID().toString().equals(scenario.target)) {
                    eligibleKill = true; break;
                }
        // Every online player is resolved as all finished or all failed; players who are offline
        // at this moment are not visited.
        for (ServerPlayer participant : boss.getServer().getPlayerList().getPlayers()) {
            if (eligibleKill) ScenarioManager.finishPlayerBoss(participant, boss.getUUID(), encounter);
            else ScenarioManager.failPlayerBoss(participant, boss.getUUID(), encounter);
        }
        boss.sendSystemMessage(Component.literal(eligibleKill ? "[World] The player-boss encounter has been cleared."
                : "[World] The player-boss encounter ended without an eligible challenger kill; no rewards were granted.").withStyle(eligibleKill ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
    }

    /**
     * Pays EP through the capped world path, which applies no earned bonus rate, and pays coins
     * only when positive; scenarios with other objectives are ignored.
     */
    public static void reward(ServerPlayer player, Scenario scenario) {
        if (player == null || scenario == null || !"player_boss".equals(scenario.objective)) return;
        if (scenario.rewardAmount > 0) ScenarioStatRewardHelper.addCappedWorldScenarioExistencePoints(player, scenario.rewardAmount);
        if (scenario.channelCoinReward > 0) CoinManager.add(player, scenario.channelCoinReward);
    }
}
