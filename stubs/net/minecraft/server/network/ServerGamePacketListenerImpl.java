// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; there is no client,
// so packets go nowhere and a disconnect removes the player from the server.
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
    public void teleport(double x, double y, double z, float yRot, float xRot) { player.moveTo(x, y, z, yRot, xRot); }
    public void disconnect(Component reason) { server.getPlayerList().remove(player); }

    /** A chat line from the player: posts ServerChatEvent and, unless cancelled, shows "<NAME> text" to everyone. */
    public void handleChat(String message) {
        net.neoforged.neoforge.event.ServerChatEvent event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.ServerChatEvent(player, message, Component.literal(message)));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
    }
}
