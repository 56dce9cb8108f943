/*
 * On each call, finds for every level the highest time multiplier among its players and adds the
 * extra day-time ticks that rate calls for. The multiplier is read fresh from two acceleration
 * skills' tags each call, so nothing is stored between calls.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Runs world time faster where a player accelerates it; the fastest user in a level wins. */
public final class TemporalAccelerationManager {
    private TemporalAccelerationManager() {
    }

    public static void tick(MinecraftServer server) {
        Map<ServerLevel, Integer> fastest = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            int multiplier = multiplier(player);
            // Players at 1 are skipped, so a level with no accelerating player keeps its own pace.
            if (multiplier > 1) {
                fastest.merge(player.serverLevel(), multiplier, Math::max);
            }
        }
        // The level already advanced one tick of its own; the rest is added here.
        fastest.forEach((level, multiplier) -> level.setDayTime(level.getDayTime() + multiplier - 1));
    }

    /**
     * Starts at 1 and keeps the larger of the two skills' rates.
     */
    static int multiplier(ServerPlayer player) {
        int multiplier = 1;
        long now = player.level().getGameTime();
        Optional<ManasSkillInstance> newHeaven = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
        if (newHeaven.isPresent()) {
            CompoundTag tag = newHeaven.get().getOrCreateTag();
            if (tag.getLong(NewHeavenKingOfUniversalAccelerationSkill.TAG_NEW_UNIVERSE_UNTIL) > now) {
                // An active New Universe, stored as an end game time, takes precedence over the
                // King's rate.
                multiplier = 10;
            } else if (newHeaven.get().isToggled() && tag.getBoolean(NewHeavenKingOfUniversalAccelerationSkill.TAG_KING_ACTIVE)) {
                // The King stage adds one step per 10 stages, capped at 2: stage 15 gives 7, and
                // stage 25 or more gives 8.
                multiplier = 6 + Math.min(2, tag.getInt(NewHeavenKingOfUniversalAccelerationSkill.TAG_KING_STAGE) / 10);
            }
        }
        Optional<ManasSkillInstance> madeInHeaven = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get());
        if (madeInHeaven.isPresent() && madeInHeaven.get().isToggled()
                && madeInHeaven.get().getOrCreateTag().getBoolean(MadeInHeavenLordOfAccelerationSkill.TAG_ACTIVE)) {
            // Taking the maximum means this skill can raise the rate set above but never lower it.
            multiplier = Math.max(multiplier, MadeInHeavenLordOfAccelerationSkill.worldTimeMultiplier(
                    madeInHeaven.get().getOrCreateTag().getInt(MadeInHeavenLordOfAccelerationSkill.TAG_STAGE)));
        }
        return multiplier;
    }
}
