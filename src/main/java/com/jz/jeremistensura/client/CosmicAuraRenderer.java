/*
 * Renders the cosmic aura field through GeckoLib, handing all model, texture and animation lookups
 * to CosmicAuraModel.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.skill.CosmicAuraField;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** CosmicAuraModel picks the texture from the field's flags. */
public final class CosmicAuraRenderer extends GeoEntityRenderer<CosmicAuraField> {
    public CosmicAuraRenderer(EntityRendererProvider.Context context) {
        super(context, new CosmicAuraModel());
    }
}
