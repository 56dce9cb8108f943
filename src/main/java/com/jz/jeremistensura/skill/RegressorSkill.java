/*
 * Tracks a Regressor holder's regressions, kills and sponsor seal. consumeRefusalDeath counts a
 * death as a regression unless the skill is missing or sealed. It bumps a counter kept in the
 * player's own persistent data and zeroes the instance's kill count that recordKill raises.
 * enforceSponsorNaturalSkillLock recomputes the seal from the permanent sponsor record and the
 * gift flag that markSponsorGift sets. The gift flag must be set before that runs, or a gifted
 * skill is first sealed and then unsealed, with a message each time.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Each death is a regression, counted for good. A natural gift, it is sealed by a permanent sponsor
 * record unless the sponsor's accepted offer gave it.
 */
public class RegressorSkill extends Skill {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * The regression count sits under this compound of the player's persistent data rather than on
     * the skill instance, so removing or replacing the skill does not reset it.
     */
    private static final String REGRESSIONS = "JeremisRegressions";
    private static final String TAG_SPONSOR_LOCKED = "SponsorLocked";
    private static final String TAG_KILLS = "KillsSinceRegression";
    private static final String TAG_SPONSOR_GIFT = "SponsorGift";

    public RegressorSkill() {
        super(SkillType.UNIQUE);
    }

    private static Optional<ManasSkillInstance> regressor(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.REGRESSOR.get());
    }

    public static boolean consumeRefusalDeath(ServerPlayer player) {
        Optional<ManasSkillInstance> regressor = regressor(player);
        // A sealed Regressor refuses nothing: the caller gets false, just as with no Regressor at
        // all.
        if (regressor.isEmpty() || regressor.get().getOrCreateTag().getBoolean(TAG_SPONSOR_LOCKED)) {
            return false;
        }
        // getCompound returns a detached empty compound when absent, hence the put back after
        // incrementing; the first regression stores 1.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        int count = persisted.getInt(REGRESSIONS) + 1;
        persisted.putInt(REGRESSIONS, count);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
        // Kills are counted per regression, so each regression starts the tally from zero.
        regressor.get().getOrCreateTag().putInt(TAG_KILLS, 0);
        regressor.get().markDirty();
        player.sendSystemMessage(Component.literal("Regression #" + count + ": death refuses you, and you begin again.")
                .withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }

    public static int getRegressionCount(ServerPlayer player) {
        // A null player counts as zero regressions.
        return player == null ? 0 : player.getPersistentData().getCompound(PLAYER_PERSISTED).getInt(REGRESSIONS);
    }

    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        regressor(player).ifPresent(instance -> {
            instance.getOrCreateTag().putInt(TAG_KILLS, instance.getOrCreateTag().getInt(TAG_KILLS) + 1);
            instance.addMasteryPoint(player);
            instance.markDirty();
        });
    }

    /** Marks the player's Regressor as the one an accepted sponsor offer gave. */
    public static void markSponsorGift(ServerPlayer player) {
        regressor(player).ifPresent(instance -> {
            instance.getOrCreateTag().putBoolean(TAG_SPONSOR_GIFT, true);
            instance.markDirty();
        });
    }

    public static void enforceSponsorNaturalSkillLock(ServerPlayer player) {
        regressor(player).ifPresent(instance -> {
            boolean locked = RegressorCommand.hasPermanentSponsorRecord(player)
                    && !instance.getOrCreateTag().getBoolean(TAG_SPONSOR_GIFT);
            // Writes and messages only when the seal actually changes, so repeated calls send no
            // repeat messages.
            if (locked == instance.getOrCreateTag().getBoolean(TAG_SPONSOR_LOCKED)) {
                return;
            }
            instance.getOrCreateTag().putBoolean(TAG_SPONSOR_LOCKED, locked);
            instance.markDirty();
            player.sendSystemMessage(Component.literal(locked
                    ? "Your sponsor's record seals Regressor, a natural gift."
                    : "Regressor is no longer sealed.").withStyle(ChatFormatting.DARK_AQUA));
        });
    }
}
