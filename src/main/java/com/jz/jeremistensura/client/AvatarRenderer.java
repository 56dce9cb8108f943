/*
 * Draws every Avatar with the vanilla player model and the fixed wide-arm default skin, so all
 * Avatars look alike whoever owns them.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.avatar.AvatarEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Player model and default skin; the humanoid layers draw the copied equipment. */
public final class AvatarRenderer extends HumanoidMobRenderer<AvatarEntity, PlayerModel<AvatarEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public AvatarRenderer(EntityRendererProvider.Context context) {
        // false selects the wide, non-slim arms that match the wide skin path. The final 0.5 is
        // the shadow radius in blocks.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AvatarEntity entity) {
        return TEXTURE;
    }
}
