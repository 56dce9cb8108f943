// Stand-in for Minecraft's EntitySelector: a parsed target that finds its entities on the source's server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));

    /**
     * This stub has no furthest order, while Minecraft's sort option also accepts furthest.
     */
    public enum Order { ARBITRARY, NEAREST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final Order order;
    private final ResourceLocation type;
    private final boolean typeInverse;
    private final String name;
    private final Double maxDistance;
    private final boolean usesSelector;

    public EntitySelector(int maxResults, boolean includesEntities, boolean currentEntity, String playerName, UUID entityUUID,
                          Order order, ResourceLocation type, boolean typeInverse, String name, Double maxDistance,
                          boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.order = order;
        this.type = type;
        this.typeInverse = typeInverse;
        this.name = name;
        this.maxDistance = maxDistance;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() { return maxResults; }

    public boolean includesEntities() { return includesEntities; }

    public boolean isSelfSelector() { return currentEntity; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    private boolean matches(Entity entity, Vec3 origin) {
        // Dead entities are dropped for every selector here, whereas Minecraft's @a still selects
        // dead players.
        if (!entity.isAlive()) return false;
        if (type != null && type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())) == typeInverse) return false;
        if (name != null && !name.equals(entity.getName().getString())) return false;
        return maxDistance == null || distanceSqr(entity, origin) <= maxDistance * maxDistance;
    }

    private static double distanceSqr(Entity entity, Vec3 origin) {
        Vec3 p = entity.position();
        double dx = p.x - origin.x, dy = p.y - origin.y, dz = p.z - origin.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity entity = level.getEntity(entityUUID);
                if (entity != null) return List.of(entity);
            }
            return List.of();
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && matches(self, origin) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        Iterable<ServerLevel> levels = maxDistance != null ? List.of(source.getLevel()) : source.getServer().getAllLevels();
        for (ServerLevel level : levels) {
            for (Entity entity : level.getAllEntities()) if (matches(entity, origin)) found.add(entity);
        }
        return sortAndLimit(found, origin);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (entities.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return entities.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 origin = source.getPosition();
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer self && matches(self, origin) ? List.of(self) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if ((maxDistance == null || player.level() == source.getLevel()) && matches(player, origin)) found.add(player);
        }
        return sortAndLimit(found, origin);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    private <T extends Entity> List<T> sortAndLimit(List<T> found, Vec3 origin) {
        if (order == Order.NEAREST) found.sort(Comparator.comparingDouble(e -> distanceSqr(e, origin)));
        else if (order == Order.RANDOM) Collections.shuffle(found);
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }
}
