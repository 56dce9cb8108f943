/*
 * GeckoLib model that points the eight beaded bells item at its geometry, texture and animation
 * files in the jeremis_tensura namespace.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.EightBeadedBellsItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class EightBeadedBellsModel extends GeoModel<EightBeadedBellsItem> {
	/**
	 * Builds every path in this model under the jeremis_tensura namespace.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
	}

	@Override
	public ResourceLocation getModelResource(EightBeadedBellsItem animatable) {
		return id("geo/item/eight_beaded_bells.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(EightBeadedBellsItem animatable) {
		return id("textures/item/eight_beaded_bells.png");
	}

	@Override
	public ResourceLocation getAnimationResource(EightBeadedBellsItem animatable) {
		return id("animations/item/eight_beaded_bells.animation.json");
	}
}
