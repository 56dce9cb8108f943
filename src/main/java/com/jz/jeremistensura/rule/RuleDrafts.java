package com.jz.jeremistensura.rule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Rules a Rulebook holder is still writing, kept in memory per player until written or cleared.
 * A login, respawn or logout drops the unfinished draft.
 */
public final class RuleDrafts {
    private static final Map<UUID, String> DRAFTS = new HashMap<>();

    private RuleDrafts() {}

    public static void clear(ServerPlayer player) {
        if (player != null) DRAFTS.remove(player.getUUID());
    }
}
