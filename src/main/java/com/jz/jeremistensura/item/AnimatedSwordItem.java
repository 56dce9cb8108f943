/*
 * Base for GeckoLib-animated swords, where each subclass supplies a controller name, an animation
 * base name and a renderer. The constructor registers the item for synced animations.
 * registerControllers loops the idle animation and declares an "attack" trigger, which hurtEnemy
 * fires on the server after a landed hit, addressed to a per-stack id from GeoItem. The client
 * renderer is created on first request and then reused by that provider.
 */
package com.jz.jeremistensura.item;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class AnimatedSwordItem extends SwordItem implements GeoItem {
    /**
     * Controller name used both when the controller is registered and when hurtEnemy triggers it,
     * so a trigger always addresses this item's own controller.
     */
    private final String controller;
    /**
     * Animation base name. For example, "ocean_grim_reaper_scythe" yields
     * "animation.ocean_grim_reaper_scythe.idle" and "animation.ocean_grim_reaper_scythe.attack".
     */
    private final String animation;
    /**
     * One cache per item instance; per-stack animation state is told apart by the id that GeoItem
     * stores on each stack.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    protected AnimatedSwordItem(Tier tier, Properties props, String controller, String animation) {
        super(tier, props);
        this.controller = controller;
        this.animation = animation;
        // Lets server-triggered animations reach clients for this shared item instance.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * Called only from getGeoItemRenderer, at most once per provider, because the result is kept
     * there.
     */
    protected abstract BlockEntityWithoutLevelRenderer newRenderer();

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        boolean hit = super.hurtEnemy(stack, target, attacker);
        // Triggers only when the superclass reports a hit and the attacker is in a server level;
        // client-side calls do nothing extra.
        if (hit && attacker.level() instanceof ServerLevel level) {
            // getOrAssignId gives the stack an id on first use, so later hits with the same stack
            // address the same animation state.
            triggerAnim(attacker, GeoItem.getOrAssignId(stack, level), controller, "attack");
        }
        return hit;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Creation is deferred to the first render request instead of happening in
                // createGeoRenderer.
                if (renderer == null) renderer = newRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The trigger name must match the one hurtEnemy passes to triggerAnim.
        controllers.add(new AnimationController<>(this, controller, 2, state -> {
            // While no triggered animation plays, the idle animation loops; returning CONTINUE
            // keeps the controller running.
            state.setAnimation(RawAnimation.begin().thenLoop("animation." + animation + ".idle"));
            return PlayState.CONTINUE;
        }).triggerableAnim("attack", RawAnimation.begin().thenPlay("animation." + animation + ".attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
