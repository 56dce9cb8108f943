package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.FourTigerEvilCuttingSwordRenderer;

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

/**
 * The Four Tiger Evil-Cutting Sword. A melee hit with it cannot be absorbed by a fatal blessing and
 * suppresses the victim (FourTigerSuppressionManager, called from JeremisTensuraEvents).
 */
public final class FourTigerEvilCuttingSwordItem extends SwordItem implements GeoItem {
    private static final String CONTROLLER = "four_tiger_controller";
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FourTigerEvilCuttingSwordItem(Tier tier, Properties props) {
        super(tier, props);
        // Lets server-triggered animations reach clients for this shared item instance.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        boolean hit = super.hurtEnemy(stack, target, attacker);
        if (hit && attacker.level() instanceof ServerLevel level) {
            triggerAnim(attacker, GeoItem.getOrAssignId(stack, level), CONTROLLER, "attack");
        }
        return hit;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private FourTigerEvilCuttingSwordRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = new FourTigerEvilCuttingSwordRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The trigger name must match the one hurtEnemy passes to triggerAnim.
        controllers.add(new AnimationController<>(this, CONTROLLER, 2, state -> {
            state.setAnimation(RawAnimation.begin().thenLoop("animation.four_tiger_evil_cutting_sword.idle"));
            return PlayState.CONTINUE;
        }).triggerableAnim("attack", RawAnimation.begin().thenPlay("animation.four_tiger_evil_cutting_sword.attack")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
