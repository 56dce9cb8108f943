/*
 * Decides whether one player's hit on another should be blocked because both have the same NPC
 * Constellation as sponsor, and warns the attacker only when asked to.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ConstellationRules {
    private ConstellationRules() {}

    /** Only the attack path tells the attacker, so the damage path stays silent. */
    public static boolean shouldBlockSameConstellationPvp(ServerPlayer attacker, ServerPlayer target, boolean attackPath) {
        // Self-hits and null players are never blocked.
        if (attacker == null || target == null || attacker == target) return false;
        NpcConstellation sponsor = NpcSponsorManager.sponsor(attacker).orElse(null);
        // Sponsors are compared by reference; an unsponsored attacker is never blocked.
        if (sponsor == null || NpcSponsorManager.sponsor(target).orElse(null) != sponsor) return false;
        if (attackPath) {
            attacker.displayClientMessage(Component.literal("'" + sponsor.displayName()
                    + "' forbids its Incarnations from fighting each other.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return true;
    }
}
