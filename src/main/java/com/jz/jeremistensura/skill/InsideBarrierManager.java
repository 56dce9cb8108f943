/*
 * Keeps an in-memory map of loaded barrier entities and splits players into sides: the barrier
 * whose sphere holds them, or no barrier at all. Chat is routed so only players on the same side
 * hear a line, private messages across sides and broadcast chat commands from inside are blocked,
 * and blocksTeleport reports true for anyone inside a barrier. A tick loop prunes removed barriers
 * and, once per second, shows action-bar notices when a player's side changes. Both maps are
 * static and live until shutdown clears them.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEntities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Barrier entities close a sphere (16 blocks or JeremisBarrierRadius) that chat and commands can't cross. */
public final class InsideBarrierManager {
    private static final String RADIUS = "JeremisBarrierRadius";
    private static final double DEFAULT_RADIUS = 16.0D;
    private static final Set<String> PRIVATE_CHAT = Set.of("msg", "tell", "w", "whisper");
    private static final Set<String> OTHER_CHAT = Set.of("r", "reply", "me", "say", "teammsg", "tm");
    /**
     * Keyed by entity UUID, so registering the same barrier again replaces its entry instead of
     * adding a second one.
     */
    private static final Map<UUID, Entity> BARRIERS = new HashMap<>();
    // The barrier each online player was last seen in, for the enter and leave notices.
    private static final Map<UUID, UUID> LAST_SEEN = new HashMap<>();

    private InsideBarrierManager() {
    }

    public static void trackLoadedVisual(Entity entity) {
        if (entity.getType() == ModEntities.INSIDE_BARRIER.get()) {
            BARRIERS.put(entity.getUUID(), entity);
        }
    }

    public static boolean hasChatBarriers() {
        return !BARRIERS.isEmpty();
    }

    /** The barrier enclosing the entity, or null when it stands outside all of them. */
    static UUID barrierOf(Entity entity) {
        if (entity == null) {
            return null;
        }
        for (Entity barrier : BARRIERS.values()) {
            // Radius comes from the barrier's persistent data when set, e.g. 24 gives a
            // squared-distance limit of 576; otherwise 16, a limit of 256.
            double radius = barrier.getPersistentData().contains(RADIUS)
                    ? barrier.getPersistentData().getDouble(RADIUS) : DEFAULT_RADIUS;
            // The test uses squared distance, and skips a barrier in another level or one that is
            // no longer alive. With overlapping spheres the first match in the map's iteration
            // order wins.
            if (barrier.isAlive() && barrier.level() == entity.level() && barrier.distanceToSqr(entity) <= radius * radius) {
                return barrier.getUUID();
            }
        }
        return null;
    }

    public static boolean blocksTeleport(Entity entity) {
        return barrierOf(entity) != null;
    }

    /** Delivers the message to the sender's side only. Returns false when there is no barrier. */
    public static boolean routeChat(ServerPlayer player, Component message) {
        if (!hasChatBarriers() || player.getServer() == null) {
            return false;
        }
        // Players outside every barrier share the null side, so they keep hearing one another and
        // nobody inside.
        UUID side = barrierOf(player);
        Component line = Component.literal("<" + player.getName().getString() + "> ").append(message);
        for (ServerPlayer listener : player.getServer().getPlayerList().getPlayers()) {
            if (Objects.equals(side, barrierOf(listener))) {
                listener.sendSystemMessage(line);
            }
        }
        return true;
    }

    /**
     * A private message is blocked when its target is on the other side of a barrier; replies and
     * broadcast chat commands are blocked whenever the sender is inside one.
     */
    public static boolean blocksChatCommand(ServerPlayer player, String raw) {
        if (!hasChatBarriers() || raw == null || player.getServer() == null) {
            return false;
        }
        // "/minecraft:msg Bob hi" becomes parts [minecraft:msg, Bob, hi]; the namespace is cut
        // next, leaving "msg". Without a colon indexOf gives -1, so substring(0) keeps the whole
        // root.
        String[] parts = raw.strip().replaceFirst("^/", "").split("\\s+");
        String root = parts[0].toLowerCase(Locale.ROOT);
        root = root.substring(root.indexOf(':') + 1);
        if (PRIVATE_CHAT.contains(root)) {
            ServerPlayer target = parts.length > 1 ? player.getServer().getPlayerList().getPlayerByName(parts[1]) : null;
            // An unknown or missing target name lets the command through.
            return target != null && !Objects.equals(barrierOf(player), barrierOf(target));
        }
        return OTHER_CHAT.contains(root) && barrierOf(player) != null;
    }

    public static void onLogin(ServerPlayer player) {
        UUID side = barrierOf(player);
        if (side != null) {
            // Seeding the current side here keeps the first tick after login from showing an enter
            // notice.
            LAST_SEEN.put(player.getUUID(), side);
        }
    }

    public static void onLogout(ServerPlayer player) {
        LAST_SEEN.remove(player.getUUID());
    }

    public static void tick(MinecraftServer server) {
        // Pruning runs every tick; side checks and notices only every 20th.
        BARRIERS.values().removeIf(Entity::isRemoved);
        if (server.getTickCount() % 20 != 0) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID side = barrierOf(player);
            // Map put and remove both return the previous value, so before is the side recorded a
            // second ago; entering stores the new barrier, leaving clears the entry.
            UUID before = side == null ? LAST_SEEN.remove(player.getUUID()) : LAST_SEEN.put(player.getUUID(), side);
            if (Objects.equals(side, before)) {
                continue;
            }
            // The true flag shows the text in the action bar instead of the chat log.
            player.displayClientMessage(Component.literal(side != null
                    ? "You are inside an Inside Barrier. Chat and teleports can't cross it."
                    : "You left the Inside Barrier.").withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }

    public static void shutdown(MinecraftServer server) {
        BARRIERS.clear();
        LAST_SEEN.clear();
    }
}
