/*
 * Draws Dokkaebi NPCs with the vanilla wide-arm player model and one shared texture.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Player model and one Dokkaebi texture; the entity type's small hitbox keeps them child-sized. */
public final class NpcDokkaebiRenderer extends HumanoidMobRenderer<NpcDokkaebiEntity, PlayerModel<NpcDokkaebiEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/npc_dokkaebi.png");

    public NpcDokkaebiRenderer(EntityRendererProvider.Context context) {
        // The final 0.4 is the shadow radius in blocks, a little smaller than the Avatar's 0.5.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.4F);
    }

    /**
     * Every Dokkaebi returns this same texture, whatever its state.
     */
    @Override
    public ResourceLocation getTextureLocation(NpcDokkaebiEntity entity) {
        return TEXTURE;
    }
}
