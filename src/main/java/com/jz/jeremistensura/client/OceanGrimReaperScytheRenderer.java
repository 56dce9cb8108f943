/*
 * Renders the ocean grim reaper scythe through GeckoLib at 0.9 scale. Each frame it turns the
 * model 180° about Y, then lifts it into the hand using a grip offset of -14. Draws that are not
 * held get a separate animation instance id, so they animate apart from the held copy.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class OceanGrimReaperScytheRenderer extends GeoItemRenderer<OceanGrimReaperScytheItem> {
    /**
     * Only the sign bit is set, so an XOR with this flips that single bit and leaves the rest of
     * the id intact.
     */
    private static final long STATIC_RENDER_MASK = Long.MIN_VALUE;

    public OceanGrimReaperScytheRenderer() {
        super(new OceanGrimReaperScytheModel());
        withScale(0.9f);
    }

    @Override
    public void preRender(PoseStack poseStack, OceanGrimReaperScytheItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int renderColor) {
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, renderColor);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        // With a grip of -14, held views are raised by 14/16 = 0.875 blocks.
        WeaponGripAlignment.alignHeld(poseStack, renderPerspective, -14.0f);
    }

    @Override
    public long getInstanceId(OceanGrimReaperScytheItem animatable) {
        long id = super.getInstanceId(animatable);
        // Non-held renders get their own animation instance by flipping the sign bit.
        return isHeld(renderPerspective) ? id : id ^ STATIC_RENDER_MASK;
    }

    /**
     * A null context counts as held here, so the id is left unchanged. alignHeld does not treat
     * null as held, so no grip shift is applied in that case.
     */
    private static boolean isHeld(ItemDisplayContext context) {
        return context == null
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
