/*
 * Defines a harmful mob effect whose only built-in behaviour is an optional movement-speed
 * modifier, which the constructor sets up.
 */
package com.jz.jeremistensura.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BellStatusEffect extends MobEffect {
    public BellStatusEffect(int color, double speedPenalty) {
        super(MobEffectCategory.HARMFUL, color);
        // A zero penalty adds no modifier. Otherwise the modifier id embeds the colour in hex
        // (0xFF0000 gives bell_speed_ff0000), and ADD_MULTIPLIED_TOTAL scales the final speed, so
        // a penalty of -0.25 leaves 75%.
        if (speedPenalty != 0.0D) {
            addAttributeModifier(Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "bell_speed_" + Integer.toHexString(color)),
                    speedPenalty, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
    }
}
