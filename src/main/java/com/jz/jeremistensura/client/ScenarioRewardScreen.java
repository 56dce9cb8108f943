/*
 * Shows a scenario result card sized to the menu's lines. The constructor fixes the height from
 * the line count, renderBg fills a dark translucent panel, and renderLabels draws the title and
 * then each line. A left click inside the panel asks the server-side menu to handle button 0.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.ScenarioRewardMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** First line green on success, red on failure; a click anywhere closes the card via button 0. */
public final class ScenarioRewardScreen extends AbstractContainerScreen<ScenarioRewardMenu> {
    private static final int LINE_HEIGHT = 12;

    public ScenarioRewardScreen(ScenarioRewardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 256;
        // The height is a 24-pixel header, 12 pixels per line and 8 pixels of padding. For
        // example, 3 lines give 24 + 36 + 8 = 68. It is computed once, so lines added later do not
        // resize the card.
        this.imageHeight = 24 + LINE_HEIGHT * menu.lines().size() + 8;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The high byte 0xE0 is the alpha, which makes the panel mostly opaque.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0101018);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, 0xFFD37F);
        List<String> lines = menu.lines();
        for (int i = 0; i < lines.size(); i++) {
            // Only the first line is colored by success. Every later line is light grey.
            int color = i > 0 ? 0xE0E0E0 : menu.success() ? 0x55FF55 : 0xFF5555;
            graphics.drawString(font, lines.get(i), 8, 24 + i * LINE_HEIGHT, color);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The bounds are half-open, so a click on the right or bottom edge pixel counts as
        // outside.
        boolean inside = mouseX >= leftPos && mouseX < leftPos + imageWidth && mouseY >= topPos && mouseY < topPos + imageHeight;
        // Clicks outside the card, clicks with other buttons, and clicks made with no game mode
        // fall through to the default container handling.
        if (button == 0 && inside && minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
