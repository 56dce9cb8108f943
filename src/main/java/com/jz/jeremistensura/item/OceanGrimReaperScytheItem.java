/*
 * Animated scythe on AnimatedSwordItem, using the scythe_controller controller and the
 * ocean_grim_reaper_scythe animation set with its own renderer.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.OceanGrimReaperScytheRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Tier;

public final class OceanGrimReaperScytheItem extends AnimatedSwordItem {
    public OceanGrimReaperScytheItem(Tier tier, Properties props) {
        super(tier, props, "scythe_controller", "ocean_grim_reaper_scythe");
    }

    @Override
    protected BlockEntityWithoutLevelRenderer newRenderer() {
        return new OceanGrimReaperScytheRenderer();
    }
}
