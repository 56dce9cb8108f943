package com.jz.jeremistensura.rule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Unwritten Rulebook drafts; a login, respawn or logout drops them. */
public final class RuleDrafts {
    private static final Map<UUID, String> DRAFTS = new HashMap<>();

    private RuleDrafts() {}

    public static void clear(ServerPlayer player) {
        if (player != null) DRAFTS.remove(player.getUUID());
    }
}
