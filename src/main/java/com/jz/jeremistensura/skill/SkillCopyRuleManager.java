package com.jz.jeremistensura.skill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Skills each player copied this session, dropped at login and logout, so a copy rule spots a repeat. */
public final class SkillCopyRuleManager {
    private static final Map<UUID, Set<ResourceLocation>> COPIED = new HashMap<>();

    private SkillCopyRuleManager() {
    }

    public static void clearRuntimeTracking(UUID playerId) {
        COPIED.remove(playerId);
    }
}
