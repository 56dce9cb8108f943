// Stand-in for Minecraft's ModelLayers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");
    public static final ModelLayerLocation ZOMBIE = register("zombie");
    public static final ModelLayerLocation IRON_GOLEM = register("iron_golem");

    private ModelLayers() {
    }

    /**
     * Unlike Minecraft's ModelLayers, this keeps no set of every layer it makes; it only builds
     * the location.
     */
    private static ModelLayerLocation register(String name) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(name), "main");
    }
}
