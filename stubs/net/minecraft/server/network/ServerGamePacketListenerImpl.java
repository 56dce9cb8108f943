// Stand-in for Minecraft's ServerGamePacketListenerImpl: no client, so packets go nowhere; a disconnect removes the player.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }
    public void send(Object packet) { }
    public void disconnect(Component reason) { server.getPlayerList().remove(player); }
}
