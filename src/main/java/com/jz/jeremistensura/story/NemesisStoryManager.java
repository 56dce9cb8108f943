package com.jz.jeremistensura.story;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The nemesis of a player is whoever last killed them (the "LastKiller" story counter). Against
 * the nemesis the player deals more damage and can finish it off at low health; killing the
 * nemesis settles the score.
 */
public final class NemesisStoryManager {
    private static final double NEMESIS_DAMAGE = 1.15D;
    private static final float FINISH_BELOW = 0.10F;

    private NemesisStoryManager() {}

    public static double damageMultiplier(ServerPlayer attacker, LivingEntity target) {
        return isNemesis(attacker, target) ? NEMESIS_DAMAGE : 1.0D;
    }

    public static boolean canInstantKill(ServerPlayer attacker, LivingEntity target) {
        return isNemesis(attacker, target) && target.getHealth() <= target.getMaxHealth() * FINISH_BELOW;
    }

    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        if (!isNemesis(player, victim)) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        data.setStringCounter("LastKiller", "");
        data.addCounter("NemesesDefeated", 1);
        data.save();
        player.sendSystemMessage(Component.literal("[Story] You avenged yourself on " + victim.getName().getString() + ".")
                .withStyle(ChatFormatting.DARK_RED));
    }

    private static boolean isNemesis(ServerPlayer player, LivingEntity target) {
        if (player == null || !(target instanceof ServerPlayer)) return false;
        String lastKiller = PlayerStoryData.get(player).stringCounter("LastKiller");
        return !lastKiller.isEmpty() && lastKiller.equals(target.getUUID().toString());
    }
}
