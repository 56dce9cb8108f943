/*
 * A mob that stands in for a player and fights beside them. setOwner stamps it with the player's
 * id and name and gives it a copy of every equipment slot, with no chance of dropping it. On the
 * server, aiStep looks the owner up through the player list every tenth tick. If the owner is
 * offline or dead, it hands itself to AvatarManager for dismissal. If the owner is in another
 * dimension or more than 24 blocks away, it teleports to them. Otherwise it targets whoever last
 * hurt the owner, or whoever the owner last hurt. The owner id is the only state it saves.
 */
package com.jz.jeremistensura.avatar;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The owner's double: wears copies of their equipment, never dropped, stays near and fights their fights. */
public class AvatarEntity extends PathfinderMob {
    /**
     * Null until setOwner runs or a saved tag carrying AvatarOwner is read. A null owner makes
     * aiStep dismiss the Avatar at its next check.
     */
    private UUID owner;

    public AvatarEntity(EntityType<? extends AvatarEntity> type, Level level) {
        super(type, level);
    }

    /**
     * A follow range of 32 lets the melee goal chase a target up to 32 blocks away, beyond the
     * 24-block leash aiStep enforces.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes().add(Attributes.MAX_HEALTH, 20.0D).add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D).add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    /**
     * There are no target-selection goals, so the only targets are the ones aiStep sets. FloatGoal
     * at priority 0 keeps it swimming ahead of attacking.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, true));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    public UUID ownerId() { return owner; }

    /**
     * Package-private, so only AvatarManager sets the owner. Each stack is copied, so wear on the
     * Avatar's gear leaves the owner's items untouched.
     */
    void setOwner(ServerPlayer player) {
        owner = player.getUUID();
        setCustomName(player.getName());
        setCustomNameVisible(true);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, player.getItemBySlot(slot).copy());
            setDropChance(slot, 0.0F);
        }
    }

    /**
     * AvatarManager calls this both on the Avatar's death and on dismissal.
     */
    public void clearCopiedEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) setItemSlot(slot, ItemStack.EMPTY);
    }

    /** Follows its owner and takes up the owner's fights; without an online owner it fades. */
    @Override
    public void aiStep() {
        super.aiStep();
        // Only the server acts, and only on every tenth tick, which is twice a second at 20 ticks
        // per second.
        if (level().isClientSide() || tickCount % 10 != 0) return;
        ServerPlayer player = owner == null || getServer() == null ? null : getServer().getPlayerList().getPlayer(owner);
        if (player == null || !player.isAlive()) {
            AvatarManager.dismiss(this);
            return;
        }
        // The squared distance is compared with 24², that is 576, which avoids a square root.
        // After a teleport it skips targeting until the next check.
        if (player.level() != level() || distanceToSqr(player) > 24.0D * 24.0D) {
            teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), java.util.Set.of(), getYRot(), getXRot());
            return;
        }
        // It prefers the living mob that last hurt the owner and otherwise falls back to the mob
        // the owner last hurt, which may be null.
        LivingEntity enemy = player.getLastHurtByMob() != null && player.getLastHurtByMob().isAlive()
                ? player.getLastHurtByMob() : player.getLastHurtMob();
        // It never targets itself or any Avatar, so two players' Avatars do not fight each other.
        if (enemy != null && enemy.isAlive() && enemy != this && !(enemy instanceof AvatarEntity)) {
            setTarget(enemy);
        } else if (getTarget() == null && distanceToSqr(player) > 9.0D) {
            getNavigation().moveTo(player, 1.1D);
        }
    }

    /**
     * It never despawns for being far from players.
     */
    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("AvatarOwner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without AvatarOwner leaves the owner null, so such an Avatar is dismissed on its
        // first check.
        owner = tag.hasUUID("AvatarOwner") ? tag.getUUID("AvatarOwner") : null;
    }
}
