/*
 * Spawn egg for NPC Incarnations, placed ahead of the user through AheadSpawnEggItem. A null
 * preset id spawns through NpcIncarnationManager.spawn; otherwise the id must name a CustomPreset,
 * which goes to spawnPreset. Both paths use grade B, regional scope and a null scenario. The egg
 * is taken, outside creative, only when a non-null entity comes back.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Like the admin spawn command, eggs spawn at grade B with regional scope and no scenario. */
public final class NpcIncarnationSpawnEggItem extends AheadSpawnEggItem {
    /**
     * Null selects the non-preset spawn path; any other value is looked up on each use.
     */
    private final String presetId;

    public NpcIncarnationSpawnEggItem(String presetId) {
        this.presetId = presetId;
    }

    @Override
    protected boolean spawn(ServerLevel level, BlockPos pos, Player player, ItemStack stack) {
        NpcIncarnationEntity npc;
        if (presetId == null) {
            npc = NpcIncarnationManager.spawn(level, pos, WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null);
        } else {
            Optional<NpcIncarnationData.CustomPreset> preset = NpcIncarnationData.CustomPreset.byId(presetId);
            // An unknown preset fails before any spawn is attempted, keeping the egg.
            if (preset.isEmpty()) {
                player.sendSystemMessage(Component.literal("Unknown NPC Incarnation preset: " + presetId).withStyle(ChatFormatting.RED));
                return false;
            }
            npc = NpcIncarnationManager.spawnPreset(level, pos, preset.get(), WorldScenarioManager.Grade.B,
                    NpcIncarnationData.ScenarioScope.REGIONAL, null);
        }
        // Covers a null result from either spawn call.
        if (npc == null) {
            player.sendSystemMessage(Component.literal("The NPC Incarnation could not be spawned.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Creative players keep the egg.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.sendSystemMessage(Component.literal("Spawned NPC Incarnation " + npc.incarnationName() + ".").withStyle(ChatFormatting.DARK_AQUA));
        return true;
    }
}
