package com.jz.jeremistensura.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Unasked-for menus, delivered one at a time while no other menu is open. The callback gets the
 * player as at delivery, which may be a newer object after a respawn.
 */
public final class UnannouncedGuiGate {
    private static final Map<UUID, Deque<Consumer<ServerPlayer>>> QUEUES = new HashMap<>();

    private UnannouncedGuiGate() {
    }

    public static boolean isPending(ServerPlayer player) {
        Deque<Consumer<ServerPlayer>> queue = player == null ? null : QUEUES.get(player.getUUID());
        return queue != null && !queue.isEmpty();
    }

    public static void queue(ServerPlayer player, Consumer<ServerPlayer> open) {
        if (player == null || open == null) return;
        QUEUES.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>()).addLast(open);
    }

    /** Called every player tick. */
    static void deliver(ServerPlayer player) {
        Deque<Consumer<ServerPlayer>> queue = QUEUES.get(player.getUUID());
        if (queue == null || queue.isEmpty()) return;
        if (!player.isAlive() || player.containerMenu != player.inventoryMenu) return;
        Consumer<ServerPlayer> next = queue.pollFirst();
        if (queue.isEmpty()) QUEUES.remove(player.getUUID());
        next.accept(player);
    }

    static void clear(UUID player) {
        QUEUES.remove(player);
    }
}
