/*
 * Gives GeckoLib the fixed model, texture and animation paths for the ocean grim reaper scythe
 * item. They sit under the jeremis_tensura namespace and are the same for every instance.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class OceanGrimReaperScytheModel extends GeoModel<OceanGrimReaperScytheItem> {
	/**
	 * Prefixes the mod namespace, so the paths below are relative to the mod's assets.
	 */
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
	}

	@Override
	public ResourceLocation getModelResource(OceanGrimReaperScytheItem animatable) {
		return id("geo/item/ocean_grim_reaper_scythe.geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(OceanGrimReaperScytheItem animatable) {
		return id("textures/item/ocean_grim_reaper_scythe.png");
	}

	@Override
	public ResourceLocation getAnimationResource(OceanGrimReaperScytheItem animatable) {
		return id("animations/item/ocean_grim_reaper_scythe.animation.json");
	}
}
