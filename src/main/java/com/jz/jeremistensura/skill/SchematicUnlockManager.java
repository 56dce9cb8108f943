/*
 * Grants smithing schematic items once per player when a player kills a constellation above
 * historical grade. Any non-historical grade unlocks the two gavel schematics, and a myth-grade
 * kill also unlocks the scythe schematic. Each grant is guarded by a boolean flag in a
 * PlayerPersisted compound inside the player's persistent data, so later kills give nothing.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One-time smithing schematic grants for defeating narrative- or myth-grade constellations. */
public final class SchematicUnlockManager {
    /**
     * Name of the compound inside the player's persistent data that holds both unlock flags.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String NARRATIVE_UNLOCK = "JeremisNarrativeSmithingSchematics";
    private static final String MYTH_UNLOCK = "JeremisMythSmithingSchematic";

    private SchematicUnlockManager() {}

    public static void onConstellationDefeated(Entity victim, Entity killer) {
        if (!(killer instanceof ServerPlayer player)) return;
        NpcConstellation.Grade grade = ManifestationManager.constellationGrade(victim);
        // A null grade (the victim is not a constellation) and historical grade both end here with
        // no grant.
        if (grade == null || grade == NpcConstellation.Grade.HISTORICAL) return;

        CompoundTag persisted = persisted(player);
        // The flag is set before the items are given; a first kill that is already myth grade
        // passes both this check and the next, granting all three schematics at once.
        if (!persisted.getBoolean(NARRATIVE_UNLOCK)) {
            persisted.putBoolean(NARRATIVE_UNLOCK, true);
            give(player, ModItems.GAVEL_SCHEMATIC.get());
            give(player, ModItems.LARGE_GAVEL_SCHEMATIC.get());
            SkillFeedback.route(player, Component.literal("Narrative-grade victory: Gavel smithing schematics acquired.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        if (grade == NpcConstellation.Grade.MYTH && !persisted.getBoolean(MYTH_UNLOCK)) {
            persisted.putBoolean(MYTH_UNLOCK, true);
            give(player, ModItems.OCEAN_GRIM_REAPER_SCYTHE_SCHEMATIC.get());
            SkillFeedback.route(player, Component.literal("Myth-grade victory: Ocean Grim Reaper Scythe schematic acquired.").withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    private static void give(ServerPlayer player, Item item) {
        ItemStack stack = new ItemStack(item);
        // When add returns false the stack did not fit, so it is dropped in the world instead of
        // lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The compound is created on first use, and getCompound then returns the stored tag
        // itself, so flags written to it persist with the player.
        if (!root.contains(PLAYER_PERSISTED)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }
}
