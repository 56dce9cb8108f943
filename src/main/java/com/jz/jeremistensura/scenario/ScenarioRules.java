package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The world switch for every kind of scenario: the scenariosEnabled gamerule. */
public final class ScenarioRules {
    private ScenarioRules() {}

    public static boolean enabled(MinecraftServer server) {
        return server != null && server.getGameRules().getBoolean(ModGameRules.SCENARIOS_ENABLED);
    }

    public static boolean enabled(ServerPlayer player) {
        return player != null && enabled(player.getServer());
    }

    /** Tells the player when scenarios are off; a null player is refused silently. */
    public static boolean requireEnabled(ServerPlayer player) {
        if (player == null) return false;
        if (enabled(player)) return true;
        player.sendSystemMessage(Component.literal("Scenarios are disabled by the scenariosEnabled gamerule.").withStyle(ChatFormatting.RED));
        return false;
    }
}
