/*
 * Runs an admin-started training duel with an NPC built from the "kyrgios" preset. startAdmin
 * spawns the trainer and records a Session keyed by the student's UUID. The damage-event hooks
 * (blockOutsideInterference, applyBeatenByDwarfPenalty, resolveIncomingDamage), handleDeath and
 * the per-tick tick all route outcomes into finish. finish is the single exit: it discards the
 * trainer and teaches, penalises or just informs the student. Sessions exist only in memory, so
 * they live no longer than the server process.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.registry.ModEntities;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Kyrgios Energy Training: twenty hits on the dwarf (preset "kyrgios") within 5 minutes teach
 * Electrification; each defeat makes his blows half again harder next time.
 */
public final class ElectrificationTrainingManager {
    private static final int HITS_TO_PASS = 20;
    /**
     * 6000 ticks is 5 minutes.
     */
    private static final long TIME_LIMIT = 6000L;
    private static final String STUDENT_TAG = "JeremisKyrgiosStudent";
    /**
     * The defeat counter sits in a sub-compound under this key in the player's persistent data.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String BEATEN = "JeremisKyrgiosBeaten";
    /**
     * Keyed by student; a trainer's session is found by scanning the values in sessionOf.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        final UUID student;
        final UUID trainer;
        final ServerLevel level;
        final long endsAt;
        int hits;

        Session(UUID student, UUID trainer, ServerLevel level, long endsAt) {
            this.student = student;
            this.trainer = trainer;
            this.level = level;
            this.endsAt = endsAt;
        }
    }

    private ElectrificationTrainingManager() {
    }

    /**
     * Returns 1 on success and 0 on failure as the command result. A student can have only one
     * session at a time.
     */
    public static int startAdmin(CommandSourceStack source, ServerPlayer player) {
        if (SESSIONS.containsKey(player.getUUID())) {
            source.sendFailure(Component.literal(player.getName().getString() + " is already training with Kyrgios."));
            return 0;
        }
        Optional<NpcIncarnationData.CustomPreset> preset = NpcIncarnationData.CustomPreset.byId("kyrgios");
        ServerLevel level = player.serverLevel();
        // A missing preset or a failed entity creation both leave trainer null and abort the
        // start.
        NpcIncarnationEntity trainer = preset.isPresent() ? ModEntities.NPC_INCARNATION.get().create(level) : null;
        if (trainer == null) {
            source.sendFailure(Component.literal("Kyrgios can't be summoned here."));
            return 0;
        }
        trainer.applyPreset(preset.get(), null, null, null);
        trainer.getPersistentData().putUUID(STUDENT_TAG, player.getUUID());
        Vec3 look = player.getLookAngle();
        // The trainer is placed three blocks along the horizontal part of the look vector and
        // turned 180 degrees to face the player. Looking upward shortens that distance.
        trainer.moveTo(player.getX() + look.x * 3.0D, player.getY(), player.getZ() + look.z * 3.0D, player.getYRot() + 180.0F, 0.0F);
        level.addFreshEntity(trainer);
        trainer.setTarget(player);
        SESSIONS.put(player.getUUID(), new Session(player.getUUID(), trainer.getUUID(), level, level.getGameTime() + TIME_LIMIT));
        player.sendSystemMessage(Component.literal("Kyrgios Energy Training begins: land " + HITS_TO_PASS
                + " hits on Kyrgios within 5 minutes without falling.").withStyle(ChatFormatting.AQUA));
        source.sendSuccess(() -> Component.literal("Started Kyrgios Energy Training for " + player.getName().getString() + ".")
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Resolves an entity as a student first, then as a trainer; unrelated or null entities give
     * null.
     */
    private static Session sessionOf(Entity entity) {
        if (entity == null) {
            return null;
        }
        Session own = SESSIONS.get(entity.getUUID());
        if (own != null) {
            return own;
        }
        for (Session session : SESSIONS.values()) {
            if (session.trainer.equals(entity.getUUID())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Cancels damage to either participant from any third entity. Sourceless damage such as
     * falling passes through. Returns true only when it cancels.
     */
    public static boolean blockOutsideInterference(LivingIncomingDamageEvent event) {
        Session session = sessionOf(event.getEntity());
        Entity attacker = event.getSource().getEntity();
        if (session == null || attacker == null || attacker.getUUID().equals(session.student)
                || attacker.getUUID().equals(session.trainer)) {
            return false;
        }
        event.setCanceled(true);
        return true;
    }

    /**
     * Only hits from the student's own trainer are scaled, by 1 + 0.5 per past defeat: 0 defeats
     * give 1x, 1 gives 1.5x, and 2 give 2x.
     */
    public static float applyBeatenByDwarfPenalty(LivingEntity entity, Entity attacker, float amount) {
        Session session = SESSIONS.get(entity.getUUID());
        if (session == null || attacker == null || !attacker.getUUID().equals(session.trainer)) {
            return amount;
        }
        int beaten = entity.getPersistentData().getCompound(PLAYER_PERSISTED).getInt(BEATEN);
        return amount * (1.0F + 0.5F * beaten);
    }

    public static boolean resolveIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Session session = sessionOf(victim);
        if (session == null) {
            return false;
        }
        Entity attacker = event.getSource().getEntity();
        // The trainer never takes damage. A hit is counted only when the attacker is the student,
        // and the twentieth hit passes the training.
        if (victim.getUUID().equals(session.trainer)) {
            event.setCanceled(true);
            if (attacker != null && attacker.getUUID().equals(session.student) && attacker instanceof ServerPlayer student) {
                session.hits++;
                student.displayClientMessage(Component.literal("Kyrgios Energy Training: " + session.hits + "/" + HITS_TO_PASS + " hits")
                        .withStyle(ChatFormatting.AQUA), true);
                if (session.hits >= HITS_TO_PASS) {
                    finish(session, Result.PASSED);
                }
            }
            return true;
        }
        // Non-lethal hits on the student go through unchanged. A lethal hit is cancelled, the
        // student is left at 1 health, and the session ends as a defeat.
        if (event.getAmount() < victim.getHealth() + victim.getAbsorptionAmount()) {
            return false;
        }
        event.setCanceled(true);
        victim.setHealth(1.0F);
        finish(session, Result.BEATEN);
        return true;
    }

    /** Kyrgios's death only ends the training; the student's death ends it as a defeat. */
    public static boolean handleDeath(LivingDeathEvent event) {
        Session session = sessionOf(event.getEntity());
        if (session == null) {
            return false;
        }
        // Returns true only when the trainer died; the student's death is recorded as BEATEN.
        boolean trainerDied = event.getEntity().getUUID().equals(session.trainer);
        finish(session, trainerDied ? Result.ENDED : Result.BEATEN);
        return trainerDied;
    }

    public static void tick(MinecraftServer server) {
        // The values are copied because finish removes sessions from the map during the loop.
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer student = server.getPlayerList().getPlayer(session.student);
            Entity trainer = session.level.getEntity(session.trainer);
            // A student gone from the player list, or a missing or dead trainer, ends the session.
            // Passing endsAt also ends it with no result.
            if (student == null || trainer == null || !trainer.isAlive()) {
                finish(session, Result.ENDED);
            } else if (session.level.getGameTime() > session.endsAt) {
                finish(session, Result.ENDED);
            }
        }
    }

    /**
     * PASSED teaches Electrification, BEATEN raises the defeat counter, and ENDED only sends a
     * message.
     */
    private enum Result { PASSED, BEATEN, ENDED }

    private static void finish(Session session, Result result) {
        // The removal acts as a guard, so a session reached twice, for example by lethal damage
        // and then a death event, finishes only once.
        if (SESSIONS.remove(session.student) == null) {
            return;
        }
        Entity trainer = session.level.getEntity(session.trainer);
        if (trainer != null && !trainer.isRemoved()) {
            trainer.discard();
        }
        // If the student is offline, nothing is recorded, not even a defeat.
        ServerPlayer student = session.level.getServer().getPlayerList().getPlayer(session.student);
        if (student == null) {
            return;
        }
        if (result == Result.ENDED) {
            student.sendSystemMessage(Component.literal("Kyrgios Energy Training ended without a result.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (result == Result.BEATEN) {
            // getCompound gives a new empty tag when the key is absent, so the updated tag is
            // written back with put.
            CompoundTag persisted = student.getPersistentData().getCompound(PLAYER_PERSISTED);
            persisted.putInt(BEATEN, persisted.getInt(BEATEN) + 1);
            student.getPersistentData().put(PLAYER_PERSISTED, persisted);
            student.sendSystemMessage(Component.literal("Kyrgios beat you. The training is over.").withStyle(ChatFormatting.RED));
            return;
        }
        ManasSkill electrification = SkillAPI.getSkillRegistry().get(ElectrificationSkill.ID);
        SkillStorage skills = SkillAPI.getSkillsFrom(student);
        // The skill is learned only if it is registered, not already held and learnSkill succeeds;
        // otherwise only the pass message is sent.
        if (electrification != null && skills.getSkill(electrification).isEmpty() && skills.learnSkill(electrification)) {
            skills.markDirty();
            student.sendSystemMessage(Component.literal("Kyrgios nods. You learned Electrification.").withStyle(ChatFormatting.GOLD));
        } else {
            student.sendSystemMessage(Component.literal("Kyrgios nods. You passed the training.").withStyle(ChatFormatting.GOLD));
        }
    }
}
