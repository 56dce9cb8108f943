/*
 * Draws an entity as one textured cube baked from its own model layer. createBodyLayer defines the
 * geometry, and that definition has to be registered under LAYER before any renderer instance is
 * built, because the constructor bakes it by that key. render lifts the pose, draws the cube
 * translucently and restores the pose before the base renderer adds its shadow and name tag.
 */
package com.jz.jeremistensura.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws the Inside Barrier as a translucent cube, one block on each side, centred on the entity. */
public final class InsideBarrierRenderer extends EntityRenderer<Entity> {
    /**
     * The same key serves both to register the layer definition and to bake it in the constructor.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "inside_barrier"), "main");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/inside_barrier.png");
    private final ModelPart cube;

    public InsideBarrierRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.cube = context.bakeLayer(LAYER);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The box runs from -8 to 8 units on each axis. At 1/16 block per unit, that is one block
        // centred on the origin.
        mesh.getRoot().addOrReplaceChild("cube",
                CubeListBuilder.create().texOffs(0, 0).addBox(-8.0F, -8.0F, -8.0F, 16.0F, 16.0F, 16.0F), PartPose.ZERO);
        // 64 by 32 is the texture size the box's UV layout assumes.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void render(Entity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Sits on the entity's feet, not its centre.
        poseStack.translate(0.0F, 0.5F, 0.0F);
        // After the lift, the cube spans 0 to 1 block upward instead of -0.5 to 0.5. The
        // translucent render type lets the texture's alpha show through.
        cube.render(poseStack, buffer.getBuffer(RenderType.entityTranslucent(TEXTURE)), packedLight, OverlayTexture.NO_OVERLAY);
        // The pose is popped before super, so the shadow and name tag use the entity's own
        // position rather than the lifted one.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(Entity entity) {
        return TEXTURE;
    }
}
