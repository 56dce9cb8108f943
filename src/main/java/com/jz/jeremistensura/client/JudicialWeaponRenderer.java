/*
 * GeckoLib item renderer shared by every judicial weapon kind. It takes its scale from the item's
 * kind and a grip offset per kind, then applies that offset through the shared held-weapon
 * alignment after the base pre-render.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class JudicialWeaponRenderer extends GeoItemRenderer<JudicialWeaponItem> {
	/**
	 * Vertical grip offset for this item's kind, fixed when the renderer is built.
	 */
	private final float gripY;

	public JudicialWeaponRenderer(JudicialWeaponItem item) {
		super(new JudicialWeaponModel());
		withScale(item.kind().renderScale());
		// The switch has no default, so adding a new kind without a case here fails to compile
		// instead of falling back to some offset.
		this.gripY = switch (item.kind()) {
			case GAVEL -> 2.5F;
			case LONG_GAVEL -> -8.0F;
			case EXECUTIONERS_SWORD -> -13.0F;
		};
	}

	@Override
	public void preRender(PoseStack poseStack, JudicialWeaponItem animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, int renderColor) {
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, renderColor);
		WeaponGripAlignment.alignHeld(poseStack, this.renderPerspective, this.gripY);
	}
}
