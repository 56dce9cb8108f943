/*
 * One class backs several intrinsic skills, but only the two registered Bureau Detention variants
 * act when pressed. A press surrounds the targeted entity with iron bars and records the placed
 * positions as a Cage in a static map keyed by the caster's UUID. tickOwnedCages must be called
 * for each player to open the cages whose time has run out. removeAllOwnedCages opens every cage
 * the player made at once.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

/** Dokkaebi intrinsic skills; Bureau Detention cages the creature in sight until expiry or its maker leaves. */
public class DokkaebiIntrinsicSkill extends Skill {
    /**
     * Owner UUID maps to that owner's cages; one owner can keep several cages at the same time.
     */
    private static final Map<UUID, List<Cage>> CAGES = new HashMap<>();

    /**
     * bars holds only positions this skill filled, so opening a cage never clears blocks that were
     * there before.
     */
    private record Cage(ServerLevel level, List<BlockPos> bars, long until) {
    }

    public DokkaebiIntrinsicSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Compares this instance by identity with the registered skill objects to decide whether it is
     * a detention variant.
     */
    private boolean detains() {
        return this == ModSkills.DOKKAEBI_BUREAU_DETENTION.get() || this == ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Non-detention variants cost no magicules and return early in onPressed.
        return detains() ? 50_000 : 0;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (!detains() || !(entity instanceof ServerPlayer owner) || instance.onCoolDown(0)) {
            return;
        }
        LivingEntity target = NewSkillSupport.target(entity, 24);
        if (target == null) {
            NewSkillSupport.send(entity, "No one is in sight to detain.", ChatFormatting.GRAY);
            return;
        }
        boolean executive = this == ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get();
        ServerLevel level = owner.serverLevel();
        BlockPos feet = target.blockPosition();
        List<BlockPos> bars = new ArrayList<>();
        // The loop covers 3x3x3 blocks around the target's feet: 8 wall positions on each of the
        // three layers plus the roof centre at dy=2. That is at most 25 bars, and the target's own
        // two centre blocks stay open.
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean wall = dx != 0 || dz != 0;
                    BlockPos pos = feet.offset(dx, dy, dz);
                    // Only air is replaced, so solid blocks become part of the cage and are not
                    // recorded for removal.
                    if ((wall || dy == 2) && level.getBlockState(pos).isAir()) {
                        level.setBlockAndUpdate(pos, Blocks.IRON_BARS.defaultBlockState());
                        bars.add(pos);
                    }
                }
            }
        }
        CAGES.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>())
                .add(new Cage(level, bars, level.getGameTime() + (executive ? 400L : 200L)));
        instance.addMasteryPoint(entity);
        instance.setCoolDown(30, 0);
        NewSkillSupport.send(entity, "Bureau Detention: " + target.getName().getString() + " is caged.", ChatFormatting.GOLD);
    }

    public static void tickOwnedCages(ServerPlayer player) {
        List<Cage> cages = CAGES.get(player.getUUID());
        if (cages == null) {
            return;
        }
        // Expiry is checked against each cage's own level clock. Expired cages are opened and
        // dropped, and an empty list is removed from the map.
        cages.removeIf(cage -> {
            if (cage.level().getGameTime() < cage.until()) {
                return false;
            }
            open(cage);
            return true;
        });
        if (cages.isEmpty()) {
            CAGES.remove(player.getUUID());
        }
    }

    public static void removeAllOwnedCages(ServerPlayer player) {
        // Removing the entry first opens every cage regardless of its remaining time.
        List<Cage> cages = CAGES.remove(player.getUUID());
        if (cages != null) {
            cages.forEach(DokkaebiIntrinsicSkill::open);
        }
    }

    private static void open(Cage cage) {
        for (BlockPos pos : cage.bars()) {
            // Only positions that still hold iron bars are cleared, so a block placed there later
            // is left alone.
            if (cage.level().getBlockState(pos).is(Blocks.IRON_BARS)) {
                cage.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
    }
}
