/*
 * Reroutes melee damage from constellation attackers through ConstellationDamageHelper and passes
 * every positive incoming hit to the helper for recording. The rerouting handler runs at LOW
 * priority and cancels the event. The recording handler runs at LOWEST with receiveCanceled, so
 * hits that were rerouted or otherwise cancelled are still recorded.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.util.ConstellationDamageHelper;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class ConstellationBossDamageEvents {
    private ConstellationBossDamageEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onBossAttackAttempt(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide() || event.getAmount() <= 0.0F) return;
        ConstellationDamageHelper.recordBossHit(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onConstellationMelee(LivingIncomingDamageEvent event) {
        // Skips events raised while the helper reports it is applying a hit, so damage dealt in
        // that window is not intercepted a second time.
        if (event.isCanceled() || event.getEntity().level().isClientSide() || ConstellationDamageHelper.isApplyingHit()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) ||
                event.getSource().getDirectEntity() != attacker ||
                !ConstellationDamageHelper.isConstellation(attacker) ||
                event.getAmount() <= 0.0F) return;

        // Only plain mob attacks are replaced: message id "mob" and not a projectile. Other damage
        // from the same attacker passes through untouched.
        if (event.getSource().is(DamageTypeTags.IS_PROJECTILE) || !event.getSource().getMsgId().equals("mob")) return;
        event.setCanceled(true);
        ConstellationDamageHelper.deal(attacker, event.getEntity(), event.getAmount(), false);
    }
}
