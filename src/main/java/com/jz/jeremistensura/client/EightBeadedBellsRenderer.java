/*
 * GeckoLib item renderer for the eight beaded bells. It enlarges the model, turns it half a turn
 * about Y, and applies the shared held-weapon grip alignment with no vertical offset.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.EightBeadedBellsItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class EightBeadedBellsRenderer extends GeoItemRenderer<EightBeadedBellsItem> {
	public EightBeadedBellsRenderer() {
		super(new EightBeadedBellsModel());
		// Scales the model to 1.45 times its base size.
		withScale(1.45F);
	}

	@Override
	public void preRender(PoseStack poseStack, EightBeadedBellsItem animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
		// Applied after the base pre-render transforms, so the turn is added on top of them.
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
		// A zero grip offset; the sword and judicial weapons pass their own values.
		WeaponGripAlignment.alignHeld(poseStack, this.renderPerspective, 0.0F);
	}
}
