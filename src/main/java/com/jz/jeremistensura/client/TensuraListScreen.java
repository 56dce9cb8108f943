/*
 * Shows a list menu with one 22-pixel row per entry below a 32-pixel header, and turns a left
 * click on a row into a menu button whose id is that row's index, for the server-side menu to act
 * on. When the menu's context is cosmic_modifier, init adds a text field below the rows. The key
 * and character handlers then route typing into that field and send its text as a ModifierText
 * packet on Enter. The panel height is fixed when the screen is built.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.network.AwakeningNetwork;

import dev.architectury.networking.NetworkManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * A click on a row sends its index as a menu button; "noop" rows are dimmed and send nothing.
 * The cosmic modifier form adds a text field; Enter sends its text.
 */
public final class TensuraListScreen extends AbstractContainerScreen<TensuraListMenu> {
    private static final int HEADER = 32;
    private static final int ROW_HEIGHT = 22;
    private EditBox field;

    public TensuraListScreen(TensuraListMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 256;
        // For example, 3 entries with the text field give 32 + 22 × 4 + 8 = 128. An empty list
        // still reserves one row, giving 32 + 22 + 8 = 62.
        this.imageHeight = HEADER + ROW_HEIGHT * (Math.max(1, menu.entries().size()) + (typed() ? 1 : 0)) + 8;
    }

    private boolean typed() {
        return "cosmic_modifier".equals(menu.context());
    }

    @Override
    protected void init() {
        super.init();
        // field stays null for other contexts. The input handlers test for that null to decide
        // whether to pass keys and characters through.
        if (!typed()) return;
        // 48 characters is the longest modifier the server takes.
        field = addRenderableWidget(new EditBox(font, leftPos + 8, topPos + HEADER + ROW_HEIGHT * menu.entries().size(), imageWidth - 16, 18, Component.literal("Modifier")));
        field.setMaxLength(48);
        // The field sits at row index entries().size(), the extra row the constructor reserved. It
        // starts focused, so typing reaches it without a click.
        field.setFocused(true);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return field != null ? field.charTyped(codePoint, modifiers) : super.charTyped(codePoint, modifiers);
    }

    /** While shown, the field takes every key but Escape. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW code for Escape, so Escape still closes the screen. Returning true for
        // every other key also stops the inventory key from closing the screen while typing.
        if (field == null || keyCode == 256) return super.keyPressed(keyCode, scanCode, modifiers);
        // 257 is Enter and 335 is keypad Enter. Sending leaves the screen open and the field's
        // text in place.
        if (keyCode == 257 || keyCode == 335) NetworkManager.sendToServer(new AwakeningNetwork.ModifierText(field.getValue()));
        else field.keyPressed(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0101018);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, 0xFFD37F);
        graphics.drawString(font, menu.subtitle(), 8, 18, 0xA0A0A0);
        List<TensuraListMenu.Entry> entries = menu.entries();
        for (int i = 0; i < entries.size(); i++) {
            TensuraListMenu.Entry entry = entries.get(i);
            int y = HEADER + i * ROW_HEIGHT;
            graphics.drawString(font, entry.label(), 8, y, "noop".equals(entry.action()) ? 0xC0C0C0 : 0xFFFFFF);
            graphics.drawString(font, entry.detail(), 8, y + 10, 0x808080);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // floor makes clicks above the header give a negative row. For example, a click 40 pixels
        // below topPos gives (40 − 32) / 22 ≈ 0.36, which is row 0.
        int row = (int) Math.floor((mouseY - topPos - HEADER) / ROW_HEIGHT);
        boolean inside = mouseX >= leftPos && mouseX < leftPos + imageWidth && mouseY >= topPos + HEADER;
        // A click on the text field's row gives row == entries().size(). It fails this test and
        // falls through to super, which lets the field take the click.
        if (button == 0 && inside && row >= 0 && row < menu.entries().size()) {
            if (!"noop".equals(menu.entries().get(row).action()) && minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, row);
            }
            // Clicks on noop rows are consumed even though nothing is sent.
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
