// Stand-in for Minecraft's Font: measures text in a fixed 6-pixel advance; draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

}
