/*
 * Gives GeckoLib the fixed model, texture and animation paths for the four tiger evil cutting
 * sword item. They sit under the jeremis_tensura namespace and are the same for every instance.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.FourTigerEvilCuttingSwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class FourTigerEvilCuttingSwordModel extends GeoModel<FourTigerEvilCuttingSwordItem> {
	/**
	 * Prefixes the mod namespace, so the paths below are relative to the mod's assets.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
	}

	@Override
	public ResourceLocation getModelResource(FourTigerEvilCuttingSwordItem animatable) {
		return id("geo/item/four_tiger_evil_cutting_sword.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(FourTigerEvilCuttingSwordItem animatable) {
		return id("textures/item/four_tiger_evil_cutting_sword.png");
	}

	@Override
	public ResourceLocation getAnimationResource(FourTigerEvilCuttingSwordItem animatable) {
		return id("animations/item/four_tiger_evil_cutting_sword.animation.json");
	}
}
