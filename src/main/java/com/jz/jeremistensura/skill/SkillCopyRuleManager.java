package com.jz.jeremistensura.skill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Runtime record of the skills each player copied during the session, so a copy rule can tell a
 * repeat copy apart. It is dropped whenever the player logs in or out.
 */
public final class SkillCopyRuleManager {
    private static final Map<UUID, Set<ResourceLocation>> COPIED = new HashMap<>();

    private SkillCopyRuleManager() {
    }

    public static void clearRuntimeTracking(UUID playerId) {
        COPIED.remove(playerId);
    }
}
