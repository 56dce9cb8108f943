/*
 * Runs a timed door game for the skill holder. onPressed places three tagged armor stands in front
 * of the entity, one of them secretly the jackpot. It also opens a 600-tick window on the
 * instance, during which onTakenDamage may flip a coin once against a hit that would take all
 * health and absorption. handleDomainDoorInteract resolves a pick by the owner, clearing the doors
 * and then either starting a Fever or dealing a bust penalty. The static door map holds only doors
 * passed to trackLoadedTemporaryVisual, and removeDoors and cleanupTemporaryVisuals discard those
 * once they are replaced or expired.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A 30-second domain of three doors: the jackpot starts a Fever, the others bust. One killing blow
 * inside is survived on a coin flip.
 */
public class RestlessGamblerSkill extends Skill {
    private static final String DOOR_OWNER = "JeremisGamblerDoorOwner";
    private static final String DOOR_UNTIL = "JeremisGamblerDoorUntil";
    private static final String DOOR_JACKPOT = "JeremisGamblerDoorJackpot";
    private static final String TAG_DOMAIN_UNTIL = "DomainUntil";
    private static final String TAG_FLIP_USED = "DomainFlipUsed";
    private static final String TAG_FEVER_UNTIL = "FeverUntil";
    private static final String TAG_JACKPOTS = "Jackpots";
    private static final String TAG_SURVIVED = "SurvivedFatalInDomain";
    private static final String TAG_BOSS_IN_FEVER = "KilledBossDuringFever";
    /**
     * 600 ticks, which is 30 seconds at the normal 20 ticks per second; used for the domain, the
     * Fever and its effects.
     */
    private static final long DOMAIN_TICKS = 600L;
    /**
     * Door entities keyed by their own UUID, across all levels and owners; every entry carries an
     * owner UUID, since only such entities are added.
     */
    private static final Map<UUID, Entity> DOORS = new HashMap<>();

    public RestlessGamblerSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 30_000;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (!(entity.level() instanceof ServerLevel level) || instance.onCoolDown(0)) {
            return;
        }
        // A fresh press discards the previous tracked doors, so an earlier set does not linger
        // alongside the new one.
        removeDoors(entity.getUUID());
        long until = level.getGameTime() + DOMAIN_TICKS;
        int jackpot = entity.getRandom().nextInt(3);
        // The look direction is flattened onto the ground, and side is that vector turned 90
        // degrees. Doors 0, 1 and 2 therefore sit 3 blocks ahead: 2 blocks to one side, centered,
        // and 2 blocks to the other side.
        Vec3 look = new Vec3(entity.getLookAngle().x, 0.0D, entity.getLookAngle().z).normalize();
        Vec3 side = new Vec3(-look.z, 0.0D, look.x);
        for (int door = 0; door < 3; door++) {
            ArmorStand stand = EntityType.ARMOR_STAND.create(level);
            if (stand == null) {
                continue;
            }
            Vec3 at = entity.position().add(look.scale(3.0D)).add(side.scale(2.0D * (door - 1)));
            // Yaw plus 180 turns each stand to face the entity.
            stand.moveTo(at.x, at.y, at.z, entity.getYRot() + 180.0F, 0.0F);
            stand.setCustomName(Component.literal("Door " + (door + 1)));
            stand.getPersistentData().putUUID(DOOR_OWNER, entity.getUUID());
            stand.getPersistentData().putLong(DOOR_UNTIL, until);
            // The door whose index matches the draw from 0 to 2 gets the jackpot flag; a stand
            // that fails to be created leaves a gap and may take the jackpot with it.
            stand.getPersistentData().putBoolean(DOOR_JACKPOT, door == jackpot);
            level.addFreshEntity(stand);
        }
        instance.getOrCreateTag().putLong(TAG_DOMAIN_UNTIL, until);
        // Each opening re-arms the single coin flip.
        instance.getOrCreateTag().putBoolean(TAG_FLIP_USED, false);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(60, 0);
        NewSkillSupport.send(entity, "The gambling domain opens: pick one of three doors.", ChatFormatting.GOLD);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        float left = entity.getHealth() + entity.getAbsorptionAmount();
        // The flip only answers a hit at least as big as health plus absorption, inside an open
        // domain, and once per opening.
        if (amount.get() < left || tag.getLong(TAG_DOMAIN_UNTIL) <= entity.level().getGameTime() || tag.getBoolean(TAG_FLIP_USED)) {
            return true;
        }
        // The flip is used up before the toss, so tails also spends it and the hit lands
        // unchanged.
        tag.putBoolean(TAG_FLIP_USED, true);
        if (entity.getRandom().nextBoolean()) {
            // Heads leaves one health: 8 health and 20 damage becomes 7 damage, and with under one
            // health left the damage drops to 0.
            amount.set(Math.max(0.0F, left - 1.0F));
            tag.putBoolean(TAG_SURVIVED, true);
            NewSkillSupport.send(entity, "Heads: you live.", ChatFormatting.GOLD);
        }
        instance.markDirty();
        return true;
    }

    private static Optional<ManasSkillInstance> gambler(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RESTLESS_GAMBLER.get());
    }

    public static boolean handleDomainDoorInteract(ServerPlayer player, Entity target) {
        if (!target.getPersistentData().hasUUID(DOOR_OWNER)) {
            return false;
        }
        if (!target.getPersistentData().getUUID(DOOR_OWNER).equals(player.getUUID())) {
            player.displayClientMessage(Component.literal("This door isn't yours to open.").withStyle(ChatFormatting.GRAY), true);
            // Another player's door is reported as handled but left standing.
            return true;
        }
        boolean jackpot = target.getPersistentData().getBoolean(DOOR_JACKPOT);
        // Any pick clears the owner's tracked doors, allowing only one choice per opening; the
        // domain window and its coin flip stay open.
        removeDoors(player.getUUID());
        Optional<ManasSkillInstance> gambler = gambler(player);
        if (jackpot) {
            // Amplifier 1 is level II Strength and Speed, lasting as long as the Fever mark set
            // below.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, (int) DOMAIN_TICKS, 1, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, (int) DOMAIN_TICKS, 1, false, true));
            gambler.ifPresent(instance -> {
                instance.getOrCreateTag().putLong(TAG_FEVER_UNTIL, player.level().getGameTime() + DOMAIN_TICKS);
                instance.getOrCreateTag().putInt(TAG_JACKPOTS, getJackpotCount(instance) + 1);
                instance.markDirty();
            });
            player.sendSystemMessage(Component.literal("JACKPOT! Fever begins.").withStyle(ChatFormatting.GOLD));
        } else {
            player.sendSystemMessage(Component.literal("Bust.").withStyle(ChatFormatting.RED));
            // A bust costs a fifth of max health as magic damage, e.g. 4 of 20.
            player.hurt(player.damageSources().magic(), player.getMaxHealth() * 0.2F);
        }
        return true;
    }

    public static void recordBossKillDuringFever(Player player) {
        gambler(player).ifPresent(instance -> {
            // Only a kill before FeverUntil counts, and the flag then stays set.
            if (instance.getOrCreateTag().getLong(TAG_FEVER_UNTIL) > player.level().getGameTime()) {
                instance.getOrCreateTag().putBoolean(TAG_BOSS_IN_FEVER, true);
                instance.markDirty();
            }
        });
    }

    public static int getJackpotCount(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_JACKPOTS);
    }

    public static boolean survivedFatalInDomain(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_SURVIVED);
    }

    public static boolean killedBossDuringFever(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_BOSS_IN_FEVER);
    }

    public static void trackLoadedTemporaryVisual(Entity entity) {
        if (entity.getPersistentData().hasUUID(DOOR_OWNER)) {
            DOORS.put(entity.getUUID(), entity);
        }
    }

    public static void cleanupTemporaryVisuals(ServerLevel level) {
        long now = level.getGameTime();
        // Entries already removed are dropped. Doors in other levels, or not yet past their time,
        // stay. The rest are discarded: e.g. a door due at 1600 goes at game time 1600.
        DOORS.values().removeIf(door -> {
            if (door.isRemoved()) {
                return true;
            }
            if (door.level() != level || door.getPersistentData().getLong(DOOR_UNTIL) > now) {
                return false;
            }
            door.discard();
            return true;
        });
    }

    private static void removeDoors(UUID owner) {
        DOORS.values().removeIf(door -> {
            // Other owners' doors stay unless already removed, which prunes stale entries.
            if (!door.getPersistentData().getUUID(DOOR_OWNER).equals(owner)) {
                return door.isRemoved();
            }
            door.discard();
            return true;
        });
    }
}
