/*
 * Moves the world one way through three states kept in StarStreamWorldData: not started, where the
 * stored tick is negative; counting down, where the tick is set but the service is not active; and
 * active. startCommand stores an activation tick COUNTDOWN_TICKS ahead. tick broadcasts at 30
 * seconds and in the last ten, then activates and announces to each online player. Players who log
 * in later get the announcement, or the time left if the countdown is still running. Each player
 * hears the announcement once, because a flag is stored in their persistent data. During the
 * countdown, censorCommand blocks commands from non-operators except those whose root is the
 * mod's.
 */
package com.jz.jeremistensura.starstream;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** After its countdown, the "Paid Service" phase keeps the Star Stream active for good. */
public final class PaidServiceManager {
    /**
     * This compound is nested in the player's persistent data, and the SEEN flag lives inside it.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String SEEN = "JeremisPaidServiceAnnounced";
    /**
     * 1,200 ticks is 60 seconds.
     */
    public static final long COUNTDOWN_TICKS = 1_200L;

    private PaidServiceManager() {}

    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.getServer());
    }

    /** False for a null server, as on the client. */
    public static boolean isActive(MinecraftServer server) {
        return server != null && StarStreamWorldData.get(server).paidServiceActive();
    }

    private static boolean countingDown(MinecraftServer server) {
        StarStreamWorldData data = StarStreamWorldData.get(server);
        // The countdown is the state where a tick has been stored but the service is not yet
        // active.
        return !data.paidServiceActive() && data.paidServiceStartTick() >= 0L;
    }

    private static long remainingTicks(MinecraftServer server) {
        // The stored tick is the activation time, so this is that tick minus now, floored at 0.
        // Stored 13,200 at now 12,500 gives 700 ticks, shown as 35s.
        return Math.max(0L, StarStreamWorldData.get(server).paidServiceStartTick() - server.overworld().getGameTime());
    }

    /** Tells the player why a feature is closed; true when it is open. */
    public static boolean requireActive(ServerPlayer player, String feature) {
        if (isActive(player)) return true;
        if (player != null) {
            // The time left is appended only during the countdown. The wording expects feature to
            // be a plural noun.
            player.sendSystemMessage(Component.literal(feature + " are unavailable until the Paid Service ends and the Star Stream begins."
                    + (player.getServer() != null && countingDown(player.getServer())
                    ? " It begins in " + seconds(remainingTicks(player.getServer())) + "s." : ""))
                    .withStyle(ChatFormatting.RED));
        }
        return false;
    }

    public static int startCommand(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        StarStreamWorldData data = StarStreamWorldData.get(server);
        // Both states are checked, so calling this again never restarts a countdown that is
        // running or finished.
        if (data.paidServiceActive()) {
            source.sendFailure(Component.literal("The Paid Service has already ended; the Star Stream is active."));
            return 0;
        }
        if (data.paidServiceStartTick() >= 0L) {
            source.sendFailure(Component.literal("The Paid Service countdown is already running: "
                    + seconds(remainingTicks(server)) + "s left."));
            return 0;
        }
        // What is stored is the activation tick, not the current tick.
        data.startPaidService(server.overworld().getGameTime() + COUNTDOWN_TICKS);
        broadcast(server, "[Star Stream] The free service is ending. The Paid Service begins in "
                + seconds(COUNTDOWN_TICKS) + " seconds.", ChatFormatting.GOLD);
        // Passing true also reports the success to other operators.
        source.sendSuccess(() -> Component.literal("Paid Service countdown started ("
                + seconds(COUNTDOWN_TICKS) + "s)."), true);
        return 1;
    }

    public static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        StarStreamWorldData data = StarStreamWorldData.get(server);
        String text = data.paidServiceActive() ? "Paid Service: ACTIVE. The Star Stream is running."
                : data.paidServiceStartTick() >= 0L ? "Paid Service: COUNTDOWN, " + seconds(remainingTicks(server)) + "s until activation."
                : "Paid Service: NOT STARTED. Use /jeremistensura admin startpaidservice.";
        source.sendSuccess(() -> Component.literal(text), false);
        // The command returns 1 only when active, so a running countdown returns 0, just like not
        // started.
        return data.paidServiceActive() ? 1 : 0;
    }

    /** Every online player is told once; players who were away hear it at their next login. */
    public static void tick(MinecraftServer server) {
        // Returns at once unless a countdown is running.
        if (server == null || !countingDown(server)) return;
        long remaining = remainingTicks(server);
        if (remaining > 0L) {
            // Announcements go out only on game times divisible by 20.
            if (server.overworld().getGameTime() % 20L != 0L) return;
            long secondsLeft = seconds(remaining);
            // With the 60-second countdown, broadcasts go out at 30s and then at each second from
            // 10s to 1s. Because seconds rounds up, 19 ticks left shows as 1s.
            if (secondsLeft == 30L || secondsLeft <= 10L) {
                broadcast(server, "[Star Stream] The Paid Service begins in " + secondsLeft + "s.", ChatFormatting.YELLOW);
            }
            return;
        }
        // Activation happens on the first tick where the remaining time has reached 0.
        StarStreamWorldData.get(server).activatePaidService();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) announce(player);
    }

    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        // announce checks the player's flag, so a player who has already been told sees nothing.
        if (isActive(player)) {
            announce(player);
        } else if (countingDown(player.getServer())) {
            player.sendSystemMessage(Component.literal("[Star Stream] The Paid Service begins in "
                    + seconds(remainingTicks(player.getServer())) + "s.").withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * During the countdown a player who is not an operator cannot run commands other than the
     * mod's own: the world is being handed over to the Star Stream.
     */
    public static boolean censorCommand(ServerPlayer player, String raw) {
        // Operators with permission level 2 or higher are exempt, and nothing is blocked outside
        // the countdown.
        if (player == null || player.getServer() == null || !countingDown(player.getServer())
                || player.hasPermissions(2)) return false;
        String root = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // The leading slash is dropped, so "/cmd" and "cmd" are matched the same way.
        if (root.startsWith("/")) root = root.substring(1);
        // This is a prefix match, so any command text that begins with the mod's root passes.
        if (root.startsWith("jeremistensura")) return false;
        // The message goes to the action bar, not the chat.
        player.displayClientMessage(Component.literal("[Star Stream] Commands are sealed until the Paid Service begins.")
                .withStyle(ChatFormatting.RED), true);
        // Returning true tells the caller the command was blocked.
        return true;
    }

    private static void announce(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // getCompound returns a new empty compound when the key is missing, so the put below is
        // needed to attach it.
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        if (persisted.getBoolean(SEEN)) return;
        persisted.putBoolean(SEEN, true);
        root.put(PLAYER_PERSISTED, persisted);
        player.sendSystemMessage(Component.literal("[Star Stream] The Paid Service has begun. Main Scenarios, Constellations and Coins are now in effect.")
                .withStyle(ChatFormatting.GOLD));
    }

    private static void broadcast(MinecraftServer server, String text, ChatFormatting color) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(text).withStyle(color), false);
    }

    /** Rounds up, so 1 tick left shows as 1s. */
    private static long seconds(long ticks) {
        // 21 ticks gives 40 / 20 = 2, 20 ticks gives 1, and 0 ticks gives 0.
        return (ticks + 19L) / 20L;
    }
}
