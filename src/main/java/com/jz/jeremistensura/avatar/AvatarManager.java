/*
 * Tracks one current Avatar per player by storing its UUID and a reform cooldown in the player's
 * PlayerPersisted compound. A login or respawn spawns one only if the skill is enabled and held,
 * no stored Avatar is alive in a loaded level, and the cooldown has passed. The Avatar's death
 * clears the id and starts a 6000-tick cooldown. The owner's death clears the id without a
 * cooldown. trackLoaded discards any loaded Avatar that is not the current one. persisted hands
 * back a copy, so each change must be written back through save.
 */
package com.jz.jeremistensura.avatar;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEntities;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * One Avatar per online holder: it forms at login and respawn, vanishes at the owner's actual death
 * or logout, and once destroyed needs five minutes to form again.
 */
public final class AvatarManager {
    public static final ResourceLocation AVATAR_SKILL = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "avatar");
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String AVATAR_ID = "JeremisAvatarId";
    private static final String COOLDOWN = "JeremisAvatarCooldownUntil";
    /**
     * 6000 ticks are five minutes at 20 ticks per second, which matches the death message.
     */
    private static final long REFORM_TICKS = 6_000L;

    private AvatarManager() {}

    public static void onOwnerLoginOrRespawn(ServerPlayer owner) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || !FeatureConfig.skillEnabled(AVATAR_SKILL)
                || SkillAPI.getSkillsFrom(owner).getSkill(AVATAR_SKILL).isEmpty()) return;
        CompoundTag data = persisted(owner);
        // A stored id whose entity cannot be found, for example because its chunk is unloaded,
        // falls through and gets replaced. If the old Avatar loads again later, trackLoaded
        // discards it.
        if (data.hasUUID(AVATAR_ID) && find(owner, data.getUUID(AVATAR_ID)) != null) return;
        // getLong returns 0 for a missing key, so a player who never lost an Avatar is never
        // blocked.
        if (data.getLong(COOLDOWN) > level.getGameTime()) return;
        AvatarEntity avatar = ModEntities.AVATAR.get().create(level);
        if (avatar == null) return;
        avatar.setOwner(owner);
        avatar.moveTo(owner.getX() + 1.0D, owner.getY(), owner.getZ() + 1.0D, owner.getYRot(), 0.0F);
        // Recorded first, so the join event already sees it as the current Avatar.
        data.putUUID(AVATAR_ID, avatar.getUUID());
        save(owner, data);
        // If the spawn is refused, the id is taken back out, so the next login or respawn tries
        // again.
        if (!level.addFreshEntity(avatar)) {
            data.remove(AVATAR_ID);
            save(owner, data);
            return;
        }
        owner.sendSystemMessage(Component.literal("Your Avatar stands beside you.").withStyle(ChatFormatting.AQUA));
    }

    public static void onAvatarDeath(AvatarEntity avatar, DamageSource source) {
        // The gear is cleared before the owner lookup, so it is cleared even when the owner is
        // offline.
        avatar.clearCopiedEquipment();
        ServerPlayer owner = owner(avatar);
        if (owner == null) return;
        CompoundTag data = persisted(owner);
        data.remove(AVATAR_ID);
        data.putLong(COOLDOWN, owner.level().getGameTime() + REFORM_TICKS);
        save(owner, data);
        // The source may be null, or may have no entity. In that case the message leaves out the
        // "by" part.
        Entity killer = source == null ? null : source.getEntity();
        owner.sendSystemMessage(Component.literal("Your Avatar was destroyed" + (killer == null ? "" : " by " + killer.getName().getString())
                + ". It can form again in five minutes.").withStyle(ChatFormatting.RED));
    }

    /** The Avatar does not outlive its owner's death; it forms again at respawn. */
    public static void onOwnerActualDeath(ServerPlayer owner) {
        CompoundTag data = persisted(owner);
        if (!data.hasUUID(AVATAR_ID)) return;
        AvatarEntity avatar = find(owner, data.getUUID(AVATAR_ID));
        // The id is dropped even when the entity is not loaded, so no stale reference survives the
        // death. No cooldown is set, so the Avatar can form again at respawn.
        data.remove(AVATAR_ID);
        save(owner, data);
        if (avatar != null) dismiss(avatar);
    }

    /** A loaded Avatar stays only while it is its online owner's current one. */
    public static void trackLoaded(AvatarEntity avatar) {
        // Client-side copies have no server and are left alone.
        if (avatar.getServer() == null) return;
        ServerPlayer owner = owner(avatar);
        // An Avatar with no owner, or with an offline owner, or whose id no longer matches the
        // stored one, counts as stale. For example, an old Avatar reloading after a replacement
        // was spawned.
        boolean current = owner != null && persisted(owner).hasUUID(AVATAR_ID)
                && persisted(owner).getUUID(AVATAR_ID).equals(avatar.getUUID());
        // The discard is queued on the server rather than run inside the load that triggered this
        // call.
        if (!current) avatar.getServer().execute(() -> dismiss(avatar));
    }

    static void dismiss(AvatarEntity avatar) {
        avatar.clearCopiedEquipment();
        if (!avatar.isRemoved()) avatar.discard();
    }

    private static ServerPlayer owner(AvatarEntity avatar) {
        UUID id = avatar.ownerId();
        return id == null || avatar.getServer() == null ? null : avatar.getServer().getPlayerList().getPlayer(id);
    }

    private static AvatarEntity find(ServerPlayer owner, UUID id) {
        // Every level is searched because the Avatar follows its owner across dimensions. Entities
        // in unloaded chunks are not found.
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            if (level.getEntity(id) instanceof AvatarEntity avatar && avatar.isAlive()) return avatar;
        }
        return null;
    }

    private static CompoundTag persisted(ServerPlayer player) {
        // A missing compound comes back empty. The copy means edits stay local until save stores
        // them.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }
}
