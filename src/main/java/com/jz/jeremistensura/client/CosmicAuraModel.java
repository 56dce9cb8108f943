/*
 * GeckoLib model for the cosmic aura field. It reuses the tensura haki geometry and animation, and
 * picks a texture per field: slaughter, then transcendence, otherwise the demon-lord haki texture.
 * It is drawn translucent.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.skill.CosmicAuraField;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CosmicAuraModel extends GeoModel<CosmicAuraField> {
	@Override
	public ResourceLocation getModelResource(CosmicAuraField object) {
		return ResourceLocation.fromNamespaceAndPath("tensura", "geo/entity/misc/haki.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(CosmicAuraField object) {
		// Slaughter is tested first, so it wins when a field reports both flags.
		if (object.usesSlaughterTexture()) {
			return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/field/haki/haki_slaughter.png");
		}
		if (object.usesTranscendenceTexture()) {
			return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/field/haki/haki_transcendence.png");
		}
		return ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/field/haki/haki_demon_lord.png");
	}

	@Override
	public ResourceLocation getAnimationResource(CosmicAuraField object) {
		return ResourceLocation.fromNamespaceAndPath("tensura", "animations/entity/misc/haki.animation.json");
	}

	@Override
	public RenderType getRenderType(CosmicAuraField animatable, ResourceLocation texture) {
		// Translucent rendering lets the texture's alpha show through instead of being cut out.
		return RenderType.entityTranslucent(texture);
	}
}
