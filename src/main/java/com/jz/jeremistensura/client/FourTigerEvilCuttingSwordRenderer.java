/*
 * GeckoLib item renderer for the four-tiger sword. It shrinks the model, turns it half a turn,
 * aligns the grip with a −12 offset, and gives non-held renders their own instance id. That last
 * step keeps the animation state of inventory, ground and frame renders apart from that of the
 * held sword.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.FourTigerEvilCuttingSwordItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class FourTigerEvilCuttingSwordRenderer extends GeoItemRenderer<FourTigerEvilCuttingSwordItem> {
	/**
	 * Only the sign bit is set, so XOR with it flips just the top bit of an id.
	 */
	private static final long STATIC_RENDER_MASK = Long.MIN_VALUE;

	public FourTigerEvilCuttingSwordRenderer() {
		super(new FourTigerEvilCuttingSwordModel());
		withScale(0.36F);
	}

	@Override
	public void preRender(
			PoseStack poseStack,
			FourTigerEvilCuttingSwordItem animatable,
			BakedGeoModel model,
			MultiBufferSource bufferSource,
			VertexConsumer buffer,
			boolean isReRender,
			float partialTick,
			int packedLight,
			int packedOverlay,
			int renderColor
	) {
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
		poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
		// The −12 grip offset is passed to the shared alignment used by the other held-weapon
		// renderers.
		WeaponGripAlignment.alignHeld(poseStack, this.renderPerspective, -12.0F);
	}

	@Override
	public long getInstanceId(FourTigerEvilCuttingSwordItem animatable) {
		long id = super.getInstanceId(animatable);
		// GeckoLib keys animation state by instance id. Held views keep the base id, and other
		// contexts flip the sign bit, so an id of 5 becomes 5 with bit 63 set.
		return isHeld(this.renderPerspective) ? id : id ^ STATIC_RENDER_MASK;
	}

	private static boolean isHeld(ItemDisplayContext renderPerspective) {
		// A null perspective counts as held, so it keeps the base instance id.
		return renderPerspective == null
				|| renderPerspective == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| renderPerspective == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| renderPerspective == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| renderPerspective == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
	}
}
