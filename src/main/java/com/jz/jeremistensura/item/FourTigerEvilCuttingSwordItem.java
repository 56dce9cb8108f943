package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.FourTigerEvilCuttingSwordRenderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Tier;

/** Its hits cannot be absorbed by a fatal blessing and suppress the victim (JeremisTensuraEvents). */
public final class FourTigerEvilCuttingSwordItem extends AnimatedSwordItem {
    public FourTigerEvilCuttingSwordItem(Tier tier, Properties props) {
        super(tier, props, "four_tiger_controller", "four_tiger_evil_cutting_sword");
    }

    @Override
    protected BlockEntityWithoutLevelRenderer newRenderer() {
        return new FourTigerEvilCuttingSwordRenderer();
    }
}
