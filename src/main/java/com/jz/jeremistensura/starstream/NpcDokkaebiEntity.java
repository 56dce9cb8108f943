/*
 * A flying mob that keeps state for NpcDokkaebiManager. On the server, its aiStep and its
 * interaction both call into that manager, which reads and writes the name, member and escort
 * sets, two target ids, a refusal counter and several tick timestamps through plain accessors. It
 * has no gravity, never despawns for distance, and tells the manager when it is killed or
 * discarded. Only the name, members, escorts, both targets, refusals and next offer tick are
 * saved. The melee, shrine and merciless timers, the no-nearby-player mark and the dormant flag
 * return to their defaults after a reload.
 */
package com.jz.jeremistensura.starstream;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A flying NPC Dokkaebi. Its behaviour lives in {@link NpcDokkaebiManager}; the entity keeps the
 * state the manager reads back: name, channel members, escorts, targets, refusals and timers.
 */
public class NpcDokkaebiEntity extends Mob {
    /**
     * Once the count reaches this value it resets, so the counts recordRefusal returns run 1 to 4
     * and then start again at 1.
     */
    private static final int REFUSALS_FOR_BOUNTY = 4;

    private String name = "";
    /**
     * A LinkedHashSet drops duplicate UUIDs and keeps insertion order, which is the order they are
     * saved in. escorts works the same way.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> escorts = new LinkedHashSet<>();
    private UUID retaliationTarget;
    private UUID targetPlayer;
    private int refusals;
    private long nextOfferTick;
    /**
     * -1 means no time has been recorded, unlike the other timers, which start at 0. This value is
     * not saved.
     */
    private long noNearbyPlayerSince = -1L;
    private long nextMeleeTick;
    private long nextShrineTick;
    private long nextMercilessTick;
    /**
     * There is no way to clear this flag once it is set. It is not saved, so it is false again
     * after a reload.
     */
    private boolean dormant;

    public NpcDokkaebiEntity(EntityType<? extends NpcDokkaebiEntity> type, Level level) {
        super(type, level);
        // flyToward sets the velocity directly, which depends on gravity being off.
        setNoGravity(true);
        // Together with removeWhenFarAway returning false, this keeps the entity from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 500.0D).add(Attributes.ATTACK_DAMAGE, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D).add(Attributes.FLYING_SPEED, 0.6D).add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The manager runs only on the server, after the vanilla AI step.
        if (!level().isClientSide()) NpcDokkaebiManager.tickEntity(this);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interaction fires once for each hand, so passing on the off hand handles each click only
        // once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) NpcDokkaebiManager.interact(serverPlayer, this);
        // The client reports SUCCESS and the server reports CONSUME, so both sides treat the click
        // as handled.
        return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /** A killed or discarded Dokkaebi releases its records unless it went dormant first. */
    @Override
    public void remove(RemovalReason reason) {
        // Other reasons, such as unloading with the chunk or changing dimension, do not notify the
        // manager.
        if (!level().isClientSide() && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
            NpcDokkaebiManager.onDestroyed(this);
        }
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /**
     * A blank name falls back to the generic label.
     */
    public String dokkaebiName() { return name.isBlank() ? "Dokkaebi" : name; }

    public void initializeName(String value) {
        // A null value becomes empty, so initializeName(null) shows the name "Dokkaebi Dokkaebi".
        name = value == null ? "" : value;
        setCustomName(Component.literal("Dokkaebi " + dokkaebiName()).withStyle(ChatFormatting.AQUA));
        setCustomNameVisible(true);
    }

    /** Fresh Dokkaebis start at full health and with the existence of a Star Stream official. */
    public void initializeCombatStats(boolean fresh) {
        // Health is refilled on every call, but the existence values are set only for a fresh
        // entity.
        setHealth(getMaxHealth());
        if (!fresh) return;
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setEP(1_000_000.0D);
        existence.setSpiritualHealth(10_000.0D);
        existence.markDirty();
    }

    /** Flies to a point above the target's head and holds about two blocks from it. */
    public void flyToward(LivingEntity target) {
        if (target == null) return;
        // The goal is 1.5 blocks above the target's position.
        Vec3 goal = target.position().add(0.0D, 1.5D, 0.0D);
        Vec3 delta = goal.subtract(position());
        double distance = delta.length();
        // Inside 2 blocks the velocity is halved on each call, so the entity slows to a hover.
        if (distance <= 2.0D) {
            setDeltaMovement(getDeltaMovement().scale(0.5D));
        } else {
            // Speed is capped by the flying speed and by the distance left beyond 2 blocks. With
            // distance 2.3 and flying speed 0.6, speed is 0.3, so it does not overshoot.
            double speed = Math.min(distance - 2.0D, getAttributeValue(Attributes.FLYING_SPEED));
            setDeltaMovement(delta.normalize().scale(speed));
        }
        getLookControl().setLookAt(target, 30.0F, 30.0F);
    }

    /**
     * These are read-only views; changes go through the add and remove methods.
     */
    public Collection<UUID> members() { return Collections.unmodifiableSet(members); }
    /**
     * Null ids are ignored.
     */
    public void addMember(UUID id) { if (id != null) members.add(id); }
    public Collection<UUID> escorts() { return Collections.unmodifiableSet(escorts); }
    public void addEscort(UUID id) { if (id != null) escorts.add(id); }
    public void removeEscort(UUID id) { escorts.remove(id); }

    public UUID retaliationTargetId() { return retaliationTarget; }
    public void setRetaliationTarget(UUID id) { retaliationTarget = id; }
    public void clearRetaliationTarget() { retaliationTarget = null; }
    public UUID targetPlayerId() { return targetPlayer; }
    public void setTargetPlayer(UUID id) { targetPlayer = id; }
    public void clearTargetPlayer() { targetPlayer = null; }

    /** Returns the refusal count; the count starts over once it reaches the bounty threshold. */
    public int recordRefusal() {
        // With refusals at 3, this returns 4 and resets the counter to 0, so the caller still sees
        // that the threshold was reached.
        int count = ++refusals;
        if (refusals >= REFUSALS_FOR_BOUNTY) refusals = 0;
        return count;
    }

    public void playOfferAnimation() { playSound(SoundEvents.BELL_BLOCK, 1.0F, 1.2F); }
    public void playBountyAnimation() { playSound(SoundEvents.WITHER_SPAWN, 1.0F, 1.0F); }

    public long nextOfferTick() { return nextOfferTick; }
    public void setNextOfferTick(long tick) { nextOfferTick = tick; }
    public long noNearbyPlayerSince() { return noNearbyPlayerSince; }
    public void setNoNearbyPlayerSince(long tick) { noNearbyPlayerSince = tick; }
    public long nextMeleeTick() { return nextMeleeTick; }
    public void setNextMeleeTick(long tick) { nextMeleeTick = tick; }
    public long nextShrineTick() { return nextShrineTick; }
    public void setNextShrineTick(long tick) { nextShrineTick = tick; }
    public long nextMercilessTick() { return nextMercilessTick; }
    public void setNextMercilessTick(long tick) { nextMercilessTick = tick; }
    public boolean isDormant() { return dormant; }
    public void setDormant() { dormant = true; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The raw name is saved, which may be empty, not the fallback label.
        tag.putString("DokkaebiName", name);
        tag.put("Members", uuidList(members));
        tag.put("Escorts", uuidList(escorts));
        // An absent target is left out, and reading treats a missing key as null.
        if (retaliationTarget != null) tag.putUUID("RetaliationTarget", retaliationTarget);
        if (targetPlayer != null) tag.putUUID("TargetPlayer", targetPlayer);
        tag.putInt("Refusals", refusals);
        tag.putLong("NextOfferTick", nextOfferTick);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Loading goes through initializeName so the visible custom name is restored too. A
        // missing key leaves the current name unchanged.
        if (tag.contains("DokkaebiName")) initializeName(tag.getString("DokkaebiName"));
        // readUuids clears the set first, and a missing list reads as empty, so no old ids carry
        // over.
        readUuids(tag.getList("Members", Tag.TAG_COMPOUND), members);
        readUuids(tag.getList("Escorts", Tag.TAG_COMPOUND), escorts);
        retaliationTarget = tag.hasUUID("RetaliationTarget") ? tag.getUUID("RetaliationTarget") : null;
        targetPlayer = tag.hasUUID("TargetPlayer") ? tag.getUUID("TargetPlayer") : null;
        // A missing key reads as 0.
        refusals = tag.getInt("Refusals");
        nextOfferTick = tag.getLong("NextOfferTick");
    }

    private static ListTag uuidList(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID id : ids) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", id);
            list.add(entry);
        }
        return list;
    }

    private static void readUuids(ListTag list, Set<UUID> into) {
        into.clear();
        for (int i = 0; i < list.size(); i++) {
            // Entries without an Id are skipped.
            if (list.getCompound(i).hasUUID("Id")) into.add(list.getCompound(i).getUUID("Id"));
        }
    }
}
