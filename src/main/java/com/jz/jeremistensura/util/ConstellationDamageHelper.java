package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Single place where a constellation's attack lands.
 *
 * <ul>
 *   <li>Hits from a constellation use the {@code incarnation_physical} damage type and a
 *       raised resistance bypass level; other sources deal an ordinary mob attack.</li>
 *   <li>If a player target has a nullification resist skill that resists the hit, the
 *       raw damage is trimmed before it lands.</li>
 * </ul>
 *
 * {@link #isApplyingHit} lets damage reflectors skip a strike that is already being dealt
 * here, so nothing echoes back and loops.
 */
public final class ConstellationDamageHelper {

    /** Damage type used for hits dealt by a constellation. */
    private static final ResourceKey<DamageType> PHYSICAL = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "incarnation_physical"));

    /** When a boss/constellation last took damage, so idle health begins returning afterwards. */
    private static final String LAST_ATTACKED = "JeremisConstellationLastAttacked";
    /** Game time of the last regeneration step. */
    private static final String REGEN_CLOCK = "JeremisConstellationRegenClock";

    /** True while {@link #deal} itself is applying a hit, so reflectors let it pass safely. */
    private static final ThreadLocal<Boolean> OWN_HIT = ThreadLocal.withInitial(() -> false);

    private ConstellationDamageHelper() {}

    /**
     * Deal an attack from {@code source} to {@code target}.
     *
     * @param spiritual whether the damage source is marked as spiritual damage
     * @return whether the target was hurt
     */
    public static boolean deal(LivingEntity source, LivingEntity target, float amount, boolean spiritual) {
        if (source == null || target == null || source == target) {
            return false;
        }
        // NaN, infinite, zero and negative amounts are rejected before any damage source is built.
        if (!target.isAlive() || !Float.isFinite(amount) || amount <= 0) {
            return false;
        }
        // Constellations hit with their own damage type; anything else is a plain mob attack.
        DamageSource damageSource = isConstellation(source)
                ? TensuraDamageTypes.getEntityDamageSource(target.level(), PHYSICAL, source)
                : target.damageSources().mobAttack(source);
        // The spiritual flag only takes effect when the source is a TensuraDamageSource; otherwise
        // it is dropped.
        if (damageSource instanceof TensuraDamageSource tensuraSource && spiritual) {
            tensuraSource.tensura$setSpiritual();
        }
        float finalAmount = amount;
        // A player whose nullification resists the hit takes reduced damage.
        if (isConstellation(source)) {
            if (target instanceof ServerPlayer && matchesNullification(target, damageSource)) {
                // Only 40% is removed, so a 50 damage hit lands as 30.
                finalAmount *= 0.6F;
            }
            if (damageSource instanceof TensuraDamageSource tensuraSource) {
                tensuraSource.tensura$setResistanceBypassLevel(2.0F);
            }
        }
        // Clear the invulnerability window so this hit is never swallowed by an earlier one.
        target.invulnerableTime = 0;
        // Mark the window so the recoil hit reflectors let this strike pass over:
        // it is already answered for, and answering it again just echoes back and loops.
        boolean outer = OWN_HIT.get();
        OWN_HIT.set(true);
        // The previous flag value is restored rather than cleared, so a deal call nested inside
        // hurt leaves the flag true until the outermost call returns.
        try {
            // The floor keeps a tiny trimmed hit positive; for example, 0.01 × 0.6 = 0.006 is
            // raised to 0.01.
            return target.hurt(damageSource, Math.max(0.01F, finalAmount));
        } finally {
            OWN_HIT.set(outer);
        }
    }

    /** True while inside {@link #deal} - reflectors stand down for their own strikes. */
    public static boolean isApplyingHit() {
        return OWN_HIT.get();
    }

    /** A constellation manifestation, or an entity tagged as a manifestation, a scenario boss
     * or a world-scenario constellation. */
    public static boolean isConstellation(LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof ConstellationManifestationEntity) return true;
        CompoundTag tag = entity.getPersistentData();
        return tag.getBoolean("JeremisConstellationManifestation")
                || tag.getBoolean("JeremisScenarioBossConstellation")
                || tag.getBoolean("JeremisWorldScenarioConstellation");
    }

    /** Stamp both clocks together so in-combat regeneration waits its full silence. */
    public static void recordBossHit(LivingEntity entity) {
        // Client-side copies never stamp the clocks, because only the server's values drive
        // regeneration.
        if (!isConstellation(entity) || entity.level().isClientSide()) {
            return;
        }
        long now = entity.level().getGameTime();
        entity.getPersistentData().putLong(LAST_ATTACKED, now);
        entity.getPersistentData().putLong(REGEN_CLOCK, now);
    }

    public static void tickBossRegeneration(LivingEntity entity) {
        if (!isConstellation(entity) || entity.level().isClientSide() || !entity.isAlive()) {
            return;
        }
        long now = entity.level().getGameTime();
        CompoundTag data = entity.getPersistentData();
        // The first tick of an entity that was never hit starts both clocks, so it still waits the
        // full silence before any healing.
        if (!data.contains(LAST_ATTACKED)) {
            data.putLong(LAST_ATTACKED, now);
            data.putLong(REGEN_CLOCK, now);
            return;
        }
        // Fifteen seconds after the last hit, recover 2.5% of max health every second.
        if (now - data.getLong(LAST_ATTACKED) < 300L) return;
        // 20 ticks keeps recovery to one step per second; a 400 max health boss regains 10 per
        // step and fills from empty in 40 seconds.
        if (now - data.getLong(REGEN_CLOCK) < 20L) return;
        // The clock is stamped before healing, so a manifestation with no stored cap is still held
        // to the same rate.
        data.putLong(REGEN_CLOCK, now);
        // Manifestations track health in persistent data instead of vanilla health, so that stored
        // value is raised and clamped to its cap.
        if (ManifestationManager.isManifestation(entity)) {
            double cap = data.getDouble("JeremisManifestationMaxHP");
            if (cap > 0) {
                data.putDouble("JeremisManifestationHP",
                        Math.min(cap, data.getDouble("JeremisManifestationHP") + cap * 0.025));
            }
        } else {
            entity.heal(entity.getMaxHealth() * 0.025F);
        }
    }

    /** True when one of the target's nullification resist skills resists this damage source. */
    private static boolean matchesNullification(LivingEntity target, DamageSource damageSource) {
        // Any runtime failure while reading skills counts as no nullification, and the hit lands
        // untrimmed.
        try {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (instance.getSkill() instanceof ResistSkill resist
                        && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION
                        && resist.isDamageResisted(target, damageSource, instance)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The constellation's grade, whether from the manifestation class or the data tag. */
    public static NpcConstellation.Grade gradeOf(LivingEntity source) {
        if (source instanceof ConstellationManifestationEntity manifestation) {
            return NpcConstellation.byIdOrName(manifestation.getConstellationId())
                    .map(NpcConstellation::grade)
                    .orElse(NpcConstellation.Grade.HISTORICAL);
        }
        String stored = source.getPersistentData().getString("JeremisManifestationGrade");
        try {
            // A blank or unknown stored grade falls back to HISTORICAL. The ROOT locale keeps the
            // uppercasing independent of the server's language.
            return stored.isBlank() ? NpcConstellation.Grade.HISTORICAL : NpcConstellation.Grade.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NpcConstellation.Grade.HISTORICAL;
        }
    }

    /**
     * True when the target carries a nullification resist skill, or any skill whose id
     * path contains "nullification".
     */
    public static boolean hasNullification(LivingEntity target) {
        // This check is broader than matchesNullification, because it does not ask whether a
        // particular source is resisted.
        try {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                if (instance.getSkill() instanceof ResistSkill resist
                        && resist.getResistType() == ResistSkill.ResistType.NULLIFICATION) {
                    return true;
                }
                ResourceLocation id = instance.getSkillId();
                // This also matches skills that are not ResistSkill, if their id path contains the
                // word.
                if (id != null && id.getPath().toLowerCase(Locale.ROOT).contains("nullification")) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
