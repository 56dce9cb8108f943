/*
 * Turns a sword into an energy store and restraint tool: the stored EP is a double in the stack's
 * custom data, growing through collect and spent by a channelled use. Holding use calls onUseTick
 * each tick, which finds the aimed entity and counts ticks on it in the player's persistent data.
 * After 100 ticks on one target it charges 110% of that target's max EP and applies the restraint
 * effects. Shift-use on a marked, anti-magic-affected target removes them again. GeckoLib plays a
 * looping idle animation, and "ring" is triggered when a restraint lands.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.EightBeadedBellsRenderer;
import com.jz.jeremistensura.registry.ModEffects;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class EightBeadedBellsItem extends SwordItem implements GeoItem {
    /**
     * Key in the stack's custom data; the other two keys live on players and one on entities, so
     * the tag names are prefixed to avoid clashing with other data.
     */
    private static final String STORAGE = "JTsBellStoredEP";
    private static final String VICTIM = "JTsBellVictim";
    private static final String TARGET = "JTsBellChannelTarget";
    private static final String TICKS = "JTsBellChannelTicks";
    private static final String CONTROLLER = "bells_controller";
    /**
     * Ticks needed on one target; at 20 ticks per second this is the five seconds named in the
     * tooltip, and it also makes the tick count equal the percent shown while channelling.
     */
    private static final int CHANNEL_TICKS = 100;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public EightBeadedBellsItem(Tier tier, Properties props) {
        super(tier, props);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * A missing key reads as 0.0, and NaN, infinity or a negative value read back as 0, so callers
     * always get a finite, non-negative amount.
     */
    public static double stored(ItemStack stack) {
        double ep = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getDouble(STORAGE);
        return Double.isFinite(ep) ? Math.max(0.0D, ep) : 0.0D;
    }

    /**
     * Non-finite amounts are dropped and leave the old value. The tag is copied, edited and set
     * back as a new component, because the stored component is not edited in place.
     */
    private static void store(ItemStack stack, double amount) {
        if (!Double.isFinite(amount)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putDouble(STORAGE, Math.max(0.0D, amount));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Adds a tenth of the victim's max EP, capped at 1e18; a victim with 20,000 max EP adds 2,000.
     * Zero, negative or non-finite EP adds nothing.
     */
    public static void collect(ItemStack stack, LivingEntity victim) {
        double ep = EnergyHelper.getMaxEP(victim);
        if (ep <= 0.0D || !Double.isFinite(ep)) return;
        store(stack, Math.min(1.0E18D, stored(stack) + ep * 0.10D));
    }

    public boolean isEnchantable(ItemStack stack) {
        return false;
    }

    public boolean isPrimaryItemFor(ItemStack stack, Holder<Enchantment> enchantment) {
        return false;
    }

    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        return false;
    }

    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    public int getBarWidth(ItemStack stack) {
        // The bar fills at 1,000,000 stored EP and is clamped to the full 13 pixels above that;
        // 500,000 EP gives round(6.5) = 7.
        return (int) Math.min(13L, Math.round(13.0D * stored(stack) / 1_000_000.0D));
    }

    public int getBarColor(ItemStack stack) {
        return 0x56CDE2;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // A long use time, so the 100-tick channel is ended by onUseTick and not by the use
        // running out.
        return 72000;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    // Closest living entity within 5 blocks that the player is looking straight at.
    private static LivingEntity aimed(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getLookAngle();
        LivingEntity best = null;
        double bestDist = 25.0D;
        // The box is grown by 5.5 so that any entity whose centre lies within 5 blocks of the eye
        // is in the search; the exact range check follows.
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(5.5D),
                e -> e != player && e.isAlive())) {
            Vec3 center = candidate.getBoundingBox().getCenter();
            Vec3 displacement = center.subtract(eye);
            double d2 = displacement.lengthSqr();
            // Near-zero displacements are skipped so that normalize never gets an almost zero
            // vector.
            if (d2 > 25.0D || d2 < 0.01D || d2 >= bestDist) continue;
            // A dot product of at least 0.985 between the unit displacement and the look vector
            // keeps only entities within roughly ten degrees of the crosshair.
            double aim = displacement.normalize().dot(direction);
            if (aim < 0.985D || !player.hasLineOfSight(candidate)) continue;
            best = candidate;
            bestDist = d2;
        }
        return best;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer server) {
                LivingEntity target = aimed(server);
                // Only targets this item marked with VICTIM that still have the anti-magic effect
                // can be released; anything else is ignored without a message.
                if (target != null && target.getPersistentData().getBoolean(VICTIM)
                        && target.hasEffect(ModEffects.BELL_ANTI_MAGIC)) {
                    unbind(target);
                    server.displayClientMessage(Component.literal("Eight Beaded Bells: restraint released.")
                            .withStyle(ChatFormatting.GREEN), true);
                }
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer server) {
            // A fresh hold clears the channel state, so progress never carries over from an
            // earlier, interrupted use.
            server.getPersistentData().remove(TARGET);
            server.getPersistentData().remove(TICKS);
        }
        return InteractionResultHolder.consume(stack);
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel server)) return;
        LivingEntity target = aimed(player);
        CompoundTag session = player.getPersistentData();
        // Losing the target or aiming at a different one resets the count to zero and records the
        // new UUID; while nothing is aimed, the count stays at zero.
        if (target == null || !target.getUUID().equals(session.hasUUID(TARGET) ? session.getUUID(TARGET) : null)) {
            session.remove(TARGET);
            session.putInt(TICKS, 0);
            if (target != null) session.putUUID(TARGET, target.getUUID());
        }
        if (target == null) return;

        int ticks = session.getInt(TICKS) + 1;
        session.putInt(TICKS, ticks);
        // The progress message shows every 20 ticks and on completion, so it reads 20%, 40% ...
        // 100%.
        if (ticks % 20 == 0 || ticks >= CHANNEL_TICKS) {
            player.displayClientMessage(Component.literal("Eight Beaded Bells: " + Math.min(CHANNEL_TICKS, ticks) + "%  |  "
                    + String.format(Locale.ROOT, "%,.0f", stored(stack)) + " EP").withStyle(ChatFormatting.AQUA), true);
        }
        if (ticks < CHANNEL_TICKS) return;

        // Channel state is cleared and use stopped before the EP check, so an unaffordable attempt
        // still ends the hold and must be restarted from zero.
        session.remove(TARGET);
        session.remove(TICKS);
        // The hand is read before use stops; it picks the slot that takes the one point of
        // durability damage below.
        InteractionHand activeHand = player.getUsedItemHand();
        player.stopUsingItem();

        double victimEp = Math.max(0.0D, EnergyHelper.getMaxEP(target));
        // With a target of 1,000 max EP the cost is 1,100; if 1,500 is stored, 400 remains.
        // Nothing is spent when the store falls short.
        double cost = victimEp * 1.10D;
        if (!Double.isFinite(cost) || stored(stack) < cost) {
            player.displayClientMessage(Component.literal("The bell requires 110% of the target's EP.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        store(stack, Math.max(0.0D, stored(stack) - cost));
        apply(target);

        triggerAnim(player, GeoItem.getOrAssignId(stack, server), CONTROLLER, "ring");
        stack.hurtAndBreak(1, player, activeHand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
        server.playSound(null, player.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * The VICTIM flag lets shift-use find and release this target later. Durations are in ticks:
     * 1,800 is 90 seconds, 2,400 is 120, and insanity runs 300 seconds at amplifier 3.
     */
    private static void apply(LivingEntity target) {
        target.getPersistentData().putBoolean(VICTIM, true);
        target.addEffect(new MobEffectInstance(ModEffects.BELL_ANTI_MAGIC, 1_800, 0));
        target.addEffect(new MobEffectInstance(ModEffects.BELL_ANTI_SKILL, 1_800, 0));
        target.addEffect(new MobEffectInstance(ModEffects.BELL_IMPRISONMENT, 1_800, 0));
        target.addEffect(new MobEffectInstance(ModEffects.BELL_BURDEN, 2_400, 0));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), 6_000, 3));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE), 1_800, 0));
    }

    /**
     * Removes the flag and the same six effects that apply adds, whatever time they had left.
     */
    private static void unbind(LivingEntity target) {
        target.getPersistentData().remove(VICTIM);
        target.removeEffect(ModEffects.BELL_ANTI_MAGIC);
        target.removeEffect(ModEffects.BELL_ANTI_SKILL);
        target.removeEffect(ModEffects.BELL_IMPRISONMENT);
        target.removeEffect(ModEffects.BELL_BURDEN);
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.inventoryTick(stack, level, entity, slotId, selected);
        // Every 10 ticks, while this exact stack is in either hand, the stored EP is shown on the
        // action bar.
        if (entity instanceof ServerPlayer player && player.tickCount % 10 == 0
                && (player.getMainHandItem() == stack || player.getOffhandItem() == stack)) {
            player.displayClientMessage(Component.literal("Eight Beaded Bells  |  "
                    + String.format(Locale.ROOT, "%,.0f", stored(stack)) + " EP").withStyle(ChatFormatting.AQUA), true);
        }
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(String.format(Locale.ROOT, "Stored EP: %,.0f", stored(stack)))
                .withStyle(ChatFormatting.AQUA));
        lines.add(Component.literal("Hold right click on a target within 5 blocks for 5 seconds.")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal("Shift + right click a bound target to undo its effects.")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private EightBeadedBellsRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on first request and then reused by this provider.
                if (renderer == null) renderer = new EightBeadedBellsRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller name must match CONTROLLER, or the "ring" trigger in onUseTick finds no
        // animation; the 2 is the transition time in ticks.
        controllers.add(new AnimationController<>(this, CONTROLLER, 2, state -> {
            state.setAnimation(RawAnimation.begin().thenLoop("animation.eight_beaded_bells.idle"));
            return PlayState.CONTINUE;
        }).triggerableAnim("ring", RawAnimation.begin().thenPlay("animation.eight_beaded_bells.ring")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
