// Stand-in for Minecraft's RenderType: a named way to draw a texture; only the name and texture are kept.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }
    public ResourceLocation texture() { return texture; }

    /**
     * Each call makes a new object, where Minecraft caches one per texture.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent", texture); }
    public static RenderType entityNoOutline(ResourceLocation texture) { return new RenderType("entity_no_outline", texture); }
    public static RenderType lines() { return new RenderType("lines", null); }

    @Override
    public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
