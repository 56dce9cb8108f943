// Stand-in for Minecraft's BlockEntityWithoutLevelRenderer, the custom item renderer base; draws nothing.
package net.minecraft.client.renderer;


public class BlockEntityWithoutLevelRenderer {
    public BlockEntityWithoutLevelRenderer() {
    }

}
