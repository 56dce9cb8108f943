/*
 * Draws constellation manifestation entities with a wide-armed player model. The texture comes
 * from the entity's constellation id, and the size is scaled by grade. The model's outer layers
 * (hat, jacket, sleeves, pants) are hidden by default. During render they are switched on only for
 * a fixed list of ids, then switched off again, because one model instance is shared by every
 * entity this renderer draws.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class ConstellationManifestationRenderer extends HumanoidMobRenderer<ConstellationManifestationEntity, PlayerModel<ConstellationManifestationEntity>> {
	/**
	 * Texture used for ids that resolve to no constellation or to a HISTORICAL one.
	 */
	private static final ResourceLocation FALLBACK = texture("mass_production_maker");

	public ConstellationManifestationRenderer(EntityRendererProvider.Context context) {
		super(context, createModel(context), 0.55F);
	}

	private static PlayerModel<ConstellationManifestationEntity> createModel(EntityRendererProvider.Context context) {
		// Passing false selects the wide-arm player model, baked from the vanilla player layer.
		var model = new PlayerModel<ConstellationManifestationEntity>(context.bakeLayer(ModelLayers.PLAYER), false);
		model.setAllVisible(true);
		model.hat.visible = false;
		model.jacket.visible = false;
		model.leftSleeve.visible = false;
		model.rightSleeve.visible = false;
		model.leftPants.visible = false;
		model.rightPants.visible = false;
		return model;
	}

	@Override
	public ResourceLocation getTextureLocation(ConstellationManifestationEntity entity) {
		// For a known, non-HISTORICAL constellation the texture path is built from its id, e.g.
		// supreme_god_of_light becomes textures/entity/constellation/supreme_god_of_light.png.
		return NpcConstellation.byIdOrName(entity.getConstellationId())
				.filter(constellation -> constellation.grade() != NpcConstellation.Grade.HISTORICAL)
				.map(constellation -> texture(constellation.id()))
				.orElse(FALLBACK);
	}

	@Override
	public void render(ConstellationManifestationEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		String constellationId = entity.getConstellationId();
		setOverlayVisibility(hasValidatedOverlay(constellationId));
		// The finally block restores hidden overlays even if rendering throws, so the next entity
		// does not inherit this one's layer state.
		try {
			super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		} finally {
			setOverlayVisibility(false);
		}
	}

	@Override
	protected void scale(ConstellationManifestationEntity entity, PoseStack poseStack, float partialTick) {
		// MYTH grade renders at 1.3, any other known grade at 1.08, and an unresolved id at normal
		// size.
		float scale = NpcConstellation.byIdOrName(entity.getConstellationId())
				.map(constellation -> constellation.grade() == NpcConstellation.Grade.MYTH ? 1.3F : 1.08F)
				.orElse(1.0F);
		poseStack.scale(scale, scale, scale);
	}

	private static boolean hasValidatedOverlay(String constellationId) {
		if (constellationId == null) {
			return false;
		}
		// The match ignores case, so ids sent with different capitalisation still turn on the
		// overlay.
		return "queen_of_the_darkest_spring".equalsIgnoreCase(constellationId)
				|| "most_ancient_liberator".equalsIgnoreCase(constellationId)
				|| "mass_production_maker".equalsIgnoreCase(constellationId)
				|| "supreme_god_of_light".equalsIgnoreCase(constellationId)
				|| "abyssal_black_flame_dragon".equalsIgnoreCase(constellationId);
	}

	private static ResourceLocation texture(String constellationId) {
		return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/constellation/" + constellationId + ".png");
	}

	private void setOverlayVisibility(boolean visible) {
		this.model.hat.visible = visible;
		this.model.jacket.visible = visible;
		this.model.leftSleeve.visible = visible;
		this.model.rightSleeve.visible = visible;
		this.model.leftPants.visible = visible;
		this.model.rightPants.visible = visible;
	}
}
