// Stand-in for Minecraft's Level: a flat world (stone up to y=63, air above, changes kept per position)
// with its entities, game time and random; no chunks, lighting or physics.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int GROUND_TOP = 63;
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> highestSetInColumn = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public abstract MinecraftServer getServer();
    public abstract GameRules getGameRules();
    public abstract List<? extends Player> players();
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    /**
     * Day here comes only from the time of day. Minecraft works it out from sky darkening, so rain
     * and dimensions with fixed time also count.
     */
    public boolean isDay() { long t = dayTime % 24000L; return t < 12300L || t > 23850L; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return raining && thundering; }
    public int getMinBuildHeight() { return MIN_Y; }
    /**
     * Every position counts as loaded in this stub, unlike Minecraft, which answers false for
     * chunks that are not loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return true; }
    /**
     * This stub returns a new empty chunk on each call, while Minecraft returns the loaded chunk
     * at those coordinates.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(); }
    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        return pos.getY() <= GROUND_TOP && pos.getY() >= MIN_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Only height is checked here, so any x and z count as inside the world, while Minecraft
        // also rejects positions beyond its horizontal world border.
        if (!isInWorldBounds(pos)) return false;
        blocks.put(pos.immutable(), state);
        highestSetInColumn.merge(((long) pos.getX() << 32) ^ (pos.getZ() & 0xffffffffL), pos.getY(), Math::max);
        return true;
    }
    /**
     * The flags argument is ignored by this stub. In Minecraft they choose neighbour updates and
     * client syncing.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    /**
     * This stub ignores isMoving and always writes air, while Minecraft writes the block of the
     * fluid already there, so water stays in place.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).is(Blocks.WATER) ? net.minecraft.world.level.material.FluidState.WATER : net.minecraft.world.level.material.FluidState.EMPTY;
    }
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
        return true;
    }
    /** Sky light only: open sky gives 15 by day and 4 by night, anything under a block 0. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        if (pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())) return 0;
        return isDay() ? 15 : 4;
    }
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(GROUND_TOP, highestSetInColumn.getOrDefault(((long) x << 32) ^ (z & 0xffffffffL), MIN_Y));
        for (int y = top; y >= MIN_Y; y--) {
            BlockState s = getBlockState(new BlockPos(x, y, z));
            if (!s.isAir() && (s.blocksMotion() || type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG)) return y + 1;
        }
        return MIN_Y;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() && entity.getRemovalReason().shouldDestroy()) return false;
        if (entitiesByUuid.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Called by Entity.setRemoved: the entity leaves this level's lists. */
    public void onEntityRemoved(Entity entity) {
        if (entities.remove(entity.getId()) == null) return;
        entitiesByUuid.remove(entity.getUUID());
        entity.onRemovedFromLevel();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity getEntity(int id) { return entities.get(id); }
    public Entity getEntityByUuid(UUID id) { return entitiesByUuid.get(id); }
    public Iterable<Entity> entitiesForTicking() { return new ArrayList<>(entities.values()); }
    protected List<Entity> entityList() { return new ArrayList<>(entities.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !type.isInstance(e)) continue;
            T t = type.cast(e);
            if (e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, true); }
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeToo) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isSpectator() || !creativeToo && p.isCreative() || !p.isAlive()) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestDist) { best = p; bestDist = d; }
        }
        return best;
    }

    /**
     * Every interaction except NONE destroys blocks here. In Minecraft, MOB, TNT and BLOCK
     * explosions depend on game rules such as mobGriefing.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    // Nothing to show here
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) { }
}
