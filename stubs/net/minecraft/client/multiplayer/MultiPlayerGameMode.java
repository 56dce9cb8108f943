// Stand-in for Minecraft's MultiPlayerGameMode: the client's requests to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = minecraft.player;
        // In a single-player game the click goes to the local player's menu on the server.
        if (player != null && minecraft.getSingleplayerServer() != null) {
            player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(player.getUUID());
        }
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clickMenuButton(player, buttonId);
        }
    }
}
