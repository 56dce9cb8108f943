// Stand-in for the Minecraft client: holds the client level, local player and open screen (none on a server host).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public final Font font = new Font();

    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void joinSingleplayer(MinecraftServer server, Player serverPlayer) {
        singleplayerServer = server;
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        level.players().add(player);
        gameMode = new MultiPlayerGameMode(this);
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        // Screens always get a fixed 320 by 240 size here, where Minecraft gives them the window's
        // gui-scaled size.
        if (screen != null) screen.init(this, 320, 240);
    }

    public void execute(Runnable task) {
        task.run();
    }

}
