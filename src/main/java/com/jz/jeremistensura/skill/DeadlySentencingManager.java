/*
 * Runs judge-led trials with static state per server. A gavel strike opens a Court keyed by the
 * judge for 200 ticks. tick gives the verdict when time is up, or drops the court if either side
 * is gone. Verdicts read the assault and kill counters that recordAttackCrime and recordKillCrime
 * keep in each entity's persistent data. A killer gets a death sentence (judge UUID plus expiry
 * game time) and enters SENTENCED. While that sentence stands, manifestWeapon gives the judge an
 * executioner's sword, and a strike with it marks the target EXECUTING and deals maximal damage.
 * reconcileWeapon strips stamped weapons a player may not hold. setServer must run first so state
 * from an earlier server is dropped.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Deadly Sentencing's courts: a gavel blow opens a trial; a guilty killer is sentenced to death and
 * executed by the judge's sword, other guilty ones are punished at once. Judicial weapons serve their judge alone.
 */
public final class DeadlySentencingManager {
    /**
     * 200 ticks is the 10 seconds named in the opening message, at 20 ticks a second.
     */
    private static final long TRIAL_TICKS = 200L;
    /**
     * 6,000 ticks, or five minutes at 20 ticks a second.
     */
    private static final long DEATH_SENTENCE_TICKS = 6000L;
    /**
     * Compared as a squared distance (64) from the defendant's position when the court opened.
     */
    private static final int COURT_RADIUS = 8;
    private static final String ASSAULTS = "JeremisCrimeAssaults";
    private static final String KILLS = "JeremisCrimeKills";
    private static final String SENTENCE_JUDGE = "JeremisSentenceJudge";
    private static final String SENTENCE_UNTIL = "JeremisSentenceUntil";
    private static final String WEAPON_OWNER = "JeremisJudicialOwner";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String RECORD = "JeremisDeadlySentencing";
    /**
     * One court per judge; opening another with the same judge would replace the entry.
     */
    private static final Map<UUID, Court> COURTS = new HashMap<>();
    /**
     * Holds live entity references so expiry can be checked without a lookup. It is filled by
     * verdicts and by trackLoadedSentence.
     */
    private static final Map<UUID, LivingEntity> SENTENCED = new HashMap<>();
    /**
     * An entry stays until that entity is no longer found alive in any level.
     */
    private static final Set<UUID> EXECUTING = new HashSet<>();
    private static MinecraftServer server;

    private record Court(UUID judge, UUID defendant, ServerLevel level, BlockPos center, long endsAt) {
    }

    private DeadlySentencingManager() {
    }

    /** A new server instance starts with no courts, sentences or executions. */
    public static void setServer(MinecraftServer current) {
        // Compared by identity: the same server keeps its state, a different one starts empty.
        if (server != current) {
            COURTS.clear();
            SENTENCED.clear();
            EXECUTING.clear();
            server = current;
        }
    }

    private static boolean isJudge(LivingEntity entity) {
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        // Either skill makes an entity a judge.
        return skills.getSkill(ModSkills.DEADLY_SENTENCING.get()).isPresent()
                || skills.getSkill(ModSkills.DIVINE_LAW.get()).isPresent();
    }

    public static void recordAttackCrime(LivingEntity attacker, LivingEntity victim) {
        if (attacker != victim) {
            // Assault counts drop only when an assault verdict removes them; kill counts never
            // drop in this code.
            attacker.getPersistentData().putInt(ASSAULTS, attacker.getPersistentData().getInt(ASSAULTS) + 1);
        }
    }

    public static void recordKillCrime(LivingEntity killer, LivingEntity victim) {
        if (killer != victim) {
            killer.getPersistentData().putInt(KILLS, killer.getPersistentData().getInt(KILLS) + 1);
        }
    }

    private static int crimes(LivingEntity entity) {
        return entity.getPersistentData().getInt(ASSAULTS) + entity.getPersistentData().getInt(KILLS);
    }

    public static boolean isInCourt(LivingEntity entity) {
        for (Court court : COURTS.values()) {
            // A linear scan; an entity counts whether it is the judge or the defendant.
            if (court.judge().equals(entity.getUUID()) || court.defendant().equals(entity.getUUID())) {
                return true;
            }
        }
        return false;
    }

    public static boolean blockDamage(LivingEntity victim, LivingEntity attacker) {
        // True when either side of the hit is in an open court; a null attacker checks only the
        // victim.
        return isInCourt(victim) || (attacker != null && isInCourt(attacker));
    }

    public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
        for (Court court : COURTS.values()) {
            // Levels are compared by identity, then squared block distance against 64.
            if (court.level() == level && court.center().distSqr(pos) <= COURT_RADIUS * COURT_RADIUS) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMatchingSentence(ServerPlayer caster, LivingEntity victim) {
        CompoundTag data = victim.getPersistentData();
        // All three must hold: a sentence exists, this caster gave it, and it has not expired. An
        // expired sentence fails here even before tick clears it.
        return data.hasUUID(SENTENCE_JUDGE) && data.getUUID(SENTENCE_JUDGE).equals(caster.getUUID())
                && data.getLong(SENTENCE_UNTIL) > victim.level().getGameTime();
    }

    public static boolean isExecuting(LivingEntity entity) {
        return EXECUTING.contains(entity.getUUID());
    }

    /** A judge's gavel opens a trial, the executioner's sword carries out a sentence; either replaces the swing. */
    public static boolean handleExecutionStrike(ServerPlayer attacker, LivingEntity target) {
        // Needs a judicial weapon in the main hand, a judge, and a server level; otherwise the
        // swing goes ahead normally.
        if (!(attacker.getMainHandItem().getItem() instanceof JudicialWeaponItem weapon) || !isJudge(attacker)
                || !(attacker.level() instanceof ServerLevel level)) {
            return false;
        }
        if (weapon.kind() == JudicialWeaponItem.Kind.EXECUTIONERS_SWORD) {
            // The sword on a target without this judge's standing sentence returns false, so the
            // normal swing happens.
            if (!isMatchingSentence(attacker, target)) {
                return false;
            }
            // The target is marked as executing and its sentence cleared before the hit lands.
            EXECUTING.add(target.getUUID());
            clearSentence(target);
            addRecord(attacker, "FulfilledExecutions");
            target.sendSystemMessage(Component.literal("[JUDGEMAN] The sentence is carried out.").withStyle(ChatFormatting.DARK_RED));
            target.hurt(attacker.damageSources().playerAttack(attacker), Float.MAX_VALUE);
            return true;
        }
        // A gavel strike while either side is already in court is swallowed and does nothing.
        if (isInCourt(attacker) || isInCourt(target)) {
            return true;
        }
        // The court's center is the target's block position, and it ends at current game time plus
        // 200.
        COURTS.put(attacker.getUUID(), new Court(attacker.getUUID(), target.getUUID(), level, target.blockPosition(),
                level.getGameTime() + TRIAL_TICKS));
        Component opening = Component.literal("[JUDGEMAN] Court is in session: " + attacker.getName().getString()
                + " tries " + target.getName().getString() + ". The verdict comes in 10 seconds.").withStyle(ChatFormatting.GOLD);
        attacker.sendSystemMessage(opening);
        target.sendSystemMessage(opening);
        return true;
    }

    private static void verdict(Court court, LivingEntity judge, LivingEntity defendant) {
        Component line;
        if (isJudge(defendant)) {
            // The judge wins ties: with crimes 2 against 2 the judge prevails, with 3 against 2
            // the defendant does.
            boolean judgeWins = crimes(judge) <= crimes(defendant);
            LivingEntity winner = judgeWins ? judge : defendant;
            addRecord(winner, "DeadlyClashWins");
            line = Component.literal("[JUDGEMAN] A clash of judges: " + winner.getName().getString() + " prevails.");
        } else if (crimes(defendant) == 0) {
            line = Component.literal("[JUDGEMAN] " + defendant.getName().getString() + " is acquitted.");
        } else if (defendant.getPersistentData().getInt(KILLS) > 0) {
            addRecord(judge, "GuiltyVerdicts");
            addRecord(judge, "DeathPenaltyTrials");
            defendant.getPersistentData().putUUID(SENTENCE_JUDGE, judge.getUUID());
            // Expiry is an absolute game time read from the court's level.
            defendant.getPersistentData().putLong(SENTENCE_UNTIL, court.level().getGameTime() + DEATH_SENTENCE_TICKS);
            SENTENCED.put(defendant.getUUID(), defendant);
            line = Component.literal("[JUDGEMAN] Guilty of killing. " + defendant.getName().getString() + " is sentenced to death.");
        } else {
            addRecord(judge, "GuiltyVerdicts");
            // The assault count is wiped, then Weakness II and Slowness II are given for 600
            // ticks.
            defendant.getPersistentData().remove(ASSAULTS);
            defendant.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 1, false, true));
            defendant.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 1, false, true));
            line = Component.literal("[JUDGEMAN] Guilty of assault. " + defendant.getName().getString() + " is punished.");
        }
        // Each side gets its own styled copy of the line.
        judge.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
        defendant.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
    }

    public static void tick(MinecraftServer current) {
        // Iterates a copy because courts are removed inside the loop.
        for (Court court : new ArrayList<>(COURTS.values())) {
            Entity judge = court.level().getEntity(court.judge());
            Entity defendant = court.level().getEntity(court.defendant());
            // getEntity finds only entities loaded in the court's level; if either side is missing
            // or dead the court closes with no verdict.
            if (!(judge instanceof LivingEntity livingJudge) || !(defendant instanceof LivingEntity livingDefendant)
                    || !livingJudge.isAlive() || !livingDefendant.isAlive()) {
                COURTS.remove(court.judge());
            } else if (court.level().getGameTime() >= court.endsAt()) {
                COURTS.remove(court.judge());
                verdict(court, livingJudge, livingDefendant);
            }
        }
        // Removing from the values view also removes the map entry. Removed entities are dropped
        // with their NBT left as is, and expired sentences are cleared.
        SENTENCED.values().removeIf(entity -> {
            if (entity.isRemoved()) {
                return true;
            }
            if (entity.getPersistentData().getLong(SENTENCE_UNTIL) > entity.level().getGameTime()) {
                return false;
            }
            clearSentence(entity);
            return true;
        });
        // Every level is searched for each executing UUID on every tick.
        EXECUTING.removeIf(id -> {
            for (ServerLevel level : current.getAllLevels()) {
                if (level.getEntity(id) instanceof LivingEntity living && living.isAlive()) {
                    return false;
                }
            }
            return true;
        });
    }

    public static void trackLoadedSentence(LivingEntity entity) {
        // Any stored sentence is tracked again, even an expired one, which the next tick then
        // clears.
        if (entity.getPersistentData().hasUUID(SENTENCE_JUDGE)) {
            SENTENCED.put(entity.getUUID(), entity);
        }
    }

    private static void clearSentence(LivingEntity entity) {
        entity.getPersistentData().remove(SENTENCE_JUDGE);
        entity.getPersistentData().remove(SENTENCE_UNTIL);
    }

    public static boolean isManifestedWeapon(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stored owner UUID is what marks a judicial weapon as manifested.
        return data != null && data.copyTag().hasUUID(WEAPON_OWNER);
    }

    public static boolean isAuthorizedWeapon(ServerPlayer player, ItemStack stack, JudicialWeaponItem.Kind kind) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.copyTag().hasUUID(WEAPON_OWNER) || !data.copyTag().getUUID(WEAPON_OWNER).equals(player.getUUID())
                || !isJudge(player)) {
            return false;
        }
        // A gavel needs only ownership and the judge skill; the sword also needs a standing
        // sentence by this judge among tracked entities.
        return kind != JudicialWeaponItem.Kind.EXECUTIONERS_SWORD || SENTENCED.values().stream()
                .anyMatch(sentenced -> isMatchingSentence(player, sentenced));
    }

    /**
     * Manifests a judicial weapon marked with its judge: the executioner's sword while one of their
     * death sentences stands, else a gavel.
     */
    public static void manifestWeapon(ServerPlayer judge) {
        // The same test as isAuthorizedWeapon picks the sword or the gavel.
        boolean sentence = SENTENCED.values().stream().anyMatch(sentenced -> isMatchingSentence(judge, sentenced));
        ItemStack weapon = new ItemStack(sentence ? ModItems.EXECUTIONERS_SWORD.get() : ModItems.GAVEL.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(WEAPON_OWNER, judge.getUUID());
        weapon.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // If the inventory can't take the stack, it is dropped at the player.
        if (!judge.getInventory().add(weapon)) {
            judge.drop(weapon, false);
        }
        judge.sendSystemMessage(Component.literal("[JUDGEMAN] Your " + (sentence ? "executioner's sword" : "gavel")
                + " manifests.").withStyle(ChatFormatting.GOLD));
    }

    /** Takes every manifested judicial weapon the player may not wield out of their inventory. */
    public static void reconcileWeapon(ServerPlayer player) {
        // Walks every slot the inventory reports.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof JudicialWeaponItem weapon && isManifestedWeapon(stack)
                    && !isAuthorizedWeapon(player, stack, weapon.kind())) {
                // The stack is deleted, not dropped.
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    private static void addRecord(LivingEntity judge, String key) {
        // Counters live under PlayerPersisted, then JeremisDeadlySentencing. Both compounds are
        // written back so newly created ones are stored, and a clash-winning defendant gets
        // counters too.
        CompoundTag persisted = judge.getPersistentData().getCompound(PLAYER_PERSISTED);
        CompoundTag record = persisted.getCompound(RECORD);
        record.putInt(key, record.getInt(key) + 1);
        persisted.put(RECORD, record);
        judge.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    private static int record(ServerPlayer player, String key) {
        // A missing counter reads as 0.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(RECORD).getInt(key);
    }

    public static int guiltyVerdicts(ServerPlayer player) {
        return record(player, "GuiltyVerdicts");
    }

    public static int deathPenaltyTrials(ServerPlayer player) {
        return record(player, "DeathPenaltyTrials");
    }

    public static int fulfilledExecutions(ServerPlayer player) {
        return record(player, "FulfilledExecutions");
    }

    public static int deadlyClashWins(ServerPlayer player) {
        return record(player, "DeadlyClashWins");
    }
}
