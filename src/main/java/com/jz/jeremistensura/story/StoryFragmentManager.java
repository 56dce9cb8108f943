/*
 * Takes one Story fragment from a player who dies and tracks fragments left in the world as
 * blocks, stored as saved data on the overworld. onDeath removes the fragment, then either gives
 * it to the killer or places the block and records it under a dimension and position key. harvest
 * removes that record and gives the fragment to the player who broke the block. Every change saves
 * the player's data and reapplies Story effects for that player.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.registry.ModBlocks;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A player who dies loses one Story fragment from their largest stack. A killing player takes it;
 * otherwise it is left as a Story Fragment block where the player died, and whoever breaks that
 * block gets it. Dropped fragments are kept in the overworld's saved data.
 */
public final class StoryFragmentManager extends SavedData {
    private static final String FILE = "jeremis_tensura_story_fragments";
    private static final Factory<StoryFragmentManager> FACTORY = new Factory<>(StoryFragmentManager::new, StoryFragmentManager::load);

    private final Map<String, CompoundTag> dropped = new LinkedHashMap<>();

    public static void onDeath(LivingEntity dead, Entity killer) {
        if (!(dead instanceof ServerPlayer player) || player.getServer() == null) return;
        PlayerStoryData data = PlayerStoryData.get(player);
        // Picks the record with the highest count; a player with no records loses nothing.
        PlayerStoryData.FragmentRecord lost = data.fragmentRecords().stream()
                .max(Comparator.comparingInt(PlayerStoryData.FragmentRecord::count)).orElse(null);
        // If the removal fails, the method returns before saving anything.
        if (lost == null || !data.removeStoryFragments(lost.story(), lost.originalOwner(), 1, true)) return;
        data.save();
        StoryEffectManager.reapply(player);
        // The killer must be a different player; a self-kill, a mob or a null killer leads to the
        // block drop instead.
        if (killer instanceof ServerPlayer taker && taker != player) {
            give(taker, lost.story(), lost.originalOwner(), lost.grade());
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = player.blockPosition();
        // If the block at the death position cannot be replaced, the method stops here, and the
        // fragment removed above is neither placed nor recorded.
        if (!level.getBlockState(pos).canBeReplaced()) return;
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, ModBlocks.STORY_FRAGMENT.get().defaultBlockState(), 3);
        CompoundTag fragment = new CompoundTag();
        fragment.putString("Story", lost.story().toString());
        fragment.putUUID("Owner", lost.originalOwner());
        fragment.putString("Grade", lost.grade().name());
        StoryFragmentManager saved = get(player.getServer());
        // A later fragment dropped at the same position replaces the earlier record.
        saved.dropped.put(key(level, pos), fragment);
        saved.setDirty();
    }

    /** Called when a player breaks a Story Fragment block. */
    public static void harvest(ServerPlayer player, BlockPos pos) {
        if (player == null || player.getServer() == null) return;
        StoryFragmentManager saved = get(player.getServer());
        // Removing the record means a fragment can be claimed only once; a block with no record
        // gives nothing.
        CompoundTag fragment = saved.dropped.remove(key(player.serverLevel(), pos));
        if (fragment == null) return;
        // Marked dirty before validation, since the record is already gone even if it is rejected
        // below.
        saved.setDirty();
        ResourceLocation story = ResourceLocation.tryParse(fragment.getString("Story"));
        if (story == null || !fragment.hasUUID("Owner")) return;
        // Unreadable grade text falls back to HISTORICAL.
        give(player, story, fragment.getUUID("Owner"), StoryGrade.parse(fragment.getString("Grade"), StoryGrade.HISTORICAL));
    }

    private static void give(ServerPlayer player, ResourceLocation story, UUID owner, StoryGrade grade) {
        PlayerStoryData data = PlayerStoryData.get(player);
        // Categories come from the current Story registry, and are empty when the Story is not
        // registered.
        data.addStoryFragments(story, owner, grade, StoryRegistry.get(story).map(StoryDefinition::categories).orElse(java.util.Set.of()), 1, false);
        data.save();
        StoryEffectManager.reapply(player);
        player.sendSystemMessage(Component.literal("[Story] You claimed a fragment of '" + StoryNarrationManager.name(story) + "'.")
                .withStyle(ChatFormatting.GOLD));
    }

    private static String key(ServerLevel level, BlockPos pos) {
        // For example "minecraft:overworld|" followed by the packed block position as a long.
        return level.dimension().location() + "|" + pos.asLong();
    }

    private static StoryFragmentManager get(net.minecraft.server.MinecraftServer server) {
        // Storage always lives on the overworld, so fragments from every dimension share one file;
        // the dimension in each key keeps them apart.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag entries = new CompoundTag();
        // Each position key becomes a tag name under "Dropped", and load reads them back the same
        // way.
        dropped.forEach(entries::put);
        tag.put("Dropped", entries);
        return tag;
    }

    private static StoryFragmentManager load(CompoundTag tag, HolderLookup.Provider provider) {
        StoryFragmentManager saved = new StoryFragmentManager();
        // A missing "Dropped" tag yields an empty compound, so a new save starts with no
        // fragments.
        CompoundTag entries = tag.getCompound("Dropped");
        for (String key : entries.getAllKeys()) saved.dropped.put(key, entries.getCompound(key));
        return saved;
    }
}
