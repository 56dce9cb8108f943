/*
 * Holds one alliance's identity, leader, join-ordered members, optional headquarters position with
 * its dimension id, and score, and converts them to and from an NBT compound. The mutators are
 * package-private, so outside this package changes go through NebulaSavedData, which calls
 * setDirty after each one; members() hands out a read-only view.
 */
package com.jz.jeremistensura.nebula;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A Nebula: a named alliance of players with a leader, an optional headquarters and a shared
 * score earned by its members. Changes go through {@link NebulaSavedData}, which saves them.
 */
public final class Nebula {
    private final UUID id;
    private final String name;
    private UUID leader;
    /**
     * Insertion order is kept, so the leader comes first and later members follow in join order;
     * adding a UUID already present does nothing.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private BlockPos headquarters;
    /**
     * Stays empty while no headquarters is set, and is written to NBT only together with the
     * position.
     */
    private String headquartersDimension = "";
    private long score;

    Nebula(UUID id, String name, UUID leader) {
        this.id = id;
        this.name = name;
        this.leader = leader;
        members.add(leader);
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public UUID leader() { return leader; }
    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    /** Null until the leader sets one. */
    public BlockPos headquarters() { return headquarters; }
    public String headquartersDimension() { return headquartersDimension; }
    public long score() { return score; }

    void addMember(UUID player) { members.add(player); }
    void setHeadquarters(BlockPos pos, String dimension) { headquarters = pos; headquartersDimension = dimension; }
    /**
     * Clamped at zero, so a negative amount can lower the score but never below 0: a score of 30
     * plus -50 becomes 0.
     */
    void addScore(long amount) { score = Math.max(0L, score + amount); }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putUUID("Leader", leader);
        ListTag list = new ListTag();
        for (UUID member : members) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", member);
            list.add(entry);
        }
        tag.put("Members", list);
        if (headquarters != null) {
            // The position is packed into a single long, which load turns back into a BlockPos
            // with BlockPos.of.
            tag.putLong("Headquarters", headquarters.asLong());
            tag.putString("HeadquartersDimension", headquartersDimension);
        }
        tag.putLong("Score", score);
        return tag;
    }

    static Nebula load(CompoundTag tag) {
        // The constructor already adds the leader, so the leader's entry in the Members list is
        // absorbed by the set.
        Nebula nebula = new Nebula(tag.getUUID("Id"), tag.getString("Name"), tag.getUUID("Leader"));
        ListTag list = tag.getList("Members", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) nebula.members.add(list.getCompound(i).getUUID("Id"));
        // A missing Headquarters key leaves the position null and the dimension empty.
        if (tag.contains("Headquarters")) {
            nebula.setHeadquarters(BlockPos.of(tag.getLong("Headquarters")), tag.getString("HeadquartersDimension"));
        }
        nebula.score = tag.getLong("Score");
        return nebula;
    }
}
