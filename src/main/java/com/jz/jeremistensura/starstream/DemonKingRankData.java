package com.jz.jeremistensura.starstream;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The Demon King ranking of the world: rank 1 first. Newcomers join at the bottom; a Demon King
 * who defeats a higher-ranked one takes that place and pushes the others down.
 */
public final class DemonKingRankData extends SavedData {
    private static final String FILE = "jeremis_tensura_demon_king_ranks";
    private static final Factory<DemonKingRankData> FACTORY = new Factory<>(DemonKingRankData::new, DemonKingRankData::load);

    private final List<UUID> ranking = new ArrayList<>();

    public static DemonKingRankData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    /** 1-based rank, or 0 when the player is not ranked. */
    public int rank(UUID player) {
        return ranking.indexOf(player) + 1;
    }

    public void join(UUID player) {
        if (player == null || ranking.contains(player)) return;
        ranking.add(player);
        setDirty();
    }

    public void leave(UUID player) {
        if (ranking.remove(player)) setDirty();
    }

    /** True when the winner climbed: it takes the loser's rank only if the loser stood higher. */
    public boolean recordVictory(UUID winner, UUID loser) {
        int winnerIndex = ranking.indexOf(winner);
        int loserIndex = ranking.indexOf(loser);
        if (winnerIndex < 0 || loserIndex < 0 || loserIndex >= winnerIndex) return false;
        ranking.remove(winnerIndex);
        ranking.add(loserIndex, winner);
        setDirty();
        return true;
    }

    private static DemonKingRankData load(CompoundTag tag, HolderLookup.Provider registries) {
        DemonKingRankData data = new DemonKingRankData();
        ListTag list = tag.getList("Ranking", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (entry.hasUUID("Id") && !data.ranking.contains(entry.getUUID("Id"))) data.ranking.add(entry.getUUID("Id"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID id : ranking) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        tag.put("Ranking", list);
        return tag;
    }
}
