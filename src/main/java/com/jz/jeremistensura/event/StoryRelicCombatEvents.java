/*
 * Adds combat behaviour for two relic items. While an Unbroken Faith item is being used, it
 * parries frontal hits that do not bypass shields. Direct attacks made with it in the main hand
 * are cancelled and re-applied with a mode-specific damage type, which may bypass resistances or
 * be marked spiritual. When a player kills something, each Eight Beaded Bells stack in either hand
 * collects from the victim.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.item.EightBeadedBellsItem;
import com.jz.jeremistensura.item.UnbrokenFaithItem;
import com.jz.jeremistensura.registry.ModItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class StoryRelicCombatEvents {
    private StoryRelicCombatEvents() {
    }

    /**
     * Set only while the rewritten hit is applied. Calling hurt fires LivingIncomingDamageEvent
     * again, and that nested event must not be rewritten a second time.
     */
    private static final ThreadLocal<Boolean> REWRITING_DAMAGE = ThreadLocal.withInitial(() -> false);

    private static final ResourceKey<DamageType> BASE = damage("unbroken_faith_base");
    private static final ResourceKey<DamageType> FIRE = damage("unbroken_faith_fire");
    private static final ResourceKey<DamageType> DARK = damage("unbroken_faith_darkness");
    private static final ResourceKey<DamageType> DIVINE = damage("unbroken_faith_spiritual");

    private static ResourceKey<DamageType> damage(String name) {
        return ResourceKey.create(
                Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("jeremis_tensura", name)
        );
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void blockingAndModes(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;

        if (event.getEntity() instanceof Player defender &&
                defender.isUsingItem() &&
                defender.getUseItem().getItem() instanceof UnbrokenFaithItem &&
                !event.getSource().is(DamageTypeTags.BYPASSES_SHIELD)) {
            Vec3 attackerLocation = event.getSource().getSourcePosition();

            if (attackerLocation != null) {
                // Both vectors are flattened to the horizontal plane, so height differences are
                // ignored. A dot product above 0 means the source lies less than 90 degrees from
                // the look direction. A source straight above or below normalizes to a zero
                // vector, gives 0 and is not parried.
                Vec3 facing = defender.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
                Vec3 towardAttacker = attackerLocation.subtract(defender.position())
                        .multiply(1.0D, 0.0D, 1.0D).normalize();
                if (facing.dot(towardAttacker) > 0.0D) {
                    UnbrokenFaithItem.playParry(defender);
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // Only hits where the attacker is also the direct entity are rewritten, which excludes
        // projectiles and other indirect damage. The flag check skips the nested event raised by
        // the re-applied hit.
        if (REWRITING_DAMAGE.get() ||
                !(event.getSource().getEntity() instanceof LivingEntity attacker) ||
                event.getSource().getDirectEntity() != attacker) return;

        ItemStack stack = attacker.getMainHandItem();
        if (!(stack.getItem() instanceof UnbrokenFaithItem)) return;

        UnbrokenFaithItem.Mode mode = UnbrokenFaithItem.mode(stack);
        // The switch expression has no default, so any new mode must be handled here for the code
        // to compile.
        ResourceKey<DamageType> kind = switch (mode) {
            case BASE -> BASE;
            case FIRE -> FIRE;
            case DARKNESS -> DARK;
            case DIVINE -> DIVINE;
        };
        DamageSource changed = TensuraDamageTypes.getEntityDamageSource(event.getEntity().level(), kind, attacker);
        if (changed instanceof TensuraDamageSource special) {
            // Base mode always gets bypass level 2. The other modes get it only against a victim
            // whose skills include the matching nullification.
            if (mode == UnbrokenFaithItem.Mode.BASE || matchesNullification(event.getEntity(), mode)) {
                special.tensura$setResistanceBypassLevel(2.0F);
            }
            if (mode == UnbrokenFaithItem.Mode.DIVINE) {
                special.tensura$setSpiritual();
            }
        }

        // The original event is cancelled and the same amount is dealt again with the new source.
        // The flag is cleared in finally so an exception cannot leave later hits unrewritten.
        event.setCanceled(true);
        REWRITING_DAMAGE.set(true);
        try {
            event.getEntity().hurt(changed, event.getAmount());
        } finally {
            REWRITING_DAMAGE.remove();
        }
    }

    private static boolean matchesNullification(LivingEntity victim, UnbrokenFaithItem.Mode mode) {
        String targetWord = switch (mode) {
            case FIRE -> "water";
            case DARKNESS -> "light";
            case DIVINE -> "spiritual";
            default -> "";
        };
        // Base mode maps to an empty word and never matches.
        if (targetWord.isEmpty()) return false;

        try {
            for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(victim).getLearnedSkills()) {
                ResourceLocation id = skill.getSkillId();
                if (id == null) continue;

                String path = id.getPath().toLowerCase(Locale.ROOT);
                // Matches by substring on the lowercase path. For example, a skill path such as
                // water_attack_nullification matches Fire mode.
                if (path.contains(targetWord) && path.contains("nullification")) return true;
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when no skill matched or an exception occurred while reading skills; both count
        // as no match.
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void giveBellKillEp(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        // Only a player who is the damage source's entity counts; kill credit is not considered.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || killer == event.getEntity()) return;

        ItemStack main = killer.getMainHandItem();
        ItemStack off = killer.getOffhandItem();
        if (main.is((Item) ModItems.EIGHT_BEADED_BELLS.get())) {
            EightBeadedBellsItem.collect(main, event.getEntity());
        }
        // The identity check keeps a single stack object from collecting twice if both hands
        // return it.
        if (off.is((Item) ModItems.EIGHT_BEADED_BELLS.get()) && off != main) {
            EightBeadedBellsItem.collect(off, event.getEntity());
        }
    }
}
