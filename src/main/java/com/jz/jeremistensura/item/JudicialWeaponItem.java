/*
 * Sword of one of three judicial kinds, drawn through GeckoLib without animations. Each kind
 * carries a model id and a render scale. The item exposes its kind, and the JudicialWeaponRenderer
 * is built with this item, so that renderer can choose the model and size. The cache is still
 * supplied because GeoItem requires it.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.JudicialWeaponRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Deadly Sentencing decides who may wield a manifested one (JeremisTensuraEvents). */
public final class JudicialWeaponItem extends SwordItem implements GeoItem {
    /** Declaration order is the switch order in JudicialWeaponRenderer. */
    public enum Kind {
        /**
         * The gavel is drawn at 0.8 scale; the other two kinds are drawn at full size.
         */
        GAVEL("gavel", 0.8F),
        LONG_GAVEL("long_gavel", 1.0F),
        EXECUTIONERS_SWORD("executioners_sword", 1.0F);

        /**
         * Model id string for this kind, read by the renderer through id().
         */
        private final String id;
        private final float renderScale;

        Kind(String id, float renderScale) {
            this.id = id;
            this.renderScale = renderScale;
        }

        public String id() {
            return id;
        }

        public float renderScale() {
            return renderScale;
        }
    }

    /**
     * Fixed at construction; the renderer reads it through kind().
     */
    private final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public JudicialWeaponItem(Kind kind, Tier tier, Properties props) {
        super(tier, props);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private JudicialWeaponRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Passes this item so the renderer can read its kind. The renderer is built once,
                // on first request.
                if (renderer == null) renderer = new JudicialWeaponRenderer(JudicialWeaponItem.this);
                return renderer;
            }
        });
    }

    /** Static models: no animation controllers. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
