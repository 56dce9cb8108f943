/*
 * Keeps Star Stream channels in StarStreamWorldData, where each channel is stored under its
 * owner's UUID, and routes membership, channel chat, blocked commands, deaths and kills through
 * them. Each change reads a detached channel copy, edits it and writes it back with putChannel.
 * Which Dokkaebi players are live is held only in memory in STREAMING. startStreamIfDokkaebi fills
 * it on login and respawn, and logout, death and tick empty it. join removes a player from any
 * previous channel before adding them, so a lookup that scans every owner finds one channel for
 * them. Fatal blessings are a separate per-player count kept in the player's persistent data.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.race.DokkaebiRace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Star Stream channels. A Dokkaebi (a Dokkaebi-race player while online, or an NPC Dokkaebi) owns
 * a channel; Incarnations join it under contract terms and NPC Incarnations may be bound to it.
 * Channels are kept in {@link StarStreamWorldData}; which player owners are live is runtime state.
 */
public final class StarStreamManager {
    /**
     * Name of the compound inside the player's persistent data that holds the fatal blessing
     * count.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String FATAL_BLESSINGS = "JeremisStarStreamFatalBlessings";
    /**
     * Compared against a command root only after it is lowercased and any namespace prefix is
     * stripped, so "/minecraft:TP" also matches "tp".
     */
    private static final Set<String> WATCHER_BLOCKED = Set.of("tp", "teleport", "spectate");
    /**
     * Live owner UUIDs for each server. Weak keys let a stopped server's entry be collected, and
     * the inner sets are made synchronized at creation. Nothing here is saved, so after a restart
     * nobody streams until they log in or respawn as a Dokkaebi.
     */
    private static final Map<MinecraftServer, Set<UUID>> STREAMING = Collections.synchronizedMap(new WeakHashMap<>());

    private StarStreamManager() {}

    /**
     * Terms an Incarnation signed with a channel's Dokkaebi. The Incarnation keeps the share of
     * Coins the Dokkaebi does not take.
     */
    public record ContractTerms(boolean mayReceiveSponsor, int dokkaebiSharePercent, boolean mayKillPlayers,
                                boolean publicStream, boolean mayUseDokkaebiBag) {
        /**
         * The share is clamped to 0..100 before subtracting: a share of 130 gives 0, -10 gives
         * 100, and 30 gives 70.
         */
        public int incarnationSharePercent() {
            return 100 - Math.max(0, Math.min(100, dokkaebiSharePercent));
        }

        /**
         * Stores the raw, unclamped share, under the same keys that load reads.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putBoolean("Sponsor", mayReceiveSponsor);
            tag.putInt("DokkaebiShare", dokkaebiSharePercent);
            tag.putBoolean("KillPlayers", mayKillPlayers);
            tag.putBoolean("Public", publicStream);
            tag.putBoolean("Bag", mayUseDokkaebiBag);
            return tag;
        }

        /**
         * Missing keys read as false or 0, so an empty tag gives terms that allow nothing and a 0%
         * Dokkaebi share.
         */
        private static ContractTerms load(CompoundTag tag) {
            return new ContractTerms(tag.getBoolean("Sponsor"), tag.getInt("DokkaebiShare"),
                    tag.getBoolean("KillPlayers"), tag.getBoolean("Public"), tag.getBoolean("Bag"));
        }
    }

    /** A Dokkaebi player streams while online and alive. */
    public static boolean isStreaming(ServerPlayer owner) {
        // A player with no server cannot stream.
        if (owner == null || owner.getServer() == null) return false;
        Set<UUID> live = STREAMING.get(owner.getServer());
        // The stage check catches a player who stopped being a Dokkaebi before tick prunes the
        // live set.
        return live != null && live.contains(owner.getUUID()) && DokkaebiRace.currentStage(owner) != null;
    }

    /** Player members of the owner's channel. */
    public static Iterable<UUID> incarnations(ServerPlayer owner) {
        // A channel that does not exist reads as an empty tag, which gives an empty list.
        return owner == null ? List.of() : keys(StarStreamWorldData.get(owner.getServer()).channel(owner.getUUID()).getCompound("Members"));
    }

    /**
     * The NPC Incarnations added by bindNpc, read from the Npcs section of the same channel.
     */
    public static Iterable<UUID> npcIncarnations(ServerPlayer owner) {
        return owner == null ? List.of() : keys(StarStreamWorldData.get(owner.getServer()).channel(owner.getUUID()).getCompound("Npcs"));
    }

    /** The owner of the channel the player belongs to, or null. */
    public static UUID channelOwner(ServerPlayer member) {
        // Scans the Members section of every channel and returns the first owner that lists this
        // player.
        return member == null || member.getServer() == null ? null : ownerOf(member.getServer(), member.getUUID(), "Members");
    }

    /**
     * Same scan as channelOwner, over the Npcs sections.
     */
    public static UUID npcChannelOwner(NpcIncarnationEntity npc) {
        return npc == null || npc.getServer() == null ? null : ownerOf(npc.getServer(), npc.getUUID(), "Npcs");
    }

    /** The member's signed terms, or null outside a channel. */
    public static ContractTerms terms(ServerPlayer member) {
        UUID owner = channelOwner(member);
        if (owner == null) return null;
        // The member's entry in the owner's Members section holds the tag that ContractTerms.save
        // wrote.
        return ContractTerms.load(StarStreamWorldData.get(member.getServer()).channel(owner)
                .getCompound("Members").getCompound(member.getUUID().toString()));
    }

    public static NpcIncarnationEntity findNpcIncarnation(MinecraftServer server, UUID id) {
        if (server == null || id == null) return null;
        // Checks every level in turn, because the NPC may be loaded in any dimension.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            // A dead entity with a matching UUID is passed over, so only a live NPC is returned;
            // null when none is loaded.
            if (entity instanceof NpcIncarnationEntity npc && npc.isAlive()) return npc;
        }
        return null;
    }

    /** Replaces earlier terms; 0 when the Dokkaebi is gone or the player is a Dokkaebi. */
    public static int joinNpcDokkaebiChannel(ServerPlayer player, NpcDokkaebiEntity dokkaebi, ContractTerms terms) {
        // join also returns 0 when the player is a Dokkaebi.
        if (player == null || dokkaebi == null || terms == null || !dokkaebi.isAlive()) return 0;
        return join(player, dokkaebi.getUUID(), terms, true);
    }

    /** An invitation's terms: sponsors allowed, an even Coin split, no Bag access. */
    public static int joinPlayerChannel(ServerPlayer player, ServerPlayer owner) {
        // A null owner fails isStreaming. Joining your own channel is refused, as is joining an
        // owner who is not live.
        if (player == null || player == owner || !isStreaming(owner)) return 0;
        return join(player, owner.getUUID(), new ContractTerms(true, 50, true, true, false), false);
    }

    private static int join(ServerPlayer player, UUID owner, ContractTerms terms, boolean npc) {
        // Dokkaebi players cannot be members of any channel.
        if (DokkaebiRace.currentStage(player) != null) return 0;
        StarStreamWorldData data = StarStreamWorldData.get(player.getServer());
        UUID previous = channelOwner(player);
        // Moves the player out of a different channel first. Rejoining the same owner just
        // overwrites the old entry.
        if (previous != null && !previous.equals(owner)) leave(data, previous, player.getUUID(), "Members");
        CompoundTag channel = data.channel(owner);
        CompoundTag members = channel.getCompound("Members");
        members.put(player.getUUID().toString(), terms.save());
        channel.put("Members", members);
        // Set on every join, so the most recent join decides whether tick treats the channel as an
        // NPC channel that can be dissolved.
        channel.putBoolean("Npc", npc);
        // channel is a detached copy, so without this call the new member would not be stored.
        data.putChannel(owner, channel);
        data.addFeed(owner, player.getGameProfile().getName() + " signed a contract ("
                + terms.dokkaebiSharePercent() + "% Dokkaebi share).");
        return 1;
    }

    /**
     * Adds the NPC's id to the owner's Npcs section. It leaves the Npc flag and all other channels
     * unchanged.
     */
    static void bindNpc(MinecraftServer server, UUID owner, NpcIncarnationEntity npc) {
        StarStreamWorldData data = StarStreamWorldData.get(server);
        CompoundTag channel = data.channel(owner);
        CompoundTag npcs = channel.getCompound("Npcs");
        npcs.putBoolean(npc.getUUID().toString(), true);
        channel.put("Npcs", npcs);
        data.putChannel(owner, channel);
    }

    static void unbindNpc(MinecraftServer server, UUID npc) {
        // Removes the NPC from the first channel that lists it. putChannel deletes that channel if
        // it is now empty.
        UUID owner = ownerOf(server, npc, "Npcs");
        if (owner != null) leave(StarStreamWorldData.get(server), owner, npc, "Npcs");
    }

    /**
     * A message starting with '#' from a channel's owner or member goes only to that channel. The
     * '#' is dropped; a bare '#' is not routed.
     */
    public static boolean routeChannelChat(ServerPlayer player, Component message) {
        if (player == null || message == null) return false;
        String text = message.getString();
        // "#" on its own, or followed only by spaces, is not routed. "#hi" is routed.
        if (!text.startsWith("#") || text.substring(1).isBlank()) return false;
        // A live owner talks in their own channel; anyone else talks in the channel they belong
        // to.
        UUID owner = isStreaming(player) ? player.getUUID() : channelOwner(player);
        if (owner == null) return false;
        MinecraftServer server = player.getServer();
        // The text after '#' is trimmed, so "#  hello " becomes "[Channel] Name: hello".
        Component line = Component.literal("[Channel] " + player.getGameProfile().getName() + ": " + text.substring(1).trim())
                .withStyle(ChatFormatting.AQUA);
        // An offline owner is skipped. The member loop below excludes the owner, so the owner gets
        // the line only once.
        ServerPlayer ownerPlayer = server.getPlayerList().getPlayer(owner);
        if (ownerPlayer != null) ownerPlayer.sendSystemMessage(line);
        // The sender, as a member, receives their own line too. Offline members are skipped.
        for (UUID id : keys(StarStreamWorldData.get(server).channel(owner).getCompound("Members"))) {
            ServerPlayer member = server.getPlayerList().getPlayer(id);
            if (member != null && member != ownerPlayer) member.sendSystemMessage(line);
        }
        // Returns true once the message is routed, even if no recipient is online.
        return true;
    }

    /** A streaming Dokkaebi watches its channel and may not teleport or spectate. */
    public static boolean blocksWatcherCommand(ServerPlayer player, String raw) {
        // Only live owners are restricted.
        if (!isStreaming(player) || raw == null) return false;
        String command = raw.trim().toLowerCase(Locale.ROOT);
        // Trace: "/Minecraft:TP @p" becomes "minecraft:tp @p", then the root "minecraft:tp", then
        // "tp" after the colon, which is blocked.
        if (command.startsWith("/")) command = command.substring(1);
        int space = command.indexOf(' ');
        String root = space < 0 ? command : command.substring(0, space);
        int colon = root.indexOf(':');
        if (colon >= 0) root = root.substring(colon + 1);
        return WATCHER_BLOCKED.contains(root);
    }

    public static void onLogin(ServerPlayer player) {
        // Starts the stream before the membership check. join keeps Dokkaebis out of channels, so
        // a live owner normally gets no membership message.
        startStreamIfDokkaebi(player);
        UUID owner = channelOwner(player);
        if (owner != null) {
            player.sendSystemMessage(Component.literal("[Star Stream] You are an Incarnation of channel "
                    + ownerName(player.getServer(), owner) + ".").withStyle(ChatFormatting.AQUA));
        }
    }

    public static void onRespawn(ServerPlayer player) {
        startStreamIfDokkaebi(player);
    }

    public static void onLogout(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        Set<UUID> live = STREAMING.get(player.getServer());
        // Only the in-memory live set changes; the saved channel and its members stay.
        if (live != null) live.remove(player.getUUID());
    }

    /** The owner's stream goes dark until respawn; a member's death is reported in the feed. */
    public static void onActualDeath(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        if (isStreaming(player)) {
            // Taking the owner out of the live set ends the stream; startStreamIfDokkaebi restarts
            // it from onRespawn.
            onLogout(player);
            player.sendSystemMessage(Component.literal("[Star Stream] Your channel went dark.").withStyle(ChatFormatting.GRAY));
        }
        UUID owner = channelOwner(player);
        // Any member's death is written to their channel's feed, even if the owner is offline.
        if (owner != null) StarStreamWorldData.get(player.getServer()).addFeed(owner, player.getGameProfile().getName() + " died.");
    }

    /**
     * A player kill raises the killer's channel activity. Killing a player against a contract that
     * forbids it costs the Incarnation its Bag permission.
     */
    public static void recordPlayerKill(ServerPlayer killer) {
        UUID owner = channelOwner(killer);
        if (owner == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(killer.getServer());
        // Each kill adds 5.0 activity to the channel and stamps the current game time.
        data.addActivity(owner, 5.0D, killer.level().getGameTime());
        ContractTerms terms = terms(killer);
        // Rewrites the member's terms with kills still forbidden and Bag access turned off,
        // keeping the sponsor, share and public fields. The warning is sent on every such kill.
        if (terms != null && !terms.mayKillPlayers()) {
            CompoundTag channel = data.channel(owner);
            CompoundTag members = channel.getCompound("Members");
            members.put(killer.getUUID().toString(), new ContractTerms(terms.mayReceiveSponsor(),
                    terms.dokkaebiSharePercent(), false, terms.publicStream(), false).save());
            channel.put("Members", members);
            data.putChannel(owner, channel);
            killer.sendSystemMessage(Component.literal("[Star Stream] You broke your contract by killing a player. Your Bag permission was revoked.")
                    .withStyle(ChatFormatting.RED));
        }
        data.addFeed(owner, killer.getGameProfile().getName() + " killed a player.");
    }

    /** A stored fatal blessing absorbs one hit that would kill the player. */
    public static boolean consumeFatalBlessing(ServerPlayer player, float amount) {
        // Acts only on a blow of at least health plus absorption. With health 4 and absorption 2,
        // a 6 damage blow uses a blessing, but a 5.9 damage blow does not.
        if (player == null || amount < player.getHealth() + player.getAbsorptionAmount()) return false;
        CompoundTag root = player.getPersistentData();
        // A missing compound comes back as a new empty tag, which is why it is put back at the
        // end.
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        int blessings = persisted.getInt(FATAL_BLESSINGS);
        if (blessings <= 0) return false;
        persisted.putInt(FATAL_BLESSINGS, blessings - 1);
        root.put(PLAYER_PERSISTED, persisted);
        // The message reports the count left after this use: 3 stored blessings give "2 left".
        player.sendSystemMessage(Component.literal("[Star Stream] A sponsor's blessing turned aside a fatal blow ("
                + (blessings - 1) + " left).").withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static void grantFatalBlessing(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
        // No upper limit. The count starts at 0 when nothing is stored yet.
        persisted.putInt(FATAL_BLESSINGS, persisted.getInt(FATAL_BLESSINGS) + 1);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Once a second: player owners who are no longer Dokkaebis stop streaming, and the channel of
     * an NPC Dokkaebi that is neither loaded nor dormant (it was destroyed) is dissolved.
     */
    public static void tick(MinecraftServer server) {
        // Runs only when the overworld's game time is a multiple of 20, that is once every 20
        // ticks.
        if (server == null || server.overworld().getGameTime() % 20L != 0L) return;
        Set<UUID> live = STREAMING.get(server);
        // Drops owners who logged out or are no longer Dokkaebis.
        if (live != null) live.removeIf(id -> {
            ServerPlayer owner = server.getPlayerList().getPlayer(id);
            return owner == null || DokkaebiRace.currentStage(owner) == null;
        });
        StarStreamWorldData data = StarStreamWorldData.get(server);
        // A channel is dissolved only if it is marked as an NPC channel and its owner is not an
        // online player, not a loaded NPC Dokkaebi and not dormant. Player channels with an
        // offline owner are kept.
        for (UUID owner : data.channelOwners()) {
            if (server.getPlayerList().getPlayer(owner) != null || NpcDokkaebiManager.find(server, owner) != null
                    || data.dormantDokkaebi(owner) != null || !isNpcChannel(data, owner)) continue;
            for (UUID id : keys(data.channel(owner).getCompound("Members"))) {
                ServerPlayer member = server.getPlayerList().getPlayer(id);
                if (member != null) member.sendSystemMessage(Component.literal("[Star Stream] Your channel's Dokkaebi is gone; the channel closed.")
                        .withStyle(ChatFormatting.GRAY));
            }
            // An empty tag has neither Members nor Npcs, so putChannel deletes the channel, along
            // with any bound NPC entries. channelOwners returned a new list, so deleting during
            // the loop is fine.
            data.putChannel(owner, new CompoundTag());
        }
    }

    /** NPC channels are marked when an Incarnation signs with an NPC Dokkaebi. */
    private static boolean isNpcChannel(StarStreamWorldData data, UUID owner) {
        // A channel that was never marked reads false.
        return data.channel(owner).getBoolean("Npc");
    }

    private static void startStreamIfDokkaebi(ServerPlayer player) {
        if (player == null || player.getServer() == null || DokkaebiRace.currentStage(player) == null) return;
        // add returns true only for a new entry, so "is live" is sent when the stream starts and
        // not again on a respawn while it is still live.
        if (STREAMING.computeIfAbsent(player.getServer(), ignored -> Collections.synchronizedSet(new LinkedHashSet<>()))
                .add(player.getUUID())) {
            player.sendSystemMessage(Component.literal("[Star Stream] Your channel is live.").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Returns the first owner whose section lists the id, following the key order of the Channels
     * compound; null when none does.
     */
    private static UUID ownerOf(MinecraftServer server, UUID id, String section) {
        StarStreamWorldData data = StarStreamWorldData.get(server);
        for (UUID owner : data.channelOwners()) {
            if (data.channel(owner).getCompound(section).contains(id.toString())) return owner;
        }
        return null;
    }

    private static void leave(StarStreamWorldData data, UUID owner, UUID id, String section) {
        CompoundTag channel = data.channel(owner);
        CompoundTag entries = channel.getCompound(section);
        entries.remove(id.toString());
        channel.put(section, entries);
        // putChannel removes the whole channel once both sections are empty.
        data.putChannel(owner, channel);
    }

    private static String ownerName(MinecraftServer server, UUID owner) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) return player.getGameProfile().getName();
        NpcDokkaebiEntity npc = NpcDokkaebiManager.find(server, owner);
        // Falls back to a fixed phrase when the owner is neither an online player nor a loaded NPC
        // Dokkaebi.
        return npc != null ? npc.dokkaebiName() : "an absent Dokkaebi";
    }

    /**
     * Also used by StarStreamWorldData. Returns a new list in the compound's key order.
     */
    static List<UUID> keys(CompoundTag tag) {
        List<UUID> ids = new ArrayList<>();
        for (String key : tag.getAllKeys()) {
            try {
                ids.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignored) {
                // Keys that are not UUIDs are skipped.
            }
        }
        return ids;
    }
}
