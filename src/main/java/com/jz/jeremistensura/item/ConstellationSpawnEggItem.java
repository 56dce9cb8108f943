/*
 * Spawn egg that manifests the NPC Constellation named by its id or name as a
 * ConstellationManifestationEntity ahead of the user. It sets the entity's id, position, name,
 * health and per-strike damage, and tags the entity in persistent data. It then adds the entity to
 * the world and applies grade defense and boss-combat setup. Only after all of that does it take
 * one egg (outside creative) and report success.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The JeremisCreativeConstellation flag makes ConstellationManifestationEntity hunt players. */
public final class ConstellationSpawnEggItem extends AheadSpawnEggItem {
    /**
     * Resolved on every use through byIdOrName, so an unknown value fails at use time rather than
     * at construction.
     */
    private final String constellationId;

    public ConstellationSpawnEggItem(String constellationId) {
        this.constellationId = constellationId;
    }

    @Override
    protected boolean spawn(ServerLevel level, BlockPos pos, Player player, ItemStack stack) {
        NpcConstellation constellation = NpcConstellation.byIdOrName(constellationId).orElse(null);
        ConstellationManifestationEntity entity = ModEntities.CONSTELLATION_MANIFESTATION.get().create(level);
        // A failed lookup and a failed entity creation both produce the same "Unknown
        // Constellation" message and consume nothing.
        if (constellation == null || entity == null) {
            player.sendSystemMessage(Component.literal("Unknown Constellation: " + constellationId).withStyle(ChatFormatting.RED));
            return false;
        }
        boolean myth = constellation.grade() == NpcConstellation.Grade.MYTH;
        entity.setConstellationId(constellation.id());
        // Centres the entity on the block and turns it by 180 degrees from the player's yaw, so it
        // faces back toward the user with level pitch.
        entity.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getYRot() + 180.0F, 0.0F);
        entity.setCustomName(Component.literal(constellation.displayName()));
        // Myth grade: 10,000 health and 100 damage a strike; Narrative: 4,000 and 40.
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(myth ? 10_000.0D : 4_000.0D);
        // Health is refilled after max health is raised, so the entity starts at the new maximum,
        // for example 10,000 for Myth grade.
        entity.setHealth(entity.getMaxHealth());
        entity.getPersistentData().putBoolean("JeremisCreativeConstellation", true);
        entity.getPersistentData().putDouble("JeremisCreativeConstellationDamage", myth ? 100.0D : 40.0D);
        // Defense and combat setup run only on an entity that the world actually accepted.
        if (!level.addFreshEntity(entity)) return false;
        ConstellationDefenseHelper.applyGradeSpiritualDefense(entity, constellation.grade());
        ConstellationBossCombat.prepare(entity, constellation);
        // Creative players keep the egg.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.sendSystemMessage(Component.literal("Manifested " + constellation.displayName() + ".").withStyle(ChatFormatting.GOLD));
        return true;
    }
}
