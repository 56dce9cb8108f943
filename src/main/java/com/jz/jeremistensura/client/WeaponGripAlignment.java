package com.jz.jeremistensura.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;

/** Shifts GeckoLib weapon models vertically when they are rendered in a hand. */
final class WeaponGripAlignment {
    private WeaponGripAlignment() {
    }

    /**
     * gripY is in model pixels; dividing it by 16 turns it into blocks, and the sign is flipped,
     * so -14 moves the model up 0.875. Only the four hand contexts are shifted; a null or any
     * other context leaves the pose unchanged.
     */
    static void alignHeld(PoseStack poseStack, ItemDisplayContext context, float gripY) {
        boolean heldItemTransform = context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (heldItemTransform) {
            poseStack.translate(0.0, -gripY / 16.0, 0.0);
        }
    }
}
