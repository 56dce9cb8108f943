/*
 * Persisted server-wide, this data keeps one chronicle per giant story per nebula (or for
 * unaffiliated players), each holding a stage from 0 to 4 and per-player contribution points.
 * Story completions and themed story events add points through add, which also moves stage 0 to 1,
 * and 1 to 2 once 20 total points are reached. A strong event at stage 2 with enough contributors
 * calls climax (stage 3), recognize forces stage 4, and canForm reads all three figures.
 * recentEvents throttles repeat events in memory only.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.nebula.Nebula;
import com.jz.jeremistensura.nebula.NebulaSavedData;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GiantStoryChronicle extends SavedData {
    private static final String FILE = "jeremis_tensura_giant_chronicle";
    /**
     * computeIfAbsent in get either builds an empty instance or runs load on the stored tag.
     */
    private static final Factory<GiantStoryChronicle> FACTORY = new Factory<>(GiantStoryChronicle::new, GiantStoryChronicle::load);

    /**
     * Keyed by the string from key(); insertion order is kept, so save writes chronicles in the
     * order they were created.
     */
    private final Map<String, Chronicle> chronicles = new LinkedHashMap<>();
    /**
     * Maps giant|player|event type to the game time it last scored; save never writes it, so every
     * throttle starts empty after a restart.
     */
    private final Map<String, Long> recentEvents = new HashMap<>();

    private static final class Chronicle {
        /**
         * Ranges 0 to 4; load clamps stored values into that range.
         */
        int stage;
        final Map<UUID, Integer> contributions = new LinkedHashMap<>();
    }

    public static GiantStoryChronicle get(MinecraftServer server) {
        // Always stored in the overworld's data storage, so every dimension shares one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    // Chronicles are tracked per giant story and per nebula of the player
    private static String key(ServerPlayer player, ResourceLocation id) {
        // A player with no nebula maps to the unaffiliated key, so joining or leaving a nebula
        // switches every reading to a different chronicle.
        Nebula nebula = NebulaSavedData.get(player.getServer()).membership(player.getUUID());
        return id + "#" + (nebula == null ? "unaffiliated" : nebula.id().toString());
    }

    public int stage(ServerPlayer player, ResourceLocation id) {
        Chronicle value = chronicles.get(key(player, id));
        return value == null ? 0 : value.stage;
    }

    public static String stageName(int stage) {
        return switch (stage) {
            case 1 -> "The Beginning";
            case 2 -> "Building the Narrative";
            case 3 -> "The Climax";
            case 4 -> "Recognized by the Star Stream";
            default -> "Not yet begun";
        };
    }

    public int contributors(ServerPlayer player, ResourceLocation id) {
        Chronicle value = chronicles.get(key(player, id));
        // Counts members holding points; add and load only ever store positive values.
        return value == null ? 0 : value.contributions.size();
    }

    public double share(ServerPlayer player, ResourceLocation id) {
        Chronicle value = chronicles.get(key(player, id));
        UUID member = player.getUUID();
        if (value == null || !value.contributions.containsKey(member)) {
            return 0.0D;
        }
        long total = value.contributions.values().stream().mapToLong(Integer::longValue).sum();
        // Returns a percentage of the chronicle's total: with members at 10 and 30 points, the
        // first gets 100 × 10 / 40 = 25.0.
        return total <= 0 ? 0.0D : 100.0D * value.contributions.get(member) / total;
    }

    public int contribution(ServerPlayer player, ResourceLocation id) {
        Chronicle value = chronicles.get(key(player, id));
        UUID member = player.getUUID();
        return value == null ? 0 : value.contributions.getOrDefault(member, 0);
    }

    private void add(ServerPlayer context, ResourceLocation id, UUID participant, int score) {
        // Non-positive scores are ignored, so contributions only grow.
        if (context == null || id == null || participant == null || score <= 0) return;
        // The chronicle is chosen by the context player's nebula, while points go to participant,
        // so witnesses are credited inside the completer's chronicle.
        Chronicle chronicle = chronicles.computeIfAbsent(key(context, id), ignored -> new Chronicle());
        int old = chronicle.contributions.getOrDefault(participant, 0);
        // Adds in long and saturates at Integer.MAX_VALUE instead of wrapping negative.
        chronicle.contributions.put(participant, (int) Math.min(Integer.MAX_VALUE, (long) old + score));
        if (chronicle.stage == 0) chronicle.stage = 1;
        // The threshold uses all members' points: a completion of 10 plus five nearby witnesses at
        // 2 each reaches 20 and stage 2.
        if (chronicle.stage == 1 && chronicle.contributions.values().stream().mapToLong(Integer::longValue).sum() >= 20) chronicle.stage = 2;
        setDirty();
    }

    public static void onStoryCompleted(ServerPlayer player, StoryDefinition story) {
        if (player == null || player.getServer() == null || story == null) return;
        GiantStoryChronicle data = get(player.getServer());
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            // A giant counts when it requires this story or shares at least one category with it.
            if (!giant.requiredStories().contains(story.id()) && Collections.disjoint(giant.categories(), story.categories())) continue;
            data.add(player, giant.id(), player.getUUID(), 10);
            for (ServerPlayer witness : player.serverLevel().players()) {
                // Compares squared distance, so only other players in the same level within 32
                // blocks qualify.
                if (witness == player || witness.distanceToSqr(player) > 32.0D * 32.0D) continue;
                // A witness earns 2 points only when their key matches the completer's, meaning
                // both belong to the same nebula or both are unaffiliated.
                if (key(witness, giant.id()).equals(key(player, giant.id()))) data.add(player, giant.id(), witness.getUUID(), 2);
            }
        }
    }

    public static void onEvent(StoryEventContext context) {
        if (context == null || context.player() == null || context.player().getServer() == null) return;
        Set<StoryCategory> eventThemes = StoryNarrationManager.themes(context.type());
        // Event types without narration themes cannot feed any giant.
        if (eventThemes.isEmpty()) return;
        ServerPlayer player = context.player();
        long now = player.level().getGameTime();
        GiantStoryChronicle data = get(player.getServer());
        PlayerStoryData playerStories = PlayerStoryData.get(player);
        // Completed ids that are no longer registered are dropped by the Optional stream.
        List<StoryDefinition> completed = playerStories.completedStories().stream().map(StoryRegistry::get).flatMap(Optional::stream).toList();
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            if (Collections.disjoint(eventThemes, giant.categories())) continue;
            String key = giant.id() + "|" + player.getUUID() + "|" + context.type();
            Long prior = data.recentEvents.get(key);
            // Repeats inside 200 ticks are skipped; if the clock has moved backwards (now <
            // prior), the event scores again.
            if (prior != null && now >= prior && now - prior < 200) continue;
            boolean hasRelevantStory = completed.stream().anyMatch(story -> giant.requiredStories().contains(story.id()) || !Collections.disjoint(story.categories(), giant.categories()));
            // The cooldown is stamped only after this check, so an event the player cannot yet
            // score does not start it.
            if (!hasRelevantStory) continue;
            data.recentEvents.put(key, now);
            int points = switch (context.type()) {
                case BOSS_KILLED, FATAL_DAMAGE_SURVIVED -> 6;
                case SCENARIO_COMPLETED, DOMAIN_CLASH_WON -> 5;
                case PLAYER_KILLED, PLAYER_PROTECTED, PLAYER_REVIVED -> 3;
                default -> 1;
            };
            data.add(player, giant.id(), player.getUUID(), points);
            // Only 5- or 6-point events can trigger the climax, and only once stage 2 is reached
            // and enough distinct contributors exist.
            if (data.stage(player, giant.id()) >= 2 && points >= 5
                    && data.contributors(player, giant.id()) >= giant.minimumContributors()) {
                data.climax(player, giant.id());
                StoryManager.checkGiantAvailability(player);
            }
        }
        // Clears every throttle at once when the map passes 16,000 entries, keeping it bounded at
        // the cost of resetting all cooldowns.
        if (data.recentEvents.size() > 16_000) data.recentEvents.clear();
    }

    public void climax(ServerPlayer player, ResourceLocation id) {
        Chronicle chronicle = chronicles.get(key(player, id));
        // Only stage 2 advances; calls at any other stage change nothing.
        if (chronicle != null && chronicle.stage == 2) {
            chronicle.stage = 3;
            setDirty();
        }
    }

    public void recognize(ServerPlayer player, ResourceLocation id) {
        // Creates the chronicle if needed and raises any lower stage straight to 4.
        Chronicle chronicle = chronicles.computeIfAbsent(key(player, id), ignored -> new Chronicle());
        if (chronicle.stage < 4) {
            chronicle.stage = 4;
            setDirty();
        }
    }

    public static void migrateOwned(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        GiantStoryChronicle data = get(player.getServer());
        for (ResourceLocation id : PlayerStoryData.get(player).awakenedGiantStories()) {
            // Seeds 10 points for a player with none, so they count as a contributor and add sets
            // stage 1, before recognize lifts the stage to 4.
            if (data.contribution(player, id) == 0) data.add(player, id, player.getUUID(), 10);
            data.recognize(player, id);
        }
    }

    public static boolean canForm(ServerPlayer player, GiantStoryDefinition giant) {
        if (player == null || player.getServer() == null || giant == null) return false;
        GiantStoryChronicle data = get(player.getServer());
        // All three checks read the chronicle of the player's current nebula, so the player must
        // have their own points there.
        return data.stage(player, giant.id()) >= 3
                && data.contributors(player, giant.id()) >= giant.minimumContributors()
                && data.contribution(player, giant.id()) > 0;
    }

    /**
     * Writes a Chronicles list of Id, Stage and Members entries, each member being a Member UUID
     * with its Points.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag entries = new ListTag();
        for (Map.Entry<String, Chronicle> item : chronicles.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", item.getKey());
            entry.putInt("Stage", item.getValue().stage);
            ListTag members = new ListTag();
            for (Map.Entry<UUID, Integer> member : item.getValue().contributions.entrySet()) {
                CompoundTag contribution = new CompoundTag();
                contribution.putUUID("Member", member.getKey());
                contribution.putInt("Points", member.getValue());
                members.add(contribution);
            }
            entry.put("Members", members);
            entries.add(entry);
        }
        tag.put("Chronicles", entries);
        return tag;
    }

    private static GiantStoryChronicle load(CompoundTag root, HolderLookup.Provider provider) {
        GiantStoryChronicle data = new GiantStoryChronicle();
        ListTag entries = root.getList("Chronicles", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            String id = entry.getString("Id");
            // Every key built by key() contains '#', so entries without one are skipped.
            if (id.isBlank() || !id.contains("#")) continue;
            Chronicle chronicle = new Chronicle();
            chronicle.stage = Math.max(0, Math.min(4, entry.getInt("Stage")));
            ListTag members = entry.getList("Members", Tag.TAG_COMPOUND);
            for (int j = 0; j < members.size(); j++) {
                CompoundTag member = members.getCompound(j);
                // Members with zero or negative points are dropped, matching what add can produce.
                if (member.hasUUID("Member") && member.getInt("Points") > 0) {
                    chronicle.contributions.put(member.getUUID("Member"), member.getInt("Points"));
                }
            }
            data.chronicles.put(id, chronicle);
        }
        return data;
    }
}
