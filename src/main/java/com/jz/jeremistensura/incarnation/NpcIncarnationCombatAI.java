/*
 * Runs server-side combat for incarnation NPCs. It equips a weapon per class, then on each tick
 * enforces the berserker final-stand timer and, once every five ticks, refreshes periodic buffs
 * and runs a per-class routine. Routines move the NPC, gate actions with next-allowed tick stamps
 * in the entity's persistent tag, and try a learned skill whose id path matches before falling
 * back to direct damage or effects. Spells take two steps: beginCast stores spell, target and
 * finish tick, and later cycles run finishCast in place of the class routine until it resolves.
 * Damage, crit and bypass levels read the same tag state, which the public methods also expose.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class NpcIncarnationCombatAI {
    /**
     * Every key this class writes starts with this prefix, including the cooldown names that
     * ready() builds, so its state stays apart from other keys in the persistent tag.
     */
    private static final String PREFIX = "JeremisCombat27_";
    /**
     * Holds the pending spell id; a missing key reads back as an empty string, which tick() treats
     * as not casting.
     */
    private static final String CAST = PREFIX + "Cast";
    private static final String CAST_FINISH = PREFIX + "CastFinish";
    private static final String CAST_TARGET = PREFIX + "CastTarget";
    private static final String FINAL_END = PREFIX + "FinalEnd";
    private static final String FINAL_USED = PREFIX + "FinalUsed";
    /**
     * True means a supporter is in offensive mode and skips its healing branches.
     */
    private static final String MODE = PREFIX + "SupportDebuff";
    /**
     * Set by warrior and assassin routines and cleared by the next deal() call, which then
     * multiplies damage by 1.5.
     */
    private static final String GUARANTEED_CRIT = PREFIX + "GuaranteedCrit";
    /**
     * Cooldowns are checked only on these cycles. A 19-tick cooldown stamped at 100 stores 119, so
     * the runs at 105, 110 and 115 fail and the run at 120 passes.
     */
    private static final int AI_INTERVAL = 5;
    private static final ResourceKey<DamageType> PHYSICAL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "incarnation_physical"));

    private NpcIncarnationCombatAI() {}

    /**
     * Fills only empty hands, so any gear already held is kept. Berserkers get the same weapon in
     * both hands, which turns on the second swing in berserker(). Tanks get a shield in the
     * offhand.
     */
    public static void equip(NpcIncarnationEntity npc) {
        NpcIncarnationData.IncarnationClass clazz = npc.classType();
        Item item = switch (clazz) {
            case WARRIOR, BERSERKER -> preferred(Items.NETHERITE_SWORD,
                    "hihiirokane_great_sword", "hihiirokane_greatsword", "hihiirokane_sword");
            case TANK -> preferred(Items.NETHERITE_SWORD,
                    "hihiirokane_sword", "hihirokane_sword");
            case ASSASSIN -> preferred(Items.IRON_SWORD,
                    "hihiirokane_kodachi", "hihirokane_kodachi", "kodachi");
            case ARCHER -> preferred(Items.BOW, "war_spider_bow", "war_spider");
            case MAGE, SUMMONER, SUPPORTER -> preferred(Items.BLAZE_ROD,
                    "high_magic_staff", "medium_magic_staff");
            case HEALER -> preferred(Items.BOOK, "grimoire_special_a", "grimoire", "magic_grimoire");
            case SPELLBLADE -> preferred(Items.NETHERITE_SWORD, "hihiirokane_sword", "hihirokane_sword");
        };
        if (npc.getMainHandItem().isEmpty()) npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        if (npc.getOffhandItem().isEmpty()) {
            if (clazz == NpcIncarnationData.IncarnationClass.BERSERKER) npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(item));
            if (clazz == NpcIncarnationData.IncarnationClass.TANK) npc.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(preferred(Items.SHIELD, "tempest_scale_shield")));
        }
        // Drop chance is zeroed for every slot, so given gear does not drop on death.
        for (EquipmentSlot slot : EquipmentSlot.values()) npc.setDropChance(slot, 0.0F);
    }

    /**
     * Tries each path in order, and for each one scans the whole item registry for a matching path
     * in the tensura namespace. Earlier paths win, and the fallback is returned when none is
     * registered.
     */
    private static Item preferred(Item fallback, String... paths) {
        for (String path : paths) {
            for (var entry : BuiltInRegistries.ITEM.entrySet()) {
                ResourceLocation id = entry.getKey().location();
                if (id.getNamespace().equals("tensura") && id.getPath().equals(path)) return entry.getValue();
            }
        }
        return fallback;
    }

    public static void tick(NpcIncarnationEntity npc) {
        if (!FeatureConfig.npcIncarnationsEnabled() || npc.level().isClientSide || !npc.isAlive() || npc.isRemoteIdle()
                || !(npc.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = npc.getPersistentData();
        // Runs every tick, outside the five-tick gate. When the stand's end tick is reached it
        // sets the expired flag and kills the NPC. Until then any health below 1 is lifted back to
        // 1.
        if (npc.classType() == NpcIncarnationData.IncarnationClass.BERSERKER && data.getBoolean(FINAL_USED)) {
            if (now >= data.getLong(FINAL_END)) {
                data.putBoolean(PREFIX + "FinalExpired", true);
                npc.setHealth(0.0F);
                npc.die(npc.damageSources().generic());
                return;
            }
            npc.setHealth(Math.max(1.0F, npc.getHealth()));
        }
        // Spreads NPCs over the five ticks by id. Id 12 gives slot 2, so it acts at game times
        // 102, 107 and so on. floorMod keeps the slot non-negative.
        if (now % AI_INTERVAL != Math.floorMod(npc.getId(), AI_INTERVAL)) return;
        permanentEffects(npc, now);
        LivingEntity target = npc.getTarget();
        // A dead, disallowed or allied target becomes null. Most routines then return early, but
        // healer, tank and summoner still do part of their work.
        if (target != null && (!target.isAlive() || !NpcIncarnationManager.canNpcAttack(npc, target) || isAlly(npc, target))) target = null;
        // While a cast is pending, finishCast replaces the class routine for the whole cycle.
        if (!data.getString(CAST).isEmpty()) { finishCast(npc, now); return; }
        switch (npc.classType()) {
            case WARRIOR -> warrior(npc, target, now);
            case BERSERKER -> berserker(npc, target, now);
            case ASSASSIN -> assassin(npc, target, now);
            case MAGE -> mage(npc, target, now);
            case SUMMONER -> summoner(npc, target, now);
            case HEALER -> healer(npc, target, now, false);
            case SUPPORTER -> healer(npc, target, now, true);
            case TANK -> tank(npc, target, now);
            case SPELLBLADE -> spellblade(npc, target, now);
            case ARCHER -> archer(npc, target, now);
        }
    }

    private static void permanentEffects(NpcIncarnationEntity npc, long now) {
        // The NPC's cycles step by 5 through this mod-80 window, and each window has one cycle
        // landing below 5. So buffs refresh once per 80 ticks, well within their 140-tick
        // duration.
        if (Math.floorMod(now + npc.getId(), 80L) >= AI_INTERVAL) return;
        switch (npc.classType()) {
            case WARRIOR -> {
                effect(npc, MobEffects.DAMAGE_RESISTANCE, 140, 1);
                effect(npc, MobEffects.REGENERATION, 140, 1);
            }
            case BERSERKER -> {
                effect(npc, MobEffects.REGENERATION, 140, 0);
                // The first drop to 30% health or below grants resistance level III for 1200
                // ticks. The flag keeps this from happening again.
                if (!npc.getPersistentData().getBoolean(PREFIX + "Below30Triggered") && healthRatio(npc) <= 0.30) {
                    npc.getPersistentData().putBoolean(PREFIX + "Below30Triggered", true);
                    effect(npc, MobEffects.DAMAGE_RESISTANCE, 20 * 60, 2);
                } else {
                    // Don't overwrite a stronger or longer-lasting resistance effect.
                    MobEffectInstance current = npc.getEffect(MobEffects.DAMAGE_RESISTANCE);
                    // && binds tighter than ||. Level II is applied when no resistance is present,
                    // or when the current one is below level III and has under 100 ticks left.
                    if (current == null || current.getAmplifier() < 2 && current.getDuration() < 100) effect(npc, MobEffects.DAMAGE_RESISTANCE, 140, 1);
                }
            }
            // Each refresh also tries both skills. useLearned() skips any that are unlearned or
            // cooling down.
            case TANK -> { effect(npc, MobEffects.DAMAGE_RESISTANCE, 140, 2); useLearned(npc, "aura_sword", null); useLearned(npc, "diamond_path", null); }
            default -> {}
        }
    }

    private static void warrior(NpcIncarnationEntity npc, LivingEntity target, long now) {
        if (target == null) return;
        approach(npc, target, 2.4, 1.25);
        // Distance is checked before ready(), so an out-of-range cycle does not use up the hit
        // cooldown.
        if (distance(npc, target) > 3.3 || !ready(npc, "WarriorHit", now, 19)) return;
        npc.setDeltaMovement(npc.getDeltaMovement().add(0, 0.18, 0));
        if (npc.getRandom().nextFloat() < 0.42F) npc.getPersistentData().putBoolean(GUARANTEED_CRIT, true);
        // When an ally near the NPC is also close to the target, it takes the blow instead. The
        // cooldown is already spent, and the crit flag stays set for a later deal().
        if (npc.getRandom().nextFloat() < 0.08F && accidentalFriendlyHit(npc, target, 0.30)) return;
        hit(npc, target, 1.0);
    }

    private static void assassin(NpcIncarnationEntity npc, LivingEntity target, long now) {
        if (target == null) return;
        approach(npc, target, 2.0, 1.55);
        double d = distance(npc, target);
        // The blink cooldown is spent even when the spot behind the target is blocked.
        if (d <= 16.0 && ready(npc, "AssassinBlink", now, 200)) {
            // Aims for a point 1.8 blocks behind the target, against its horizontal facing.
            Vec3 behind = target.getLookAngle().multiply(1, 0, 1).normalize().scale(-1.8);
            Vec3 dest = target.position().add(behind);
            // The teleport happens only if the NPC's box, moved to that spot, collides with
            // nothing.
            if (npc.level().noCollision(npc, npc.getBoundingBox().move(dest.subtract(npc.position())))) {
                npc.teleportTo(dest.x, dest.y, dest.z);
                npc.getPersistentData().putBoolean(GUARANTEED_CRIT, true);
                hit(npc, target, 1.0); return;
            }
        }
        if (d <= 2.9 && ready(npc, "AssassinHit", now, 13)) hit(npc, target, 1.0);
    }

    private static void mage(NpcIncarnationEntity npc, LivingEntity target, long now) {
        if (target == null || !npc.hasLineOfSight(target) || distance(npc, target) > 40) return;
        keepDistance(npc, target, 10, 17);
        String[] spells;
        double d = distance(npc, target);
        // The spell pool depends on distance; at 12 blocks it is aerial_blade or blizzard.
        if (d <= 5) spells = new String[]{"thunder_rain", "true_darkness"};
        else if (d <= 10) spells = new String[]{"mental_crush", "electro_blast"};
        else if (d <= 15) spells = new String[]{"aerial_blade", "blizzard"};
        else spells = new String[]{"swipe", "darkness_cannon"};
        String spell = spells[npc.getRandom().nextInt(spells.length)];
        // A cast takes a 45-tick cooldown plus an 18-tick wind-up.
        if (ready(npc, "MageCast", now, 45)) beginCast(npc, target, spell, now, 18);
    }

    private static void tank(NpcIncarnationEntity npc, LivingEntity target, long now) {
        // The ally list excludes the NPC itself and is built before the null check.
        List<LivingEntity> allies = allies(npc, 23);
        if (target == null) return;
        // Pull nearby hostile mobs that are attacking allies onto the tank.
        if (now % 40L < AI_INTERVAL) {
            // This block runs on one cycle per 40 ticks, since only one five-tick step lands below
            // 5 in each 40-tick window.
            for (Mob mob : npc.level().getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(16.0), e -> e.isAlive() && e != npc && !isAlly(npc, e))) {
                if (mob.getTarget() != null && allies.stream().anyMatch(a -> a == mob.getTarget())) mob.setTarget(npc);
            }
        }
        // Despite its name, this picks the ally nearest the target.
        LivingEntity farthest = allies.stream().filter(a -> a != npc).min(Comparator.comparingDouble(a -> a.distanceToSqr(target))).orElse(null);
        // If that ally is closer to the target than the tank, the tank heads for their midpoint to
        // step between them. An ally 4 blocks from the target and a tank 10 away sends the tank to
        // the middle.
        if (farthest != null && farthest.distanceToSqr(target) < npc.distanceToSqr(target)) {
            Vec3 guard = farthest.position().add(target.position()).scale(0.5);
            npc.getNavigation().moveTo(guard.x, guard.y, guard.z, 1.2);
        } else approach(npc, target, 2.6, 1.12);
        // The effect list is copied before removal so the loop does not change the collection it
        // walks. Direct cleansing runs only when no violent_break skill fires.
        if (hasHarmfulEffect(npc) && ready(npc, "ViolentBreak", now, 20 * 20) && !useLearned(npc, "violent_break", npc)) {
            for (MobEffectInstance active : new ArrayList<>(npc.getActiveEffects())) if (active.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) npc.removeEffect(active.getEffect());
        }
        // Tries one of two slash skills at random; if neither fires, it deals a 1.4x hit.
        if (distance(npc, target) <= 3.0 && ready(npc, "TankSlash", now, 42) && !useLearned(npc, npc.getRandom().nextBoolean() ? "heavy_slash" : "ogre_sword_guillotine", target)) hit(npc, target, 1.4);
    }

    private static void healer(NpcIncarnationEntity npc, LivingEntity target, long now, boolean supporter) {
        if (target != null) keepDistance(npc, target, 11, supporter ? 18 : 15);
        CompoundTag data = npc.getPersistentData();
        // The cooldown is spent even when the coin flip leaves the mode unchanged.
        if (supporter && ready(npc, "SupportMode", now, 15 * 20) && npc.getRandom().nextBoolean()) data.putBoolean(MODE, !data.getBoolean(MODE));
        // The NPC adds itself, so it can heal itself.
        List<LivingEntity> targets = allies(npc, 22); targets.add(npc);
        LivingEntity lowest = targets.stream().filter(LivingEntity::isAlive).min(Comparator.comparingDouble(NpcIncarnationCombatAI::healthRatio)).orElse(null);
        boolean offensive = supporter && data.getBoolean(MODE);
        // ready() comes last in each condition, so a cooling branch falls through. A lowest ally
        // at 20% with Recovery cooling gets Healing Rain instead. Recovery heals max(15, 55% of
        // max): 15 for max 20, 55 for max 100.
        if (!offensive && lowest != null && healthRatio(lowest) < 0.30 && ready(npc, "Recovery", now, 60 * 20)) {
            if (!useLearned(npc, "recovery", lowest)) lowest.heal(Math.max(15F, lowest.getMaxHealth() * 0.55F));
        } else if (!offensive && lowest != null && healthRatio(lowest) < 0.50 && ready(npc, "HealingRain", now, 40 * 20)) {
            // Targets are gathered in a 22-block box, but only those within 18 blocks in
            // straight-line distance are healed.
            if (!useLearned(npc, "healing_rain", lowest)) for (LivingEntity ally : targets) if (npc.distanceToSqr(ally) <= 18 * 18) { ally.heal(Math.max(8F, ally.getMaxHealth() * 0.18F)); effect(ally, MobEffects.REGENERATION, 120, 1); }
        } else if (target != null) {
            double d = distance(npc, target);
            // Offensive casts run only when no heal branch was taken, chosen by distance bands of
            // 15 to 20 and 10 to 15 blocks.
            if (d >= 15 && d <= 20 && ready(npc, "AntiShock", now, 30 * 20)) beginCast(npc, target, "anti_shock_area", now, 20);
            else if (d >= 10 && d < 15 && ready(npc, "SleepMist", now, 25 * 20)) beginCast(npc, target, "sleep_mist", now, 20);
        }
        if (supporter && target != null && distance(npc, target) <= 22 && ready(npc, "SealBarrier", now, 30 * 20)) {
            if (!useLearned(npc, "barrier", target)) effect(target, BuiltInRegistries.MOB_EFFECT.wrapAsHolder(ModEffects.BELL_IMPRISONMENT.get()), 200, 0);
            // This key is written in full but equals PREFIX plus "SealEnds".
            data.putLong("JeremisCombat27_SealEnds", now + 200);
        }
    }

    private static void archer(NpcIncarnationEntity npc, LivingEntity target, long now) {
        if (target == null) return; keepDistance(npc, target, 15, 25);
        if (distance(npc, target) > 30 || !npc.hasLineOfSight(target) || !ready(npc, "ArcherShot", now, 5 * 20)) return;
        LivingEntity aimed = target;
        // There is a 15% chance the shot aims at a random ally within 30 blocks instead.
        if (npc.getRandom().nextFloat() < 0.15F) { var allies = allies(npc, 30); if (!allies.isEmpty()) aimed = allies.get(npc.getRandom().nextInt(allies.size())); }
        // A shot blocked by line of sight costs the cooldown without firing.
        if (!(npc.level() instanceof ServerLevel level) || !npc.hasLineOfSight(aimed)) return;
        Arrow arrow = new Arrow(level, npc, new ItemStack(Items.ARROW), npc.getMainHandItem().copy());
        // The arrow does 4 base damage, cannot be picked up and is tagged PoisonArrow in its
        // persistent data.
        arrow.setBaseDamage(4.0); arrow.pickup = AbstractArrow.Pickup.DISALLOWED; arrow.getPersistentData().putBoolean(PREFIX + "PoisonArrow", true);
        // Leads the target by its velocity times min(10, distance)/3, so at 9 blocks that is three
        // ticks of motion. It aims at 65% of the target's height.
        Vec3 velocity = aimed.position().add(aimed.getDeltaMovement().scale(Math.min(10, distance(npc, aimed)) / 3.0)).add(0, aimed.getBbHeight() * 0.65, 0).subtract(arrow.position());
        // Raises the aim by 6% of the horizontal distance against arrow drop; speed is 2.7 and
        // spread 0.5.
        arrow.shoot(velocity.x, velocity.y + Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 0.06, velocity.z, 2.7F, 0.5F);
        level.addFreshEntity(arrow); npc.swing(InteractionHand.MAIN_HAND);
    }

    private static void berserker(NpcIncarnationEntity npc, LivingEntity target, long now) {
        // Checked on each cycle as well as in onHurt, so the stand also starts at low health that
        // arrived without damage.
        if (npc.getHealth() <= npc.getMaxHealth() * 0.01F && !npc.getPersistentData().getBoolean(FINAL_USED)) triggerFinalStand(npc);
        if (target == null) return;
        approach(npc, target, 4, 1.62);
        if (distance(npc, target) <= 5 && ready(npc, "BerserkHit", now, 16)) {
            hit(npc, target, 1.0);
            if (npc.getOffhandItem().isEmpty()) return;
            // Clears the target's invulnerability frames so the 0.8x offhand swing is not
            // swallowed right after the first hit.
            target.invulnerableTime = 0;
            hit(npc, target, 0.8);
        }
    }

    private static void summoner(NpcIncarnationEntity npc, LivingEntity target, long now) {
        // Runs before the target check, so a colossus is ensured at 10% health or below even with
        // no target.
        if (healthRatio(npc) <= 0.10) NpcIncarnationManager.ensureColossus(npc);
        if (target == null) return; keepDistance(npc, target, 20, 25);
        if (ready(npc, "SummonerPulse", now, 120)) NpcIncarnationManager.performClassAction(npc);
    }

    private static void spellblade(NpcIncarnationEntity npc, LivingEntity target, long now) {
        if (target == null) return; keepDistance(npc, target, 5, 10); double d = distance(npc, target);
        // keepDistance keeps the NPC 5 to 10 blocks out, so this branch runs when the target
        // closes in.
        if (d <= 5) {
            if (ready(npc, "SpellbladeHit", now, 22)) hit(npc, target, 1.0);
            String spell = npc.getRandom().nextBoolean() ? "explosion" : "thunder";
            if (ready(npc, "SpellbladeClose", now, 15 * 20)) beginCast(npc, target, spell, now, 18);
        } else if (d <= 30 && ready(npc, "SpellbladeLong", now, 25 * 20)) beginCast(npc, target, npc.getRandom().nextBoolean() ? "darkness_cannon" : "solar_beam", now, 100);
    }

    private static void beginCast(NpcIncarnationEntity npc, LivingEntity target, String spell, long now, int duration) {
        // When the target is dead or out of sight nothing is stored, though the caller has already
        // spent its cooldown.
        if (target != null && target.isAlive() && npc.hasLineOfSight(target)) {
            CompoundTag data = npc.getPersistentData(); data.putString(CAST, spell); data.putUUID(CAST_TARGET, target.getUUID()); data.putLong(CAST_FINISH, now + duration);
        }
    }

    private static void finishCast(NpcIncarnationEntity npc, long now) {
        CompoundTag data = npc.getPersistentData(); String spell = data.getString(CAST);
        // Until the finish tick the NPC halts and gets 10 ticks of slowness III, renewed each
        // five-tick cycle, so it stays rooted.
        if (now < data.getLong(CAST_FINISH)) { npc.getNavigation().stop(); effect(npc, MobEffects.MOVEMENT_SLOWDOWN, 10, 2); return; }
        // The spell is cleared before the checks below, so any early return ends the cast without
        // effect.
        data.remove(CAST); if (!(npc.level() instanceof ServerLevel level) || !data.hasUUID(CAST_TARGET)) return;
        Entity entity = level.getEntity(data.getUUID(CAST_TARGET)); data.remove(CAST_TARGET);
        // The target is checked again at release; a target that is dead, over 40 blocks away or
        // out of sight makes the spell fizzle.
        if (!(entity instanceof LivingEntity target) || !target.isAlive() || distance(npc, target) > 40 || !npc.hasLineOfSight(target)) return;
        level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(), 12, 0.5, 0.7, 0.5, 0.12);
        if (!useLearned(npc, spell, target)) fallbackSpell(npc, target, spell);
    }

    /**
     * Matches on id path in any namespace and skips skills cooling in mode 0. Held skills are
     * pressed, held up to 20 ticks and released within this call. It returns true for the first
     * skill fired, false otherwise.
     */
    private static boolean useLearned(NpcIncarnationEntity npc, String id, LivingEntity target) {
        try {
            for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(npc).getLearnedSkills()) {
                ResourceLocation skillId = skill.getSkillId();
                if (skillId == null || !skillId.getPath().equals(id) || skill.onCoolDown(0)) continue;
                // Face the chosen target before firing so aimed skills go toward it.
                if (target != null) npc.getLookControl().setLookAt(target, 180F, 180F);
                skill.onPressed(npc, 0, 0);
                int held = Math.max(0, skill.getMaxHeldTime(npc));
                if (held > 0) { int ticks = Math.min(held, 20); skill.onHeld(npc, ticks, 0); skill.onRelease(npc, ticks, 0, held); }
                skill.markDirty();
                return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    private static void fallbackSpell(NpcIncarnationEntity npc, LivingEntity target, String spell) {
        // Damage scales from attack(); at 10 attack, darkness_cannon deals 19 and thunder_rain 7.5
        // to each foe.
        float base = attack(npc);
        switch (spell) {
            // Area spells hit every living non-ally in the target's inflated box, the target
            // included.
            case "thunder_rain" -> { for (LivingEntity e : npc.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(4), e -> e.isAlive() && e != npc && !isAlly(npc, e))) deal(npc, e, base * 0.75F, 0); }
            case "true_darkness" -> { deal(npc, target, base * 1.55F, 0); effect(target, MobEffects.DARKNESS, 100, 0); }
            case "mental_crush" -> { deal(npc, target, base * 1.30F, 0); effect(target, MobEffects.WEAKNESS, 150, 1); }
            case "electro_blast", "thunder" -> { deal(npc, target, base * 1.40F, 0); effect(target, MobEffects.MOVEMENT_SLOWDOWN, 80, 1); }
            // These two use bypass level 1, which lets the berserker escalation in deal() apply.
            case "aerial_blade", "swipe" -> deal(npc, target, base * 1.20F, 1);
            case "blizzard" -> { deal(npc, target, base * 1.25F, 0); effect(target, MobEffects.MOVEMENT_SLOWDOWN, 140, 2); }
            case "darkness_cannon", "solar_beam" -> deal(npc, target, base * 1.90F, 0);
            case "explosion" -> { for (LivingEntity e : npc.level().getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(3), e -> e.isAlive() && e != npc && !isAlly(npc, e))) deal(npc, e, base * 1.30F, 0); }
            case "anti_shock_area" -> { deal(npc, target, base * 0.65F, 0); effect(target, MobEffects.WEAKNESS, 140, 1); }
            case "sleep_mist" -> { effect(target, MobEffects.MOVEMENT_SLOWDOWN, 120, 4); effect(target, MobEffects.BLINDNESS, 120, 0); }
            default -> {}
        }
    }

    private static boolean ready(NpcIncarnationEntity npc, String key, long now, int cooldown) {
        // Calling this both tests and stamps, so a true result uses up the cooldown. A missing key
        // counts as ready.
        CompoundTag data = npc.getPersistentData(); String full = PREFIX + key; if (data.contains(full) && now < data.getLong(full)) return false;
        data.putLong(full, now + cooldown); return true;
    }

    private static boolean hasHarmfulEffect(NpcIncarnationEntity npc) {
        return npc.getActiveEffects().stream().anyMatch(e -> e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL);
    }

    public static void onHurt(NpcIncarnationEntity npc, float amount, float healthBefore) {
        // An assassin hit for at least 10% of max health has a 30% chance to turn invisible for
        // 120 ticks.
        if (npc.classType() == NpcIncarnationData.IncarnationClass.ASSASSIN && amount >= npc.getMaxHealth() * 0.10F && npc.getRandom().nextFloat() < 0.30F) effect(npc, MobEffects.INVISIBILITY, 120, 0);
        // Starts the stand if a berserker survives a hit at 1% health or below, for example 1
        // health at max 100.
        if (npc.classType() == NpcIncarnationData.IncarnationClass.BERSERKER && !npc.getPersistentData().getBoolean(FINAL_USED) && npc.getHealth() > 0 && healthRatio(npc) <= 0.01) triggerFinalStand(npc);
    }

    public static boolean triggerFinalStand(NpcIncarnationEntity npc) {
        CompoundTag data = npc.getPersistentData();
        if (npc.classType() != NpcIncarnationData.IncarnationClass.BERSERKER || data.getBoolean(FINAL_USED)) return false;
        // One use per NPC: the stand lasts 1800 ticks and sets health to 30% of max, at least 1.
        data.putBoolean(FINAL_USED, true); data.putLong(FINAL_END, npc.level().getGameTime() + 30 * 60); npc.setHealth(Math.max(1.0F, npc.getMaxHealth() * 0.30F)); return true;
    }

    public static boolean isFinalStand(NpcIncarnationEntity npc) {
        return npc.classType() == NpcIncarnationData.IncarnationClass.BERSERKER && npc.getPersistentData().getBoolean(FINAL_USED)
                && !npc.getPersistentData().getBoolean(PREFIX + "FinalExpired") && npc.level().getGameTime() < npc.getPersistentData().getLong(FINAL_END);
    }

    public static float damageMultiplier(NpcIncarnationEntity npc) {
        if (npc.classType() != NpcIncarnationData.IncarnationClass.BERSERKER) return 1.0F;
        // The stand check comes first, because the stand sets health to 30%, which would otherwise
        // give 2.0.
        if (isFinalStand(npc)) return 4.0F;
        // A ratio of 0.4 gives 1.5 and 0.8 gives 1.0.
        double ratio = healthRatio(npc); return ratio <= 0.30 ? 2.0F : ratio <= 0.50 ? 1.5F : ratio <= 0.75 ? 1.2F : 1.0F;
    }

    /**
     * Reads and clears in one step; a missing flag reads as false.
     */
    public static boolean consumeCritical(NpcIncarnationEntity npc) { boolean v = npc.getPersistentData().getBoolean(GUARANTEED_CRIT); npc.getPersistentData().remove(GUARANTEED_CRIT); return v; }
    /**
     * Melee hits need reach within 5.5 blocks and canAttack, and use bypass level 1.
     */
    private static void hit(NpcIncarnationEntity npc, LivingEntity target, double power) { if (target == null || !target.isAlive() || !npc.canAttack(target) || distance(npc, target) > 5.5) return; deal(npc, target, (float)(attack(npc) * power), 1); }
    private static float attack(NpcIncarnationEntity npc) { return (float) Math.max(2.0, npc.getAttributeValue(Attributes.ATTACK_DAMAGE)); }
    /**
     * Bypass level 1 rises to 2 for a berserker at 30% health or below, or in its stand. Any
     * pending crit is used here, so the first foe of an area spell takes it: 10 attack at 1.0x
     * becomes 15.
     */
    private static void deal(NpcIncarnationEntity npc, LivingEntity target, float amount, int bypass) { if (target == npc || !target.isAlive()) return; DamageSource source = TensuraDamageTypes.getEntityDamageSource(npc.level(), PHYSICAL, npc); if (source instanceof TensuraDamageSource tds) tds.tensura$setResistanceBypassLevel(bypass == 1 && npc.classType() == NpcIncarnationData.IncarnationClass.BERSERKER && (healthRatio(npc) <= 0.30 || isFinalStand(npc)) ? 2.0F : bypass); if (consumeCritical(npc)) amount *= 1.5F; target.hurt(source, amount); }

    public static void poison(LivingEntity target) {
        // Uses tensura's fatal_poison when it is registered, else vanilla poison II, each for 300
        // ticks.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", "fatal_poison");
        ResourceKey<MobEffect> key = ResourceKey.create(Registries.MOB_EFFECT, id);
        Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.getHolder(key);
        if (effect.isPresent()) effect(target, effect.get(), 300, 1); else effect(target, MobEffects.POISON, 300, 1);
    }

    /**
     * Effects are non-ambient, with no particles and no icon.
     */
    private static void effect(LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier) { target.addEffect(new MobEffectInstance(effect, duration, amplifier, false, false, false)); }
    /**
     * Max health is floored at 1 so the division cannot be by zero.
     */
    private static double healthRatio(LivingEntity entity) { return entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()); }
    private static double distance(LivingEntity a, LivingEntity b) { return Math.sqrt(a.distanceToSqr(b)); }
    private static void approach(NpcIncarnationEntity npc, LivingEntity target, double keep, double speed) { if (distance(npc, target) > keep) npc.getNavigation().moveTo(target, speed); else npc.getNavigation().stop(); }
    /**
     * When too close, it retreats min(8, min - d + 2) blocks: with min 10, d 9 gives 3 and d 4
     * gives 8. Overlapping positions retreat along +x.
     */
    private static void keepDistance(NpcIncarnationEntity npc, LivingEntity target, double min, double max) { double d = distance(npc, target); if (d < min) { Vec3 away = npc.position().subtract(target.position()); if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0); Vec3 dest = npc.position().add(away.normalize().scale(Math.min(8, min - d + 2))); npc.getNavigation().moveTo(dest.x, dest.y, dest.z, 1.2); } else if (d > max) npc.getNavigation().moveTo(target, 1.12); else npc.getNavigation().stop(); }
    /**
     * Wrapped in a new ArrayList so healer() can add to the result.
     */
    private static List<LivingEntity> allies(NpcIncarnationEntity npc, double radius) { return new ArrayList<>(npc.level().getEntitiesOfClass(LivingEntity.class, npc.getBoundingBox().inflate(radius), e -> e.isAlive() && e != npc && isAlly(npc, e))); }
    /**
     * Teammates come first. Other incarnations count as allies with the same present scenario and
     * sponsor and no retaliation. Summons count by owner UUID, and players by a persistent flag.
     */
    public static boolean isAlly(NpcIncarnationEntity npc, LivingEntity other) {
        if (npc == other || npc.getTeam() != null && npc.isAlliedTo(other)) return true;
        if (other instanceof NpcIncarnationEntity ally) return npc.scenarioId().isPresent() && npc.scenarioId().equals(ally.scenarioId())
                && npc.sponsorId().equals(ally.sponsorId()) && !npc.isRetaliatingAgainst(ally);
        CompoundTag data = other.getPersistentData();
        if (data.hasUUID("JeremisNpcIncarnationSummonOwner")) return data.getUUID("JeremisNpcIncarnationSummonOwner").equals(npc.getUUID());
        return other instanceof Player && other.getPersistentData().getBoolean("JeremisNpcIncarnationAlly");
    }
    private static boolean accidentalFriendlyHit(NpcIncarnationEntity npc, LivingEntity target, double severity) {
        List<LivingEntity> allies = allies(npc, 4); if (allies.isEmpty()) return false;
        // Only an ally within 5 blocks of the target can be struck; it takes vanilla mob-attack
        // damage, so no crit or bypass applies.
        LivingEntity ally = allies.get(npc.getRandom().nextInt(allies.size())); if (ally.distanceToSqr(target) > 25) return false;
        ally.hurt(npc.damageSources().mobAttack(npc), attack(npc) * (float) severity); return true;
    }
}
