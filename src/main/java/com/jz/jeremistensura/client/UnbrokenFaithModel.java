/*
 * Supplies the GeckoLib geometry, animation and texture for the unbroken faith item. The texture
 * changes with the item's mode, which is read from the stack the local player holds.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.UnbrokenFaithItem;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.model.GeoModel;

public final class UnbrokenFaithModel extends GeoModel<UnbrokenFaithItem> {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    @Override
    public ResourceLocation getModelResource(UnbrokenFaithItem item) {
        return id("geo/item/unbroken_faith.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(UnbrokenFaithItem item) {
        // EMPTY is what reaches mode() when there is no local player or when neither hand holds
        // this item.
        ItemStack stack = ItemStack.EMPTY;
        if (Minecraft.getInstance().player != null) {
            ItemStack main = Minecraft.getInstance().player.getMainHandItem();
            ItemStack off = Minecraft.getInstance().player.getOffhandItem();
            // The main hand is checked first, so if both hands hold the item, the main-hand stack
            // decides the texture. The local player is used for every render, whoever is holding
            // the item being drawn.
            if (main.getItem() == item) {
                stack = main;
            } else if (off.getItem() == item) {
                stack = off;
            }
        }
        // Each of the four modes maps to its own texture file.
        return switch (UnbrokenFaithItem.mode(stack)) {
            case BASE -> id("textures/item/unbroken_faith.png");
            case FIRE -> id("textures/item/unbroken_faith_fire.png");
            case DARKNESS -> id("textures/item/unbroken_faith_darkness.png");
            case DIVINE -> id("textures/item/unbroken_faith_divine.png");
        };
    }

    @Override
    public ResourceLocation getAnimationResource(UnbrokenFaithItem item) {
        return id("animations/item/unbroken_faith.animation.json");
    }
}
