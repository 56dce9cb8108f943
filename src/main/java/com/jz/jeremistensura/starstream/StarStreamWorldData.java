/*
 * Keeps all Star Stream world state in one root CompoundTag, stored with the overworld's data
 * storage under FILE, so every dimension shares one instance. Each feature lives in a named
 * compound section that section() creates on first use. Channel and dormant reads return copies,
 * so callers edit them and write them back, while other sections are edited in place. Each mutator
 * shown calls setDirty, which is what makes the game write the data out.
 */
package com.jz.jeremistensura.starstream;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide Star Stream state: sections in one root tag; every mutator calls setDirty. */
public final class StarStreamWorldData extends SavedData {
    private static final String FILE = "jeremis_tensura_star_stream";
    /**
     * Makes an empty instance when no saved file exists, and otherwise loads the stored tag.
     */
    private static final Factory<StarStreamWorldData> FACTORY = new Factory<>(StarStreamWorldData::new, StarStreamWorldData::load);
    /**
     * Feed lines kept per owner.
     */
    private static final int FEED_SIZE = 20;

    private CompoundTag root = new CompoundTag();

    public static StarStreamWorldData get(MinecraftServer server) {
        // computeIfAbsent gives back the instance already held by the overworld's storage, so
        // every caller edits the same data.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    private static StarStreamWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        StarStreamWorldData data = new StarStreamWorldData();
        // Copies the tag so the instance does not share it with the loader.
        data.root = tag.copy();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes root's keys at the top level of the saved tag, which is the shape load reads
        // back.
        tag.merge(root.copy());
        return tag;
    }

    /** A section is created and attached on first use, so edits to it are kept. */
    private CompoundTag section(String name) {
        // Also replaces a value of another type stored under the same name.
        if (!root.contains(name, Tag.TAG_COMPOUND)) root.put(name, new CompoundTag());
        return root.getCompound(name);
    }

    // Paid Service: -1 start tick means never started.
    public long paidServiceStartTick() { return root.contains("PaidServiceStart") ? root.getLong("PaidServiceStart") : -1L; }
    public boolean paidServiceActive() { return root.getBoolean("PaidServiceActive"); }
    public void startPaidService(long activationTick) { root.putLong("PaidServiceStart", activationTick); setDirty(); }
    public void activatePaidService() { root.putBoolean("PaidServiceActive", true); setDirty(); }

    // Channels: owner -> {Npc: bool, Members: {uuid: terms}, Npcs: {uuid: true}}.
    /** A detached copy; write changes back with putChannel. */
    public CompoundTag channel(UUID owner) {
        CompoundTag channels = section("Channels");
        // A null or unknown owner gets a new empty tag that is not attached to root.
        return owner != null && channels.contains(owner.toString(), Tag.TAG_COMPOUND)
                ? channels.getCompound(owner.toString()).copy() : new CompoundTag();
    }
    /** A channel with neither members nor NPCs is removed. */
    public void putChannel(UUID owner, CompoundTag channel) {
        // Storing a copy means later edits to the caller's tag are not saved without another
        // putChannel.
        if (channel.getCompound("Members").isEmpty() && channel.getCompound("Npcs").isEmpty()) section("Channels").remove(owner.toString());
        else section("Channels").put(owner.toString(), channel.copy());
        setDirty();
    }
    /**
     * Builds a new list on each call, so a caller can delete channels while looping over it.
     */
    public Collection<UUID> channelOwners() { return StarStreamManager.keys(section("Channels")); }

    public void addActivity(UUID owner, double amount, long gameTime) {
        if (owner == null) return;
        CompoundTag activity = section("Activity");
        // Negative amounts add nothing. The time records only the latest activity.
        activity.putDouble(owner.toString(), activity.getDouble(owner.toString()) + Math.max(0.0D, amount));
        section("ActivityTime").putLong(owner.toString(), gameTime);
        setDirty();
    }

    public void addFeed(UUID owner, String line) {
        if (owner == null || line == null) return;
        CompoundTag feeds = section("Feeds");
        // getList returns a new empty list when the key is missing, which is why the list is put
        // back below.
        ListTag feed = feeds.getList(owner.toString(), Tag.TAG_STRING);
        feed.add(StringTag.valueOf(line));
        // Only the newest lines are kept.
        while (feed.size() > FEED_SIZE) feed.remove(0);
        feeds.put(owner.toString(), feed);
        setDirty();
    }
    public void recordHosted(UUID host, boolean completed) {
        // Counts are kept per host under "Completed" and "Failed"; hosted reads them back by that
        // outcome name.
        CompoundTag hosted = section("Hosted");
        CompoundTag counts = hosted.getCompound(host.toString());
        String key = completed ? "Completed" : "Failed";
        counts.putInt(key, counts.getInt(key) + 1);
        hosted.put(host.toString(), counts);
        setDirty();
    }
    public int hosted(UUID host, String outcome) { return section("Hosted").getCompound(host.toString()).getInt(outcome); }

    /** True only for the first caller of a run. */
    public boolean claimFirstCompletion(UUID run) {
        CompoundTag claimed = section("FirstCompletions");
        // A null run never claims; a second claim of the same run returns false.
        if (run == null || claimed.getBoolean(run.toString())) return false;
        claimed.putBoolean(run.toString(), true);
        setDirty();
        return true;
    }

    public long dokkaebiRecallGeneration(UUID id) { return id == null ? 0L : section("RecallGenerations").getLong(id.toString()); }
    public long advanceDokkaebiRecallGeneration(UUID id) {
        // A new id starts at generation 0, so its first advance returns 1.
        long next = dokkaebiRecallGeneration(id) + 1L;
        section("RecallGenerations").putLong(id.toString(), next);
        setDirty();
        return next;
    }

    public CompoundTag dormantDokkaebi(UUID id) {
        CompoundTag dormant = section("Dormant");
        return id != null && dormant.contains(id.toString(), Tag.TAG_COMPOUND) ? dormant.getCompound(id.toString()).copy() : null;
    }
    public void storeDormantDokkaebi(UUID id, CompoundTag snapshot) { section("Dormant").put(id.toString(), snapshot.copy()); setDirty(); }
    /**
     * Escort checkpoints are keyed by the same id, so they are dropped together with the dormant
     * snapshot.
     */
    public void removeDormantDokkaebi(UUID id) { section("Dormant").remove(id.toString()); section("EscortCheckpoints").remove(id.toString()); setDirty(); }
    public Collection<UUID> dormantDokkaebiIds() { return StarStreamManager.keys(section("Dormant")); }

    public CompoundTag dokkaebiEscortCheckpoints(UUID owner) { return section("EscortCheckpoints").getCompound(owner.toString()).copy(); }
    public void checkpointDokkaebiEscort(UUID owner, UUID escort, CompoundTag snapshot) {
        CompoundTag all = section("EscortCheckpoints");
        CompoundTag escorts = all.getCompound(owner.toString());
        escorts.put(escort.toString(), snapshot.copy());
        all.put(owner.toString(), escorts);
        setDirty();
    }
    public void forgetDokkaebiEscort(UUID owner, UUID escort) {
        CompoundTag all = section("EscortCheckpoints");
        CompoundTag escorts = all.getCompound(owner.toString());
        escorts.remove(escort.toString());
        // An owner with no escorts left is removed entirely.
        if (escorts.isEmpty()) all.remove(owner.toString()); else all.put(owner.toString(), escorts);
        setDirty();
    }

    /**
     * 0 when never set.
     */
    public long dokkaebiRitualCooldownUntil() { return root.getLong("RitualCooldownUntil"); }
    public void setDokkaebiRitualCooldownUntil(long tick) { root.putLong("RitualCooldownUntil", tick); setDirty(); }

    /** A name is held by one Dokkaebi at a time; reserving it again for the same holder succeeds. */
    public boolean reserveDokkaebiName(String name, UUID id) {
        if (name == null || name.isBlank() || id == null) return false;
        CompoundTag names = section("Names");
        // Fails only when another id holds the name; the same id can reserve it again.
        if (names.hasUUID(name) && !names.getUUID(name).equals(id)) return false;
        names.putUUID(name, id);
        setDirty();
        return true;
    }
    public void releaseDokkaebiName(String name, UUID id) {
        CompoundTag names = section("Names");
        // Only the current holder can release a name.
        if (name != null && id != null && names.hasUUID(name) && names.getUUID(name).equals(id)) {
            names.remove(name);
            setDirty();
        }
    }
}
