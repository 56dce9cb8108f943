/*
 * Tracks Main Scenario #1 per player in a compound inside their persistent data. tick hands each
 * eligible player a deadline the first time it sees them, then kills and fails them once it
 * passes; onKill clears the scenario with a reward and onActualDeath fails it. Each outcome sets
 * Done, which isActive checks, so each player settles the scenario once.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Main Scenario #1, Proof of Value: once the Paid Service runs, each player must kill in time or die. */
public final class ProofOfValueManager {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisProofOfValue";
    /**
     * 36,000 ticks is thirty minutes, shown as 36000 / 1200 = 30.
     */
    private static final long TIME_LIMIT = 36_000L;
    private static final long REWARD_COINS = 300L;

    private ProofOfValueManager() {}

    public static boolean isActive(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag state = state(player);
        // A player never handed the scenario has no Deadline and so is not active.
        return state.contains("Deadline") && !state.getBoolean("Done");
    }

    /** Once a second: hands the scenario to newcomers and ends it for those out of time. */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Deadlines are set on ticks where now is a multiple of 20, so they are multiples of 20
        // too and this once-a-second check meets them exactly.
        if (now % 20L != 0L) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Creative and spectator players get no deadline until they leave those modes.
            if (player.isCreative() || player.isSpectator()) continue;
            CompoundTag state = state(player);
            if (state.getBoolean("Done")) continue;
            if (!state.contains("Deadline")) {
                state.putLong("Deadline", now + TIME_LIMIT);
                save(player, state);
                player.sendSystemMessage(Component.literal("[Main Scenario #1 — Proof of Value] Kill one or more living beings. Time limit: "
                        + TIME_LIMIT / 1200L + " minutes. Reward: " + REWARD_COINS + " Coins. Failure: death.").withStyle(ChatFormatting.GOLD));
            } else if (now >= state.getLong("Deadline")) {
                // Done is saved before kill so onActualDeath, reached through that death, finds
                // the scenario inactive and doesn't fail it twice.
                state.putBoolean("Done", true);
                save(player, state);
                player.sendSystemMessage(Component.literal("[Main Scenario #1] You failed to prove your value.").withStyle(ChatFormatting.DARK_RED));
                story(player, StoryEventType.SCENARIO_FAILED);
                player.kill();
            }
        }
    }

    public static void onKill(ServerPlayer player, LivingEntity victim) {
        // Any living victim other than the player counts, mob or player.
        if (!isActive(player) || victim == null || victim == player) return;
        CompoundTag state = state(player);
        state.putBoolean("Done", true);
        save(player, state);
        CoinManager.add(player, REWARD_COINS);
        player.sendSystemMessage(Component.literal("[Main Scenario #1] Proof of Value cleared. +" + REWARD_COINS + " Coins.").withStyle(ChatFormatting.GREEN));
        story(player, StoryEventType.SCENARIO_COMPLETED);
    }

    /** Dying before the first kill ends the scenario unproven. */
    public static void onActualDeath(ServerPlayer player) {
        if (!isActive(player)) return;
        CompoundTag state = state(player);
        state.putBoolean("Done", true);
        save(player, state);
        player.sendSystemMessage(Component.literal("[Main Scenario #1] You died before proving your value.").withStyle(ChatFormatting.RED));
        story(player, StoryEventType.SCENARIO_FAILED);
    }

    private static void story(ServerPlayer player, StoryEventType type) {
        StoryEventDispatcher.dispatch(StoryEventContext.builder(type, player).grade(Scenario.Difficulty.F.name())
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "main_scenario/proof_of_value")).build());
    }

    private static CompoundTag state(ServerPlayer player) {
        // When either level is absent the lookup yields a detached empty compound, which is why
        // every change is written back through save.
        return player.getPersistentData().getCompound(PERSISTED).getCompound(KEY);
    }

    private static void save(ServerPlayer player, CompoundTag state) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PERSISTED);
        // Puts the state into the middle compound and that into the root, so changes stick even
        // when either level was freshly created.
        persisted.put(KEY, state);
        root.put(PERSISTED, persisted);
    }
}
