/*
 * Keeps an in-memory kill-stack count for each player who holds this skill. onKill adds stacks,
 * modifyIncomingDamage uses them to shrink damage that player takes, and tickServer decays them
 * once a second. Entries sit in a static map keyed by player UUID and are dropped when the player
 * is offline during a sweep, when the stacks reach zero, or all at once on shutdown.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Each kill adds a stack (max 10) taking 5% off hits; 30 seconds without one, a stack fades each second. */
public class SpecialConstellationSkill extends Skill {
    private static final int MAX_STACKS = 10;
    /**
     * Game ticks after the last kill before stacks start fading; 600 ticks at 20 per second is the
     * 30 seconds.
     */
    private static final long FADE_AFTER = 600L;
    private static final Map<UUID, Dominion> DOMINION = new HashMap<>();

    private static final class Dominion {
        int stacks;
        long lastKill;
    }

    public SpecialConstellationSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Scans the entity's learned skills for any instance of this class, so a kill only counts
     * while the skill is learned.
     */
    private static boolean holds(LivingEntity entity) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (instance.getSkill() instanceof SpecialConstellationSkill) {
                return true;
            }
        }
        return false;
    }

    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (killer.level().isClientSide() || killer == victim || !holds(killer)) {
            return;
        }
        Dominion dominion = DOMINION.computeIfAbsent(killer.getUUID(), id -> new Dominion());
        // The cap of ten limits the reduction to 50%.
        dominion.stacks = Math.min(MAX_STACKS, dominion.stacks + 1);
        dominion.lastKill = killer.level().getGameTime();
        killer.displayClientMessage(Component.literal("Emperor's Dominion: " + dominion.stacks + "/" + MAX_STACKS)
                .withStyle(ChatFormatting.GOLD), true);
    }

    public static float modifyIncomingDamage(LivingEntity victim, DamageSource source, float amount) {
        Dominion dominion = DOMINION.get(victim.getUUID());
        // Each stack removes 5% of the hit: with 4 stacks a 20-damage hit becomes 20 × 0.8 = 16,
        // and a player with no entry takes it unchanged.
        return dominion == null ? amount : amount * (1.0F - 0.05F * dominion.stacks);
    }

    public static void tickServer(MinecraftServer server) {
        // Only every twentieth server tick does anything, so a faded stack drops once a second.
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        long now = server.overworld().getGameTime();
        DOMINION.entrySet().removeIf(entry -> {
            if (server.getPlayerList().getPlayer(entry.getKey()) == null) {
                return true;
            }
            Dominion dominion = entry.getValue();
            // lastKill isn't refreshed on a fade, so once 30 seconds pass, each later sweep takes
            // another stack until the entry is removed at zero.
            if (now - dominion.lastKill >= FADE_AFTER) {
                dominion.stacks--;
            }
            return dominion.stacks <= 0;
        });
    }

    public static void shutdown(MinecraftServer server) {
        DOMINION.clear();
    }
}
