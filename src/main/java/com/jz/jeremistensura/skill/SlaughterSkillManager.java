/*
 * Turns player-versus-player kills into lasting growth, combat multipliers and timed abilities for
 * a lesser skill and an ultimate skill; the boolean `ultimate` picks which tier's rules apply.
 * State lives in three places: a compound of kill counters under the killer's persistent data, the
 * owning skill instance's tag (which holds ability windows as absolute game-tick deadlines), and
 * the victim's persistent data (which holds a damage ledger and debuffs such as necrosis,
 * condemnation and aura suppression). The flow runs like this: recordCombatDamage fills the
 * victim's ledger, and onActualPlayerKill checks it, bumps the counters, grants mastery and may
 * harvest a skill. tickOwner re-derives attribute modifiers from those counters every fifth tick,
 * and the two damage hooks scale hits by the kill-count gap. The use, hold and release entry
 * points open windows that the hooks and ticks later read.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.entity.magic.field.haki.HakiField;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Has no instance state; every mutable value lives in NBT on players, skill instances or victims,
 * so every method is static and takes the entity or instance it works on.
 */
public final class SlaughterSkillManager {
    private SlaughterSkillManager() {}

    /**
     * Resolved through the skill registry at call time; if nothing is registered under this id the
     * lookup yields null, and then concealed-kill credit and evolution can never be granted.
     */
    public static final ResourceLocation MURDERER_ID = ResourceLocation.fromNamespaceAndPath("tensura", "murderer");

    /**
     * Name of the killer-side compound that holds every kill counter below; copyPersistent carries
     * only this compound to a respawned clone.
     */
    private static final String DATA = "JeremisSlaughterData";
    private static final String GLOBAL_KILLS = "GlobalPvpKills";
    private static final String SKILL_KILLS = "SkillPvpKills";
    private static final String UNIQUE_KILLS = "UniqueVictims";
    private static final String GROWTH_SCORE = "GrowthScore";
    private static final String KILLS_BY_PLAYER = "KillsByPlayer";
    private static final String LAST_KILL_TICK = "LastKillTick";
    private static final String LAST_SPOILS_TICK = "LastSpoilsTick";
    private static final String HIGHER_EP_KILLS = "HigherEpKills";
    private static final String CONCEALED_KILL = "ConcealedKill";
    private static final String OBTAINED_SPOIL = "ObtainedSpoil";
    private static final String MARKED_PREY_KILLS = "MarkedPreyKills";

    /**
     * Victim-side ledger, reset after 900 idle ticks, that maps each attacker's UUID string to the
     * damage dealt; the kill handler reads it to decide whether a kill counts.
     */
    private static final String DAMAGE_LEDGER = "JeremisSlaughterDamageLedger";
    private static final String DAMAGE_TOTAL = "Total";
    private static final String DAMAGE_PLAYERS = "Players";
    private static final String DAMAGE_TICK = "Tick";

    /**
     * Lesser-tier keys in the skill instance tag; each "Until" key holds the absolute game tick at
     * which its window closes, and a missing key reads as 0, so the window counts as closed.
     */
    private static final String TAG_MARK_TARGET = "SlaughterMarkTarget";
    private static final String TAG_MARK_UNTIL = "SlaughterMarkUntil";
    private static final String TAG_BLOOD_RUSH_UNTIL = "SlaughterBloodRushUntil";
    private static final String TAG_HAKI_ACTIVE_UNTIL = "SlaughterHakiUntil";
    private static final String MANSLAUGHTER_HAKI_FIELD_ID = "JeremisManslaughterHakiFieldId";

    /**
     * Ultimate-tier keys in the skill instance tag, following the same deadline convention; the
     * target keys hold UUIDs, which are compared through uuidEquals.
     */
    private static final String TAG_CONCEAL = "SandalphonConcealment";
    private static final String TAG_CONCEAL_TRIPLE_UNTIL = "SandalphonConcealmentTripleUntil";
    private static final String TAG_ERASER_UNTIL = "SandalphonEraserUntil";
    private static final String TAG_KILLING_INTENT_UNTIL = "SandalphonKillingIntentUntil";
    private static final String SANDALPHON_HAKI_FIELD_ID = "JeremisSandalphonKillingIntentFieldId";
    private static final String TAG_DEATH_MARK_TARGET = "SandalphonDeathMarkTarget";
    private static final String TAG_DEATH_MARK_UNTIL = "SandalphonDeathMarkUntil";
    private static final String TAG_SURE_HIT_TARGET = "SandalphonSureHitTarget";
    private static final String TAG_SURE_HIT_UNTIL = "SandalphonSureHitUntil";
    private static final String TAG_BLOOD_ERASURE_TARGET = "SandalphonBloodErasureTarget";
    private static final String TAG_BLOOD_ERASURE_UNTIL = "SandalphonBloodErasureUntil";
    private static final String TAG_EXECUTION_STACKS = "SandalphonExecutionStacks";
    private static final String TAG_LAST_NAME_TARGET = "SandalphonLastNameTarget";
    private static final String TAG_LAST_NAME_UNTIL = "SandalphonLastNameUntil";
    private static final String TAG_SLAUGHTER_STACKS = "SandalphonSlaughterStacks";
    private static final String TAG_FINAL_USED = "SandalphonFinalUsed";
    private static final String TAG_HARVEST_DAMAGE_UNTIL = "SandalphonHarvestDamageUntil";

    /**
     * Keys written onto the victim rather than the caster, so their effects follow the victim no
     * matter what skills the victim owns; the owner keys record which caster applied them.
     */
    private static final String VICTIM_NECROSIS_UNTIL = "JeremisSandalphonNecrosisUntil";
    private static final String VICTIM_NECROSIS_OWNER = "JeremisSandalphonNecrosisOwner";
    private static final String VICTIM_CONDEMNED_UNTIL = "JeremisSandalphonCondemnedUntil";
    private static final String VICTIM_CONDEMNED_OWNER = "JeremisSandalphonCondemnedOwner";
    private static final String VICTIM_AURA_SUPPRESS_UNTIL = "JeremisSlaughterAuraSuppressUntil";
    private static final String VICTIM_AURA_SUPPRESS = "JeremisSlaughterAuraSuppress";
    private static final String SOUNDLESS = "JeremisSandalphonSoundless";

    /**
     * Fixed modifier ids, so each reapplication replaces the earlier modifier instead of stacking
     * a new one.
     */
    private static final ResourceLocation MOVE = id("slaughter_move");
    private static final ResourceLocation ATTACK_SPEED = id("slaughter_attack_speed");
    private static final ResourceLocation KNOCKBACK = id("slaughter_knockback");
    private static final ResourceLocation MAX_AURA = id("slaughter_max_aura");
    private static final ResourceLocation MAX_SHP = id("slaughter_max_shp");
    private static final ResourceLocation AURA_REGEN = id("slaughter_aura_regen");
    private static final ResourceLocation MAX_MP = id("slaughter_max_mp");
    private static final ResourceLocation VICTIM_AURA_REGEN = id("slaughter_victim_aura_regen");
    private static final ResourceLocation NECROSIS_MP_REGEN = id("sandalphon_necrosis_mp_regen");
    private static final ResourceLocation NECROSIS_AURA_REGEN = id("sandalphon_necrosis_aura_regen");
    private static final ResourceLocation NECROSIS_SHP_REGEN = id("sandalphon_necrosis_shp_regen");

    /**
     * Set only while the final assassination deals its own damage, so that if that hurt call
     * reaches modifyOutgoingDamage the amount passes through unscaled and the on-hit effects do
     * not fire again.
     */
    private static final ThreadLocal<Boolean> INTERNAL_FINISHER = ThreadLocal.withInitial(() -> false);

    // Skill ids always counted as good-aligned; other ids are matched by path keywords.
    private static final Set<ResourceLocation> DEFAULT_GOOD_ALIGNED = Set.of(
            id("divine_blessing"),
            id("od_laguna_lord_of_divine_protection"),
            id("judgement"),
            id("deadly_sentencing"),
            id("judgement_lord_of_divine_law"),
            id("last_judgement_lord_of_consequence"),
            id("heros_vessel"),
            id("heros_divinity"));

    /**
     * Builds an id in this mod's namespace; it is used both for modifier ids and for the
     * good-aligned skill set.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }

    /**
     * Creates the counters compound on first access and puts it into persistent data before
     * returning it, so writes through the returned tag land in the player's saved data.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(DATA, Tag.TAG_COMPOUND)) root.put(DATA, new CompoundTag());
        return root.getCompound(DATA);
    }

    /**
     * Same get-or-create pattern for a child compound, used for the per-victim maps of kill counts
     * and tick stamps.
     */
    private static CompoundTag nested(CompoundTag parent, String key) {
        if (!parent.contains(key, Tag.TAG_COMPOUND)) parent.put(key, new CompoundTag());
        return parent.getCompound(key);
    }

    /**
     * Read-only accessors; a missing key reads as 0, 0.0 or false, so a player who has never
     * killed has all counters at zero.
     */
    public static int globalKills(ServerPlayer player) { return data(player).getInt(GLOBAL_KILLS); }
    public static int skillKills(ServerPlayer player) { return data(player).getInt(SKILL_KILLS); }
    public static int uniqueKills(ServerPlayer player) { return data(player).getInt(UNIQUE_KILLS); }
    public static double growthScore(ServerPlayer player) { return data(player).getDouble(GROWTH_SCORE); }
    public static int higherEpKills(ServerPlayer player) { return data(player).getInt(HIGHER_EP_KILLS); }
    public static boolean hasConcealedKill(ServerPlayer player) { return data(player).getBoolean(CONCEALED_KILL); }
    public static boolean hasObtainedSpoil(ServerPlayer player) { return data(player).getBoolean(OBTAINED_SPOIL); }
    public static int markedPreyKills(ServerPlayer player) { return data(player).getInt(MARKED_PREY_KILLS); }

    /** Records player-vs-player damage on the victim; the ledger resets after 900 ticks without hits. */
    public static void recordCombatDamage(ServerPlayer attacker, ServerPlayer victim, float amount) {
        // Self-damage, non-positive amounts and null players are ignored. The ledger lives on the
        // victim and sums both a per-attacker total and an overall total.
        if (attacker == null || victim == null || attacker == victim || amount <= 0F) return;
        CompoundTag root = victim.getPersistentData();
        CompoundTag ledger = root.contains(DAMAGE_LEDGER, Tag.TAG_COMPOUND)
                ? root.getCompound(DAMAGE_LEDGER)
                : new CompoundTag();
        long now = victim.level().getGameTime();
        // A gap of more than 900 ticks since the last recorded hit discards the whole ledger
        // first; for example, hits at tick 1000 and tick 1950 are 950 apart, so the second hit
        // starts a fresh ledger holding only its own damage.
        if (now - ledger.getLong(DAMAGE_TICK) > 900L) ledger = new CompoundTag();
        CompoundTag players = ledger.contains(DAMAGE_PLAYERS, Tag.TAG_COMPOUND)
                ? ledger.getCompound(DAMAGE_PLAYERS)
                : new CompoundTag();
        String key = attacker.getUUID().toString();
        players.putDouble(key, players.getDouble(key) + amount);
        ledger.put(DAMAGE_PLAYERS, players);
        ledger.putDouble(DAMAGE_TOTAL, ledger.getDouble(DAMAGE_TOTAL) + amount);
        ledger.putLong(DAMAGE_TICK, now);
        root.put(DAMAGE_LEDGER, ledger);
    }

    /**
     * Decides whether a kill is credited. Self-kills never count, and direct kill credit always
     * does; otherwise the killer must have dealt at least half the recorded damage.
     */
    private static boolean legitimateKill(ServerPlayer killer, ServerPlayer victim, boolean directKillCredit) {
        if (killer == victim) return false;
        if (directKillCredit) return true;
        CompoundTag ledger = victim.getPersistentData().getCompound(DAMAGE_LEDGER);
        long now = victim.level().getGameTime();
        // A missing or stale ledger grants credit, because there is no evidence that anyone else
        // contributed.
        if (ledger.isEmpty() || now - ledger.getLong(DAMAGE_TICK) > 900L) return true;
        CompoundTag players = ledger.getCompound(DAMAGE_PLAYERS);
        double own = players.getDouble(killer.getUUID().toString());
        double total = ledger.getDouble(DAMAGE_TOTAL);
        // The 0.001 slack lets exact halves pass. With a total of 40, the killer needs own + 0.001
        // >= 20, so 20 passes and 19.9 fails; a near-zero total also passes.
        return total <= 0.001D || own + 0.001D >= total * 0.5D;
    }

    public static void onActualPlayerKill(ServerPlayer killer, ServerPlayer victim, boolean directKillCredit) {
        // Requires both players and a credited kill; failed checks return before any state
        // changes, including the ledger removal below.
        if (killer == null || victim == null || !legitimateKill(killer, victim, directKillCredit)) return;
        // Clears the victim's ledger so damage from this life cannot credit a later kill.
        victim.getPersistentData().remove(DAMAGE_LEDGER);
        CompoundTag killerData = data(killer);
        // The global count rises for every credited kill, even without either skill, because the
        // hierarchy compares this count on both sides.
        killerData.putInt(GLOBAL_KILLS, killerData.getInt(GLOBAL_KILLS) + 1);

        Optional<ManasSkillInstance> manslaughter = SkillAPI.getSkillsFrom(killer).getSkill(ModSkills.MANSLAUGHTER.get());
        Optional<ManasSkillInstance> sandalphon = SkillAPI.getSkillsFrom(killer).getSkill(ModSkills.SANDALPHON_LORD_OF_SLAUGHTER.get());
        // Everything below applies only to owners of at least one of the two skills.
        if (manslaughter.isEmpty() && sandalphon.isEmpty()) return;

        long now = killer.level().getGameTime();
        CompoundTag killsByPlayer = nested(killerData, KILLS_BY_PLAYER);
        CompoundTag lastKill = nested(killerData, LAST_KILL_TICK);
        String victimKey = victim.getUUID().toString();
        // The previous per-victim count decides whether this is a first kill of that player, which
        // drives unique kills and the larger growth step.
        int previous = killsByPlayer.getInt(victimKey);
        long previousTick = lastKill.getLong(victimKey);
        killsByPlayer.putInt(victimKey, previous + 1);
        lastKill.putLong(victimKey, now);
        killerData.put(KILLS_BY_PLAYER, killsByPlayer);
        killerData.put(LAST_KILL_TICK, lastKill);

        killerData.putInt(SKILL_KILLS, killerData.getInt(SKILL_KILLS) + 1);
        if (previous == 0) killerData.putInt(UNIQUE_KILLS, killerData.getInt(UNIQUE_KILLS) + 1);
        double growth = killerData.getDouble(GROWTH_SCORE);
        // A first kill adds 1.0 growth; a repeat adds 0.2 only if 2400 ticks have passed since the
        // last kill of that victim. Because the stamp is rewritten on every kill, kills at ticks
        // 0, 1000 and 3400 add 1.0, then 0, then 0.2.
        if (previous == 0) growth += 1.0D;
        else if (now - previousTick >= 2400L) growth += 0.2D; // once per two minutes per victim
        killerData.putDouble(GROWTH_SCORE, growth);

        // Counts kills of victims whose maximum EP exceeds the killer's; this count is one of the
        // evolution requirements.
        if (EnergyHelper.getMaxEP(victim) > EnergyHelper.getMaxEP(killer)) {
            killerData.putInt(HIGHER_EP_KILLS, killerData.getInt(HIGHER_EP_KILLS) + 1);
        }

        ManasSkill murderer = SkillAPI.getSkillRegistry().get(MURDERER_ID);
        boolean ownsMurderer = murderer != null && SkillAPI.getSkillsFrom(killer).getSkill(murderer).isPresent();
        // Sets a one-time flag that needs the registry skill owned and the killer invisible at the
        // moment of the kill; it is never cleared here.
        if (ownsMurderer && killer.isInvisible()) killerData.putBoolean(CONCEALED_KILL, true);
        // Only the lesser tier's own mark counts toward evolution progress, since isMarked is
        // called with ultimate false.
        if (manslaughter.isPresent() && isMarked(manslaughter.get(), victim, false, now)) {
            killerData.putInt(MARKED_PREY_KILLS, killerData.getInt(MARKED_PREY_KILLS) + 1);
            send(killer, "Marked Prey slain: " + killerData.getInt(MARKED_PREY_KILLS) + "/10 for Sandalphon evolution.", ChatFormatting.DARK_RED);
        }

        // Mastery goes to the ultimate instance when it is owned, otherwise to the lesser one;
        // only one instance gains per kill.
        ManasSkillInstance active = sandalphon.orElseGet(() -> manslaughter.orElse(null));
        if (active != null) {
            active.addMasteryPoint(killer);
            active.markDirty();
        }

        // The Blood Rush refund needs a strictly higher global count than the victim after this
        // kill's increment, and a window that is still open.
        if (manslaughter.isPresent() && globalKills(killer) > globalKills(victim)
                && manslaughter.get().getOrCreateTag().getLong(TAG_BLOOD_RUSH_UNTIL) >= now) {
            restoreBloodRushKill(killer, manslaughter.get());
        }
        if (sandalphon.isPresent()) {
            // A kill of the Last Name target while its window is open pays the bonus reward and
            // doubles the harvest rolls.
            boolean finalTarget = uuidEquals(sandalphon.get().getOrCreateTag(), TAG_LAST_NAME_TARGET, victim.getUUID())
                    && sandalphon.get().getOrCreateTag().getLong(TAG_LAST_NAME_UNTIL) >= now;
            if (finalTarget) rewardLastNameKill(killer, sandalphon.get(), victim);
            harvest(killer, victim, sandalphon.get(), true, finalTarget ? 2 : 1);
        } else {
            // Reached only when the ultimate is absent, and the earlier return guarantees the
            // lesser skill is present, so the get call here has a value.
            harvest(killer, victim, manslaughter.get(), false, 1);
        }
    }

    /**
     * Refunds 10% of max Aura and 5% of max spiritual health, or 10% when mastered; mastered
     * owners also heal 5% of max health. Each value is capped at its maximum.
     */
    private static void restoreBloodRushKill(ServerPlayer player, ManasSkillInstance instance) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean mastered = instance.isMastered(player);
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.10D));
        double maxShp = Math.max(0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        existence.setSpiritualHealth(Math.min(maxShp, existence.getSpiritualHealth() + maxShp * (mastered ? 0.10D : 0.05D)));
        if (mastered) player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + player.getMaxHealth() * 0.05F));
        existence.markDirty();
    }

    /**
     * Tries to copy or consume one skill from the victim. Rolls stop at the first success, and
     * `rolls` below 1 still yields one roll.
     */
    private static void harvest(ServerPlayer killer, ServerPlayer victim, ManasSkillInstance instance,
                                boolean ultimate, int rolls) {
        CompoundTag ownerData = data(killer);
        CompoundTag lastSpoils = nested(ownerData, LAST_SPOILS_TICK);
        String key = victim.getUUID().toString();
        long now = killer.level().getGameTime();
        // Harvesting a given victim is limited to once per 6000 ticks; the stamp is written before
        // rolling, so a kill whose rolls all miss still starts the cooldown.
        if (now - lastSpoils.getLong(key) < 6000L) return;
        lastSpoils.putLong(key, now);
        ownerData.put(LAST_SPOILS_TICK, lastSpoils);

        // The percent chance per roll is 5 for the mastered ultimate, 3 for the ultimate, 2 for
        // the mastered lesser tier and 1 for the lesser tier. With two rolls at 5%, at least one
        // hits about 9.75% of the time, before eligibility is checked.
        int chance = ultimate ? (instance.isMastered(killer) ? 5 : 3) : (instance.isMastered(killer) ? 2 : 1);
        boolean granted = false;
        for (int roll = 0; roll < Math.max(1, rolls); roll++) {
            if (killer.getRandom().nextInt(100) >= chance) continue;
            ManasSkill chosen = randomEligibleSpoil(killer, victim, ultimate);
            if (chosen == null) continue;
            ResourceLocation chosenId = chosen.getRegistryName();
            boolean alreadyOwned = SkillAPI.getSkillsFrom(killer).getSkill(chosen).isPresent();
            // Only the ultimate consumes, and only when sneaking or when the rolled skill is
            // already owned; the lesser tier's candidate list already excludes owned skills.
            boolean consume = ultimate && (killer.isShiftKeyDown() || alreadyOwned);
            if (consume) {
                consumeHarvest(killer, instance, chosenId);
                granted = true;
            } else {
                ManasSkillInstance copied = chosen.createDefaultInstance();
                // If learning is refused, `granted` stays false and the loop moves on to the next
                // roll.
                if (SkillAPI.getSkillsFrom(killer).learnSkill(copied,
                        Component.literal(ultimate ? "Harvest of the Slain" : "Spoils of Murder"))) {
                    ownerData.putBoolean(OBTAINED_SPOIL, true);
                    SkillFeedback.route(killer, Component.literal("[" + (ultimate ? "Sandalphon" : "Manslaughter")
                            + "] A fragment of your victim remains. Acquired: " + pretty(chosenId)).withStyle(ChatFormatting.GOLD));
                    granted = true;
                }
            }
            if (granted) return;
        }
    }

    /**
     * Collects the victim's learned skills that may be taken and returns one uniformly at random,
     * or null when none qualify.
     */
    private static ManasSkill randomEligibleSpoil(ServerPlayer killer, ServerPlayer victim, boolean allowConsumeOwned) {
        SkillStorage storage = SkillAPI.getSkillsFrom(victim);
        SkillStorage own = SkillAPI.getSkillsFrom(killer);
        List<ManasSkill> choices = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            ManasSkill skill = learned.getSkill();
            ResourceLocation id = learned.getSkillId();
            // Temporary skills, protected skills, unique, ultimate and intrinsic Tensura skill
            // types, and ids whose path holds any of the blocked keywords are skipped.
            if (skill == null || id == null || learned.isTemporarySkill()) continue;
            if (TheOldestDreamSkill.isProtectedSkill(id)) continue;
            if (skill instanceof Skill tensuraSkill) {
                Skill.SkillType type = tensuraSkill.getType();
                if (type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE || type == Skill.SkillType.INTRINSIC) continue;
            }
            String path = id.getPath().toLowerCase(Locale.ROOT);
            if (path.contains("stigma") || path.contains("administrator") || path.contains("admin_")
                    || path.contains("race_intrinsic") || path.contains("one_for_all")) continue;
            // When consuming is not allowed, skills the killer already owns are excluded so a copy
            // is never a duplicate.
            if (!allowConsumeOwned && own.getSkill(skill).isPresent()) continue;
            choices.add(skill);
        }
        return choices.isEmpty() ? null : choices.get(killer.getRandom().nextInt(choices.size()));
    }

    /**
     * Restores 10% of max magicule and 20% of max Aura, each capped, and opens a 1200-tick window
     * that modifyOutgoingDamage reads as a ×1.10 damage bonus.
     */
    private static void consumeHarvest(ServerPlayer player, ManasSkillInstance instance, ResourceLocation consumed) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.10D));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.20D));
        existence.markDirty();
        instance.getOrCreateTag().putLong(TAG_HARVEST_DAMAGE_UNTIL, player.level().getGameTime() + 1200L);
        instance.markDirty();
        SkillFeedback.route(player, Component.literal("[Sandalphon] Consumed " + pretty(consumed)
                + ". MP/Aura restored; Skill damage +10% for 60s.").withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Runs its work only on every fifth tickCount of a server player; every cadence below that
     * tests tickCount therefore sees only multiples of 5.
     */
    public static void tickOwner(LivingEntity entity, ManasSkillInstance instance, boolean ultimate) {
        if (!(entity instanceof ServerPlayer player) || (player.tickCount % 5) != 0) return;
        long now = player.level().getGameTime();
        // Modifiers are applied before the tier-specific ticks, so they reflect the state left by
        // the previous pass.
        applyOwnerModifiers(player, instance, ultimate, now);
        if (ultimate) {
            tickSilentAndConcealment(player, instance, now);
            tickTargetSense(player, instance, true, now);
            maintainLastName(player, instance, now);
        } else {
            tickTargetSense(player, instance, false, now);
        }
    }

    private static void applyOwnerModifiers(ServerPlayer player, ManasSkillInstance instance, boolean ultimate, long now) {
        // Growth is floored to whole kills. Aura regeneration gains 0.005 per kill up to 20 (at
        // most 0.10), plus 0.25 for the ultimate at 100 skill kills, plus 0.2 for the lesser tier
        // during high-hierarchy combat.
        int growthKills = Math.max(0, (int) Math.floor(growthScore(player)));
        double auraRegen = Math.min(20, growthKills) * 0.005D;
        if (ultimate && skillKills(player) >= 100) auraRegen += 0.25D;
        if (hasHighHierarchyCombat(player, instance, now)) auraRegen += ultimate ? 0.0D : 0.2D;

        // Thresholds on floored growth: 10 gives +10% movement, 25 gives +15% attack speed, 5
        // gives knockback resistance, 50 gives +20% max Aura and 100 gives +20% max spiritual
        // health. A score of 12.4 floors to 12, which unlocks movement and knockback only.
        double movement = growthKills >= 10 ? 0.10D : 0.0D;
        double attackSpeed = growthKills >= 25 ? 0.15D : 0.0D;
        if (!ultimate && instance.getOrCreateTag().getLong(TAG_BLOOD_RUSH_UNTIL) > now) {
            // Blood Rush adds 0.02 per level to both movement and attack speed; at level 3 that is
            // +0.06 each.
            int levels = bloodRushLevel(player);
            movement += levels * 0.02D;
            attackSpeed += levels * 0.02D;
        }
        if (hasHighHierarchyCombat(player, instance, now)) movement += 0.15D;
        if (!ultimate && instance.getOrCreateTag().getLong(TAG_MARK_UNTIL) >= now) movement += 0.20D;
        if (ultimate && lastNameActive(instance, now)) movement += 0.50D;

        // Every pass writes all seven modifiers; a zero amount removes a modifier, so bonuses
        // disappear as soon as their condition ends.
        replace(player.getAttribute(Attributes.MOVEMENT_SPEED), MOVE, movement, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED, attackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player.getAttribute(Attributes.KNOCKBACK_RESISTANCE), KNOCKBACK, growthKills >= 5 ? 0.10D : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        replace(player.getAttribute(TensuraAttributes.MAX_AURA), MAX_AURA, growthKills >= 50 ? 0.20D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP, growthKills >= 100 ? 0.20D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN, auraRegen, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(player.getAttribute(TensuraAttributes.MAX_MAGICULE), MAX_MP, ultimate && skillKills(player) >= 500 ? 0.20D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Removes all seven owner modifiers by id, whichever tier added them; it covers the same
     * attributes that applyOwnerModifiers writes.
     */
    public static void clearOwnerModifiers(LivingEntity entity, boolean ultimate) {
        remove(entity.getAttribute(Attributes.MOVEMENT_SPEED), MOVE);
        remove(entity.getAttribute(Attributes.ATTACK_SPEED), ATTACK_SPEED);
        remove(entity.getAttribute(Attributes.KNOCKBACK_RESISTANCE), KNOCKBACK);
        remove(entity.getAttribute(TensuraAttributes.MAX_AURA), MAX_AURA);
        remove(entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), MAX_SHP);
        remove(entity.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), AURA_REGEN);
        remove(entity.getAttribute(TensuraAttributes.MAX_MAGICULE), MAX_MP);
    }

    /**
     * Treats an amount within 1e-6 of zero as removal. Otherwise it re-adds the permanent modifier
     * only when the operation or amount changed, so unchanged ticks leave the attribute untouched.
     */
    private static void replace(AttributeInstance attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        if (attribute == null) return;
        AttributeModifier current = attribute.getModifier(id);
        if (Math.abs(amount) <= 0.000001D) {
            if (current != null) attribute.removeModifier(id);
            return;
        }
        if (current == null || current.operation() != op || Double.compare(current.amount(), amount) != 0) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(id, amount, op));
        }
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null && attribute.getModifier(id) != null) attribute.removeModifier(id);
    }

    /**
     * One level per 10 skill kills, clamped to 0–10; 37 skill kills give level 3.
     */
    private static int bloodRushLevel(ServerPlayer player) { return Math.max(0, Math.min(10, skillKills(player) / 10)); }

    /**
     * Piecewise bonus on growth score: 1% per point up to 20, 0.5% per point for the next 30, then
     * 0.1% per point beyond 50. A score of 60 gives 0.20 + 0.15 + 0.01 = 0.36.
     */
    private static double physicalGrowth(ServerPlayer player) {
        double kills = growthScore(player);
        double first = Math.min(20.0D, kills) * 0.01D;
        double second = Math.max(0.0D, Math.min(30.0D, kills - 20.0D)) * 0.005D;
        double tail = Math.max(0.0D, kills - 50.0D) * 0.001D;
        return first + second + tail;
    }

    /**
     * The reduction grows at 0.5% per point up to 20, then 0.25% per point up to 50, and stops
     * there at 0.175; a score of 60 gives 0.10 + 0.075 = 0.175.
     */
    private static double physicalDefense(ServerPlayer player) {
        double kills = growthScore(player);
        return Math.min(20.0D, kills) * 0.005D + Math.max(0.0D, Math.min(30.0D, kills - 20.0D)) * 0.0025D;
    }

    /** Owner outgoing damage. */
    public static float modifyOutgoingDamage(LivingEntity rawUser, LivingEntity target, DamageSource source, float amount,
                                              ManasSkillInstance instance, boolean ultimate) {
        // Leaves the amount unchanged during the finisher's own hit, for non-server-player users
        // and for non-positive damage.
        if (INTERNAL_FINISHER.get() || !(rawUser instanceof ServerPlayer user) || amount <= 0F) return amount;
        long now = user.level().getGameTime();
        boolean physical = source != null && source.is(TensuraTags.DamageTypes.IS_PHYSICAL);
        // Direct melee requires the user to be both the causing and the direct entity, so
        // projectiles and other indirect sources skip the strike effects below.
        boolean directMelee = source != null && source.getEntity() == user && source.getDirectEntity() == user;
        double multiplier = 1.0D;
        // Physical hits scale by growth; a score of 60 turns 10 damage into 13.6 before any other
        // factor.
        if (physical) multiplier *= (1.0D + physicalGrowth(user));

        // Everything in this block applies only against players, since it compares global kill
        // counts.
        if (target instanceof ServerPlayer playerTarget) {
            int diff = globalKills(user) - globalKills(playerTarget);
            
            // Warns when the target has at least twice the user's global kills, at most once per
            // 100 ticks, using a deadline stored in the instance tag.
            if (ultimate && globalKills(user) > 0 && globalKills(playerTarget) >= globalKills(user) * 2) {
                CompoundTag apexTag = instance.getOrCreateTag();
                if (apexTag.getLong("SandalphonSuperiorNoticeUntil") < now) {
                    send(user, "[Sandalphon] A superior murderer has been detected. Kill Count: " + globalKills(playerTarget), ChatFormatting.DARK_RED);
                    apexTag.putLong("SandalphonSuperiorNoticeUntil", now + 100L);
                    instance.markDirty();
                }
            }
            
            double hierarchy = hierarchyOutgoing(diff, ultimate);
            // The mark multiplies only the hierarchy factor; for the lesser tier at a gap of 20
            // that is 1.15 × 1.5 = 1.725.
            if (isMarked(instance, playerTarget, ultimate, now)) hierarchy *= 1.5D;
            multiplier *= hierarchy;
            // At 250 skill kills the lesser tier gains ×1.2 on all damage, while the ultimate
            // gains it only on non-physical damage.
            if (!ultimate && skillKills(user) >= 250) multiplier *= 1.2D;
            if (ultimate && skillKills(user) >= 250 && !physical) multiplier *= 1.2D;

            // Against targets with good-aligned skills, the lesser tier gets ×1.10, or ×1.15 at
            // three or more such skills; the ultimate gets ×1.20 for any count.
            int good = goodAlignedCount(playerTarget);
            if (!ultimate && good > 0) multiplier *= good >= 3 ? 1.15D : 1.10D;
            if (ultimate && good > 0) multiplier *= 1.20D;
            if (ultimate && TensuraStorages.getExistenceFrom(playerTarget).isTrueHero()) multiplier *= 1.10D;

            CompoundTag targetData = playerTarget.getPersistentData();
            if (ultimate && targetData.getLong(VICTIM_CONDEMNED_UNTIL) >= now
                    && targetData.hasUUID(VICTIM_CONDEMNED_OWNER)
                    && user.getUUID().equals(targetData.getUUID(VICTIM_CONDEMNED_OWNER))) {
                multiplier *= 1.25D; // +25% damage against a target this owner has condemned
            }
            // A PvP hit with a gap of 50 or more refreshes the high-hierarchy combat window.
            touchHierarchyCombat(instance, user, diff, now);
        }

        if (!ultimate && instance.getOrCreateTag().getLong(TAG_BLOOD_RUSH_UNTIL) > now && physical) {
            multiplier *= 1.0D + bloodRushLevel(user) * 0.03D;
        }
        // The consumed-harvest window adds ×1.10; the Last Name target takes ×1.30, and ×1.69 in
        // total on physical hits.
        if (ultimate && instance.getOrCreateTag().getLong(TAG_HARVEST_DAMAGE_UNTIL) > now) multiplier *= 1.10D;
        if (ultimate && lastNameActive(instance, now) && uuidEquals(instance.getOrCreateTag(), TAG_LAST_NAME_TARGET, target.getUUID())) {
            multiplier *= 1.30D;
            if (physical) multiplier *= 1.30D;
        }

        // All factors multiply together; for example, 10 damage × 1.36 growth × 1.15 hierarchy ×
        // 1.2 kill bonus ≈ 18.77.
        double result = amount * multiplier;

        if (ultimate && directMelee) {
            CompoundTag tag = instance.getOrCreateTag();
            boolean concealed = tag.getBoolean(TAG_CONCEAL);
            if (concealed) {
                // A concealed strike adds a flat 150 and then multiplies by 1.5; 20 becomes 255,
                // or 318.75 on a Death-Marked target. The same final value is also removed from
                // spiritual health.
                result = (result + 150.0D) * 1.5D;
                if (isDeathMarked(instance, target, now)) result *= 1.25D;
                damageSpiritual(target, result);
                // An unmastered strike drops concealment; a mastered one keeps it but triples its
                // upkeep for 60 ticks.
                if (!instance.isMastered(user)) {
                    endExistenceConcealment(user, instance, false);
                } else {
                    tag.putLong(TAG_CONCEAL_TRIPLE_UNTIL, now + 60L);
                }
                instance.markDirty();
            }
            // Sure Hit spends itself on the first qualifying hit: ×5 on a Death-Marked target, ×4
            // when the user has more global kills, and ×3 otherwise. It applies after the
            // concealment bonus, so both stack.
            if (tag.getLong(TAG_SURE_HIT_UNTIL) >= now && uuidEquals(tag, TAG_SURE_HIT_TARGET, target.getUUID())) {
                int diff = target instanceof ServerPlayer p ? globalKills(user) - globalKills(p) : 0;
                double sure = isDeathMarked(instance, target, now) ? 5.0D : (diff > 0 ? 4.0D : 3.0D);
                result *= sure;
                tag.remove(TAG_SURE_HIT_TARGET);
                tag.remove(TAG_SURE_HIT_UNTIL);
                endExistenceConcealment(user, instance, false);
                instance.markDirty();
            }
            // These on-hit effects run on every direct melee hit of the ultimate; each returns
            // early unless its own window and target match.
            processEraserHit(user, target, instance, now);
            processBloodErasureHit(user, target, instance, now);
            processLastNameHit(user, target, instance, now);
        }
        // Clamps so that no multiplier or flat term can produce negative damage.
        return (float) Math.max(0D, result);
    }

    /** Owner incoming damage. */
    public static float modifyIncomingDamage(LivingEntity rawOwner, DamageSource source, float amount,
                                              ManasSkillInstance instance, boolean ultimate) {
        // Non-players and non-positive amounts pass through unchanged.
        if (!(rawOwner instanceof ServerPlayer owner) || amount <= 0F) return amount;
        double multiplier = 1.0D;
        boolean physical = source != null && source.is(TensuraTags.DamageTypes.IS_PHYSICAL);
        // The physical reduction is floored at 5% of damage remaining; since physicalDefense stops
        // at 0.175, the floor is never the binding limit here.
        if (physical) multiplier *= Math.max(0.05D, 1.0D - physicalDefense(owner));
        // PvP-only reductions keyed on how far the owner's global kills exceed the attacker's.
        if (source != null && source.getEntity() instanceof ServerPlayer attacker && attacker != owner) {
            int diff = globalKills(owner) - globalKills(attacker);
            multiplier *= hierarchyIncoming(diff, ultimate);
            touchHierarchyCombat(instance, owner, diff, owner.level().getGameTime());

            // While the owner's aura window is open, the lesser tier takes ×0.80 at a gap of 50+
            // or ×0.90 at 25+ (only one applies); the ultimate takes ×0.75 when the attacker is
            // Death-Marked and the gap is positive.
            if (isAuraActive(instance, ultimate, owner.level().getGameTime())) {
                if (!ultimate && diff >= 50) multiplier *= 0.80D;
                else if (!ultimate && diff >= 25) multiplier *= 0.90D;
                else if (ultimate && diff > 0 && isDeathMarked(instance, attacker, owner.level().getGameTime())) multiplier *= 0.75D;
            }
            // An attacker condemned by this owner deals a further ×0.75 when the gap is at least
            // 50. For the lesser tier at a gap of 60 with aura active, this gives 0.75 × 0.80 ×
            // 0.75 = 0.45.
            CompoundTag attackerData = attacker.getPersistentData();
            long condemned = attackerData.getLong(VICTIM_CONDEMNED_UNTIL);
            if (condemned >= owner.level().getGameTime() && attackerData.hasUUID(VICTIM_CONDEMNED_OWNER)
                    && attackerData.getUUID(VICTIM_CONDEMNED_OWNER).equals(owner.getUUID()) && diff >= 50) {
                multiplier *= 0.75D;
            }
        }
        return (float) Math.max(0D, amount * multiplier);
    }

    /**
     * Outgoing tiers by kill gap; a gap of zero or less gives no bonus. For the ultimate, a gap of
     * 30 gives 1.25 and 100+ gives 1.50.
     */
    private static double hierarchyOutgoing(int diff, boolean ultimate) {
        if (diff <= 0) return 1.0D;
        if (!ultimate) {
            if (diff <= 4) return 1.05D; if (diff <= 14) return 1.10D; if (diff <= 29) return 1.15D;
            if (diff <= 49) return 1.20D; return 1.25D;
        }
        if (diff <= 9) return 1.10D; if (diff <= 24) return 1.15D; if (diff <= 49) return 1.25D;
        if (diff <= 99) return 1.35D; return 1.50D;
    }

    /**
     * Incoming mirror of the outgoing table; for the lesser tier, a gap of 20 takes 0.85 of the
     * damage.
     */
    private static double hierarchyIncoming(int diff, boolean ultimate) {
        if (diff <= 0) return 1.0D;
        if (!ultimate) {
            if (diff <= 4) return 0.95D; if (diff <= 14) return 0.90D; if (diff <= 29) return 0.85D;
            if (diff <= 49) return 0.80D; return 0.75D;
        }
        if (diff <= 9) return 0.95D; if (diff <= 24) return 0.90D; if (diff <= 49) return 0.85D;
        if (diff <= 99) return 0.80D; return 0.70D;
    }

    /**
     * Only gaps of 50 or more stamp the window, from either damage hook; the stamp feeds the
     * movement bonus for both tiers and the aura-regen bonus for the lesser tier.
     */
    private static void touchHierarchyCombat(ManasSkillInstance instance, ServerPlayer owner, int diff, long now) {
        if (diff < 50) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong("SlaughterHierarchyCombatUntil", now + 100L); // five seconds
        instance.markDirty();
    }

    /**
     * The test is strict, so the window closes on the deadline tick itself.
     */
    private static boolean hasHighHierarchyCombat(ServerPlayer player, ManasSkillInstance instance, long now) {
        return instance.getOrCreateTag().getLong("SlaughterHierarchyCombatUntil") > now;
    }

    /**
     * Counts every learned skill of the target whose id passes isGoodAligned.
     */
    private static int goodAlignedCount(ServerPlayer target) {
        int count = 0;
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            if (id != null && isGoodAligned(id)) count++;
        }
        return count;
    }

    /**
     * Matches the fixed set first, then substrings of the lower-cased path regardless of
     * namespace, so an id such as one containing "protection" also counts.
     */
    private static boolean isGoodAligned(ResourceLocation id) {
        if (DEFAULT_GOOD_ALIGNED.contains(id)) return true;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.contains("holy") || path.contains("hero") || path.contains("justice") || path.contains("protect")
                || path.contains("guardian") || path.contains("mercy") || path.contains("merciful")
                || path.contains("benevolent") || path.contains("divine_bless") || path.contains("savior")
                || path.contains("saint");
    }

    /**
     * Called once per held tick. It returns false on cooldown index 0 or when the upkeep cannot be
     * paid; at every multiple of 20 held ticks (including 0) it charges 10,000 MP and 5,000 Aura,
     * halved during Blood Rush.
     */
    public static boolean holdMurderousHaki(LivingEntity raw, ManasSkillInstance instance, int heldTicks) {
        if (!(raw instanceof ServerPlayer player)) return false;
        if (instance.onCoolDown(0)) return false;
        
        boolean rush = instance.getOrCreateTag().getLong(TAG_BLOOD_RUSH_UNTIL) > player.level().getGameTime();
        
        if (heldTicks % 20 == 0 && !consume(player, rush ? 5000D : 10000D, rush ? 2500D : 5000D)) {
            return false;
        }
        
        // The active window is stamped two ticks ahead, so it lapses shortly after holding stops
        // even if the release call is missed; isAuraActive reads this deadline.
        instance.getOrCreateTag().putLong(TAG_HAKI_ACTIVE_UNTIL, player.level().getGameTime() + 2L);
        updateHakiVisual(player, instance, false);
        if (heldTicks % 5 == 0) slaughterAuraParticles(player, false);
        // Pulses on the first held ticks and then once per 20, with particles every 5 ticks and
        // mastery every 20.
        if (heldTicks <= 1 || heldTicks % 20 == 0) pulseHaki(player, instance, false);
        if (heldTicks % 20 == 0) instance.addMasteryPoint(player);
        instance.markDirty();
        return true;
    }

    /**
     * Clears the window at once and starts cooldown index 0, which holdMurderousHaki checks.
     */
    public static void releaseMurderousHaki(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer)) return;
        instance.getOrCreateTag().remove(TAG_HAKI_ACTIVE_UNTIL);
        instance.setCoolDown(20, 0);
        instance.markDirty();
    }

    /**
     * Needs an online player target within 32 blocks who has fewer global kills; the cost is taken
     * only after that check passes.
     */
    public static void useMarkForSlaughter(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(1)) return;
        LivingEntity target = NewSkillSupport.target(player, 32D);
        if (!(target instanceof ServerPlayer prey) || globalKills(prey) >= globalKills(player)) {
            send(player, "[Manslaughter] This individual does not recognize you as the superior killer.", ChatFormatting.RED);
            return;
        }
        if (!consume(player, 50_000D, 0D)) { send(player, "Mark for Slaughter requires 50,000 MP.", ChatFormatting.RED); return; }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_MARK_TARGET, prey.getUUID());
        // The mark lasts 30 seconds, or 45 when mastered, converted at 20 ticks per second.
        tag.putLong(TAG_MARK_UNTIL, player.level().getGameTime() + (instance.isMastered(player) ? 45L : 30L) * 20L);
        instance.setCoolDown(45, 1);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Marked Prey: " + prey.getGameProfile().getName(), ChatFormatting.DARK_RED);
    }

    /**
     * Checks both costs before deducting anything, so a failed cast spends nothing; the Aura cost
     * is a quarter of maximum.
     */
    public static void useBloodRush(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(2)) return;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double aura = EnergyHelper.getMaxAura(player) * 0.25D;
        if (existence.getMagicule() < 100_000D || existence.getAura() < aura) {
            send(player, "Blood Rush requires 100,000 MP and 25% maximum Aura.", ChatFormatting.RED); return;
        }
        existence.setMagicule(existence.getMagicule() - 100_000D);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        // Blood Rush lasts 20 seconds, or 30 when mastered; the reported level uses skill kills at
        // cast time.
        instance.getOrCreateTag().putLong(TAG_BLOOD_RUSH_UNTIL, player.level().getGameTime() + (instance.isMastered(player) ? 30L : 20L) * 20L);
        instance.setCoolDown(120, 2);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Blood Rush: level " + bloodRushLevel(player) + "/10.", ChatFormatting.RED);
    }

    /**
     * The radius is 15 or 20 blocks for the lesser tier and 25 or 35 for the ultimate; the box
     * query is narrowed to a true sphere.
     */
    private static void pulseHaki(ServerPlayer user, ManasSkillInstance instance, boolean ultimate) {
        double radius = ultimate ? (instance.isMastered(user) ? 35D : 25D) : (instance.isMastered(user) ? 20D : 15D);
        AABB area = user.getBoundingBox().inflate(radius);
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e != user && e.isAlive() && user.distanceToSqr(e) <= radius * radius)) {
            // Non-player targets have no kill count, so they are treated as a gap equal to the
            // user's kills, at least 1.
            int diff = target instanceof ServerPlayer p ? globalKills(user) - globalKills(p) : Math.max(1, globalKills(user));
            int fear;
            if (!ultimate) {
                // For the lesser tier, fear level is 1 plus an extra from the gap table, capped at
                // 20; a gap of 10 gives extra 2, so level 3 and amplifier 2. Gaps of 25+ suppress
                // aura regeneration by 0.15, or 0.25 at 50+.
                int extra = diff <= 0 ? 0 : diff <= 4 ? 1 : diff <= 14 ? 2 : diff <= 29 ? 4 : diff <= 49 ? 6 : 8;
                fear = Math.min(20, 1 + extra);
                if (diff >= 25) suppressAura(target, user.level().getGameTime(), diff >= 50 ? 0.25D : 0.15D);
            } else {
                // For the ultimate, fear comes from the gap table, +2 for a true hero, capped at
                // 20. Death-Marked targets at a gap of 50+ also get Slowness III, Darkness and
                // 0.30 aura suppression.
                fear = diff <= 0 ? 2 : diff <= 9 ? 4 : diff <= 24 ? 6 : diff <= 49 ? 8 : diff <= 99 ? 12 : 16;
                if (TensuraStorages.getExistenceFrom(target).isTrueHero()) fear += 2;
                fear = Math.min(20, fear);
                if (diff >= 100) fear = Math.max(5, fear);
                if (isDeathMarked(instance, target, user.level().getGameTime()) && diff >= 50) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
                    suppressAura(target, user.level().getGameTime(), 0.30D);
                }
            }
            // Fear lasts 60 ticks, outlasting the 20-tick pulse interval so it stays continuous
            // while held.
            if (fear > 0) target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 60, Math.max(0, fear - 1), false, true));
        }
    }

    /**
     * Gets or creates the haki field entity keyed by the tier's id string, then configures it as
     * visual-only with zero fear, so gameplay effects come only from pulseHaki.
     */
    private static void updateHakiVisual(ServerPlayer player, ManasSkillInstance instance, boolean ultimate) {
        double radius = ultimate ? (instance.isMastered(player) ? 35D : 25D) : (instance.isMastered(player) ? 20D : 15D);
        HakiField field = ultimate
                ? HakiField.getHaki(ModEntities.COSMIC_AURA_FIELD.get(), SANDALPHON_HAKI_FIELD_ID,
                HakiField.HakiVariant.DEMON_LORD, radius, 0D, 0, 1F, player.position(), player, instance,
                ModSkills.SANDALPHON_LORD_OF_SLAUGHTER.get(), 3)
                : HakiField.getHaki(ModEntities.COSMIC_AURA_FIELD.get(), MANSLAUGHTER_HAKI_FIELD_ID,
                HakiField.HakiVariant.DEMON_LORD, radius, 0D, 0, 1F, player.position(), player, instance,
                ModSkills.MANSLAUGHTER.get(), 0);
        // Configuration applies only when the returned field is this mod's field type; any other
        // result is left as it is.
        if (field instanceof CosmicAuraField cosmic) {
            cosmic.setAuraColor(ultimate ? 0xE8A00028 : 0xDFFF142A);
            cosmic.setTranscendenceTexture(false);
            cosmic.setSlaughterTexture(true);
            cosmic.setVisualOnly(true);
            cosmic.setEp(Math.max(1D, EnergyHelper.getMaxEP(player)));
            cosmic.setEpDifferenceMultiplier(1D);
            cosmic.setFearDuration(0);
        }
    }

    /**
     * Server-side dust particles, more numerous and wider for the ultimate, around the middle of
     * the body, plus a second tier-specific particle type.
     */
    private static void slaughterAuraParticles(ServerPlayer player, boolean ultimate) {
        if (!(player.level() instanceof ServerLevel level)) return;
        DustParticleOptions blood = new DustParticleOptions(
                ultimate ? new Vector3f(0.42F, 0.00F, 0.07F) : new Vector3f(0.85F, 0.02F, 0.06F),
                ultimate ? 1.65F : 1.35F);
        double spread = ultimate ? 1.8D : 1.35D;
        int count = ultimate ? 34 : 24;
        level.sendParticles(blood, player.getX(), player.getY() + player.getBbHeight() * 0.52D, player.getZ(),
                count, spread, player.getBbHeight() * 0.65D, spread, 0.015D);
        if (ultimate) {
            level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 0.9D, player.getZ(),
                    8, 1.0D, 0.8D, 1.0D, 0.01D);
        } else {
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 0.8D, player.getZ(),
                    6, 0.8D, 0.6D, 0.8D, 0.01D);
        }
    }

    /**
     * Extends suppression to 70 ticks from now. The stored value keeps the largest amount seen,
     * while the modifier is set to this call's amount; tickVictim removes both once the deadline
     * passes.
     */
    private static void suppressAura(LivingEntity target, long now, double amount) {
        CompoundTag data = target.getPersistentData();
        data.putLong(VICTIM_AURA_SUPPRESS_UNTIL, now + 70L);
        data.putDouble(VICTIM_AURA_SUPPRESS, Math.max(data.getDouble(VICTIM_AURA_SUPPRESS), amount));
        replace(target.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), VICTIM_AURA_REGEN, -amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Reads the tier's aura window using an inclusive deadline.
     */
    private static boolean isAuraActive(ManasSkillInstance instance, boolean ultimate, long now) {
        return instance.getOrCreateTag().getLong(ultimate ? TAG_KILLING_INTENT_UNTIL : TAG_HAKI_ACTIVE_UNTIL) >= now;
    }

    /**
     * Toggling while active ends concealment. Starting needs 1,000 MP and 500 Aura on hand but
     * charges nothing; upkeep is taken later in tickSilentAndConcealment.
     */
    public static void toggleExistenceConcealment(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_CONCEAL)) { endExistenceConcealment(player, instance, true); return; }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.getMagicule() < 1000D || existence.getAura() < 500D) {
            send(player, "Existence Concealment needs at least 1,000 MP and 500 Aura.", ChatFormatting.RED); return;
        }
        tag.putBoolean(TAG_CONCEAL, true);
        instance.markDirty();
        applyConcealment(player, true);
        send(player, "Existence Concealment engaged.", ChatFormatting.DARK_PURPLE);
    }

    /**
     * Does nothing unless concealment is on. Invisibility ends, and silence stays only if the
     * skill instance is toggled.
     */
    public static void endExistenceConcealment(LivingEntity raw, ManasSkillInstance instance, boolean message) {
        if (!(raw instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_CONCEAL)) return;
        tag.putBoolean(TAG_CONCEAL, false);
        tag.remove(TAG_CONCEAL_TRIPLE_UNTIL);
        instance.markDirty();
        boolean silentPassive = instance.isToggled();
        player.setInvisible(false);
        player.setSilent(silentPassive);
        player.getPersistentData().putBoolean(SOUNDLESS, silentPassive);
        if (message) send(player, "Existence Concealment released.", ChatFormatting.GRAY);
    }

    /**
     * Silence follows the toggled state or concealment on each pass; invisibility is reasserted
     * each pass while concealed.
     */
    private static void tickSilentAndConcealment(ServerPlayer player, ManasSkillInstance instance, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean concealed = tag.getBoolean(TAG_CONCEAL);
        boolean silent = instance.isToggled() || concealed;
        player.setSilent(silent);
        player.getPersistentData().putBoolean(SOUNDLESS, silent);
        if (!concealed) return;
        player.setInvisible(true);
        // Upkeep is charged once per 20 ticks: 1,000 MP and 500 Aura, tripled during the
        // post-strike window and halved during Last Name, so both together cost 1,500 and 750.
        if (player.tickCount % 20 == 0) {
            double factor = tag.getLong(TAG_CONCEAL_TRIPLE_UNTIL) > now ? 3.0D : 1.0D;
            if (lastNameActive(instance, now)) factor *= 0.5D;
            if (!consume(player, 1_000D * factor, 500D * factor)) {
                endExistenceConcealment(player, instance, false);
                send(player, "Existence Concealment collapsed from exhaustion.", ChatFormatting.RED);
            }
        }
    }

    /**
     * Applies invisibility, silence and the soundless flag together, so they stay in step.
     */
    private static void applyConcealment(ServerPlayer player, boolean enabled) {
        player.setInvisible(enabled);
        player.setSilent(enabled);
        player.getPersistentData().putBoolean(SOUNDLESS, enabled);
    }

    /**
     * Costs 75,000 MP and primes a 200-tick window that processEraserHit checks on each direct
     * melee hit.
     */
    public static void useEraser(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(1)) return;
        if (!consume(player, 75_000D, 0D)) { send(player, "Eraser requires 75,000 MP.", ChatFormatting.RED); return; }
        instance.getOrCreateTag().putLong(TAG_ERASER_UNTIL, player.level().getGameTime() + 200L);
        instance.setCoolDown(8, 1);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Eraser primed for 10 seconds.", ChatFormatting.DARK_RED);
    }

    /**
     * Each hit drains 5% of the target's current MP and Aura, or 2.5% when it holds an ultimate
     * skill, ×1.5 when Death-Marked. This is a share of the current value, so repeated hits shrink
     * geometrically.
     */
    private static void processEraserHit(ServerPlayer user, LivingEntity target, ManasSkillInstance instance, long now) {
        if (instance.getOrCreateTag().getLong(TAG_ERASER_UNTIL) < now) return;
        double fraction = hasUltimateSkill(target) ? 0.025D : 0.05D;
        if (isDeathMarked(instance, target, now)) fraction *= 1.5D;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(Math.max(0D, existence.getMagicule() * (1D - fraction)));
        existence.setAura(Math.max(0D, existence.getAura() * (1D - fraction)));
        existence.markDirty();
    }

    private static boolean hasUltimateSkill(LivingEntity target) {
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (learned.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) return true;
        }
        return false;
    }

    /**
     * Needs any living target within 32 blocks. Necrosis lasts 500 ticks, 600 when mastered, and
     * 1.5× that on a Death-Marked target (750 or 900).
     */
    public static void useNecrosis(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(2)) return;
        LivingEntity target = NewSkillSupport.target(player, 32D);
        if (target == null) { send(player, "No Necrosis target.", ChatFormatting.RED); return; }
        if (!consume(player, 150_000D, 0D)) { send(player, "Necrosis requires 150,000 MP.", ChatFormatting.RED); return; }
        long necrosisTicks = instance.isMastered(player) ? 600L : 500L;
        if (isDeathMarked(instance, target, player.level().getGameTime())) necrosisTicks = Math.round(necrosisTicks * 1.5D);
        applyNecrosis(target, player, necrosisTicks);
        instance.setCoolDown(45, 2);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Necrosis applied to " + target.getName().getString() + ".", ChatFormatting.DARK_GREEN);
    }

    /**
     * Extends but never shortens the existing deadline, records the latest caster as owner, and
     * applies the regeneration blocks at once rather than waiting for tickVictim.
     */
    private static void applyNecrosis(LivingEntity target, ServerPlayer owner, long durationTicks) {
        CompoundTag data = target.getPersistentData();
        long now = target.level().getGameTime();
        data.putLong(VICTIM_NECROSIS_UNTIL, Math.max(data.getLong(VICTIM_NECROSIS_UNTIL), now + durationTicks));
        data.putUUID(VICTIM_NECROSIS_OWNER, owner.getUUID());
        applyNecrosisModifiers(target, true);
    }

    /** True while the target is Condemned. */
    public static boolean blocksTeleport(LivingEntity target) {
        // Works for any living entity with the key; the deadline is inclusive.
        return target != null && target.getPersistentData().getLong(VICTIM_CONDEMNED_UNTIL) >= target.level().getGameTime();
    }

    public static boolean blocksTeleportCommand(ServerPlayer player, String raw) {
        // Parses the command root: strips leading space and a slash, takes the first word,
        // lower-cases it and drops a namespace prefix. "/minecraft:TP @s" becomes "tp" and is
        // blocked.
        if (!blocksTeleport(player) || raw == null) return false;
        String command = raw.stripLeading();
        if (command.startsWith("/")) command = command.substring(1);
        int space = command.indexOf(' ');
        String root = (space < 0 ? command : command.substring(0, space)).toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        if (namespace >= 0 && namespace + 1 < root.length()) root = root.substring(namespace + 1);
        return root.equals("tp") || root.equals("teleport") || root.equals("tpa") || root.equals("home")
                || root.equals("spawn") || root.equals("warp");
    }

    /** Reduces healing received while Necrosis is active; Condemned stacks multiplicatively with it. */
    public static float modifyHealing(LivingEntity target, float amount) {
        // Condemned multiplies healing by 0.25 and Necrosis by 0.50, giving 0.125 together; 8
        // healing becomes 1.
        if (target == null || amount <= 0F) return amount;
        long now = target.level().getGameTime();
        CompoundTag data = target.getPersistentData();
        if (data.getLong(VICTIM_CONDEMNED_UNTIL) >= now) amount *= 0.25F;
        if (data.getLong(VICTIM_NECROSIS_UNTIL) >= now) amount *= 0.50F;
        return amount;
    }

    /**
     * Each call either keeps or clears the necrosis modifiers depending on the deadline, and
     * replace avoids touching unchanged attributes.
     */
    public static void tickVictim(ServerPlayer player) {
        long now = player.level().getGameTime();
        CompoundTag data = player.getPersistentData();
        if (data.getLong(VICTIM_NECROSIS_UNTIL) >= now) applyNecrosisModifiers(player, true);
        else applyNecrosisModifiers(player, false);
        // Once suppression expires, both the modifier and its stored strength are removed.
        if (data.getLong(VICTIM_AURA_SUPPRESS_UNTIL) < now) {
            remove(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), VICTIM_AURA_REGEN);
            data.remove(VICTIM_AURA_SUPPRESS);
        }
    }

    /**
     * A -1.0 ADD_MULTIPLIED_TOTAL modifier multiplies the final value by zero, shutting off MP,
     * Aura and spiritual-health regeneration; 0.0 removes it.
     */
    private static void applyNecrosisModifiers(LivingEntity target, boolean active) {
        replace(target.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER), NECROSIS_MP_REGEN, active ? -1.0D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(target.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER), NECROSIS_AURA_REGEN, active ? -1.0D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replace(target.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION), NECROSIS_SHP_REGEN, active ? -1.0D : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Same held-tick scheme as the lesser haki, on cooldown index 3; upkeep is skipped while Last
     * Name is active, and particles appear every 4 ticks.
     */
    public static boolean holdKillingIntent(LivingEntity raw, ManasSkillInstance instance, int heldTicks) {
        if (!(raw instanceof ServerPlayer player)) return false;
        if (instance.onCoolDown(3)) return false;
        if (heldTicks % 20 == 0 && !lastNameActive(instance, player.level().getGameTime()) && !consume(player, 10_000D, 5_000D)) return false;
        instance.getOrCreateTag().putLong(TAG_KILLING_INTENT_UNTIL, player.level().getGameTime() + 2L);
        updateHakiVisual(player, instance, true);
        if (heldTicks % 4 == 0) slaughterAuraParticles(player, true);
        if (heldTicks <= 1 || heldTicks % 20 == 0) pulseHaki(player, instance, true);
        if (heldTicks % 20 == 0) instance.addMasteryPoint(player);
        instance.markDirty();
        return true;
    }

    /**
     * Clears the ultimate aura window and starts cooldown index 3.
     */
    public static void releaseKillingIntent(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer)) return;
        instance.getOrCreateTag().remove(TAG_KILLING_INTENT_UNTIL);
        instance.setCoolDown(20, 3);
        instance.markDirty();
    }

    /**
     * Needs an online player within 64 blocks who has fewer global kills; the mark lasts 60
     * seconds, or 90 when mastered.
     */
    public static void useDeathMark(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(4)) return;
        LivingEntity target = NewSkillSupport.target(player, 64D);
        if (!(target instanceof ServerPlayer prey) || globalKills(prey) >= globalKills(player)) {
            send(player, "Death Mark only recognizes a player with fewer kills.", ChatFormatting.RED); return;
        }
        if (!consume(player, 100_000D, 0D)) { send(player, "Death Mark requires 100,000 MP.", ChatFormatting.RED); return; }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_DEATH_MARK_TARGET, prey.getUUID());
        tag.putLong(TAG_DEATH_MARK_UNTIL, player.level().getGameTime() + (instance.isMastered(player) ? 90L : 60L) * 20L);
        instance.setCoolDown(60, 4);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Death Mark: " + prey.getGameProfile().getName(), ChatFormatting.DARK_RED);
    }

    public static void useSureHit(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player)) return;
        // Mastery is checked before cooldown, so unmastered owners get a message even when cooling
        // down.
        if (!instance.isMastered(player)) { send(player, "Sure Hit of Assassination requires mastery.", ChatFormatting.RED); return; }
        if (instance.onCoolDown(5)) return;
        LivingEntity target = NewSkillSupport.target(player, 12D);
        if (target == null) { send(player, "No Sure Hit target in 12 blocks.", ChatFormatting.RED); return; }
        if (!consume(player, 100_000D, 50_000D)) {
            send(player, "Sure Hit requires 100,000 MP and 50,000 Aura.", ChatFormatting.RED); return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Arms a 30-tick one-hit window on the target and turns concealment on, so the first
        // strike also gets the concealment bonus.
        tag.putUUID(TAG_SURE_HIT_TARGET, target.getUUID());
        tag.putLong(TAG_SURE_HIT_UNTIL, player.level().getGameTime() + 30L);
        tag.putBoolean(TAG_CONCEAL, true);
        instance.setCoolDown(instance.isMastered(player) ? 6 : 8, 5);
        instance.addMasteryPoint(player);
        instance.markDirty();
        applyConcealment(player, true);
        Vec3 delta = target.position().subtract(player.position());
        // Dashes toward the target at distance/4 blocks per tick, clamped to 1.0–2.6; a target 8
        // blocks away gives 2.0. Overlapping positions skip the dash.
        if (delta.lengthSqr() > 0.01D) player.setDeltaMovement(delta.normalize().scale(Math.min(2.6D, Math.max(1.0D, Math.sqrt(delta.lengthSqr()) / 4.0D))));
        send(player, "Sure Hit of Assassination.", ChatFormatting.RED);
    }

    /**
     * Works only on a Death-Marked player who is online with the mark still open; it costs 250,000
     * MP and a quarter of max Aura, opens a 400-tick window and resets execution stacks to zero.
     */
    public static void useBloodErasure(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player) || instance.onCoolDown(6)) return;
        LivingEntity target = deathMarkedTarget(player, instance);
        if (target == null) { send(player, "Blood Erasure requires your Death-Marked target.", ChatFormatting.RED); return; }
        double aura = EnergyHelper.getMaxAura(player) * 0.25D;
        if (!consume(player, 250_000D, aura)) {
            send(player, "Blood Erasure requires 250,000 MP and 25% maximum Aura.", ChatFormatting.RED); return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_BLOOD_ERASURE_TARGET, target.getUUID());
        tag.putLong(TAG_BLOOD_ERASURE_UNTIL, player.level().getGameTime() + 400L);
        tag.putInt(TAG_EXECUTION_STACKS, 0);
        instance.setCoolDown(180, 6);
        instance.addMasteryPoint(player);
        instance.markDirty();
        send(player, "Blood Erasure opened a 20-second execution window.", ChatFormatting.DARK_RED);
    }

    /**
     * Each hit on the window's target drains 5% of current MP and Aura, refreshes short necrosis
     * and adds a stack up to 5.
     */
    private static void processBloodErasureHit(ServerPlayer user, LivingEntity target, ManasSkillInstance instance, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_BLOOD_ERASURE_UNTIL) < now || !uuidEquals(tag, TAG_BLOOD_ERASURE_TARGET, target.getUUID())) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setMagicule(Math.max(0D, existence.getMagicule() * 0.95D));
        existence.setAura(Math.max(0D, existence.getAura() * 0.95D));
        existence.markDirty();
        applyNecrosis(target, user, 40L); // two seconds
        int stacks = Math.min(5, tag.getInt(TAG_EXECUTION_STACKS) + 1);
        tag.putInt(TAG_EXECUTION_STACKS, stacks);
        // At five stacks every further hit reapplies Condemned for 200 ticks, because the count
        // stays capped at 5.
        if (stacks >= 5) applyCondemned(target, user, 200L);
        instance.markDirty();
    }

    /**
     * Extends the Condemned deadline without shortening it, records the owner for the damage
     * hooks, and gives Weakness II for the same duration.
     */
    private static void applyCondemned(LivingEntity target, ServerPlayer owner, long duration) {
        CompoundTag data = target.getPersistentData();
        long now = target.level().getGameTime();
        data.putLong(VICTIM_CONDEMNED_UNTIL, Math.max(data.getLong(VICTIM_CONDEMNED_UNTIL), now + duration));
        data.putUUID(VICTIM_CONDEMNED_OWNER, owner.getUUID());
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, (int) duration, 1, false, true));
    }

    /**
     * Requires mastery. A press during an open window acts as the finisher trigger instead, which
     * is why that branch runs before the cooldown check.
     */
    public static void useLastNameInLedger(LivingEntity raw, ManasSkillInstance instance) {
        if (!(raw instanceof ServerPlayer player)) return;
        if (!instance.isMastered(player)) { send(player, "The Last Name in the Ledger requires mastery.", ChatFormatting.RED); return; }
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        if (lastNameActive(instance, now)) {
            // The finisher needs five stacks and must not have been used in this window.
            if (tag.getInt(TAG_SLAUGHTER_STACKS) < 5 || tag.getBoolean(TAG_FINAL_USED)) {
                send(player, "Final Assassination requires five Slaughter stacks.", ChatFormatting.RED); return;
            }
            executeFinalAssassination(player, instance);
            return;
        }
        if (instance.onCoolDown(7)) return;
        LivingEntity target = deathMarkedTarget(player, instance);
        // Needs the Death-Marked target to be an online player; 50% of max MP and Aura are checked
        // together before either is deducted.
        if (!(target instanceof ServerPlayer)) { send(player, "The Last Name in the Ledger requires one Death-Marked player.", ChatFormatting.RED); return; }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double mp = EnergyHelper.getMaxMagicule(player) * 0.5D;
        double aura = EnergyHelper.getMaxAura(player) * 0.5D;
        if (existence.getMagicule() < mp || existence.getAura() < aura) {
            send(player, "The Last Name in the Ledger requires 50% maximum MP and Aura.", ChatFormatting.RED); return;
        }
        existence.setMagicule(existence.getMagicule() - mp);
        existence.setAura(existence.getAura() - aura);
        existence.markDirty();
        tag.putUUID(TAG_LAST_NAME_TARGET, target.getUUID());
        // The window lasts 600 ticks; necrosis is applied for 620 so it slightly outlasts the
        // window.
        tag.putLong(TAG_LAST_NAME_UNTIL, now + 600L);
        tag.putInt(TAG_SLAUGHTER_STACKS, 0);
        tag.putBoolean(TAG_FINAL_USED, false);
        instance.setCoolDown(600, 7);
        instance.addMasteryPoint(player);
        instance.markDirty();
        applyNecrosis(target, player, 620L);
        SkillFeedback.route(player, Component.literal("[Sandalphon] Your name has been entered into the final page.")
                .withStyle(ChatFormatting.DARK_RED));
    }

    /**
     * Runs with each tickOwner pass while the window is open; it refreshes 40-tick necrosis and
     * fear on the online target and sends a direction hint every 20 ticks within 128 blocks (16384
     * = 128²).
     */
    private static void maintainLastName(ServerPlayer player, ManasSkillInstance instance, long now) {
        if (!lastNameActive(instance, now)) return;
        LivingEntity target = lastNameTarget(player, instance);
        if (target == null || !target.isAlive()) return;
        applyNecrosis(target, player, 40L);
        int diff = target instanceof ServerPlayer p ? globalKills(player) - globalKills(p) : 1;
        // Fear level is 16 at a gap of 100+, 12 at 50+ and 8 otherwise.
        int fear = diff >= 100 ? 16 : diff >= 50 ? 12 : 8;
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 50, fear - 1, false, true));
        if (player.tickCount % 20 == 0 && player.distanceToSqr(target) <= 16384D) {
            SkillFeedback.action(player, Component.literal("[Sandalphon] Final target: " + directionText(player, target))
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Direct hits on the target add a Slaughter stack up to 5 until the finisher is used; reaching
     * 5 prompts a second press.
     */
    private static void processLastNameHit(ServerPlayer user, LivingEntity target, ManasSkillInstance instance, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!lastNameActive(instance, now) || !uuidEquals(tag, TAG_LAST_NAME_TARGET, target.getUUID())
                || tag.getBoolean(TAG_FINAL_USED)) return;
        tag.putInt(TAG_SLAUGHTER_STACKS, Math.min(5, tag.getInt(TAG_SLAUGHTER_STACKS) + 1));
        instance.markDirty();
        if (tag.getInt(TAG_SLAUGHTER_STACKS) >= 5) {
            send(user, "Final Assassination unlocked. Press The Last Name in the Ledger again.", ChatFormatting.GOLD);
        }
    }

    private static void executeFinalAssassination(ServerPlayer user, ManasSkillInstance instance) {
        LivingEntity target = lastNameTarget(user, instance);
        if (target == null || !target.isAlive() || target.level() != user.level()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // Teleports 1.25 blocks behind the target's facing direction, at the target's height.
        Vec3 look = target.getLookAngle().normalize();
        Vec3 behind = target.position().subtract(look.scale(1.25D));
        user.teleportTo(behind.x, target.getY(), behind.z);
        // Attack damage is floored at 1. The hit deals 6× attack and then spiritual damage of the
        // larger of 12× attack and 35% of max spiritual health; with attack 10 and 400 max, that
        // is 60, then 140.
        double attack = Math.max(1D, user.getAttributeValue(Attributes.ATTACK_DAMAGE));
        INTERNAL_FINISHER.set(true);
        try {
            // Clearing invulnerability lets the hit land even if the target was just struck;
            // remove() in finally restores the flag's initial false value even if hurt throws.
            target.invulnerableTime = 0;
            target.hurt(user.damageSources().playerAttack(user), (float) (attack * 6.0D));
            double maxShp = Math.max(0D, target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
            damageSpiritual(target, Math.max(attack * 12.0D, maxShp * 0.35D));
        } finally {
            INTERNAL_FINISHER.remove();
        }
        // If the target survives, stacks reset and the finisher is marked used, so it cannot
        // repeat in this window.
        if (target.isAlive()) {
            tag.putInt(TAG_SLAUGHTER_STACKS, 0);
            tag.putBoolean(TAG_FINAL_USED, true);
            instance.markDirty();
        }
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 8, 0.5D, 0.7D, 0.5D, 0D);
        }
    }

    /**
     * Heals 25% of max health and restores 50% of max Aura and 25% of max MP, each capped, then
     * deletes the target and deadline to close the window.
     */
    private static void rewardLastNameKill(ServerPlayer player, ManasSkillInstance instance, ServerPlayer victim) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + player.getMaxHealth() * 0.25F));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + EnergyHelper.getMaxAura(player) * 0.50D));
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + EnergyHelper.getMaxMagicule(player) * 0.25D));
        existence.markDirty();
        instance.getOrCreateTag().remove(TAG_LAST_NAME_TARGET);
        instance.getOrCreateTag().remove(TAG_LAST_NAME_UNTIL);
        instance.markDirty();
        send(player, "The final page closes. Your body feeds on the completed hunt.", ChatFormatting.GOLD);
    }

    private static boolean lastNameActive(ManasSkillInstance instance, long now) {
        return instance.getOrCreateTag().getLong(TAG_LAST_NAME_UNTIL) >= now;
    }

    /**
     * Looks the target up among online players only; it does not check the window, so callers test
     * lastNameActive first.
     */
    private static LivingEntity lastNameTarget(ServerPlayer user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_LAST_NAME_TARGET) || user.getServer() == null) return null;
        UUID id = tag.getUUID(TAG_LAST_NAME_TARGET);
        return user.getServer().getPlayerList().getPlayer(id);
    }

    /**
     * Returns the marked player only while the mark is open and the player is online; otherwise
     * null.
     */
    private static LivingEntity deathMarkedTarget(ServerPlayer user, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_DEATH_MARK_UNTIL) < user.level().getGameTime() || !tag.hasUUID(TAG_DEATH_MARK_TARGET) || user.getServer() == null) return null;
        return user.getServer().getPlayerList().getPlayer(tag.getUUID(TAG_DEATH_MARK_TARGET));
    }

    /**
     * The lesser tier uses its own Marked Prey window, and the ultimate delegates to Death Mark.
     */
    private static boolean isMarked(ManasSkillInstance instance, ServerPlayer target, boolean ultimate, long now) {
        return ultimate ? isDeathMarked(instance, target, now)
                : instance.getOrCreateTag().getLong(TAG_MARK_UNTIL) >= now
                && uuidEquals(instance.getOrCreateTag(), TAG_MARK_TARGET, target.getUUID());
    }

    private static boolean isDeathMarked(ManasSkillInstance instance, LivingEntity target, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        return tag.getLong(TAG_DEATH_MARK_UNTIL) >= now && uuidEquals(tag, TAG_DEATH_MARK_TARGET, target.getUUID());
    }

    /**
     * A null tag, null id or missing key reads as not equal, so expired or cleared targets never
     * match.
     */
    private static boolean uuidEquals(CompoundTag tag, String key, UUID id) {
        return tag != null && id != null && tag.hasUUID(key) && id.equals(tag.getUUID(key));
    }

    /**
     * Every 20 ticks, shows the live mark's direction on the action bar if the target is online,
     * in the same level and within 64 blocks (lesser) or 128 blocks (ultimate).
     */
    private static void tickTargetSense(ServerPlayer player, ManasSkillInstance instance, boolean ultimate, long now) {
        if ((player.tickCount % 20) != 0 || player.getServer() == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        String key = ultimate ? TAG_DEATH_MARK_TARGET : TAG_MARK_TARGET;
        String until = ultimate ? TAG_DEATH_MARK_UNTIL : TAG_MARK_UNTIL;
        double range = ultimate ? 128D : 64D;
        if (tag.getLong(until) < now || !tag.hasUUID(key)) return;
        ServerPlayer target = player.getServer().getPlayerList().getPlayer(tag.getUUID(key));
        if (target == null || target.level() != player.level() || player.distanceToSqr(target) > range * range) return;
        SkillFeedback.action(player, Component.literal("[" + (ultimate ? "Death Mark" : "Marked Prey") + "] "
                + directionText(player, target)).withStyle(ChatFormatting.DARK_RED), true);
    }

    private static String directionText(ServerPlayer user, LivingEntity target) {
        double dx = target.getX() - user.getX();
        double dz = target.getZ() - user.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Negative Z reads as north and positive X as east; offsets under 1.5 blocks on an axis
        // are dropped. dx 10 and dz -0.5 give "E · 10m", and both small give "HERE".
        String ns = Math.abs(dz) < 1.5D ? "" : dz < 0 ? "N" : "S";
        String ew = Math.abs(dx) < 1.5D ? "" : dx > 0 ? "E" : "W";
        String dir = (ns + ew).isBlank() ? "HERE" : ns + ew;
        return dir + " · " + Math.round(distance) + "m";
    }

    /**
     * Every condition must hold: both skills mastered, 50 skill kills, 10 higher-EP kills, 10
     * marked prey kills, a concealed kill, an obtained spoil and at least 5,000,000 max EP.
     */
    public static boolean canEvolve(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> manslaughter = skills.getSkill(ModSkills.MANSLAUGHTER.get());
        ManasSkill murderer = SkillAPI.getSkillRegistry().get(MURDERER_ID);
        Optional<ManasSkillInstance> murdererInstance = murderer == null ? Optional.empty() : skills.getSkill(murderer);
        return manslaughter.isPresent() && manslaughter.get().isMastered(player)
                && murdererInstance.isPresent() && murdererInstance.get().isMastered(player)
                && skillKills(player) >= 50 && higherEpKills(player) >= 10
                && markedPreyKills(player) >= 10 && hasConcealedKill(player)
                && hasObtainedSpoil(player) && EnergyHelper.getMaxEP(player) >= 5_000_000L;
    }

    /**
     * Deep-copies only the kill-counter compound onto the new player object; the damage ledger and
     * victim debuffs stay with the old one.
     */
    public static void copyPersistent(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null) return;
        CompoundTag source = original.getPersistentData();
        if (source.contains(DATA, Tag.TAG_COMPOUND)) {
            clone.getPersistentData().put(DATA, source.getCompound(DATA).copy());
        }
    }

    /**
     * All-or-nothing payment with 0.001 slack, clamping at zero; 999.9995 MP pays a 1,000 cost and
     * leaves 0. Either check failing spends nothing.
     */
    private static boolean consume(LivingEntity entity, double mp, double aura) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() + 0.001D < mp || existence.getAura() + 0.001D < aura) return false;
        existence.setMagicule(Math.max(0D, existence.getMagicule() - mp));
        existence.setAura(Math.max(0D, existence.getAura() - aura));
        existence.markDirty();
        return true;
    }

    /**
     * Subtracts directly from spiritual health, floored at zero, bypassing the damage hooks.
     */
    private static void damageSpiritual(LivingEntity target, double amount) {
        if (target == null || amount <= 0D) return;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0D, existence.getSpiritualHealth() - amount));
        existence.markDirty();
    }

    /**
     * Turns an id path into title case: "some_skill_name" becomes "Some Skill Name".
     */
    private static String pretty(ResourceLocation id) {
        if (id == null) return "Unknown Skill";
        String value = id.getPath().replace('_', ' ');
        StringBuilder out = new StringBuilder(value.length());
        boolean upper = true;
        for (char c : value.toCharArray()) {
            if (c == ' ') { out.append(c); upper = true; }
            else { out.append(upper ? Character.toUpperCase(c) : c); upper = false; }
        }
        return out.toString();
    }

    /**
     * All player messages go through SkillFeedback.route with a single colour style.
     */
    private static void send(LivingEntity entity, String message, ChatFormatting color) {
        SkillFeedback.route(entity, Component.literal(message).withStyle(color));
    }
}
