/*
 * Extends the acceleration skill with four modes built around a stage counter and a timed loop,
 * both stored in the skill instance's NBT tag. Pressing mode 0 starts Universal Acceleration.
 * While the skill stays toggled on, onTick raises the stage by one every 200 game ticks up to 20
 * and scales the user's buffs from it. Mode 1 needs stage 20: it records the positions of nearby
 * entities in a static map keyed by the user's UUID and sets an end time, after which onTick
 * teleports those entities back and resets all state. The static map is emptied whenever a
 * different server is seen, and the user's entry is dropped on cancel, on toggle-off and on a
 * dimension change.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class NewHeavenKingOfUniversalAccelerationSkill extends MadeInHeavenLordOfAccelerationSkill {
    public static final int MODE_UNIVERSAL_ACCELERATION = 0;
    public static final int MODE_NEW_UNIVERSE = 1;
    public static final int MODE_TIME_MUST_FLOW = 2;
    public static final int MODE_KINGS_VELOCITY = 3;

    protected static final String TAG_KING_ACTIVE = "NewHeavenActive";
    protected static final String TAG_KING_STAGE = "NewHeavenStage";
    /**
     * Absolute game time at which New Universe ends; 0 means it is not running, which is what
     * onTick tests.
     */
    protected static final String TAG_NEW_UNIVERSE_UNTIL = "NewUniverseUntil";
    /**
     * Dimension id where New Universe started; it is compared each tick to detect a dimension
     * change.
     */
    protected static final String TAG_NEW_UNIVERSE_DIMENSION = "NewUniverseDimension";

    /**
     * 600 game ticks, the 30 seconds announced to the user at the standard 20 ticks per second.
     */
    private static final int NEW_UNIVERSE_DURATION = 20 * 30;
    // Positions of nearby entities at the start of New Universe, keyed by the user's UUID
    private static final Map<UUID, Map<UUID, Vec3>> START_POSITIONS = new HashMap<>();
    /**
     * Server the static map was last used with; ensureRuntimeServer compares it by identity.
     */
    private static MinecraftServer activeRuntimeServer;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/new_heaven_king_of_universal_acceleration.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 8_000_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> "new_heaven.universal_acceleration";
            case MODE_NEW_UNIVERSE -> "new_heaven.new_universe";
            case MODE_TIME_MUST_FLOW -> "new_heaven.time_must_flow";
            case MODE_KINGS_VELOCITY -> "new_heaven.kings_velocity";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> 1_500_000;
            case MODE_NEW_UNIVERSE -> 500_000;
            case MODE_TIME_MUST_FLOW -> 100_000;
            case MODE_KINGS_VELOCITY -> 150_000;
            default -> 0;
        };
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The parent's tick runs first, on both sides, before this class's server-only logic.
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) {
            return;
        }
        ensureRuntimeServer(entity);

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        long universeUntil = tag.getLong(TAG_NEW_UNIVERSE_UNTIL);
        // A nonzero end time means the loop is running. This branch takes over the whole tick and
        // skips stage growth.
        if (universeUntil > 0) {
            String originDimension = tag.getString(TAG_NEW_UNIVERSE_DIMENSION);
            // If no dimension was stored the check is skipped; otherwise any mismatch cancels the
            // loop and resets all state.
            if (!originDimension.isBlank() && !originDimension.equals(entity.level().dimension().location().toString())) {
                cancelTimeline(entity, "New Universe ended because you changed dimensions.");
                return;
            }
            // These 10-tick effects are reapplied every tick, so they fade shortly after the loop
            // ends.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 6, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 10, 5, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10, 3, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 10, 2, false, true));
            // Buffs are still applied on the final tick. finishNewUniverse then zeroes the end
            // time and turns the toggle off, so the next tick goes through neither branch.
            if (now >= universeUntil) {
                finishNewUniverse(instance, entity);
            }
            return;
        }

        if (instance.isToggled() && tag.getBoolean(TAG_KING_ACTIVE)) {
            int stage = tag.getInt(TAG_KING_STAGE);
            // The stage grows when the absolute game time is a multiple of 200, not 200 ticks
            // after activation, so the first step can come anywhere from 1 to 200 ticks in.
            // Reaching stage 20 takes about 4,000 ticks.
            if (now % 200L == 0L && stage < 20) {
                stage++;
                tag.putInt(TAG_KING_STAGE, stage);
                instance.markDirty();
            }
            // The amplifier is stage/4 with a floor of 1. Stages 0 to 7 give 1, stage 8 gives 2,
            // and stage 20 gives 5, which puts speed at amplifier 7.
            int amp = Math.max(1, stage / 4);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, amp + 2, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 10, amp + 1, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 10, amp, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 10, 1, false, true));
            // The status line refreshes every 20 entity ticks. The shown multiplier is 6 plus
            // stage/10, capped at +2: stage 9 shows 6x, stage 10 shows 7x and stage 20 shows 8x.
            if (entity.tickCount % 20 == 0) {
                TemporalAuthorityHelper.sendAction(entity, "New Heaven Stages: " + stage + "/20 | World time: " + (6 + Math.min(2, stage / 10)) + "x", stage >= 20 ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE);
            }
        } else if (tag.getBoolean(TAG_KING_ACTIVE) || tag.getInt(TAG_KING_STAGE) != 0) {
            // Runs once the toggle is off or the active flag is stale. The guard on the else-if
            // keeps this reset from being rewritten on every tick.
            tag.putBoolean(TAG_KING_ACTIVE, false);
            tag.putInt(TAG_KING_STAGE, 0);
            START_POSITIONS.remove(entity.getUUID());
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Clears stale snapshots from an earlier server before any mode reads or writes the map.
        ensureRuntimeServer(entity);

        switch (mode) {
            case MODE_UNIVERSAL_ACCELERATION -> useUniversalAcceleration(instance, entity);
            case MODE_NEW_UNIVERSE -> useNewUniverse(instance, entity);
            case MODE_TIME_MUST_FLOW -> useKingsTimeMustFlow(instance, entity);
            case MODE_KINGS_VELOCITY -> useKingsVelocity(instance, entity);
            // getModes returns 4, so only ids outside 0 to 3 reach the parent's handler.
            default -> super.onPressed(instance, entity, holdingTime, mode);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        // Holding mode 2 resists stasis and keeps a short speed buff on every held tick, with no
        // cooldown or mastery. Other modes defer to the parent's hold handling.
        if (mode == MODE_TIME_MUST_FLOW) {
            TemporalAuthorityHelper.resistStasis(entity, 3);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 10, 3, false, true));
            return true;
        }
        return super.onHeld(instance, entity, holdingTime, mode);
    }

    protected void useUniversalAcceleration(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_UNIVERSAL_ACCELERATION)) {
            return;
        }
        TemporalAuthorityHelper.ClashResult clash = TemporalAuthorityHelper.resolveTemporalClash(entity, 100, 3, false);
        // A failed clash still applies a short cooldown (90) so the user cannot retry at once;
        // success sets 900.
        if (!clash.success) {
            TemporalAuthorityHelper.sendAction(entity, clash.message, ChatFormatting.RED);
            instance.setCoolDown(90, MODE_UNIVERSAL_ACCELERATION);
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Starting always resets the stage to 0 and clears any loop end time and dimension. The
        // toggle is not set here, and onTick grows the stage only while the instance is toggled.
        tag.putBoolean(TAG_KING_ACTIVE, true);
        tag.putInt(TAG_KING_STAGE, 0);
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
        tag.remove(TAG_NEW_UNIVERSE_DIMENSION);
        instance.markDirty();
        START_POSITIONS.remove(entity.getUUID());
        instance.addMasteryPoint(entity);
        instance.setCoolDown(900, MODE_UNIVERSAL_ACCELERATION);
        TemporalAuthorityHelper.sendAction(entity, "Universal Acceleration began. World time rises from 6x to 8x until toggled off.", ChatFormatting.GOLD);
    }

    protected void useNewUniverse(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_NEW_UNIVERSE)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Rejects a second start while the stored end time is still ahead.
        if (tag.getLong(TAG_NEW_UNIVERSE_UNTIL) > entity.level().getGameTime()) {
            TemporalAuthorityHelper.sendAction(entity, "New Universe is already accelerating.", ChatFormatting.YELLOW);
            return;
        }
        // Requires stage 20, the active flag and the toggle all at once. A failed check applies a
        // short cooldown of 30.
        if (tag.getInt(TAG_KING_STAGE) < 20 || !tag.getBoolean(TAG_KING_ACTIVE) || !instance.isToggled()) {
            TemporalAuthorityHelper.sendAction(entity, "New Universe requires maximum Universal Acceleration.", ChatFormatting.YELLOW);
            instance.setCoolDown(30, MODE_NEW_UNIVERSE);
            return;
        }

        Map<UUID, Vec3> positions = new HashMap<>();
        // Snapshots every entity nearbyLiving returns for range 150. finishNewUniverse skips the
        // user when restoring, so including the user here does no harm.
        for (LivingEntity living : TemporalAuthorityHelper.nearbyLiving(entity, 150)) {
            positions.put(living.getUUID(), living.position());
        }
        // Replaces any earlier snapshot for this user.
        START_POSITIONS.put(entity.getUUID(), positions);
        // The end time is absolute: a loop started at game time 10,000 ends at 10,600.
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, entity.level().getGameTime() + NEW_UNIVERSE_DURATION);
        tag.putString(TAG_NEW_UNIVERSE_DIMENSION, entity.level().dimension().location().toString());
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(1800, MODE_NEW_UNIVERSE);
        TemporalAuthorityHelper.sendChat(entity, "New Universe has begun: the world will run at 10x speed for 30 seconds.", ChatFormatting.GOLD);
    }

    private void finishNewUniverse(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Removing the snapshot here means the restore runs at most once. If the map was cleared,
        // for example after a server change, positions is null and only the state reset below
        // runs.
        Map<UUID, Vec3> positions = START_POSITIONS.remove(entity.getUUID());
        if (positions != null && entity.level() instanceof ServerLevel serverLevel) {
            for (Map.Entry<UUID, Vec3> entry : positions.entrySet()) {
                Entity found = serverLevel.getEntity(entry.getKey());
                // Only entities still found in the user's current level, still alive and not the
                // user are moved back and slowed.
                if (found instanceof LivingEntity living && living != entity && living.isAlive()) {
                    Vec3 pos = entry.getValue();
                    living.teleportTo(pos.x, pos.y, pos.z);
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 4, false, true));
                }
            }
        }
        // These closing buffs last 200 ticks, much longer than the 10-tick ones refreshed during
        // the loop.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 4, false, true));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 2, false, true));
        tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
        tag.remove(TAG_NEW_UNIVERSE_DIMENSION);
        tag.putBoolean(TAG_KING_ACTIVE, false);
        tag.putInt(TAG_KING_STAGE, 0);
        // Turning the toggle off keeps stage growth from resuming on the next tick.
        instance.setToggled(false);
        instance.markDirty();
        TemporalAuthorityHelper.sendChat(entity, "New Universe acceleration is complete. The timeline has looped.", ChatFormatting.LIGHT_PURPLE);
    }

    // Drops stored positions left over from a previous server instance
    private static void ensureRuntimeServer(LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        // On the first call the field is null, so the already empty map is cleared and this server
        // is recorded.
        if (activeRuntimeServer == server) {
            return;
        }
        START_POSITIONS.clear();
        activeRuntimeServer = server;
    }

    /**
     * Drops only the snapshot; unlike cancelTimeline, it leaves the instance's NBT state and
     * toggle as they are.
     */
    static void clearTimeline(UUID userId) {
        START_POSITIONS.remove(userId);
    }

    /**
     * Resets the skill for any entity, not just the instance in hand, and ignores a null entity.
     * It always drops the snapshot, and if the entity holds this skill it zeroes every state key
     * and turns the toggle off.
     */
    public static void cancelTimeline(LivingEntity entity, String reason) {
        if (entity == null) {
            return;
        }

        ensureRuntimeServer(entity);

        START_POSITIONS.remove(entity.getUUID());

        // Looks up the registered instance, so callers only need the entity.
        SkillAPI.getSkillsFrom(entity)
                .getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get())
                .ifPresent(instance -> {
                    CompoundTag tag = instance.getOrCreateTag();

                    tag.putLong(TAG_NEW_UNIVERSE_UNTIL, 0L);
                    tag.remove(TAG_NEW_UNIVERSE_DIMENSION);

                    tag.putBoolean(TAG_KING_ACTIVE, false);
                    tag.putInt(TAG_KING_STAGE, 0);

                    instance.setToggled(false);
                    instance.markDirty();
                });

        // Feedback goes only to players, and only when the reason is nonblank.
        if (reason != null && !reason.isBlank() && entity instanceof ServerPlayer player) {
            SkillFeedback.route(player, Component.literal(reason)
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    protected void useKingsTimeMustFlow(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_TIME_MUST_FLOW)) {
            return;
        }
        // Mastery and the cooldown of 20 are applied whether or not anything was resisted.
        boolean resisted = TemporalAuthorityHelper.resistStasis(entity, 3);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_TIME_MUST_FLOW);
        TemporalAuthorityHelper.sendAction(entity, resisted ? "King's Time Must Flow erased every weaker Time Stop from you." : "No weaker Time Stop was affecting you.", ChatFormatting.LIGHT_PURPLE);
    }

    protected void useKingsVelocity(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_KINGS_VELOCITY)) {
            return;
        }
        // Damage is 12 plus 1.5 per stored stage: 12 at stage 0 and 42 at stage 20. After any
        // reset the stage reads 0.
        int stage = instance.getOrCreateTag().getInt(TAG_KING_STAGE);
        TemporalAuthorityHelper.dashForward(entity, 150);
        // The area comes from the bounding box after the dash call, inflated by 5. It hits every
        // living entity except the user, allies included.
        for (LivingEntity living : entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(5.0), e -> e.isAlive() && e != entity)) {
            living.hurt(living.damageSources().mobAttack(entity), 12 + stage * 1.5F);
        }
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, MODE_KINGS_VELOCITY);
        TemporalAuthorityHelper.sendAction(entity, "King's Velocity crossed 150 blocks in an instant.", ChatFormatting.AQUA);
    }
}
