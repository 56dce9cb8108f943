package com.jz.jeremistensura.scenario;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Scenario definitions a player is still composing; they never outlive the session. */
public final class ScenarioDrafts {
    private static final Map<UUID, String> DRAFTS = new HashMap<>();

    private ScenarioDrafts() {}

    public static void clear(ServerPlayer player) {
        if (player != null) DRAFTS.remove(player.getUUID());
    }
}
