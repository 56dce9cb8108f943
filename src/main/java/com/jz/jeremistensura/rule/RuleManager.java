/*
 * Stops unprovoked attacks on players near a Rulebook holder and keeps the holder's enforcement
 * counters in that holder's skill tag. onAttack records each attack's game time in LAST_ATTACK,
 * finds the nearest holder, and either marks the attacker in VIOLATORS or, when the holder strikes
 * first, flags the battle as unclean. onLivingDeath turns a marked violator's death at the marking
 * holder's hands into a rule kill, and tickPlayer expires marks. The two maps live only in memory,
 * while the counters persist through the skill instance.
 */
package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Within 32 blocks of a Rulebook holder, striking a player who has not fought for ten seconds is
 * stopped; the offender is weakened and marked for thirty seconds. The holder's skill instance keeps
 * the counters its evolution reads.
 */
public final class RuleManager {
    /**
     * Half-width of the search box around the attacker, in blocks, so the reach is measured per
     * axis rather than as a sphere.
     */
    private static final double RANGE = 32.0D;
    /**
     * A victim who attacked within the last 200 ticks (ten seconds at twenty ticks a second)
     * counts as provoked; marks last 600 ticks, thirty seconds.
     */
    private static final long PROVOKED_TICKS = 200L;
    private static final long VIOLATOR_TICKS = 600L;

    /**
     * Keys inside the holder's Rulebook skill tag; the getters below read them, and a missing key
     * reads as 0 or false.
     */
    private static final String RULES_APPLIED = "RulesApplied";
    private static final String VIOLATIONS_PUNISHED = "ViolationsPunished";
    private static final String RULE_KILLS = "RuleKills";
    private static final String MAX_SIMULTANEOUS = "MaxSimultaneous";
    private static final String RULE_BROKEN = "RuleBroken";

    /** Game time of each player's last attack, for the provocation check. */
    private static final Map<UUID, Long> LAST_ATTACK = new HashMap<>();
    /** Marked violators: violator UUID to (enforcing holder UUID, mark expiry). */
    private static final Map<UUID, Mark> VIOLATORS = new HashMap<>();

    /**
     * holder is the player who placed the mark, so only that holder's kill counts; expires is an
     * absolute game time.
     */
    private record Mark(UUID holder, long expires) {}

    private RuleManager() {}

    public static int rulesApplied(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(RULES_APPLIED);
    }

    public static int violationsPunished(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(VIOLATIONS_PUNISHED);
    }

    public static int ruleKills(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(RULE_KILLS);
    }

    public static int maxSimultaneous(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(MAX_SIMULTANEOUS);
    }

    /** True while the holder has never broken the Rulebook's law themselves. */
    public static boolean cleanBattle(ManasSkillInstance instance) {
        return !instance.getOrCreateTag().getBoolean(RULE_BROKEN);
    }

    /**
     * Removes only entries keyed by this player; marks this player placed on others as holder
     * stay.
     */
    public static void clearRuntimeCache(ServerPlayer player) {
        LAST_ATTACK.remove(player.getUUID());
        VIOLATORS.remove(player.getUUID());
    }

    /** True when the attack breaks the law and must be cancelled. */
    public static boolean onAttack(ServerPlayer attacker, Entity target) {
        long now = attacker.level().getGameTime();
        // The default of Long.MIN_VALUE / 2 keeps now minus it from overflowing; with
        // Long.MIN_VALUE the difference would wrap negative and a victim who never attacked would
        // count as provoked.
        boolean provoked = target instanceof ServerPlayer victim
                && now - LAST_ATTACK.getOrDefault(victim.getUUID(), Long.MIN_VALUE / 2) <= PROVOKED_TICKS;
        // Recorded before any early return, so attacks on mobs and cancelled attacks still count
        // as fighting for the attacker.
        LAST_ATTACK.put(attacker.getUUID(), now);
        if (!(target instanceof ServerPlayer victim) || victim == attacker || provoked) return false;

        // Only the nearest holder decides; if that is the victim, the attack goes through even
        // when another holder is in range.
        ServerPlayer holder = nearestHolder(attacker);
        if (holder == null || holder == victim) return false;
        Optional<ManasSkillInstance> rulebook = rulebook(holder);
        if (rulebook.isEmpty()) return false;
        CompoundTag tag = rulebook.get().getOrCreateTag();
        if (holder == attacker) {
            // The holder's own unprovoked strike is not stopped, but the battle is no longer clean.
            tag.putBoolean(RULE_BROKEN, true);
            rulebook.get().markDirty();
            return false;
        }
        tag.putInt(RULES_APPLIED, tag.getInt(RULES_APPLIED) + 1);
        tag.putInt(VIOLATIONS_PUNISHED, tag.getInt(VIOLATIONS_PUNISHED) + 1);
        VIOLATORS.put(attacker.getUUID(), new Mark(holder.getUUID(), now + VIOLATOR_TICKS));
        // Counts this holder's unexpired marks, the new one included; stale marks stay in the map
        // until tickPlayer or a death removes them. Two live marks give 2, and MaxSimultaneous
        // keeps the highest count seen.
        int marked = (int) VIOLATORS.values().stream()
                .filter(mark -> mark.holder().equals(holder.getUUID()) && mark.expires() > now).count();
        tag.putInt(MAX_SIMULTANEOUS, Math.max(tag.getInt(MAX_SIMULTANEOUS), marked));
        rulebook.get().markDirty();
        // Weakness II for 200 ticks, ten seconds, shorter than the thirty-second mark.
        attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
        attacker.sendSystemMessage(Component.literal("[Rulebook] Unprovoked violence is forbidden here. You are marked as a violator.")
                .withStyle(ChatFormatting.DARK_RED));
        holder.sendSystemMessage(Component.literal("[Rulebook] " + attacker.getGameProfile().getName()
                + " broke the law and was punished.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** A marked violator killed by the holder who marked them counts as a rule kill. */
    public static void onLivingDeath(LivingEntity entity) {
        // The mark is removed on any death, whoever gets the kill credit.
        Mark mark = VIOLATORS.remove(entity.getUUID());
        if (mark == null || mark.expires() <= entity.level().getGameTime()
                || !(entity.getKillCredit() instanceof ServerPlayer killer)
                || !killer.getUUID().equals(mark.holder())) return;
        rulebook(killer).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putInt(RULE_KILLS, tag.getInt(RULE_KILLS) + 1);
            // A rule kill also counts as an applied rule, alongside the one counted per punished
            // strike.
            tag.putInt(RULES_APPLIED, tag.getInt(RULES_APPLIED) + 1);
            instance.markDirty();
        });
    }

    public static void tickPlayer(ServerPlayer player) {
        Mark mark = VIOLATORS.get(player.getUUID());
        if (mark != null && mark.expires() <= player.level().getGameTime()) {
            VIOLATORS.remove(player.getUUID());
            player.sendSystemMessage(Component.literal("[Rulebook] Your violator mark has faded.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static ServerPlayer nearestHolder(ServerPlayer around) {
        // The attacker can be their own nearest holder, which is how onAttack detects the holder
        // striking first.
        AABB box = around.getBoundingBox().inflate(RANGE);
        ServerPlayer nearest = null;
        for (ServerPlayer candidate : around.serverLevel().getEntitiesOfClass(ServerPlayer.class, box,
                player -> rulebook(player).isPresent())) {
            if (nearest == null || candidate.distanceToSqr(around) < nearest.distanceToSqr(around)) {
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static Optional<ManasSkillInstance> rulebook(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RULEBOOK.get());
    }
}
