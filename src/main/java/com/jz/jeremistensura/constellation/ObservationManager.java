/*
 * Each call finds the player the awakened observer looks at most directly within 32 blocks in the
 * same level. It shows that player's name, sponsor and EP on the observer's action bar, and shows
 * nothing when no one is inside the cone.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Awakened Constellations and Demon Kings see the player they look at within 32 blocks, with
 * sponsor and EP, on their action bar once a second.
 */
public final class ObservationManager {
    /**
     * Squared, so the distance check needs no square root; 32 blocks gives 1024.
     */
    private static final double RANGE_SQR = 32.0D * 32.0D;

    private ObservationManager() {}

    public static void tick(ServerPlayer observer) {
        if (observer == null || !CosmicAwakeningManager.isAwakened(observer)) return;
        Vec3 eye = observer.getEyePosition();
        Vec3 look = observer.getLookAngle();
        ServerPlayer best = null;
        // Starting at 0.95 admits only targets within about 18 degrees of the look direction; the
        // highest dot product wins.
        double bestDot = 0.95D;
        for (ServerPlayer other : observer.serverLevel().players()) {
            if (other == observer || other.isSpectator() || other.distanceToSqr(observer) > RANGE_SQR) continue;
            // Eye to eye, normalized so its dot with the unit look vector is the cosine of the
            // angle.
            Vec3 toward = other.getEyePosition().subtract(eye).normalize();
            double dot = toward.dot(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = other;
            }
        }
        if (best == null) return;
        String sponsor = NpcSponsorManager.sponsor(best).map(NpcConstellation::displayName).orElse("none");
        // EP is shown with grouping and no decimals, e.g. 12345.6 shows as 12,346.
        observer.displayClientMessage(Component.literal("Observing " + best.getGameProfile().getName() + " | Sponsor: " + sponsor
                + " | EP: " + String.format(Locale.ROOT, "%,.0f", TensuraStorages.getExistenceFrom(best).getEP()))
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }
}
