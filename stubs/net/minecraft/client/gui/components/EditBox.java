// Stand-in for Minecraft's EditBox: a one-line text field; while focused, typed characters and Backspace edit its value.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!focused || codePoint < ' ' || codePoint == '\u00A7' || value.length() >= maxLength) return false;
        value += codePoint;
        return true;
    }

    /** Backspace (259) takes off the last character. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!focused || keyCode != 259 || value.isEmpty()) return false;
        value = value.substring(0, value.length() - 1);
        return true;
    }
}
