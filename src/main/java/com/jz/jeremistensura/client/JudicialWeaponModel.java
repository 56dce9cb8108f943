/*
 * Builds GeckoLib resource paths for judicial weapon items from each item's kind id, so one model
 * class serves every kind. A kind with id x maps to geo/item/x.geo.json, textures/item/x.png and
 * animations/item/x.animation.json.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.JudicialWeaponItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** One model for the three judicial weapons, files named by the kind's id. */
public final class JudicialWeaponModel extends GeoModel<JudicialWeaponItem> {
	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
	}

	@Override
	public ResourceLocation getModelResource(JudicialWeaponItem animatable) {
		return id("geo/item/" + animatable.kind().id() + ".geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(JudicialWeaponItem animatable) {
		return id("textures/item/" + animatable.kind().id() + ".png");
	}

	@Override
	public ResourceLocation getAnimationResource(JudicialWeaponItem animatable) {
		return id("animations/item/" + animatable.kind().id() + ".animation.json");
	}
}
