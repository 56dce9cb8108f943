// Stand-in for Minecraft's Component: chat text; getString() is the plain text (translatable keys are not looked up).
package net.minecraft.network.chat;


public interface Component extends com.mojang.brigadier.Message {
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) { return MutableComponent.literalText(String.valueOf(text)); }

    static MutableComponent empty() { return MutableComponent.literalText(""); }

    static MutableComponent translatable(String key) { return MutableComponent.literalText(key); }

    static MutableComponent translatable(String key, Object... args) {
        StringBuilder text = new StringBuilder(key);
        for (Object arg : args) text.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        return MutableComponent.literalText(text.toString());
    }
}
