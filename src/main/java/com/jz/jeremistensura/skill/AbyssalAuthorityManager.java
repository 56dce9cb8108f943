/*
 * Tracks every online player who holds Hadal, Lord of the Abyss. tickTrackedEntities is expected
 * to run once per server tick. Each call compares the player's position with the last one seen and
 * counts calls without movement. After 60 such calls the player joins STILL. The damage and heal
 * handlers read STILL to cancel hits and double healing. Death, logout, losing the skill and
 * shutdown remove a player's entries from all three UUID-keyed collections.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Hadal, Lord of the Abyss: after 3 seconds motionless its holder can't be moved or hit and heals twice as fast. */
public final class AbyssalAuthorityManager {
    /**
     * Counted in calls to tickTrackedEntities; at 20 calls a second this gives the three seconds.
     */
    private static final int STILL_TICKS = 60;
    private static final Map<UUID, Vec3> LAST_POSITION = new HashMap<>();
    private static final Map<UUID, Integer> MOTIONLESS = new HashMap<>();
    private static final Set<UUID> STILL = new HashSet<>();

    private AbyssalAuthorityManager() {
    }

    public static boolean isAbsoluteStill(LivingEntity entity) {
        return entity != null && STILL.contains(entity.getUUID());
    }

    public static void tickTrackedEntities(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID id = player.getUUID();
            // Dead players and players without the skill are dropped, so a stale STILL entry can't
            // keep protecting them.
            if (!player.isAlive() || SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).isEmpty()) {
                untrack(id);
                continue;
            }
            // put returns the previous position. On the first call it returns null, which counts
            // as movement.
            Vec3 last = LAST_POSITION.put(id, player.position());
            // The threshold is a squared distance: 1.0E-4 means moving more than 0.01 blocks
            // breaks stillness.
            if (last == null || last.distanceToSqr(player.position()) > 1.0E-4D) {
                MOTIONLESS.put(id, 0);
                // remove returns true only if the player was still, so the break message is sent
                // once, when stillness ends.
                if (STILL.remove(id)) {
                    player.displayClientMessage(Component.literal("Absolute Stillness breaks.").withStyle(ChatFormatting.DARK_BLUE), true);
                }
                continue;
            }
            // merge adds one to the stored count; after 60 motionless calls the count is 60.
            int ticks = MOTIONLESS.merge(id, 1, Integer::sum);
            // add returns true only on entry, so the message is not repeated on every later tick.
            if (ticks >= STILL_TICKS && STILL.add(id)) {
                player.displayClientMessage(Component.literal("Absolute Stillness: the abyss holds you.").withStyle(ChatFormatting.DARK_BLUE), true);
            }
        }
    }

    public static boolean handleIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage tagged as bypassing invulnerability still goes through.
        if (!isAbsoluteStill(event.getEntity()) || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Returning true tells the caller the hit was cancelled here.
        event.setCanceled(true);
        return true;
    }

    public static void handleHeal(LivingHealEvent event) {
        if (isAbsoluteStill(event.getEntity())) {
            event.setAmount(event.getAmount() * 2.0F);
        }
    }

    public static void handleDeath(LivingDeathEvent event) {
        // Any entity may be passed in; for untracked ones this removes nothing.
        untrack(event.getEntity().getUUID());
    }

    public static void onLogout(ServerPlayer player) {
        untrack(player.getUUID());
    }

    public static void shutdown(MinecraftServer server) {
        LAST_POSITION.clear();
        MOTIONLESS.clear();
        STILL.clear();
    }

    private static void untrack(UUID id) {
        LAST_POSITION.remove(id);
        MOTIONLESS.remove(id);
        STILL.remove(id);
    }
}
