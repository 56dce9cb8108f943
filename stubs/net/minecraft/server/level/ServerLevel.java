// Stand-in for Minecraft's ServerLevel: the server-side level; ticks its entities (posting
// EntityTickEvent), keeps SavedData and hands out its server's game rules.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Entity.RemovalReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * The spawn point is fixed in this stub and never read from saved data. In the game,
     * getSharedSpawnPos comes from the level's stored spawn, which the world can move.
     */
    private BlockPos sharedSpawn = new BlockPos(0, GROUND_TOP + 1, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        // As in the game: the overworld's data under world/data, another dimension's under world/dimensions/NS/PATH/data.
        java.nio.file.Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
        this.dataStorage = new DimensionDataStorage((dimension == Level.OVERWORLD ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath())).resolve("data"),
                server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    @Override public List<ServerPlayer> players() { return players; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return sharedSpawn; }
    public ServerLevel getLevel() { return this; }
    /**
     * clearTime and weatherTime are ignored here, and only the raining and thundering flags are
     * set. The real method also stores both durations, which decide when the weather next changes.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public Entity getEntity(UUID id) { return getEntityByUuid(id); }
    public Iterable<Entity> getAllEntities() { return entityList(); }
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e.getType() != type || e.isRemoved()) continue;
            @SuppressWarnings("unchecked") T t = (T) e;
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity);
    }
    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }
    private void addPlayer(ServerPlayer player) {
        if (addFreshEntity(player) && !players.contains(player)) players.add(player);
    }
    public void removePlayerImmediately(ServerPlayer player, RemovalReason reason) {
        players.remove(player);
        onEntityRemoved(player);
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (entity instanceof ServerPlayer player) players.remove(player);
        super.onEntityRemoved(entity);
    }

    /**
     * No particles are sent, and count comes straight back. In Minecraft, sendParticles sends a
     * packet to each player in the level and returns how many players it reached, not the particle
     * count.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }

    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (Entity entity : entitiesForTicking()) {
            if (entity.isRemoved()) continue;
            tickNonPassenger(entity);
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    public void tickNonPassenger(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
