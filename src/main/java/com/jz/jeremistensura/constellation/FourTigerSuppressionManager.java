/*
 * Slows and weakens a victim hit by an attacker holding the Four Tiger sword in the main hand. The
 * effects are stronger, and glowing is added, when the victim counts as a Constellation or is an
 * awakened player.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.item.FourTigerEvilCuttingSwordItem;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Its melee spiritual hit slows and weakens for five seconds, twice as hard on Constellations and Demon Kings. */
public final class FourTigerSuppressionManager {
    /**
     * 100 ticks, five seconds at 20 ticks per second.
     */
    private static final int DURATION = 100;

    private FourTigerSuppressionManager() {}

    public static void onSwordHit(LivingEntity victim, LivingEntity attacker) {
        // Runs only on the server and only while the main-hand item is the sword at call time.
        if (victim == null || attacker == null || victim == attacker || victim.level().isClientSide()
                || !(attacker.getMainHandItem().getItem() instanceof FourTigerEvilCuttingSwordItem)) return;
        boolean evil = ConstellationDamageHelper.isConstellation(victim)
                || victim instanceof ServerPlayer player && CosmicAwakeningManager.isAwakened(player);
        // Amplifier 1 is effect level II, and 0 is level I.
        int amplifier = evil ? 1 : 0;
        victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DURATION, amplifier), attacker);
        victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, DURATION, amplifier), attacker);
        if (evil) victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, DURATION, 0), attacker);
    }
}
