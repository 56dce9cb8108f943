/*
 * Keeps the persistent state of the subway scenario for one server: whether the subway and its
 * loot were set up, the current run's id, phase and phase end, entrance origins, per-station and
 * per-player records, claimed king titles and marker respawn ticks. get fetches or creates the
 * shared instance, load rebuilds it from NBT and save writes the same keys back. Each mutator
 * calls setDirty so the game persists the change. Records taken from stations() or players() are
 * live, and edits made on them directly are persisted only once something marks the data dirty,
 * which is what changed() is for. Station numbers run from 1 to 6.
 */
package com.jz.jeremistensura.scenario;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SubwayScenarioData extends SavedData {
    private static final String FILE = "jeremis_tensura_subway_scenario";

    /**
     * Mutable record for one of the six stations, held in the stations map under its number and
     * edited in place by callers.
     */
    public static final class StationState {
        public int number;
        public int ownerStation;
        public int targetStation;
        public UUID representative;
        public boolean representativeNpc;
        public UUID flagHolder;
        public boolean flagHolderNpc;
        public long flagHoldStarted;
        public boolean npcRosterInitialized;

        /**
         * UUIDs are written only when non-null, so load can use hasUUID to restore null.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Number", number);
            tag.putInt("Owner", ownerStation);
            tag.putInt("Target", targetStation);
            if (representative != null) tag.putUUID("Representative", representative);
            tag.putBoolean("RepresentativeNpc", representativeNpc);
            if (flagHolder != null) tag.putUUID("FlagHolder", flagHolder);
            tag.putBoolean("FlagHolderNpc", flagHolderNpc);
            tag.putLong("FlagHoldStarted", flagHoldStarted);
            tag.putBoolean("NpcRosterInitialized", npcRosterInitialized);
            return tag;
        }

        private static StationState load(CompoundTag tag) {
            StationState state = new StationState();
            state.number = tag.getInt("Number");
            state.ownerStation = tag.getInt("Owner");
            // A missing Owner key reads as 0 and falls back to the station owning itself, e.g.
            // station 4 with no Owner gets owner 4.
            if (state.ownerStation < 1 || state.ownerStation > 6) state.ownerStation = state.number;
            state.targetStation = tag.getInt("Target");
            state.representative = tag.hasUUID("Representative") ? tag.getUUID("Representative") : null;
            state.representativeNpc = tag.getBoolean("RepresentativeNpc");
            state.flagHolder = tag.hasUUID("FlagHolder") ? tag.getUUID("FlagHolder") : null;
            state.flagHolderNpc = tag.getBoolean("FlagHolderNpc");
            state.flagHoldStarted = tag.getLong("FlagHoldStarted");
            state.npcRosterInitialized = tag.getBoolean("NpcRosterInitialized");
            return state;
        }
    }

    /**
     * Mutable per-player record held in the players map under the player's UUID.
     */
    public static final class PlayerState {
        public UUID player;
        public int station;
        public int kills;
        public int captures;
        public long lastCaptureTick;
        public boolean kingsRoadComplete;
        public String kingTitle = "";

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", player);
            tag.putInt("Station", station);
            tag.putInt("Kills", kills);
            tag.putInt("Captures", captures);
            tag.putLong("LastCapture", lastCaptureTick);
            tag.putBoolean("KingsRoadComplete", kingsRoadComplete);
            // A null title is stored as an empty string so the tag always holds a string value.
            tag.putString("KingTitle", kingTitle == null ? "" : kingTitle);
            return tag;
        }

        private static PlayerState load(CompoundTag tag) {
            // An entry without a player UUID yields null, which the data loader skips.
            if (!tag.hasUUID("Player")) return null;
            PlayerState state = new PlayerState();
            state.player = tag.getUUID("Player");
            state.station = tag.getInt("Station");
            // Invalid stored station: derive a stable one from the player's id
            if (state.station < 1 || state.station > 6) state.station = Math.floorMod(state.player.hashCode(), 6) + 1;
            state.kills = tag.getInt("Kills");
            state.captures = tag.getInt("Captures");
            state.lastCaptureTick = tag.getLong("LastCapture");
            state.kingsRoadComplete = tag.getBoolean("KingsRoadComplete");
            state.kingTitle = tag.getString("KingTitle");
            return state;
        }
    }

    /**
     * Creates an empty instance when no file exists and otherwise rebuilds it through load.
     */
    private static final SavedData.Factory<SubwayScenarioData> FACTORY =
            new SavedData.Factory<>(SubwayScenarioData::new, SubwayScenarioData::load);

    private boolean subwayGenerated;
    private boolean lootInitialized;
    private UUID runId;
    /**
     * Only "idle" and "complete" carry meaning in this class, as the phases from which begin
     * starts a new run id.
     */
    private String phase = "idle";
    private long phaseEnds;
    /**
     * Linked collections keep insertion order, so save writes entries in the order they were
     * added.
     */
    private final Set<Long> entranceOrigins = new LinkedHashSet<>();
    private final Map<Integer, StationState> stations = new LinkedHashMap<>();
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();
    private final Set<String> claimedKingTitles = new LinkedHashSet<>();
    private final Map<String, Long> markerRespawns = new LinkedHashMap<>();

    /**
     * Stored in the overworld's data storage under FILE, so every caller on a server shares one
     * instance.
     */
    public static SubwayScenarioData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public boolean subwayGenerated() { return subwayGenerated; }
    public void setSubwayGenerated(boolean value) { subwayGenerated = value; setDirty(); }
    public boolean lootInitialized() { return lootInitialized; }
    public void setLootInitialized(boolean value) { lootInitialized = value; setDirty(); }

    public UUID runId() { return runId; }
    public String phase() { return phase; }
    public long phaseEnds() { return phaseEnds; }
    /**
     * Origins and titles are returned as copies, so changes must go through addEntrance and
     * claimKingTitle. Stations and players are returned live.
     */
    public Set<Long> entranceOrigins() { return Set.copyOf(entranceOrigins); }
    public Map<Integer, StationState> stations() { return stations; }
    public Map<UUID, PlayerState> players() { return players; }
    public Set<String> claimedKingTitles() { return Set.copyOf(claimedKingTitles); }

    public void addEntrance(long origin) {
        // Marks dirty only when the origin is new; a duplicate is ignored.
        if (entranceOrigins.add(origin)) setDirty();
    }

    public void begin(String nextPhase, long ends) {
        // A fresh run id is drawn only when there is none or the phase is idle or complete, e.g.
        // begin called while idle draws a new id, and a second begin from the phase it set keeps
        // that id.
        if (runId == null || "idle".equals(phase) || "complete".equals(phase)) runId = UUID.randomUUID();
        phase = nextPhase == null ? "idle" : nextPhase;
        // Negative end ticks clamp to 0.
        phaseEnds = Math.max(0L, ends);
        setDirty();
    }

    /**
     * Clears only the run-scoped state; subwayGenerated, lootInitialized, entrance origins and
     * claimed king titles survive across runs.
     */
    public void resetRun() {
        runId = null;
        phase = "idle";
        phaseEnds = 0L;
        stations.clear();
        players.clear();
        markerRespawns.clear();
        setDirty();
    }

    /**
     * Creates the station on first access with itself as owner and target 0.
     */
    public StationState station(int number) {
        StationState state = stations.computeIfAbsent(number, key -> {
            StationState created = new StationState();
            created.number = key;
            created.ownerStation = key;
            return created;
        });
        // Marks dirty even on a plain lookup, since the caller gets the live record and may change
        // its fields.
        setDirty();
        return state;
    }

    public PlayerState player(UUID id, int station) {
        PlayerState state = players.computeIfAbsent(id, key -> {
            PlayerState created = new PlayerState();
            created.player = key;
            created.station = station;
            return created;
        });
        // The station argument applies only to a new record or to one whose stored station is
        // outside 1 to 6, e.g. a player already on station 2 and requested with station 5 stays on
        // 2.
        if (state.station < 1 || state.station > 6) state.station = station;
        setDirty();
        return state;
    }

    /**
     * Lets callers mark the data dirty after editing records from stations() or players()
     * directly.
     */
    public void changed() { setDirty(); }

    /**
     * Returns true only for the first claim of a non-blank title; a repeat claim returns false and
     * changes nothing.
     */
    public boolean claimKingTitle(String title) {
        if (title == null || title.isBlank()) return false;
        if (!claimedKingTitles.add(title)) return false;
        setDirty();
        return true;
    }

    /**
     * Returns 0 for a marker with no stored respawn tick.
     */
    public long markerRespawn(String marker) { return markerRespawns.getOrDefault(marker, 0L); }
    public void markerRespawn(String marker, long tick) {
        // Negative ticks clamp to 0, the same value as the default for unknown markers.
        markerRespawns.put(marker, Math.max(0L, tick));
        setDirty();
    }

    private static SubwayScenarioData load(CompoundTag tag, HolderLookup.Provider registries) {
        SubwayScenarioData data = new SubwayScenarioData();
        data.subwayGenerated = tag.getBoolean("SubwayGenerated");
        data.lootInitialized = tag.getBoolean("LootInitialized");
        data.runId = tag.hasUUID("Run") ? tag.getUUID("Run") : null;
        // Falls back to idle when Phase is absent or not a string.
        data.phase = tag.contains("Phase", Tag.TAG_STRING) ? tag.getString("Phase") : "idle";
        data.phaseEnds = tag.getLong("PhaseEnds");
        for (long value : tag.getLongArray("EntranceOrigins")) data.entranceOrigins.add(value);
        ListTag stationList = tag.getList("Stations", Tag.TAG_COMPOUND);
        for (int i = 0; i < stationList.size(); i++) {
            StationState station = StationState.load(stationList.getCompound(i));
            // Station records numbered outside 1 to 6 are dropped.
            if (station.number >= 1 && station.number <= 6) data.stations.put(station.number, station);
        }
        ListTag playerList = tag.getList("Players", Tag.TAG_COMPOUND);
        for (int i = 0; i < playerList.size(); i++) {
            PlayerState player = PlayerState.load(playerList.getCompound(i));
            if (player != null) data.players.put(player.player, player);
        }
        ListTag kingTitles = tag.getList("ClaimedKingTitles", Tag.TAG_STRING);
        for (int i = 0; i < kingTitles.size(); i++) data.claimedKingTitles.add(kingTitles.getString(i));
        CompoundTag markerTimes = tag.getCompound("MarkerRespawns");
        // Each key of the MarkerRespawns compound is a marker name mapped to its respawn tick.
        for (String key : markerTimes.getAllKeys()) data.markerRespawns.put(key, markerTimes.getLong(key));
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("SubwayGenerated", subwayGenerated);
        tag.putBoolean("LootInitialized", lootInitialized);
        // Run is omitted when null so that load restores null through hasUUID.
        if (runId != null) tag.putUUID("Run", runId);
        tag.putString("Phase", phase);
        tag.putLong("PhaseEnds", phaseEnds);
        tag.putLongArray("EntranceOrigins", entranceOrigins.stream().mapToLong(Long::longValue).toArray());
        ListTag stationList = new ListTag();
        stations.values().forEach(value -> stationList.add(value.save()));
        tag.put("Stations", stationList);
        ListTag playerList = new ListTag();
        players.values().forEach(value -> playerList.add(value.save()));
        tag.put("Players", playerList);
        ListTag kingTitles = new ListTag();
        claimedKingTitles.forEach(title -> kingTitles.add(StringTag.valueOf(title)));
        tag.put("ClaimedKingTitles", kingTitles);
        CompoundTag markerTimes = new CompoundTag();
        markerRespawns.forEach(markerTimes::putLong);
        tag.put("MarkerRespawns", markerTimes);
        return tag;
    }
}
