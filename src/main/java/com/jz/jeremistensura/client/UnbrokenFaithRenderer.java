/*
 * Renders the unbroken faith item through GeckoLib at 0.65 scale. Each frame it turns the model
 * 180° about Y and lifts it into the hand.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.UnbrokenFaithItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class UnbrokenFaithRenderer extends GeoItemRenderer<UnbrokenFaithItem> {
    public UnbrokenFaithRenderer() {
        super(new UnbrokenFaithModel());
        // This scale of 0.65 is smaller than the scythe's 0.9.
        withScale(0.65f);
    }

    @Override
    public void preRender(PoseStack poseStack, UnbrokenFaithItem animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        // With a grip of -9, held views are raised by 9/16 = 0.5625 blocks. Other display contexts
        // get only the rotation.
        WeaponGripAlignment.alignHeld(poseStack, renderPerspective, -9.0f);
    }
}
