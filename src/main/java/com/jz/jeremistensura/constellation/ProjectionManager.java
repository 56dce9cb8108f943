/*
 * Lets a Constellation survive a fatal blow once per cooldown. interceptDeath resets health to
 * half, grants brief resistance and stores the game time when the cooldown ends in
 * PlayerPersisted; it returns true only when it absorbed the blow. tick removes that stored time
 * once it has passed and tells Constellations.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** A fatal blow shatters a Constellation's projection instead; it re-forms at half health. */
public final class ProjectionManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COOLDOWN = "JeremisProjectionCooldownUntil";
    /**
     * 12,000 ticks, ten minutes at 20 ticks per second, matching the message sent.
     */
    private static final long COOLDOWN_TICKS = 12_000L;

    private ProjectionManager() {}

    public static boolean interceptDeath(ServerPlayer player) {
        if (player == null || !CosmicAwakeningManager.isConstellation(player)) return false;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        long now = player.level().getGameTime();
        // While the stored end time is still ahead, the blow isn't absorbed; e.g. shattered at
        // tick 5000, the next absorb needs game time 17000 or later.
        if (persisted.contains(COOLDOWN) && persisted.getLong(COOLDOWN) > now) return false;
        persisted.putLong(COOLDOWN, now + COOLDOWN_TICKS);
        root.put(PLAYER_PERSISTED, persisted);
        player.setHealth(player.getMaxHealth() * 0.5F);
        // Amplifier 4 is Resistance V, for 60 ticks, three seconds.
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4));
        player.sendSystemMessage(Component.literal("[Star Stream] Your projection shattered and was re-formed. It can shatter again in 10 minutes.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // Removes the entry at or after its end time, so the stable message is sent once;
        // non-Constellations are cleared silently.
        if (!persisted.contains(COOLDOWN) || persisted.getLong(COOLDOWN) > player.level().getGameTime()) return;
        persisted.remove(COOLDOWN);
        root.put(PLAYER_PERSISTED, persisted);
        if (CosmicAwakeningManager.isConstellation(player)) {
            player.sendSystemMessage(Component.literal("[Star Stream] Your projection is stable again.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
