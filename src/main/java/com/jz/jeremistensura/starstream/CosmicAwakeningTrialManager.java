/*
 * Runs a three-phase cosmic awakening trial for one player, with all of its state in a compound
 * tag inside the player's persistent data. start snapshots the player's position, invulnerability
 * flag, EP and resource maxima, and tick then drives the phases: a 200-tick countdown, a
 * 12000-tick exposed phase and a 1200-tick protected phase. During the trial the player's maxima
 * are capped through attribute modifiers and they are held inside an arena; at the end, awakening
 * and race evolution run and the resources are refilled. Each tick loads a copy of the tag,
 * changes it and stores it back, and cancel clears the tag and undoes the trial's effects.
 * onConfirmedDeath ends a trial that is not yet protected and moves EP and Stories from the loser
 * to the killer.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.network.AwakeningNetwork;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static members and a private constructor, so it holds no state of its own; every call
 * works on the tag stored on the given player.
 */
public final class CosmicAwakeningTrialManager {
    private static final String ROOT = "JeremisCosmicAwakeningTrial";
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * Phase codes stored under "Phase"; tick cancels on any other value.
     */
    private static final int COUNTDOWN = 0, EXPOSED = 1, PROTECTED = 2;
    /**
     * Phase lengths in ticks: 200 is the 10-second countdown, 12000 the exposed phase and 1200 the
     * minute of protection.
     */
    private static final int COUNTDOWN_TICKS = 200, EXPOSED_TICKS = 12000, PROTECTED_TICKS = 1200;
    /**
     * Squared arena radius, 100 * 100, so the distance check in enforceArena needs no square root.
     */
    private static final double RADIUS_SQUARED = 10_000.0;
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path); }
    /**
     * The four modifier ids let the trial find, replace and remove only its own caps on each
     * attribute.
     */
    private static final ResourceLocation HP = id("trial_max_hp");
    private static final ResourceLocation SHP = id("trial_max_shp");
    private static final ResourceLocation MP = id("trial_max_mp");
    private static final ResourceLocation AURA = id("trial_max_aura");

    private CosmicAwakeningTrialManager() {}
    /**
     * Type id 10 is the NBT compound type. Returning a copy means changes only persist through
     * store.
     */
    private static CompoundTag load(ServerPlayer player) { CompoundTag root = player.getPersistentData().getCompound(PLAYER_PERSISTED); return root.contains(ROOT, 10) ? root.getCompound(ROOT).copy() : new CompoundTag(); }
    /**
     * getCompound may return a detached empty tag when the key is absent, so the root is put back
     * explicitly. Storing an empty tag removes the trial entirely, which is how cancel ends it.
     */
    private static void store(ServerPlayer player, CompoundTag trial) { var data = player.getPersistentData(); var root = data.getCompound(PLAYER_PERSISTED); if (trial.isEmpty()) root.remove(ROOT); else root.put(ROOT, trial.copy()); data.put(PLAYER_PERSISTED, root); }
    public static boolean active(ServerPlayer player) { return player != null && !load(player).isEmpty(); }
    /**
     * A missing key reads as 0.0, so any non-positive or non-finite value is reported as NaN.
     */
    public static double initialBaseEp(ServerPlayer player) { CompoundTag data = load(player); double value = data.getDouble("StartingBaseMaxEP"); return Double.isFinite(value) && value > 0.0 ? value : Double.NaN; }
    /**
     * Type id 6 is the NBT double type. The explicit presence check is needed because 0.0 is a
     * valid stored current EP.
     */
    public static double initialCurrentEp(ServerPlayer player) { CompoundTag data = load(player); if (!data.contains("StartingCurrentEP", 6)) return Double.NaN; double value = data.getDouble("StartingCurrentEP"); return Double.isFinite(value) && value >= 0.0 ? value : Double.NaN; }
    public static boolean protectedFromDamage(ServerPlayer player) { if (player == null) return false; CompoundTag data = load(player); return !data.isEmpty() && data.getInt("Phase") == PROTECTED; }
    /**
     * Invulnerability is rewritten only if the trial turned it on, and then it goes back to the
     * value seen at start. Callers inside tick return right after this, because storing the stale
     * tag would revive the trial.
     */
    public static void cancel(ServerPlayer player) { if (player == null) return; CompoundTag data = load(player); if (data.isEmpty()) return; restoreModifiers(player); AwakeningNetwork.sendAura(player, 0, 0); if (data.getBoolean("ProtectedSetByTrial")) player.setInvulnerable(data.getBoolean("WasInvulnerable")); player.removeEffect(MobEffects.GLOWING); store(player, new CompoundTag()); }

    /**
     * Returns false without writing anything when any precondition fails, including the EP
     * validation below, because store is reached only after every check passes.
     */
    public static boolean start(ServerPlayer player, CosmicAwakeningManager.Alignment alignment) {
        if (player == null || alignment == null || alignment == CosmicAwakeningManager.Alignment.NONE || active(player) || CosmicAwakeningManager.isAwakened(player) || !player.isAlive()) return false;
        CompoundTag data = new CompoundTag();
        data.putString("Alignment", alignment.name()); data.putInt("Phase", COUNTDOWN); data.putInt("Ticks", 0);
        data.putString("Dimension", player.level().dimension().location().toString()); data.putDouble("X", player.getX()); data.putDouble("Y", player.getY()); data.putDouble("Z", player.getZ());
        data.putBoolean("WasInvulnerable", player.isInvulnerable()); data.putBoolean("ProtectedSetByTrial", false);
        double startingBaseEp = EnergyHelper.getBaseMaxEP(player);
        double startingCurrentEp = TensuraStorages.getExistenceFrom(player).getEP();
        // The EP snapshot must be usable, since onConfirmedDeath and the payout math rely on a
        // positive starting base maximum.
        if (!Double.isFinite(startingBaseEp) || startingBaseEp <= 0.0 || !Double.isFinite(startingCurrentEp) || startingCurrentEp < 0.0) return false;
        data.putDouble("StartingBaseMaxEP", startingBaseEp);
        data.putDouble("StartingCurrentEP", startingCurrentEp);
        // These maxima become the fixed reference for setSnapshotCap, so gains made during the
        // trial cannot lift the caps.
        data.putDouble("StartingMaxHP", Math.max(0.0, player.getMaxHealth()));
        data.putDouble("StartingMaxSHP", Math.max(0.0, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        data.putDouble("StartingMaxMP", Math.max(0.0, EnergyHelper.getMaxMagicule(player)));
        data.putDouble("StartingMaxAura", Math.max(0.0, EnergyHelper.getMaxAura(player)));
        store(player, data); broadcast(player.getServer(), player.getGameProfile().getName() + " has started his transformation into a " + alignment.display()); broadcast(player.getServer(), "Defeat " + player.getGameProfile().getName() + " to become closer to your own awakening"); return true;
    }
    private static void broadcast(MinecraftServer server, String message) { if (server != null) server.getPlayerList().broadcastSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE), false); }

    /**
     * Ticks is incremented before use, so the first tick of every phase sees ticks == 1. Any phase
     * change resets Ticks to 0 and is saved by the store at the end.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || !player.isAlive()) return; CompoundTag data = load(player); if (data.isEmpty()) return;
        int phase = data.getInt("Phase"), ticks = Math.max(0, data.getInt("Ticks")) + 1; data.putInt("Ticks", ticks);
        // The awakening aura is shown around the player for the rest of the phase, refreshed once a second.
        if (ticks % 20 == 1) AwakeningNetwork.sendAura(player, "DEMON_KING".equals(data.getString("Alignment")) ? 0x8B0000 : 0xFFD700, (phase == COUNTDOWN ? COUNTDOWN_TICKS : phase == EXPOSED ? EXPOSED_TICKS : PROTECTED_TICKS) - ticks + 1);
        if (phase == COUNTDOWN) {
            enforceResourceLimit(player, CosmicTrialTiming.resourceFraction(ticks), data);
            // Fires at ticks 20, 40, ... 200, showing 9 down to 0; for example, tick 60 gives 10 -
            // 3 = 7.
            if (ticks % 20 == 0) player.displayClientMessage(Component.literal("Cosmic awakening begins in " + Math.max(0, 10 - ticks / 20) + "s").withStyle(ChatFormatting.RED), true);
            // The transition is saved by the store at the end of the method.
            if (ticks >= COUNTDOWN_TICKS) { data.putInt("Phase", EXPOSED); data.putInt("Ticks", 0); }
        } else if (phase == EXPOSED) {
            enforceResourceLimit(player, 0.1, data); enforceArena(player, data);
            // The remaining time rounds up: tick 1 gives (12000 - 1 + 19) / 20 = 600 and tick 20
            // gives 599. The 45-tick glow is renewed every 20 ticks, so it never lapses.
            if (ticks == 1 || ticks % 20 == 0) { player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 45, 0, false, false, true)); player.displayClientMessage(Component.literal("Awakening trial: " + Math.max(0, (EXPOSED_TICKS - ticks + 19) / 20) + "s remaining").withStyle(ChatFormatting.RED), true); }
            if (CosmicTrialTiming.locationUpdate(ticks)) broadcast(player.getServer(), player.getGameProfile().getName() + " is currently at " + player.blockPosition().getX() + "|" + player.blockPosition().getY() + "|" + player.blockPosition().getZ() + ". Stop him before it's too late");
            if (CosmicTrialTiming.skillCooldownWave(ticks)) applyFiveSkillCooldowns(player);
            if (CosmicTrialTiming.exposedFinished(ticks)) {
                CosmicAwakeningManager.Alignment alignment = parseAlignment(data.getString("Alignment"));
                // The trial's own 10% caps come off first, so the EP requirement reads the player's real maximum.
                restoreModifiers(player);
                // Every failure path cancels and returns before the final store, so the cleared
                // tag stays cleared.
                if (!CosmicAwakeningManager.trialRequirementsStillMet(player, alignment)) { cancel(player); player.sendSystemMessage(Component.literal("Your awakening trial ended: its conditions are no longer met.").withStyle(ChatFormatting.RED)); return; }
                // A result of 0 from finishTrialAwakening is treated as failure and ends the trial
                // with no protection.
                if (CosmicAwakeningManager.finishTrialAwakening(player, alignment) == 0) { cancel(player); return; }
                // Setting ProtectedSetByTrial makes cancel restore the invulnerability flag
                // recorded at start.
                data.putInt("Phase", PROTECTED); data.putInt("Ticks", 0); data.putBoolean("ProtectedSetByTrial", true); player.setInvulnerable(true);
                var resources = TensuraStorages.getExistenceFrom(player);
                // Snapshots are taken after awakening and with the caps removed; the protected
                // phase never lets the current values fall below them.
                data.putFloat("ProtectedHP", player.getHealth()); data.putDouble("ProtectedSHP", resources.getSpiritualHealth()); data.putDouble("ProtectedMP", resources.getMagicule()); data.putDouble("ProtectedAura", resources.getAura());
                player.removeEffect(MobEffects.GLOWING); player.sendSystemMessage(Component.literal("The Star Stream recognizes you. You are invulnerable for one minute; your final race evolution follows.").withStyle(ChatFormatting.GOLD));
            }
        } else if (phase == PROTECTED) {
            // Invulnerability is reasserted every tick, in case anything else clears it.
            player.setInvulnerable(true); enforceResourceLimit(player, 0.1, data);
            var resources = TensuraStorages.getExistenceFrom(player);
            // Each floor is clamped to the current maximum, so restoring never pushes a value past
            // its cap; values are only raised here, while enforceResourceLimit only lowers them.
            float expectedHealth = Math.min(player.getMaxHealth(), data.getFloat("ProtectedHP"));
            if (player.getHealth() < expectedHealth) player.setHealth(expectedHealth);
            double expectedShp = Math.min(player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH), data.getDouble("ProtectedSHP"));
            double expectedMp = Math.min(EnergyHelper.getMaxMagicule(player), data.getDouble("ProtectedMP"));
            double expectedAura = Math.min(EnergyHelper.getMaxAura(player), data.getDouble("ProtectedAura"));
            boolean changed = false;
            if (resources.getSpiritualHealth() < expectedShp) { resources.setSpiritualHealth(expectedShp); changed = true; }
            if (resources.getMagicule() < expectedMp) { resources.setMagicule(expectedMp); changed = true; }
            if (resources.getAura() < expectedAura) { resources.setAura(expectedAura); changed = true; }
            if (changed) resources.markDirty();
            if (ticks % 20 == 0) player.displayClientMessage(Component.literal("Cosmic protection: " + Math.max(0, (PROTECTED_TICKS - ticks + 19) / 20) + "s").withStyle(ChatFormatting.GOLD), true);
            if (CosmicTrialTiming.protectionFinished(ticks)) {
                // cancel runs first so the caps and the invulnerability flag are gone before race
                // evolution, and refill runs after it so the resources fill the new maxima. The
                // return skips store, which would otherwise write the cleared trial back.
                CosmicAwakeningManager.Alignment alignment = parseAlignment(data.getString("Alignment")); cancel(player); CosmicAwakeningManager.evolveRaceAfterTrial(player, alignment); refill(player); player.sendSystemMessage(Component.literal("Your cosmic transformation is complete.").withStyle(ChatFormatting.GOLD));
                return;
            }
        } else { cancel(player); return; }
        store(player, data);
    }

    /**
     * An empty or unknown name makes valueOf throw, which maps to NONE.
     */
    private static CosmicAwakeningManager.Alignment parseAlignment(String value) { try { return CosmicAwakeningManager.Alignment.valueOf(value); } catch (IllegalArgumentException ignored) { return CosmicAwakeningManager.Alignment.NONE; } }
    /**
     * Does nothing if the stored dimension id cannot be parsed or that level is not loaded.
     */
    private static void enforceArena(ServerPlayer player, CompoundTag data) {
        ResourceLocation dimensionId = ResourceLocation.tryParse(data.getString("Dimension")); if (dimensionId == null || player.getServer() == null) return;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimensionId); ServerLevel level = player.getServer().getLevel(key); if (level == null) return;
        Vec3 anchor = new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
        // Being in another dimension or farther than 100 blocks, for example 120 blocks (14400 >
        // 10000), teleports the player back to the start point. Clearing velocity and fall
        // distance keeps momentum and fall damage from carrying over.
        if (!player.level().dimension().equals(key) || player.position().distanceToSqr(anchor) > RADIUS_SQUARED) { player.teleportTo(level, anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot()); player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0.0F; player.displayClientMessage(Component.literal("You cannot escape the 100-block awakening boundary.").withStyle(ChatFormatting.RED), true); }
    }
    /**
     * Only finite mastery of at least 1.0 qualifies. The list is shuffled with a seed drawn from
     * the player's random source, and up to five skills are affected.
     */
    private static void applyFiveSkillCooldowns(ServerPlayer player) {
        List<ManasSkillInstance> eligible = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (skill != null && skill.getSkillId() != null && Double.isFinite(skill.getMastery()) && skill.getMastery() >= 1.0) {
                eligible.add(skill);
            }
        }
        if (eligible.isEmpty()) {
            player.sendSystemMessage(Component.literal("Your awakening cannot seal any unlocked Skills yet.").withStyle(ChatFormatting.RED));
            return;
        }
        Collections.shuffle(eligible, new Random(player.getRandom().nextLong()));
        int sealed = Math.min(5, eligible.size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sealed; i++) {
            ManasSkillInstance skill = eligible.get(i);
            names.add(skill.getDisplayName().getString());
            // At least mode 0 is handled even when getModes reports 0. A cooldown is only raised
            // to 60, never shortened.
            for (int mode = 0; mode < Math.max(1, skill.getModes()); mode++) {
                if (skill.getCoolDown(mode) < 60) {
                    skill.setCoolDown(60, mode);
                }
            }
        }
        SkillAPI.getSkillsFrom(player).markDirty();
        player.sendSystemMessage(Component.literal(sealed + " unlocked Skills sealed for 60 seconds: " + String.join(", ", names)).withStyle(ChatFormatting.RED));
    }
    /**
     * The fraction is clamped to [0.1, 1] and becomes a total multiplier of 1 + amount; for
     * example, 0.1 gives amount -0.9. An unchanged modifier is left alone, and a fraction of 1
     * just removes it.
     */
    private static void setCap(AttributeInstance attr, ResourceLocation id, double fraction) {
        if (attr == null) return; double amount = -(1.0 - Math.max(0.1, Math.min(1.0, fraction))); AttributeModifier old = attr.getModifier(id); if (old != null && Math.abs(old.amount() - amount) < 1.0E-8) return; if (old != null) attr.removeModifier(id); if (amount < 0.0) attr.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    /**
     * Caps relative to the snapshot taken at start instead of the live value. For example, with
     * snapshot 100, fraction 0.1 and an uncapped value grown to 200, cappedTotal is 10 and
     * safeFraction = min(0.1, 10/200) = 0.05, so the maximum stays at 10. With an uncapped value
     * of 50, the fraction stays 0.1 and the maximum is 5. A missing snapshot reads as 0 and falls
     * back to setCap.
     */
    private static void setSnapshotCap(AttributeInstance attribute, ResourceLocation id, double fraction, double snapshot) {
        if (attribute == null) return;
        if (!Double.isFinite(snapshot) || snapshot <= 0.0) { setCap(attribute, id, fraction); return; }
        AttributeModifier oldModifier = attribute.getModifier(id);
        double oldMultiplier = oldModifier == null ? 1.0 : 1.0 + oldModifier.amount();
        // Dividing by the trial's own multiplier recovers the value without it; if that multiplier
        // is near zero, the base value is used instead.
        double unmodifiedValue = oldMultiplier > 1.0e-8 ? attribute.getValue() / oldMultiplier : attribute.getBaseValue();
        double cappedTotal = Math.max(0.0, snapshot * fraction);
        double safeFraction = unmodifiedValue > 0.0 ? Math.min(fraction, cappedTotal / unmodifiedValue) : fraction;
        setAbsoluteCap(attribute, id, safeFraction);
    }
    /**
     * Unlike setCap, the floor is 1e-6 rather than 0.1, so snapshot-derived fractions such as 0.05
     * survive.
     */
    private static void setAbsoluteCap(AttributeInstance attribute, ResourceLocation id, double fraction) {
        if (attribute == null) return; double target = Math.max(1.0e-6, Math.min(1.0, fraction)); double amount = target - 1.0;
        AttributeModifier old = attribute.getModifier(id); if (old != null && Math.abs(old.amount() - amount) < 1.0e-8) return;
        if (old != null) attribute.removeModifier(id); if (amount < 0.0) attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    /**
     * The maxima are capped first and the current values are then lowered to the new maxima.
     * markDirty is called only when a stored value actually changed.
     */
    private static void enforceResourceLimit(ServerPlayer player, double fraction, CompoundTag data) {
        setSnapshotCap(player.getAttribute(Attributes.MAX_HEALTH), HP, fraction, data.getDouble("StartingMaxHP"));
        setSnapshotCap(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), SHP, fraction, data.getDouble("StartingMaxSHP"));
        setSnapshotCap(player.getAttribute(TensuraAttributes.MAX_MAGICULE), MP, fraction, data.getDouble("StartingMaxMP"));
        setSnapshotCap(player.getAttribute(TensuraAttributes.MAX_AURA), AURA, fraction, data.getDouble("StartingMaxAura"));
        IExistence resources = TensuraStorages.getExistenceFrom(player);
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        double shp = Math.max(0.0, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        boolean changed = false;
        if (resources.getSpiritualHealth() > shp) { resources.setSpiritualHealth(shp); changed = true; }
        double mana = Math.max(0.0, EnergyHelper.getMaxMagicule(player));
        if (resources.getMagicule() > mana) { resources.setMagicule(mana); changed = true; }
        double aura = Math.max(0.0, EnergyHelper.getMaxAura(player));
        if (resources.getAura() > aura) { resources.setAura(aura); changed = true; }
        if (changed) resources.markDirty();
    }
    /**
     * Each removal checks for the modifier first, so calling this with no caps present does
     * nothing.
     */
    private static void restoreModifiers(ServerPlayer player) { remove(player.getAttribute(Attributes.MAX_HEALTH), HP); remove(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), SHP); remove(player.getAttribute(TensuraAttributes.MAX_MAGICULE), MP); remove(player.getAttribute(TensuraAttributes.MAX_AURA), AURA); }
    private static void remove(AttributeInstance attr, ResourceLocation id) { if (attr != null && attr.getModifier(id) != null) attr.removeModifier(id); }
    private static void refill(ServerPlayer player) { player.setHealth(player.getMaxHealth()); IExistence resources = TensuraStorages.getExistenceFrom(player); resources.setSpiritualHealth(Math.max(0.0, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH))); resources.setMagicule(Math.max(0.0, EnergyHelper.getMaxMagicule(player))); resources.setAura(Math.max(0.0, EnergyHelper.getMaxAura(player))); resources.markDirty(); }
    public static void onConfirmedDeath(ServerPlayer loser, ServerPlayer killer) {
        if (loser == null) return;
        CompoundTag data = load(loser);
        if (data.isEmpty()) return;
        // A player in the protected phase keeps the trial and loses nothing.
        if (data.getInt("Phase") == PROTECTED) return;

        // Read before cancel, because cancel erases the tag.
        double initialBaseEp = data.getDouble("StartingBaseMaxEP");
        cancel(loser);
        CosmicAwakeningManager.resetTrialKillProgress(loser);

        double loserEp = Math.max(0.0, EnergyHelper.getBaseMaxEP(loser));
        // Only EP up to the starting maximum counts. With a start of 1000 and a current value of
        // 1200, the eligible amount is 1000 and 200 moves, leaving the loser at 1000.
        double transferred = CosmicEpPayoutMath.deathTransfer(loserEp, initialBaseEp);
        // A null killer or a self-kill still costs the loser EP, but nothing is granted and no
        // Stories move.
        boolean realKill = killer != null && killer != loser;
        if (Double.isFinite(transferred) && transferred > 0.0) {
            double killerEp = realKill ? EnergyHelper.getBaseMaxEP(killer) : 0.0;
            // For a real kill, the whole transfer is skipped if the killer's EP is not finite or
            // the sum would overflow.
            if (!realKill || (Double.isFinite(killerEp) && Double.isFinite(killerEp + transferred))) {
                IExistence loserResources = TensuraStorages.getExistenceFrom(loser);
                double loserCurrentEp = Math.max(0.0, loserResources.getEP());
                EnergyHelper.setBaseMaxEP(loser, loserEp - transferred);
                // The loser's current EP drops by 20%, separately from the 20% cut to the base
                // maximum.
                if (Double.isFinite(loserCurrentEp)) loserResources.setEP(loserCurrentEp * 0.8);
                loserResources.markDirty();

                if (realKill) {
                    IExistence killerResources = TensuraStorages.getExistenceFrom(killer);
                    double killerCurrentEp = Math.max(0.0, killerResources.getEP());
                    EnergyHelper.increaseMaxEP(killer, transferred);
                    if (Double.isFinite(killerCurrentEp + transferred)) killerResources.setEP(killerCurrentEp + transferred);
                    killerResources.markDirty();
                }
            }
        }

        if (!realKill) {
            broadcast(loser.getServer(), loser.getGameProfile().getName() + " failed their awakening trial and lost 20% maximum EP.");
            return;
        }

        int storiesTransferred = transferFourStories(loser, killer);
        broadcast(loser.getServer(), killer.getGameProfile().getName() + " defeated " + loser.getGameProfile().getName() + " during cosmic awakening, claiming 20% EP and " + storiesTransferred + " complete Stories.");
    }
    /**
     * Stories are ranked by grade power with MYTHICAL counted as 1000 and unregistered ids as -1,
     * highest first and ties broken by id text. At most four move, and stories the killer already
     * has or that are not registered are skipped. If the killer cannot take a story after the
     * loser's copy is revoked, the loser's copy is completed again, so the story is not lost. The
     * return value counts only stories the killer actually received.
     */
    private static int transferFourStories(ServerPlayer loser, ServerPlayer killer) {
        PlayerStoryData loserStories = PlayerStoryData.get(loser);
        PlayerStoryData killerStories = PlayerStoryData.get(killer);
        List<ResourceLocation> eligible = new ArrayList<>(loserStories.completedStories());
        eligible.sort(Comparator.comparingInt((ResourceLocation storyId) -> StoryRegistry.get(storyId).map(StoryDefinition::grade)
                        .map(grade -> grade == StoryGrade.MYTHICAL ? 1000 : grade.power()).orElse(-1))
                .reversed().thenComparing(ResourceLocation::toString));
        int transferred = 0;
        for (ResourceLocation storyId : eligible) {
            if (transferred >= 4) break;
            if (killerStories.isCompleted(storyId) || StoryRegistry.get(storyId).isEmpty()) continue;
            if (!loserStories.revoke(storyId)) continue;
            if (killerStories.complete(storyId, killer.level().getGameTime())) transferred++;
            else loserStories.complete(storyId, loser.level().getGameTime());
        }
        loserStories.save(); killerStories.save();
        return transferred;
    }
}
