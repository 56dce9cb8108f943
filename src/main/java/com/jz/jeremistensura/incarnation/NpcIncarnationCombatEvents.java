/*
 * Changes combat involving NPC incarnations on the server through two NeoForge event handlers.
 * damage runs at HIGH priority and, in order, cancels hits on an NPC in its final stand, lets tank
 * NPCs with an offhand item block, stops tagged summons from hurting their owner or sibling
 * summons unless provoked, and adjusts damage dealt by incarnations by class. Archer poison-arrow
 * hits are cancelled and dealt again through a custom physical damage type, with REWRITING_ARROW
 * marking that nested hurt call so the block and class logic skip it. lastStand cancels an NPC's
 * death whenever triggerFinalStand returns true.
 */
package com.jz.jeremistensura.incarnation;

import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class NpcIncarnationCombatEvents {
    /** Set while a poison arrow hit is re-dealt as physical damage, so the re-entrant event is left alone. */
    private static final ThreadLocal<Boolean> REWRITING_ARROW = ThreadLocal.withInitial(() -> false);
    /**
     * Damage type used when a poison-arrow hit is dealt again as physical damage.
     */
    private static final ResourceKey<DamageType> PHYSICAL = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "incarnation_physical"));

    private NpcIncarnationCombatEvents() { }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingIncomingDamageEvent event) {
        // Cancelled events and client-side events are skipped, so every rule below runs only on
        // the server.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        LivingEntity victim = event.getEntity();
        if (victim instanceof NpcIncarnationEntity npc) {
            // An NPC in its final stand takes no damage at all.
            if (NpcIncarnationCombatAI.isFinalStand(npc)) { event.setCanceled(true); return; }
            // Tanks block 60% of hits that have a causing entity and do not bypass shields;
            // environmental damage and the re-dealt arrow hit are never blocked.
            if (!REWRITING_ARROW.get() && npc.classType() == NpcIncarnationData.IncarnationClass.TANK && !npc.getOffhandItem().isEmpty()
                    && event.getSource().getEntity() != null && !event.getSource().is(DamageTypeTags.BYPASSES_SHIELD)
                    && npc.getRandom().nextFloat() < 0.6F) {
                event.setCanceled(true);
                npc.swing(InteractionHand.OFF_HAND);
                return;
            }
        }
        // Summons are recognised by an owner UUID in their persistent data.
        if (event.getSource().getEntity() instanceof Mob summon
                && summon.getPersistentData().hasUUID("JeremisNpcIncarnationSummonOwner")) {
            UUID ownerId = summon.getPersistentData().getUUID("JeremisNpcIncarnationSummonOwner");
            boolean ownerHit = ownerId.equals(victim.getUUID());
            boolean sibling = victim.getPersistentData().hasUUID("JeremisNpcIncarnationSummonOwner")
                    && ownerId.equals(victim.getPersistentData().getUUID("JeremisNpcIncarnationSummonOwner"));
            // A hit on the owner or a sibling is still allowed when the victim was the last mob to
            // hurt this summon.
            if ((ownerHit || sibling) && summon.getLastHurtByMob() != victim) { event.setCanceled(true); return; }
        }

        if (event.getSource().getEntity() instanceof NpcIncarnationEntity attacker) {
            // Applies only to archer arrows tagged as poison, and never to the nested hurt call
            // this branch itself makes.
            if (attacker.classType() == NpcIncarnationData.IncarnationClass.ARCHER && event.getSource().getDirectEntity() instanceof AbstractArrow arrow
                    && arrow.getPersistentData().getBoolean("JeremisCombat27_PoisonArrow") && !REWRITING_ARROW.get()) {
                event.setCanceled(true);
                DamageSource transformed = TensuraDamageTypes.getEntityDamageSource(victim.level(), PHYSICAL, attacker);
                if (transformed instanceof TensuraDamageSource tensura) tensura.tensura$setResistanceBypassLevel(1.0F);
                // The flag is set before hurt re-enters this handler and is removed in finally, so
                // it is cleared even if hurt throws.
                REWRITING_ARROW.set(true);
                try {
                    // Poison is applied only when the re-dealt hit actually lands.
                    if (victim.hurt(transformed, event.getAmount())) NpcIncarnationCombatAI.poison(victim);
                } finally {
                    REWRITING_ARROW.remove();
                }
                return;
            }
            // The class bypass and the multipliers below apply only when the attacker itself is
            // the direct entity, and not to a re-dealt arrow hit.
            if (REWRITING_ARROW.get() || event.getSource().getDirectEntity() != attacker) return;
            // Berserkers get bypass level 2.0 in final stand or at 30% health or less, otherwise
            // 1.0; for example with 40 max health, 12 health gives 2.0 and 13 gives 1.0.
            switch (attacker.classType()) {
                case WARRIOR, BERSERKER -> {
                    if (event.getSource() instanceof TensuraDamageSource tensura) {
                        tensura.tensura$setResistanceBypassLevel(attacker.classType() == NpcIncarnationData.IncarnationClass.BERSERKER
                                && (NpcIncarnationCombatAI.isFinalStand(attacker) || attacker.getHealth() <= attacker.getMaxHealth() * 0.3F) ? 2.0F : 1.0F);
                    }
                }
                case ARCHER -> {
                    if (event.getSource() instanceof TensuraDamageSource tensura) tensura.tensura$setResistanceBypassLevel(1.0F);
                }
                default -> { }
            }
            // The critical bonus is applied before the class multiplier, for example 10 damage
            // with a multiplier of 1.2 becomes 15 and then 18.
            if (NpcIncarnationCombatAI.consumeCritical(attacker)) event.setAmount(event.getAmount() * 1.5F);
            event.setAmount(event.getAmount() * NpcIncarnationCombatAI.damageMultiplier(attacker));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void lastStand(LivingDeathEvent event) {
        // Runs at HIGHEST priority, and cancelling the death event keeps the NPC alive for its
        // final stand.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof NpcIncarnationEntity npc && NpcIncarnationCombatAI.triggerFinalStand(npc)) {
            event.setCanceled(true);
        }
    }
}
