/*
 * Queues deletion of the world scenario arena's dimension files and carries it out once the server
 * has stopped. A marker file in the world root carries the request across the shutdown. schedule
 * writes the marker only when the arena is loaded, no world scenario is active, the subway
 * scenario is inactive with no participants, and no player is inside. onServerStopped deletes the
 * dimension folder and then the marker. Both sides build their paths from the same root, marker
 * and dimension helpers, so they agree on location.
 */
package com.jz.jeremistensura.scenario;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Queues regeneration of the world scenario arena dimension for the next clean shutdown. */
public final class GlobalWorldReset {
    /**
     * The marker's presence, not its text, signals a pending reset. It sits directly in the world
     * save root.
     */
    private static final String PENDING_MARKER = "jeremistensura-reset-global-world.pending";

    private GlobalWorldReset() {}

    private static Path root(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    private static Path marker(MinecraftServer server) {
        return root(server).resolve(PENDING_MARKER);
    }

    /**
     * The path is normalized so that the startsWith checks compare resolved locations.
     */
    private static Path dimension(MinecraftServer server) {
        return root(server).resolve("dimensions")
                .resolve("jeremis_tensura")
                .resolve("world_scenario_arena")
                .normalize();
    }

    public static boolean isPending(MinecraftServer server) {
        return server != null && Files.isRegularFile(marker(server));
    }

    /**
     * Returns 1 on success and 0 on each refusal, so the command result shows whether a reset was
     * queued. The checks run in order and stop at the first failure, and a second call while the
     * marker exists is refused.
     */
    public static int schedule(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (isPending(server)) {
            source.sendFailure(Component.literal("Global world regeneration is already queued. Stop and restart the server."));
            return 0;
        }
        if (server.getLevel(WorldScenarioManager.WORLD_SCENARIO_ARENA) == null) {
            source.sendFailure(Component.literal("The World Scenario dimension is not loaded."));
            return 0;
        }
        if (WorldScenarioManager.hasActiveWorldScenario(server)) {
            source.sendFailure(Component.literal("Cancel or finish the active World Scenario before resetting its world."));
            return 0;
        }
        if (SubwayScenarioManager.hasActive(server) || SubwayScenarioManager.hasParticipants(server)) {
            source.sendFailure(Component.literal("Finish Main Scenario #4 and evacuate participants before resetting its dimension."));
            return 0;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)) {
                source.sendFailure(Component.literal("The scenario dimension still contains players. Move them out first."));
                return 0;
            }
        }
        try {
            Path worldRoot = root(server);
            Path target = dimension(server);
            // The target must lie under the world's dimensions folder before anything is written,
            // so no marker is ever left for a path outside it.
            if (!target.startsWith(worldRoot.resolve("dimensions"))) throw new IOException("Unsafe dimension location");
            Files.writeString(marker(server), "World scenario arena pending regeneration on next clean shutdown.\n", StandardCharsets.UTF_8);
            // The subway generated and loot flags are cleared and its run is reset as soon as the
            // reset is queued, not at shutdown.
            SubwayScenarioData subwayData = SubwayScenarioData.get(server);
            subwayData.setSubwayGenerated(false);
            subwayData.setLootInitialized(false);
            subwayData.resetRun();
            source.sendSuccess(() -> Component.literal("Global Scenario World reset queued. Stop the server cleanly, "
                    + "then restart it. Only the world_scenario_arena dimension will be regenerated; the world files "
                    + "are removed after the server has stopped. Keep a backup.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Couldn't queue world reset: " + exception.getMessage()));
            return 0;
        }
    }

    /** Deletes the arena dimension files after the server has stopped, if a reset was queued. */
    public static void onServerStopped(MinecraftServer server) {
        // Does nothing unless a marker exists, so ordinary shutdowns leave the dimension alone.
        if (server == null) return;
        Path pending = marker(server);
        if (!Files.isRegularFile(pending)) return;
        Path target = dimension(server);
        Path dimensionsRoot = root(server).resolve("dimensions").toAbsolutePath().normalize();
        // The folder is deleted only when it lies strictly inside dimensions, never when it is the
        // dimensions folder itself.
        if (!target.startsWith(dimensionsRoot) || target.equals(dimensionsRoot)) return;
        try {
            if (Files.isDirectory(target)) {
                try (Stream<Path> paths = Files.walk(target)) {
                    // Reverse order puts each file before the folder that contains it, because a
                    // path sorts after its parent. Directories are therefore already empty when
                    // Files.delete reaches them.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
                }
            }
            // The marker is removed only after the walk succeeds. On an IOException it stays, so
            // the next clean stop tries again. If the folder is already missing, the marker is
            // still cleared.
            Files.deleteIfExists(pending);
        } catch (IOException exception) {
            System.err.println("[Jeremi's Tensura] Global World regeneration failed: " + exception);
        }
    }
}
