// Stand-in for Minecraft's LocalPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** What the client shows its player (chat or above the hotbar), printed as `[client] text`. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[client] " + message.getString());
    }
}
