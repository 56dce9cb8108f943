// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    /** A source whose buffers accept vertices and keep none. */
    MultiBufferSource NONE = type -> VertexConsumer.NONE;

    VertexConsumer getBuffer(RenderType type);
}
