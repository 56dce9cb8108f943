/*
 * Mirrors, once per second, whether a player holds the One For All skill into a record in their
 * persistent data. When holding starts, the player gets a generation number one past the count of
 * legacy entries; when it stops, that generation is appended to the legacy list and cleared. The
 * admin resets remove parts of the record so the next check rebuilds or restarts it.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Keeps One For All records in step: a new holder is numbered after the legacy, a lost one joins it. */
public final class OneForAllManager {
    private static final ResourceLocation ONE_FOR_ALL = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "one_for_all");
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisOneForAll";
    private static final String HOLDER = "Holder";
    private static final String GENERATION = "Generation";
    private static final String LEGACY = "Legacy";

    private OneForAllManager() {
    }

    private static CompoundTag data(ServerPlayer player) {
        // Both getCompound calls return fresh empty tags for missing keys, so changes to the
        // result only stick after save.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(DATA);
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.put(DATA, data);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    public static void tickPlayer(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }
        boolean holds = SkillAPI.getSkillsFrom(player).getSkill(ONE_FOR_ALL).isPresent();
        CompoundTag data = data(player);
        // Nothing happens while the recorded flag matches the skill; an absent flag reads as
        // false.
        if (holds == data.getBoolean(HOLDER)) {
            return;
        }
        ListTag legacy = data.getList(LEGACY, Tag.TAG_STRING);
        if (holds) {
            // Two legacy entries make the new holder generation 3.
            int generation = legacy.size() + 1;
            data.putBoolean(HOLDER, true);
            data.putInt(GENERATION, generation);
            player.sendSystemMessage(Component.literal("One For All stirs within you: generation " + generation + ".")
                    .withStyle(ChatFormatting.GREEN));
        } else {
            // Stores the old generation as text, e.g. "Generation 3"; a missing generation reads
            // as 0.
            legacy.add(StringTag.valueOf("Generation " + data.getInt(GENERATION)));
            data.put(LEGACY, legacy);
            data.putBoolean(HOLDER, false);
            data.remove(GENERATION);
            player.sendSystemMessage(Component.literal("One For All has left you.").withStyle(ChatFormatting.GRAY));
        }
        save(player, data);
    }

    public static int adminResetStatus(ServerPlayer admin, ServerPlayer target) {
        CompoundTag data = data(target);
        // With the holder flag gone it reads false, so a player who still holds the skill is
        // renumbered from the legacy at the next check, and one who does not is left as is.
        data.remove(HOLDER);
        data.remove(GENERATION);
        save(target, data);
        admin.sendSystemMessage(Component.literal("Reset the One For All status of " + target.getName().getString()
                + ". It is rebuilt from their skills within a second.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int adminResetLegacy(ServerPlayer admin, ServerPlayer target) {
        CompoundTag data = data(target);
        int cleared = data.getList(LEGACY, Tag.TAG_STRING).size();
        data.remove(LEGACY);
        save(target, data);
        admin.sendSystemMessage(Component.literal("Cleared " + cleared + " One For All legacy entries of "
                + target.getName().getString() + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }
}
