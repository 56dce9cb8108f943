// Stand-in for Minecraft's GuiGraphics: the 2D drawing calls of screens; accepted and not drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { }
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) { }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { }
    public void hLine(int minX, int maxX, int y, int color) { }
    public void vLine(int x, int minY, int maxY, int color) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { }
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) { }
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { }
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) { }
    public void enableScissor(int minX, int minY, int maxX, int maxY) { }
    public void disableScissor() { }
}
