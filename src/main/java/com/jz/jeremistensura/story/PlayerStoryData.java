/*
 * Holds one player's Story state in memory. It is loaded from the KEY compound of the player's
 * persistent data on the first get and written back only by save(). The mutators change fields
 * only, so a caller must call save() for a change to reach the tag. get caches one instance per
 * ServerPlayer entity. Counters keep typed values under prefixed keys in one compound. Fragment
 * stacks merge by story and original owner, and the conflict history is capped.
 */
package com.jz.jeremistensura.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's Stories: completions and objective progress, fragments, awakened Giant Stories,
 * titles, counters and cooldowns. It lives in the player's persistent data under KEY; one object
 * per player entity is kept while the entity lives, and save() writes it back.
 */
public final class PlayerStoryData {
    private static final String KEY = "JeremisStoryData";
    /**
     * Most conflict entries kept; older ones are dropped first.
     */
    private static final int CONFLICT_HISTORY = 20;
    /**
     * Weak keys allow a player entity that is no longer referenced to drop its entry. The map
     * itself is not synchronized.
     */
    private static final Map<ServerPlayer, PlayerStoryData> LOADED = new WeakHashMap<>();

    /** One stack of fragments of a Story, by the player the Story originally belonged to. */
    public record FragmentRecord(ResourceLocation story, UUID originalOwner, StoryGrade grade, int count) {}

    /**
     * Target of both the announcements and save().
     */
    private final ServerPlayer player;
    /**
     * Story id mapped to the game time of its first completion; the insertion order carries
     * through to save.
     */
    private final Map<ResourceLocation, Long> completed = new LinkedHashMap<>();
    /**
     * Story id mapped to objective key mapped to an amount of at least 0.
     */
    private final Map<ResourceLocation, Map<String, Integer>> progress = new LinkedHashMap<>();
    /**
     * Holds one record per story and original-owner pair, because addStoryFragments merges into an
     * existing pair.
     */
    private final List<FragmentRecord> fragments = new ArrayList<>();
    /**
     * Each awakened Giant Story mapped to the authority grade the player holds over it.
     */
    private final Map<ResourceLocation, StoryGrade> giants = new LinkedHashMap<>();
    /**
     * Each value is a pair {entity, scenario}; one half may be null.
     */
    private final Map<ResourceLocation, ResourceLocation[]> related = new LinkedHashMap<>();
    private final Set<ResourceLocation> titles = new LinkedHashSet<>();
    private final List<ResourceLocation> equippedMajor = new ArrayList<>();
    private final List<ResourceLocation> equippedMinor = new ArrayList<>();
    private ResourceLocation equippedGiant;
    private ResourceLocation displayedTitle;
    /**
     * Type prefixes keep values apart: addCounter("Kills", 1) writes I_Kills and
     * setDoubleCounter("Kills", 2) writes D_Kills.
     */
    private CompoundTag counters = new CompoundTag();
    private CompoundTag cooldowns = new CompoundTag();
    private ListTag conflicts = new ListTag();
    private CompoundTag lostCopiedSkill = new CompoundTag();

    private PlayerStoryData(ServerPlayer player) {
        this.player = player;
    }

    public static PlayerStoryData get(ServerPlayer player) {
        // Drops cached data for player entities that have been removed, except the one being asked
        // for.
        LOADED.keySet().removeIf(loaded -> loaded != player && loaded.isRemoved());
        // Reads the persistent data only on first access; after that, the cached object is the
        // working state.
        return LOADED.computeIfAbsent(player, PlayerStoryData::load);
    }

    /** The clone starts from everything the original had, saved or not. */
    public static void copyAll(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;
        get(original).save();
        clone.getPersistentData().put(KEY, original.getPersistentData().getCompound(KEY).copy());
        // Forgets any cached data for the clone so the next get loads the copied tag instead of
        // older state.
        LOADED.remove(clone);
    }

    // Stories

    public boolean isCompleted(ResourceLocation story) {
        return story != null && completed.containsKey(story);
    }

    /** True if the Story was not completed before. */
    public boolean complete(ResourceLocation story, long gameTime) {
        // A repeat completion returns false and keeps the first completion time.
        if (story == null || completed.containsKey(story)) return false;
        completed.put(story, gameTime);
        return true;
    }

    /** Removes a completion and its progress; true if the Story was completed. */
    public boolean revoke(ResourceLocation story) {
        // Only a completed Story can be revoked. The related entity and scenario are kept.
        if (story == null || completed.remove(story) == null) return false;
        progress.remove(story);
        return true;
    }

    public Set<ResourceLocation> completedStories() {
        // Returns a snapshot, so completions made later do not show up in it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(completed.keySet()));
    }

    int objectiveProgress(ResourceLocation story, String key) {
        // 0 when nothing has been recorded.
        return progress.getOrDefault(story, Map.of()).getOrDefault(key, 0);
    }

    public void setObjectiveProgress(ResourceLocation story, String key, int amount) {
        // Negative amounts are stored as 0. Null story or key is ignored.
        if (story != null && key != null) progress.computeIfAbsent(story, ignored -> new LinkedHashMap<>()).put(key, Math.max(0, amount));
    }

    public ResourceLocation relatedEntity(ResourceLocation story) {
        ResourceLocation[] pair = related.get(story);
        return pair == null ? null : pair[0];
    }

    public ResourceLocation relatedScenario(ResourceLocation story) {
        ResourceLocation[] pair = related.get(story);
        return pair == null ? null : pair[1];
    }

    /** Remembers what a Story was completed against, so later events about it narrate it better. */
    void setRelated(ResourceLocation story, ResourceLocation entity, ResourceLocation scenario) {
        // A call with both halves null is ignored; otherwise it replaces the earlier pair.
        if (story != null && (entity != null || scenario != null)) related.put(story, new ResourceLocation[]{entity, scenario});
    }

    // Giant Stories

    public Set<ResourceLocation> awakenedGiantStories() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(giants.keySet()));
    }

    public boolean isGiantAwakened(ResourceLocation giant) {
        return giant != null && giants.containsKey(giant);
    }

    /** The grade of the player's authority over a Giant Story; HISTORICAL when none is held. */
    public StoryGrade authorityGrade(ResourceLocation giant) {
        // HISTORICAL serves both as the grade for no authority and as the grade stored for a held
        // one.
        return giant == null ? StoryGrade.HISTORICAL : giants.getOrDefault(giant, StoryGrade.HISTORICAL);
    }

    void awakenGiant(ResourceLocation giant, StoryGrade authority) {
        giants.put(giant, authority);
    }

    public ResourceLocation equippedGiant() {
        return equippedGiant;
    }

    public List<ResourceLocation> equippedMajor() {
        return Collections.unmodifiableList(equippedMajor);
    }

    public List<ResourceLocation> equippedMinor() {
        return Collections.unmodifiableList(equippedMinor);
    }

    public boolean isEquipped(ResourceLocation story) {
        return story != null && (story.equals(equippedGiant) || equippedMajor.contains(story) || equippedMinor.contains(story));
    }

    /** "giant" for a Giant Story, "major" for a Legendary or higher Story, "minor" for the others. */
    public static String kind(ResourceLocation story) {
        if (StoryNarrationManager.isGiant(story)) return "giant";
        // A Story missing from StoryRegistry counts as minor.
        return StoryRegistry.get(story).filter(s -> s.grade().power() >= StoryGrade.LEGENDARY.power()).isPresent() ? "major" : "minor";
    }

    /** Equips the Story in the place of its kind (one Giant Story at a time), or takes it off. */
    public void setEquipped(ResourceLocation story, boolean equipped) {
        if (story == null) return;
        switch (kind(story)) {
            // Equipping replaces the current Giant Story. Unequipping clears it only if it is the
            // one equipped, so taking off B while A is equipped leaves A.
            case "giant" -> equippedGiant = equipped ? story : story.equals(equippedGiant) ? null : equippedGiant;
            // Removing first prevents duplicates, so equipping again moves the Story to the end of
            // the list.
            case "major" -> { equippedMajor.remove(story); if (equipped) equippedMajor.add(story); }
            default -> { equippedMinor.remove(story); if (equipped) equippedMinor.add(story); }
        }
    }

    // Titles

    public ResourceLocation displayedTitle() {
        return displayedTitle;
    }

    /** Unlocks a title; the first title a player earns is displayed at once. True if it was new. */
    boolean unlockTitle(ResourceLocation title) {
        // A title already unlocked returns false, and after the first title the displayed one is
        // not changed here.
        if (title == null || !titles.add(title)) return false;
        if (displayedTitle == null) displayedTitle = title;
        return true;
    }

    // Fragments

    public int fragmentCount(ResourceLocation story) {
        int total = 0;
        // Adds up the stacks of every original owner of the Story.
        for (FragmentRecord record : fragments) if (record.story().equals(story)) total += record.count();
        return total;
    }

    public List<FragmentRecord> fragmentRecords() {
        // A snapshot copy.
        return List.copyOf(fragments);
    }

    /**
     * Adds fragments of a Story that originally belonged to source. With announce the player is
     * told. The categories are those of the Story the fragments came from.
     */
    public void addStoryFragments(ResourceLocation story, UUID source, StoryGrade grade, Set<StoryCategory> categories,
                                  int count, boolean announce) {
        if (story == null || source == null || count <= 0) return;
        for (int i = 0; i < fragments.size(); i++) {
            FragmentRecord record = fragments.get(i);
            // Merging keeps the stack's first grade and ignores the grade passed in. The long sum
            // caps the count at Integer.MAX_VALUE.
            if (record.story().equals(story) && record.originalOwner().equals(source)) {
                fragments.set(i, new FragmentRecord(story, source, record.grade(), (int) Math.min(Integer.MAX_VALUE, (long) record.count() + count)));
                announce(announce, "+" + count + " fragment(s) of '" + StoryNarrationManager.name(story) + "'.");
                return;
            }
        }
        // A null grade is stored as HISTORICAL.
        fragments.add(new FragmentRecord(story, source, grade == null ? StoryGrade.HISTORICAL : grade, count));
        announce(announce, "+" + count + " fragment(s) of '" + StoryNarrationManager.name(story) + "'.");
    }

    /** Removes count fragments from one stack; false, and nothing removed, if the stack is smaller. */
    public boolean removeStoryFragments(ResourceLocation story, UUID source, int count, boolean announce) {
        for (int i = 0; i < fragments.size(); i++) {
            FragmentRecord record = fragments.get(i);
            if (!record.story().equals(story) || !record.originalOwner().equals(source)) continue;
            // Only the stack of this story and source is checked. Asking for 0 or fewer, or more
            // than it holds, removes nothing.
            if (count <= 0 || record.count() < count) return false;
            // A stack that reaches exactly 0 is removed, so no stored record has count 0.
            if (record.count() == count) fragments.remove(i);
            else fragments.set(i, new FragmentRecord(story, source, record.grade(), record.count() - count));
            announce(announce, "-" + count + " fragment(s) of '" + StoryNarrationManager.name(story) + "'.");
            return true;
        }
        return false;
    }

    private void announce(boolean announce, String text) {
        if (announce) player.sendSystemMessage(Component.literal("[Story] " + text).withStyle(ChatFormatting.GOLD));
    }

    // Counters and cooldowns

    public int counter(String key) {
        return counters.getInt("I_" + key);
    }

    public void addCounter(String key, int amount) {
        // The sum is done in long and clamped, so Integer.MAX_VALUE plus 1 stays
        // Integer.MAX_VALUE.
        counters.putInt("I_" + key, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) counter(key) + amount)));
    }

    public void setCounter(String key, int value) {
        // Stored as given, with no clamping.
        counters.putInt("I_" + key, value);
    }

    public double doubleCounter(String key) {
        return counters.getDouble("D_" + key);
    }

    public void setDoubleCounter(String key, double value) {
        counters.putDouble("D_" + key, value);
    }

    public void setLongCounter(String key, long value) {
        counters.putLong("L_" + key, value);
    }

    public String stringCounter(String key) {
        // getString gives an empty string when nothing is stored.
        return counters.getString("S_" + key);
    }

    public void setStringCounter(String key, String value) {
        // Null is stored as the empty string, which NemesisStoryManager treats as no value.
        counters.putString("S_" + key, value == null ? "" : value);
    }

    /** The game time a cooldown runs until, 0 if none was set. */
    public long cooldown(String key) {
        // Compared by callers against game time; 0 when never set.
        return cooldowns.getLong(key);
    }

    public void setCooldown(String key, long until) {
        cooldowns.putLong(key, until);
    }

    /** Keeps the latest conflicts; won is null for an impasse. */
    public void recordConflict(ResourceLocation ownStory, ResourceLocation rivalStory, UUID rival, Boolean won,
                               int ownScore, int rivalScore, long gameTime) {
        CompoundTag entry = new CompoundTag();
        if (ownStory != null) entry.putString("Story", ownStory.toString());
        if (rivalStory != null) entry.putString("RivalStory", rivalStory.toString());
        if (rival != null) entry.putUUID("Rival", rival);
        // The result is stored as "won", "lost" or "impasse".
        entry.putString("Result", won == null ? "impasse" : won ? "won" : "lost");
        entry.putInt("Score", ownScore);
        entry.putInt("RivalScore", rivalScore);
        entry.putLong("Time", gameTime);
        conflicts.add(entry);
        while (conflicts.size() > CONFLICT_HISTORY) conflicts.remove(0);
        // Also adds 1 to the counter for that outcome, e.g. ConflictsWon.
        addCounter(won == null ? "ConflictImpasses" : won ? "ConflictsWon" : "ConflictsLost", 1);
    }

    // A temporary (copied) skill lost while a Story can bring it back

    public void rememberLostCopiedSkill(CompoundTag skill) {
        // Keeps a copy; null clears the skill to an empty tag.
        lostCopiedSkill = skill == null ? new CompoundTag() : skill.copy();
    }

    public CompoundTag lostCopiedSkill() {
        // Returns the stored tag itself, so edits to it change the remembered skill.
        return lostCopiedSkill;
    }

    public void clearLostCopiedSkill() {
        lostCopiedSkill = new CompoundTag();
    }

    // Storage

    public void save() {
        // The whole KEY compound is rebuilt and replaced on every save.
        CompoundTag tag = new CompoundTag();
        ListTag done = new ListTag();
        completed.forEach((id, time) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", id.toString());
            entry.putLong("Time", time);
            done.add(entry);
        });
        tag.put("Completed", done);
        CompoundTag progressTag = new CompoundTag();
        progress.forEach((id, values) -> {
            CompoundTag entry = new CompoundTag();
            values.forEach(entry::putInt);
            progressTag.put(id.toString(), entry);
        });
        tag.put("Progress", progressTag);
        ListTag fragmentTag = new ListTag();
        for (FragmentRecord record : fragments) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Story", record.story().toString());
            entry.putUUID("Owner", record.originalOwner());
            // Written with name(); load parses it back and falls back to HISTORICAL.
            entry.putString("Grade", record.grade().name());
            entry.putInt("Count", record.count());
            fragmentTag.add(entry);
        }
        tag.put("Fragments", fragmentTag);
        CompoundTag giantTag = new CompoundTag();
        giants.forEach((id, grade) -> giantTag.putString(id.toString(), grade.name()));
        tag.put("Giants", giantTag);
        CompoundTag relatedTag = new CompoundTag();
        related.forEach((id, pair) -> {
            CompoundTag entry = new CompoundTag();
            // A null half is left out, and load reads a missing half as null.
            if (pair[0] != null) entry.putString("Entity", pair[0].toString());
            if (pair[1] != null) entry.putString("Scenario", pair[1].toString());
            relatedTag.put(id.toString(), entry);
        });
        tag.put("Related", relatedTag);
        tag.put("Titles", ids(titles));
        tag.put("EquippedMajor", ids(equippedMajor));
        tag.put("EquippedMinor", ids(equippedMinor));
        if (equippedGiant != null) tag.putString("EquippedGiant", equippedGiant.toString());
        if (displayedTitle != null) tag.putString("DisplayedTitle", displayedTitle.toString());
        // Copies keep later in-memory changes out of the saved tag until the next save.
        tag.put("Counters", counters.copy());
        tag.put("Cooldowns", cooldowns.copy());
        tag.put("Conflicts", conflicts.copy());
        tag.put("LostCopiedSkill", lostCopiedSkill.copy());
        player.getPersistentData().put(KEY, tag);
    }

    private static PlayerStoryData load(ServerPlayer player) {
        PlayerStoryData data = new PlayerStoryData(player);
        // A player with nothing saved gets an empty tag and so starts with empty data.
        CompoundTag tag = player.getPersistentData().getCompound(KEY);
        ListTag done = tag.getList("Completed", Tag.TAG_COMPOUND);
        for (int i = 0; i < done.size(); i++) {
            // Ids that fail to parse are skipped.
            ResourceLocation id = ResourceLocation.tryParse(done.getCompound(i).getString("Id"));
            if (id != null) data.completed.put(id, done.getCompound(i).getLong("Time"));
        }
        CompoundTag progressTag = tag.getCompound("Progress");
        for (String key : progressTag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) continue;
            CompoundTag entry = progressTag.getCompound(key);
            Map<String, Integer> values = new LinkedHashMap<>();
            for (String objective : entry.getAllKeys()) values.put(objective, entry.getInt(objective));
            data.progress.put(id, values);
        }
        ListTag fragmentTag = tag.getList("Fragments", Tag.TAG_COMPOUND);
        for (int i = 0; i < fragmentTag.size(); i++) {
            CompoundTag entry = fragmentTag.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Story"));
            // A fragment entry is loaded only with a valid story id, an Owner UUID and a count
            // above 0.
            if (id != null && entry.hasUUID("Owner") && entry.getInt("Count") > 0)
                data.fragments.add(new FragmentRecord(id, entry.getUUID("Owner"),
                        StoryGrade.parse(entry.getString("Grade"), StoryGrade.HISTORICAL), entry.getInt("Count")));
        }
        CompoundTag giantTag = tag.getCompound("Giants");
        for (String key : giantTag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) data.giants.put(id, StoryGrade.parse(giantTag.getString(key), StoryGrade.HISTORICAL));
        }
        CompoundTag relatedTag = tag.getCompound("Related");
        for (String key : relatedTag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            CompoundTag entry = relatedTag.getCompound(key);
            if (id != null) data.related.put(id, new ResourceLocation[]{
                    entry.contains("Entity") ? ResourceLocation.tryParse(entry.getString("Entity")) : null,
                    entry.contains("Scenario") ? ResourceLocation.tryParse(entry.getString("Scenario")) : null});
        }
        readIds(tag.getList("Titles", Tag.TAG_STRING), data.titles);
        readIds(tag.getList("EquippedMajor", Tag.TAG_STRING), data.equippedMajor);
        readIds(tag.getList("EquippedMinor", Tag.TAG_STRING), data.equippedMinor);
        // A missing or unparsable value leaves the field null.
        data.equippedGiant = tag.contains("EquippedGiant") ? ResourceLocation.tryParse(tag.getString("EquippedGiant")) : null;
        data.displayedTitle = tag.contains("DisplayedTitle") ? ResourceLocation.tryParse(tag.getString("DisplayedTitle")) : null;
        // Copied so edits to the cache do not change the persistent tag before save.
        data.counters = tag.getCompound("Counters").copy();
        data.cooldowns = tag.getCompound("Cooldowns").copy();
        data.conflicts = tag.getList("Conflicts", Tag.TAG_COMPOUND).copy();
        data.lostCopiedSkill = tag.getCompound("LostCopiedSkill").copy();
        return data;
    }

    private static ListTag ids(Iterable<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) list.add(StringTag.valueOf(id.toString()));
        return list;
    }

    private static void readIds(ListTag list, java.util.Collection<ResourceLocation> into) {
        for (int i = 0; i < list.size(); i++) {
            // Entries that are not valid ids are skipped.
            ResourceLocation id = ResourceLocation.tryParse(list.getString(i));
            if (id != null) into.add(id);
        }
    }
}
