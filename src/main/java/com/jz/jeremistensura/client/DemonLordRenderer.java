/*
 * Renders the demon lord with no model, so the base renderer contributes only a half-block shadow
 * and any name tag, and every entity reports the same texture.
 */
package com.jz.jeremistensura.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** No model of its own: only its texture and shadow. */
public final class DemonLordRenderer extends EntityRenderer<Entity> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/demon_lord.png");

    public DemonLordRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The shadow radius is measured in blocks.
        this.shadowRadius = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        return TEXTURE;
    }
}
