// Stand-in for Minecraft's PlayerList: the online players, the op list, chat broadcast and respawning, and each
// player's data in world/playerdata over a leave and a restart; posts PlayerLoggedIn/LoggedOut, Clone, PlayerRespawn
// and LoadFromFile/SaveToFile events.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();
    /**
     * Fixed at 20, where the game takes its player limit from the server's settings.
     */
    private final int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        CompoundTag saved = read(server.getFile("ops.dat"));
        if (saved != null) saved.getAllKeys().forEach(id -> ops.put(UUID.fromString(id), saved.getInt(id)));
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player's offline-mode UUID, as the game derives it from the name. */
    public static UUID offlineUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** A player joins: from their saved data where the world has it (a new player starts at the world spawn). */
    public ServerPlayer placeNewPlayer(String name) {
        // Takes only a name and builds the player with an offline-mode UUID, where the game's
        // placeNewPlayer takes a connection and an already made player.
        UUID id = offlineUUID(name);
        CompoundTag saved = read(playerDataDir().resolve(id + ".dat"));
        ServerLevel level = saved == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension"))));
        if (level == null) level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name));
        if (saved != null) {
            player.load(saved);
        } else {
            BlockPos spawn = level.getSharedSpawnPos();
            player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player, playerDataDir().toFile(), id.toString()));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }

    public void save(ServerPlayer player) {
        try {
            NbtIo.write(player.saveWithoutId(new CompoundTag()), playerDataDir().resolve(player.getUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerDataDir().toFile(), player.getUUID().toString()));
    }

    private Path playerDataDir() { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR); }

    private static CompoundTag read(Path file) {
        try {
            return NbtIo.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void removeAll() { for (ServerPlayer p : new ArrayList<>(players)) remove(p); }

    /** Replaces a (dead) player with a fresh one at their spawn; posts PlayerEvent.Clone then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData) {
        ServerLevel level = old.getRespawnDimension() != null && server.getLevel(old.getRespawnDimension()) != null
                ? server.getLevel(old.getRespawnDimension()) : server.overworld();
        old.serverLevel().removePlayerImmediately(old, Entity.RemovalReason.DISCARDED);
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.connection = old.connection;
        player.restoreFrom(old, keepAllPlayerData);
        player.setId(old.getId());
        BlockPos spawn = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepAllPlayerData));
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, player); else players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addRespawnedPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /** Makes the player an operator, kept in the server folder's ops.dat over a restart. */
    public void op(GameProfile profile) {
        // Stores operators as NBT in ops.dat, where the game keeps them in ops.json; the level is
        // always 4 here, where the game uses the server's configured op permission level.
        ops.put(profile.getId(), 4);
        CompoundTag tag = new CompoundTag();
        ops.forEach((id, level) -> tag.putInt(id.toString(), level));
        try {
            NbtIo.write(tag, server.getFile("ops.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    public int getOpLevel(UUID id) { return ops.getOrDefault(id, 0); }

}
