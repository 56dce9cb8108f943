/*
 * Runs timed bounty hunts, tracked separately for each server. start tags each living NPC hunter
 * with the target's UUID, aims it at the target, and stores a Bounty under the target's UUID that
 * ends 6,000 game ticks later. tick runs once a second: it re-aims the hunters it can find, and it
 * ends any bounty whose time is up or that has no hunter left, paying the target if the target is
 * online. onActualDeath takes the target's bounty out first, so tick can no longer pay for it.
 * Both endings go through finish, which strips the tag and the AI target from the hunters.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Bounty scenarios: a Dokkaebi marks a player, and NPC Incarnations hunt that player for five
 * minutes. The target wins by surviving or by defeating every hunter; dying ends it in the
 * hunters' favour. Hunters carry {@link #TAG_TARGET} so they may attack their mark.
 */
public final class BountyScenarioManager {
    public static final String TAG_TARGET = "JeremisBountyTarget";
    /**
     * 6,000 ticks at 20 ticks per second is five minutes of overworld game time.
     */
    private static final long DURATION_TICKS = 6_000L;
    private static final long SURVIVAL_REWARD = 5_000L;
    /**
     * The outer map holds each server weakly. The inner LinkedHashMap is keyed by target UUID, so
     * a target has at most one bounty.
     */
    private static final Map<MinecraftServer, Map<UUID, Bounty>> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private BountyScenarioManager() {}

    /**
     * Hunters are stored as UUIDs, so every later use looks each one up again through
     * StarStreamManager.findNpcIncarnation. endTick is an absolute overworld game time.
     */
    private record Bounty(UUID host, String hostName, UUID target, List<UUID> hunters, long endTick) {}

    /** False when the target already has a bounty or nobody can hunt. */
    public static boolean start(UUID hostId, String hostName, ServerPlayer target, List<NpcIncarnationEntity> attackers) {
        // Because of the isActive check, a second bounty on the same target is refused instead of
        // replacing the first.
        if (target == null || target.getServer() == null || isActive(target) || attackers == null || attackers.isEmpty()) return false;
        MinecraftServer server = target.getServer();
        List<UUID> hunters = new ArrayList<>();
        for (NpcIncarnationEntity npc : attackers) {
            // Null or dead attackers are skipped, so hunters can be shorter than attackers. If
            // none pass, the check below stores nothing.
            if (npc == null || !npc.isAlive()) continue;
            npc.getPersistentData().putUUID(TAG_TARGET, target.getUUID());
            npc.setTarget(target);
            hunters.add(npc.getUUID());
        }
        if (hunters.isEmpty()) return false;
        bounties(server).put(target.getUUID(), new Bounty(hostId, hostName, target.getUUID(), hunters,
                server.overworld().getGameTime() + DURATION_TICKS));
        server.getPlayerList().broadcastSystemMessage(Component.literal("[Bounty Scenario] " + hostName + " placed a bounty on "
                + target.getGameProfile().getName() + ". " + hunters.size() + " Incarnations are hunting for five minutes.")
                .withStyle(ChatFormatting.DARK_RED), false);
        // A feed entry is written only when a host UUID is given; the broadcast above uses
        // hostName either way.
        if (hostId != null) StarStreamWorldData.get(server).addFeed(hostId, "Placed a bounty on " + target.getGameProfile().getName() + ".");
        return true;
    }

    public static boolean isActive(ServerPlayer target) {
        return target != null && target.getServer() != null && bounties(target.getServer()).containsKey(target.getUUID());
    }

    /** The mark and the player who hosts a running bounty both take part in it. */
    public static boolean isParticipant(ServerPlayer player) {
        if (player == null || player.getServer() == null) return false;
        if (isActive(player)) return true;
        // Finding the host means scanning every running bounty on this server.
        return bounties(player.getServer()).values().stream().anyMatch(bounty -> player.getUUID().equals(bounty.host()));
    }

    public static void onActualDeath(ServerPlayer player, Entity killer) {
        if (player == null || player.getServer() == null) return;
        // The bounty is removed before finish, so a later tick never sees it and pays no survival
        // reward.
        Bounty bounty = bounties(player.getServer()).remove(player.getUUID());
        if (bounty == null) return;
        finish(player.getServer(), bounty);
        player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("[Bounty Scenario] The bounty on "
                + player.getGameProfile().getName() + " was claimed" + (killer == null ? "" : " by " + killer.getName().getString()) + ".")
                .withStyle(ChatFormatting.DARK_RED), false);
    }

    /** Once a second: hunters keep their mark; the bounty ends on survival or with no hunter left. */
    public static void tick(MinecraftServer server) {
        // Only game times divisible by 20 pass, which is once a second.
        if (server == null || server.overworld().getGameTime() % 20L != 0L) return;
        long now = server.overworld().getGameTime();
        Map<UUID, Bounty> bounties = bounties(server);
        for (Iterator<Bounty> it = bounties.values().iterator(); it.hasNext(); ) {
            Bounty bounty = it.next();
            // The target may be null when offline. Hunters are still counted and the bounty can
            // still end.
            ServerPlayer target = server.getPlayerList().getPlayer(bounty.target());
            int hunting = 0;
            for (UUID id : bounty.hunters()) {
                NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(server, id);
                if (npc == null) continue;
                hunting++;
                // Only hunters in the same level as the target are re-aimed. Hunters in other
                // levels still count toward hunting.
                if (target != null && npc.level() == target.level() && npc.getTarget() != target) npc.setTarget(target);
            }
            // The bounty goes on while time remains and at least one hunter is found. At now
            // 18,000 with endTick 18,000, it ends even if hunters remain.
            if (now < bounty.endTick() && hunting > 0) continue;
            // Removing through the iterator lets the loop drop entries while walking the map
            // values.
            it.remove();
            finish(server, bounty);
            // Both endings, time running out and no hunter left, pay the same reward, and only a
            // target who is online receives it.
            if (target != null) {
                // The value CoinManager.add returns is shown in parentheses after the reward.
                long coins = CoinManager.add(target, SURVIVAL_REWARD);
                target.sendSystemMessage(Component.literal("[Bounty Scenario] You survived " + bounty.hostName()
                        + "'s bounty. +" + SURVIVAL_REWARD + " Coins (" + coins + ").").withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Hunters lose their mark when a bounty ends. */
    private static void finish(MinecraftServer server, Bounty bounty) {
        // Clears the tag and the AI target on each hunter that can still be found.
        for (UUID id : bounty.hunters()) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(server, id);
            if (npc == null) continue;
            npc.getPersistentData().remove(TAG_TARGET);
            npc.setTarget(null);
        }
    }

    private static Map<UUID, Bounty> bounties(MinecraftServer server) {
        // Creates the server's map on first use, so callers never get null.
        return ACTIVE.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
    }
}
