// Stand-in for Minecraft's ClientLevel: the client's copy of a level; it has no server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final GameRules gameRules = new GameRules();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }
}
