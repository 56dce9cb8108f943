/*
 * Turns the story effects active on a player into gameplay numbers: attribute modifiers, damage
 * and healing scaling, cooldown, cost and learning changes, life steal, restores on kill and fatal
 * survival, and timed buffs. Every value starts in activeEffects, which collects matching effect
 * definitions from equipped and narrated stories, the giant story and the displayed title, each
 * with a weight. bonus and rawValue fold those into one number, which the public getters and hooks
 * use. Refunds and spiritual life steal are recorded in static maps keyed by player UUID and
 * settled on a later tick. The tick methods (tickSpecialEffects, settleSpiritualLifeSteal) must
 * therefore keep running for queued work to complete.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.nebula.NebulaScenario;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.starstream.BountyScenarioManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * init registers four skill-event handlers once, guarded by the static flag. The cooldown handler
 * removes one extra step with chance r/(1-r); at r = 0.2 that is 0.25, so if each update lowers
 * the cooldown by one it lasts 0.8 as long. The learning handler scales progress made while
 * mastery is still negative: before -50, after -40, bonus 0.5 gives -35. The remove handler saves
 * the NBT of lost temporary skills. The activate handler records the copied-skill refund for
 * collection on the next tick: cost 100 at multiplier 0.6 queues 40.
 */
public final class StoryEffectManager { private StoryEffectManager() {} private static boolean initialized; private static final Map<UUID,PendingRefund> COPIED_SKILL_REFUNDS=new HashMap<>(); private static final Map<UUID,List<PendingSpiritualSteal>> PENDING_SPIRIT_STEALS=new HashMap<>(); private static MinecraftServer activeRuntimeServer; private static final ResourceLocation MAX_HP=id("story_max_hp"),MAX_SHP=id("story_max_shp"),MAX_MP=id("story_max_mp"),MAX_AP=id("story_max_ap"),MOVE_SPEED=id("story_movement_speed"),ATTACK_SPEED=id("story_attack_speed"),MP_REGEN=id("story_mp_regeneration"),AURA_REGEN=id("story_aura_regeneration"),SHP_REGEN=id("story_shp_regeneration"),MASTERY_GAIN=id("story_mastery_gain"),LEARNING_GAIN=id("story_learning_gain"); public static void init(){ if(initialized) return; initialized=true; SkillEvents.SKILL_UPDATE_COOLDOWN.register((instance,entity,mode,current,next)->{ if(!(entity instanceof ServerPlayer player)||next==null||next.isEmpty()||current<=0) return EventResult.pass(); double reduction=cooldownReduction(player); if(reduction<=0) return EventResult.pass(); double extraStepChance=Math.min(1.0,reduction/Math.max(0.01,1.0-reduction)); if(player.getRandom().nextDouble()<extraStepChance) next.set(Math.max(0,next.get()-1)); return EventResult.pass(); }); TensuraSkillEvents.SKILL_LEARNING.register((instance,entity,mode,requirement,progress)->{ if(!(entity instanceof ServerPlayer player)||progress==null||progress.isEmpty()) return EventResult.pass(); double before=instance.getMastery(); double after=progress.get(); if(before<0&&after>before){ double bonus=Math.max(0.0,skillAcquisitionMultiplier(player)-1.0); if(bonus>0) progress.set(after+(after-before)*bonus); } return EventResult.pass(); }); SkillEvents.REMOVE_SKILL.register((instance,entity,message)->{ if(entity instanceof ServerPlayer player&&instance.isTemporarySkill()&&rawValue(player,"restore_lost_copied_skill")>0){ PlayerStoryData data=PlayerStoryData.get(player); data.rememberLostCopiedSkill(instance.toNBT()); data.save(); } return EventResult.pass(); }); SkillEvents.ACTIVATE_SKILL.register((selected,entity,heldTicks,mode)->{ if(!(entity instanceof ServerPlayer player)||selected==null||selected.isEmpty()||heldTicks!=0) return EventResult.pass(); ManasSkillInstance instance=selected.get(); double multiplier=copiedSkillCostMultiplier(player); if(!instance.isTemporarySkill()||multiplier>=0.999||!(instance.getSkill() instanceof Skill skill)) return EventResult.pass(); double cost=Math.max(0,skill.getMagiculeCost(player,instance,mode)); if(cost<=0) return EventResult.pass(); ensureRuntimeServer(player.getServer()); double before=TensuraStorages.getExistenceFrom(player).getMagicule(); COPIED_SKILL_REFUNDS.put(player.getUUID(),new PendingRefund(player.level().getGameTime()+1L,before,cost*(1.0-multiplier))); return EventResult.pass(); }); }
/**
 * The transient maps hold UUIDs and live entity references that only mean something on one server
 * instance. When a different server object appears, everything queued under the previous one is
 * discarded before the new one is recorded.
 */
private static void ensureRuntimeServer(MinecraftServer server){ if(server==null|| activeRuntimeServer==server) return; COPIED_SKILL_REFUNDS.clear(); PENDING_SPIRIT_STEALS.clear(); activeRuntimeServer=server; }
/**
 * Drops any queued refund and spiritual steals for this player only. The server check runs first,
 * so entries left by a previous server are cleared as well.
 */
public static void clearTransient(ServerPlayer player){ if(player==null) return; ensureRuntimeServer(player.getServer()); COPIED_SKILL_REFUNDS.remove(player.getUUID()); PENDING_SPIRIT_STEALS.remove(player.getUUID()); }
/**
 * Snapshots current and maximum health, SHP, magicule and aura before changing modifiers, then
 * re-applies every story modifier. Each resource whose maximum changed is passed to
 * StoryResourceMath.proportional with its old value, old maximum and new maximum. Health is only
 * rescaled when it is above zero, and it is then clamped to the new maximum. clampEnergy runs
 * last, so no resource exceeds its maximum even if nothing was rescaled.
 */
public static void reapply(ServerPlayer player){ if(player==null) return; IExistence existence=TensuraStorages.getExistenceFrom(player); double previousMaxHealth=Math.max(1,player.getMaxHealth()); float previousHealth=player.getHealth(); double previousMaxShp=Math.max(0,player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)); double previousShp=existence.getSpiritualHealth(); double previousMaxMp=Math.max(0,EnergyHelper.getMaxMagicule(player)); double previousMp=existence.getMagicule(); double previousMaxAura=Math.max(0,EnergyHelper.getMaxAura(player)); double previousAura=existence.getAura(); apply(player.getAttribute(Attributes.MAX_HEALTH),MAX_HP,bonus(player,"max_hp_multiplier")); apply(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH),MAX_SHP,bonus(player,"max_shp_multiplier")); apply(player.getAttribute(TensuraAttributes.MAX_MAGICULE),MAX_MP,bonus(player,"max_mp_multiplier")); apply(player.getAttribute(TensuraAttributes.MAX_AURA),MAX_AP,bonus(player,"max_ap_multiplier")); apply(player.getAttribute(Attributes.MOVEMENT_SPEED),MOVE_SPEED,bonus(player,"movement_speed_multiplier")); apply(player.getAttribute(Attributes.ATTACK_SPEED),ATTACK_SPEED,bonus(player,"attack_speed_multiplier")); apply(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER),MP_REGEN,bonus(player,"mp_regeneration_multiplier")); apply(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER),AURA_REGEN,bonus(player,"aura_regeneration_multiplier")); apply(player.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION),SHP_REGEN,bonus(player,"shp_regeneration_multiplier")); apply(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN),MASTERY_GAIN,bonus(player,"mastery_gain_multiplier")); apply(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN),LEARNING_GAIN,bonus(player,"skill_learning_speed_multiplier")); double newMaxHealth=Math.max(1,player.getMaxHealth()); double newMaxShp=Math.max(0,player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)); double newMaxMp=Math.max(0,EnergyHelper.getMaxMagicule(player)); double newMaxAura=Math.max(0,EnergyHelper.getMaxAura(player)); if(Double.compare(previousMaxHealth,newMaxHealth)!=0&&previousHealth>0) player.setHealth((float)Math.min(newMaxHealth,StoryResourceMath.proportional(previousHealth,previousMaxHealth,newMaxHealth))); if(player.getHealth()>player.getMaxHealth()) player.setHealth(player.getMaxHealth()); boolean changed=false; if(Double.compare(previousMaxShp,newMaxShp)!=0){ existence.setSpiritualHealth(StoryResourceMath.proportional(previousShp,previousMaxShp,newMaxShp)); changed=true; } if(Double.compare(previousMaxMp,newMaxMp)!=0){ existence.setMagicule(StoryResourceMath.proportional(previousMp,previousMaxMp,newMaxMp)); changed=true; } if(Double.compare(previousMaxAura,newMaxAura)!=0){ existence.setAura(StoryResourceMath.proportional(previousAura,previousMaxAura,newMaxAura)); changed=true; } if(changed) existence.markDirty(); clampEnergy(player); }
/**
 * Removes all eleven story modifiers without rescaling current values. clampEnergy then lowers any
 * resource that is now above its reduced maximum.
 */
public static void clear(ServerPlayer player){ if(player==null) return; remove(player.getAttribute(Attributes.MAX_HEALTH),MAX_HP); remove(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH),MAX_SHP); remove(player.getAttribute(TensuraAttributes.MAX_MAGICULE),MAX_MP); remove(player.getAttribute(TensuraAttributes.MAX_AURA),MAX_AP); remove(player.getAttribute(Attributes.MOVEMENT_SPEED),MOVE_SPEED); remove(player.getAttribute(Attributes.ATTACK_SPEED),ATTACK_SPEED); remove(player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER),MP_REGEN); remove(player.getAttribute(TensuraAttributes.AURA_REGENERATION_MULTIPLIER),AURA_REGEN); remove(player.getAttribute(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION),SHP_REGEN); remove(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN),MASTERY_GAIN); remove(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN),LEARNING_GAIN); clampEnergy(player); }
/**
 * Passing a null source means abilityFamily yields no family bonus, and the boss-source reduction
 * in the main overload never applies.
 */
public static float modifyDamage(ServerPlayer attacker, LivingEntity target, float amount){ return modifyDamage(attacker,target,null,amount); }
/**
 * The responsible entity is the damage source's entity when a source is given, otherwise the
 * direct entity. The amount counted for life steal and events is capped at the target's current
 * SHP: 30 damage into 12 SHP counts as 12. Nothing happens unless the attacker is another server
 * player with an active paid service and StoryAntiFarm accepts the hit.
 */
public static void modifySpiritualDamage(LivingEntity target, Entity directSource, Changeable<Float> finalAmount, Changeable<DamageSource> changedSource){ DamageSource source=changedSource!=null&&!changedSource.isEmpty()?changedSource.get():null; Entity responsible=source==null?directSource:source.getEntity(); if(!(responsible instanceof ServerPlayer attacker)||attacker==target||finalAmount==null||finalAmount.isEmpty()||!PaidServiceManager.isActive(attacker)||!StoryAntiFarm.validDamage(attacker,target,source==null?"spiritual":source.getMsgId())) return; float changed=modifyDamage(attacker,target,source,Math.max(0,finalAmount.get())); finalAmount.set(changed); double currentShp=Math.max(0,TensuraStorages.getExistenceFrom(target).getSpiritualHealth()); double applied=Math.min(currentShp,Math.max(0,changed)); if(applied<=0) return; queueSpiritualLifeSteal(attacker,target,applied,currentShp); StoryManager.markCombat(attacker); StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SHP_DAMAGE_DEALT,attacker).target(target).source(responsible).value(applied).build()); }
/**
 * Attacker bonuses multiply in sequence, so 10 damage with damage_multiplier 0.2 and magic bonus
 * 0.5 becomes 10 × 1.2 × 1.5 = 18. A defender's transcendence resistance only shrinks the added
 * part: at 0.5 resistance this gives 10 + 8 × 0.5 = 14. Flat reduction, including nearby allies,
 * then scales the whole amount: 0.3 gives 9.8. An instant kill or execute sets Float.MAX_VALUE,
 * but later defender steps still apply to it. Execute compares health to max health at least 1, so
 * 8/100 triggers at threshold 0.1.
 */
public static float modifyDamage(ServerPlayer attacker, LivingEntity target, DamageSource source, float amount){ double original=Math.max(0,amount); double changed=original; if(attacker!=null){ changed*=1.0+bonus(attacker,"damage_multiplier"); String family=abilityFamily(source); if(!family.isBlank()) changed*=1.0+bonus(attacker,family+"_damage_multiplier"); if(isInScenario(attacker)) changed*=1.0+bonus(attacker,"scenario_damage_multiplier"); if(isAloneInScenario(attacker)) changed*=1.0+bonus(attacker,"scenario_solo_damage_multiplier"); if(target.getMaxHealth()>=100||ManifestationManager.isManifestation(target)||ScenarioManager.isScenarioBoss(target)||WorldScenarioManager.isScenarioBoss(target)) changed*=1.0+bonus(attacker,"damage_against_boss_or_manifestation"); ResourceLocation targetId=BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()); for(WeightedEffect effect:activeEffects(attacker,"damage_against_entity_type")){ String wanted=StoryDefinition.string(effect.effect().config(),"entity",""); if(targetId!=null&&(wanted.equals(targetId.toString())||wanted.equals(targetId.getPath()))) changed*=1.0+interpreted(effect.effect())*effect.weight()*TranscendenceManager.ownStoryMultiplier(attacker); } changed*=NemesisStoryManager.damageMultiplier(attacker,target); if(target instanceof ServerPlayer storyRival) changed*=StoryConflictManager.combatMultiplier(attacker,storyRival); if(NemesisStoryManager.canInstantKill(attacker,target)) changed=Float.MAX_VALUE; double execute=bonus(attacker,"execute_below_health_percent"); if(!(target instanceof NpcDokkaebiEntity)&&execute>0&&target.getHealth()/Math.max(1,target.getMaxHealth())<=execute) changed=Float.MAX_VALUE; } if(target instanceof ServerPlayer defender){ double resistance=TranscendenceManager.hostileStoryResistance(defender); changed=original+(changed-original)*(1.0-resistance); double reduction=bonus(defender,"damage_reduction")+nearbyAllyReduction(defender,attacker); changed*=1.0-Math.min(StoryConfig.damageReductionCap(),reduction); if(isInScenario(defender)) changed*=1.0-Math.min(0.95,bonus(defender,"scenario_damage_reduction")); Entity responsible=source==null?null:source.getEntity(); if(responsible instanceof LivingEntity living&&isBoss(living)) changed*=1.0-Math.min(0.95,bonus(defender,"boss_damage_reduction")); } return (float)Math.max(0,changed); }
/**
 * Scales incoming healing by one plus the healing_received_multiplier bonus; a bonus of 0.25 turns
 * 8 into 10, and the result never goes below zero.
 */
public static float modifyHealing(ServerPlayer player, float amount){ return (float)Math.max(0,amount*(1.0+bonus(player,"healing_received_multiplier"))); }
/**
 * The ratio is limited to the registry cap for life_steal, which defaults to 0.25 here; 20 damage
 * at ratio 0.1 heals 2. Dead attackers and non-positive damage heal nothing.
 */
public static void applyLifeSteal(ServerPlayer attacker, float finalDamage){ if(attacker==null||finalDamage<=0||!attacker.isAlive()) return; double ratio=Math.min(StoryEffectRegistry.cap("life_steal",0.25),bonus(attacker,"life_steal")); if(ratio<=0) return; attacker.heal((float)Math.max(0,finalDamage*ratio)); }
/**
 * Hits on the same victim in the same game tick merge into one entry by adding the attempted
 * amount, so beforeShp stays the value from the first hit of that tick. Each attacker keeps at
 * most 64 pending entries, and new ones beyond that are dropped.
 */
private static void queueSpiritualLifeSteal(ServerPlayer attacker, LivingEntity victim, double attempted, double beforeShp){ if(bonus(attacker,"life_steal")<=0||attempted<=0) return; ensureRuntimeServer(attacker.getServer()); List<PendingSpiritualSteal> pending=PENDING_SPIRIT_STEALS.computeIfAbsent(attacker.getUUID(),ignored->new ArrayList<>()); long now=attacker.level().getGameTime(); for(PendingSpiritualSteal existing:pending){ if(existing.victim==victim&&existing.occurredAt==now){ existing.attempted+=attempted; return; } } if(pending.size()<64) pending.add(new PendingSpiritualSteal(victim,now,beforeShp,attempted)); }
/**
 * Entries are settled only once game time has moved past the hit tick, so the victim's SHP
 * reflects the damage actually taken. The heal uses the SHP actually lost, capped by the attempt:
 * before 50, attempted 30, now 35 gives 15. Entries are removed even when the attacker is dead or
 * in another level, and the map key is dropped once its list is empty.
 */
public static void settleSpiritualLifeSteal(ServerPlayer attacker){ if(attacker==null||attacker.getServer()==null) return; List<PendingSpiritualSteal> pending=PENDING_SPIRIT_STEALS.get(attacker.getUUID()); if(pending==null||pending.isEmpty()) return; long now=attacker.level().getGameTime(); Iterator<PendingSpiritualSteal> iterator=pending.iterator(); while(iterator.hasNext()){ PendingSpiritualSteal hit=iterator.next(); if(now<=hit.occurredAt) continue; iterator.remove(); if(attacker.isAlive()&&hit.victim.level()==attacker.level()){ double remaining=Math.max(0,TensuraStorages.getExistenceFrom(hit.victim).getSpiritualHealth()); double confirmed=Math.min(hit.attempted,Math.max(0,hit.beforeShp-remaining)); if(confirmed>0) applyLifeSteal(attacker,(float)Math.min(Float.MAX_VALUE,confirmed)); } } if(pending.isEmpty()) PENDING_SPIRIT_STEALS.remove(attacker.getUUID()); }
/**
 * Same scaling as modifyHealing but reads healing_done_multiplier from the healer rather than the
 * receiver.
 */
public static float modifyHealingDone(ServerPlayer healer, float amount){ return (float)Math.max(0,amount*(1.0+bonus(healer,"healing_done_multiplier"))); }
/**
 * The bonus is already capped through bonus, and it is then limited again to both the configured
 * EP cap and an absolute 0.5.
 */
public static double epGainBonus(ServerPlayer player){ return Math.min(0.5,Math.min(StoryConfig.epGainCap(),bonus(player,"ep_gain_multiplier"))); }
/**
 * Outside a scenario only the player's own bonus counts. Inside one, the highest bonus among the
 * player and story allies within 64 blocks who are also in a scenario is used; own 0.1 and ally
 * 0.3 give 1.3.
 */
public static double scenarioRewardMultiplier(ServerPlayer player){ double value=bonus(player,"scenario_reward_multiplier"); if(!isInScenario(player)) return 1.0+value; for(ServerPlayer ally:player.serverLevel().players()) if(ally!=player&&ally.distanceToSqr(player)<=64.0*64&&isInScenario(ally)&&isStoryAlly(player,ally)) value=Math.max(value,bonus(ally,"scenario_reward_multiplier")); return 1.0+value; }
public static double sponsorFavorMultiplier(ServerPlayer player){ return 1.0+bonus(player,"sponsor_favor_multiplier"); }
/**
 * Cost multiplier floored at 0.05: a bonus of 0.3 gives 0.7, and any bonus of 0.95 or more gives
 * 0.05.
 */
public static double probabilityCostMultiplier(ServerPlayer player){ return Math.max(0.05,1.0-bonus(player,"probability_cost_multiplier")); }
/**
 * Same floor as the probability cost. The activate handler in init treats 0.999 or above as no
 * discount and queues no refund.
 */
public static double copiedSkillCostMultiplier(ServerPlayer player){ return Math.max(0.05,1.0-bonus(player,"copied_skill_cost_multiplier")); }
public static double skillAcquisitionMultiplier(ServerPlayer player){ return 1.0+bonus(player,"skill_acquisition_multiplier"); }
public static double summonStatMultiplier(ServerPlayer player){ return 1.0+bonus(player,"summon_stat_multiplier"); }
public static double appraisalRangeMultiplier(ServerPlayer player){ return 1.0+bonus(player,"appraisal_range_multiplier"); }
/**
 * Floored at zero, so a reduction bonus of 1 or more removes barrier damage entirely rather than
 * turning it negative.
 */
public static double domainBarrierDamageMultiplier(ServerPlayer player){ return Math.max(0.0,1.0-bonus(player,"domain_barrier_damage_reduction")); }
/**
 * Uses the uncapped raw sum rounded to whole seconds, so 2.6 becomes 3; negative sums give 0.
 */
public static int scenarioFailureGraceSeconds(ServerPlayer player){ return (int)Math.round(Math.max(0,rawValue(player,"scenario_failure_grace_seconds"))); }
/**
 * Also consumed by the cooldown handler in init, where values near 1 push the extra-step chance to
 * its ceiling of 1.
 */
public static double cooldownReduction(ServerPlayer player){ return Math.min(StoryConfig.cooldownReductionCap(),bonus(player,"cooldown_reduction")); }
public static boolean showsGiantStoryGrade(ServerPlayer player){ return rawValue(player,"show_giant_story_grade")>0; }
public static boolean revealsHiddenScenarioInfo(ServerPlayer player){ return rawValue(player,"reveal_hidden_scenario_info")>0; }
/**
 * Each fatal_survival effect has its own cooldown key built from its source id, so effects from
 * one story share a key. The first effect not on cooldown wins: its cooldown is saved (default
 * 24000 ticks), and health is set to max × remaining_hp_percent, never below 1; max 40 at 0.01
 * gives 1. Returns false when every effect is cooling down.
 */
public static boolean tryFatalSurvival(ServerPlayer player){ List<WeightedEffect> effects=activeEffects(player,"fatal_survival"); if(effects.isEmpty()) return false; long now=player.level().getGameTime(); PlayerStoryData data=PlayerStoryData.get(player); for(WeightedEffect weighted:effects){ StoryEffectDefinition effect=weighted.effect(); String cooldownKey="Fatal_"+weighted.source().getNamespace()+"_"+weighted.source().getPath(); if(data.cooldown(cooldownKey)>now) continue; int cooldown=intValue(effect.config(),"cooldown",24000); double remaining=decimalValue(effect.config(),"remaining_hp_percent",0.01); data.setCooldown(cooldownKey,now+Math.max(1,cooldown)); data.save(); player.setHealth(Math.max(1,(float)(player.getMaxHealth()*Math.max(0,remaining)))); return true; } return false; }
/**
 * Restores a fraction of maximum magicule, capped at that maximum, then grants any configured
 * fatal-survival buffs.
 */
public static void onFatalSurvival(ServerPlayer player){ double mpRestore=bonus(player,"mp_restore_on_fatal_survival"); if(mpRestore>0){ IExistence existence=TensuraStorages.getExistenceFrom(player); existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player),existence.getMagicule()+EnergyHelper.getMaxMagicule(player)*mpRestore)); existence.markDirty(); } applyConfiguredBuffs(player,"temporary_buff_on_fatal_survival"); }
public static void onKill(ServerPlayer player){ restoreOnKill(player); applyConfiguredBuffs(player,"temporary_buff_on_kill"); }
/**
 * Triggers at or below 20% of maximum health; the Math.max(1, …) guard prevents division by zero
 * when max health is below 1.
 */
public static void tickLowHealth(ServerPlayer player){ if(player.getHealth()/Math.max(1,player.getMaxHealth())<=0.20f) applyConfiguredBuffs(player,"temporary_buff_on_low_hp"); }
/**
 * Passive regen heals max health × bonus, capped by default at 0.02 per call, and is paused while
 * the persistent JeremisNoHealUntil tick lies in the future. A due refund returns at most the
 * magicule actually spent since activation: 40 queued but 30 spent refunds 30. A saved lost copy
 * is re-learned with the first restore effect's duration (default 1200) and cooldown (default
 * 72000), but only if the player lacks that skill. A runtime failure while rebuilding discards the
 * saved tag, so a broken entry is not retried.
 */
public static void tickSpecialEffects(ServerPlayer player){ if(player==null||player.getServer()==null) return; ensureRuntimeServer(player.getServer()); double healthRegen=Math.min(StoryEffectRegistry.cap("health_regeneration_multiplier",0.02),bonus(player,"health_regeneration_multiplier")); if(healthRegen>0&&player.getHealth()<player.getMaxHealth()&&player.getPersistentData().getLong("JeremisNoHealUntil")<=player.level().getGameTime()) player.heal((float)Math.max(0,player.getMaxHealth()*healthRegen)); PendingRefund pending=COPIED_SKILL_REFUNDS.get(player.getUUID()); long now=player.level().getGameTime(); if(pending!=null&&now>=pending.readyAt()){ COPIED_SKILL_REFUNDS.remove(player.getUUID()); IExistence existence=TensuraStorages.getExistenceFrom(player); double current=existence.getMagicule(); double spent=Double.isFinite(current)&&Double.isFinite(pending.magiculeBefore())?Math.max(0,pending.magiculeBefore()-current):0; double refund=Double.isFinite(pending.refund())?Math.min(spent,Math.max(0,pending.refund())):0; if(refund>0){ existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player),existence.getMagicule()+refund)); existence.markDirty(); } } List<WeightedEffect> restore=activeEffects(player,"restore_lost_copied_skill"); if(restore.isEmpty()) return; PlayerStoryData data=PlayerStoryData.get(player); CompoundTag saved=data.lostCopiedSkill(); if(saved.isEmpty()||data.cooldown("RestoreLostCopy")>now) return; try{ ManasSkillInstance copy=ManasSkillInstance.fromNBT(saved); ResourceLocation id=copy.getSkillId(); if(id==null||SkillAPI.getSkillsFrom(player).getSkill(id).isPresent()) return; StoryEffectDefinition effect=restore.getFirst().effect(); copy.setRemoveTime(intValue(effect.config(),"duration",1200)); if(!SkillAPI.getSkillsFrom(player).learnSkill(copy,Component.literal("Giant Story: restored copy"))) return; data.clearLostCopiedSkill(); data.setCooldown("RestoreLostCopy",now+intValue(effect.config(),"cooldown",72000)); data.save(); } catch(RuntimeException ignored){ data.clearLostCopiedSkill(); data.save(); } }
/**
 * Stacking modes fold separately. Additive values sum. Multiplicative values compound, so 0.1 and
 * 0.2 add 0.32. HIGHEST_ONLY starts at zero, which means negatives never count. LOWEST_ONLY counts
 * only when present. NON_STACKING keeps just the first value seen. The total and its cap are both
 * scaled by the transcendence multiplier, and the result is clamped to zero or above.
 */
public static double bonus(ServerPlayer player, String type){ if(player==null||type==null) return 0; List<WeightedEffect> effects=activeEffects(player,type); double additive=0,multiplicative=1,highest=0,lowest=Double.POSITIVE_INFINITY; boolean nonStacked=false; for(WeightedEffect weighted:effects){ double value=interpreted(weighted.effect())*weighted.weight(); switch(weighted.effect().stacking()){ case ADDITIVE -> additive+=value; case MULTIPLICATIVE -> multiplicative*=1.0+value; case HIGHEST_ONLY -> highest=Math.max(highest,value); case LOWEST_ONLY -> lowest=Math.min(lowest,value); case NON_STACKING -> { if(!nonStacked){additive+=value;nonStacked=true;} } } } double total=additive+(multiplicative-1.0)+highest+(lowest==Double.POSITIVE_INFINITY?0:lowest); double cap=switch(type){ case "ep_gain_multiplier" -> StoryConfig.epGainCap(); case "mastery_gain_multiplier" -> StoryConfig.masteryGainCap(); case "damage_multiplier" -> StoryConfig.damageBonusCap(); case "damage_reduction" -> StoryConfig.damageReductionCap(); case "cooldown_reduction" -> StoryConfig.cooldownReductionCap(); default -> StoryEffectRegistry.cap(type,10); }; double transcendence=TranscendenceManager.ownStoryMultiplier(player); return Math.max(0,Math.min(cap*transcendence,total*transcendence)); }
/**
 * Sums raw effect values times their weights with no interpretation, stacking rules or cap, then
 * scales by transcendence; the flag and duration style effects read this.
 */
private static double rawValue(ServerPlayer player,String type){ double result=0; for(WeightedEffect effect:activeEffects(player,type)) result+=effect.effect().value(0)*effect.weight(); return result*TranscendenceManager.ownStoryMultiplier(player); }
private static List<WeightedEffect> activeEffects(ServerPlayer player,String type){
    // When either story switch is off, no effect is ever active, so every bonus is zero and every
    // multiplier is its neutral value.
    if(!StoryConfig.storiesEnabled()||!FeatureConfig.storyEffectsEnabled()) return List.of();
    // Equipped minor stories come first and then equipped major ones, so the contains check below
    // keeps a narrated story from being counted twice.
    List<WeightedEffect> result=new ArrayList<>(); PlayerStoryData data=PlayerStoryData.get(player);
    // Ordinary narrated stories count as story sources alongside the equipped ones.
    List<ResourceLocation> stories=new ArrayList<>(data.equippedMinor()); stories.addAll(data.equippedMajor());
    for(ResourceLocation narrationId:StoryNarrationManager.ordinary(player)) if(!stories.contains(narrationId)) stories.add(narrationId);
    for(ResourceLocation id:stories){
        // Stories without a registered definition, with no fragments, or currently suppressed
        // contribute nothing.
        StoryDefinition story=StoryRegistry.get(id).orElse(null); if(story==null||data.fragmentCount(id)<=0||StoryNarrationManager.isSuppressed(player,id)) continue;
        // One fragment gives weight 0.6, three give 0.8, and five or more reach the full 1.0.
        double weight=fragmentPower(data.fragmentCount(id));
        // Stories that are not equipped are scaled by their narration strength.
        if(!data.equippedMinor().contains(id)&&!data.equippedMajor().contains(id)) weight*=StoryNarrationManager.strength(player,id);
        for(StoryEffectDefinition effect:story.effects()) if(effect.type().equals(type)) result.add(new WeightedEffect(id,effect,weight));
    }
    // An explicitly equipped giant story takes priority; otherwise the narration manager's giant
    // is used.
    ResourceLocation giantId=data.equippedGiant(); if(giantId==null) giantId=StoryNarrationManager.giant(player);
    GiantStoryDefinition giant=FeatureConfig.giantStoriesEnabled()?GiantStoryRegistry.get(giantId).orElse(null):null;
    // The giant story applies only when giant stories are enabled, its definition exists, and it
    // is awakened and not suppressed.
    if(giant!=null&&data.isGiantAwakened(giantId)&&!StoryNarrationManager.isSuppressed(player,giantId)){
        StoryGrade authority=data.authorityGrade(giantId);
        for(StoryEffectDefinition original:giant.effects())
            if(original.type().equals(type)){
                // The config is deep-copied so that merging level values below never alters the
                // registered definition shared by all players.
                JsonObject config=original.config().deepCopy();
                if(config.has("levels")&&config.get("levels").isJsonObject()){
                    JsonObject levels=config.getAsJsonObject("levels");
                    // The level entry is chosen by authority grade; if no entry fits, that effect
                    // is skipped entirely rather than using its base value.
                    JsonElement levelValue=authorityLevel(levels,authority);
                    if(levelValue==null) continue;
                    // A plain level value replaces the effect's value, while an object level
                    // overwrites or adds each of its keys in the copied config.
                    if(levelValue.isJsonPrimitive()) config.add("value",levelValue.deepCopy());
                    else if(levelValue.isJsonObject()) for(var entry:levelValue.getAsJsonObject().entrySet()) config.add(entry.getKey(),entry.getValue().deepCopy());
                }
                // The equipped giant gets weight 1.0 and a narrated one gets its narration
                // strength; fragment power does not apply here.
                result.add(new WeightedEffect(giantId,new StoryEffectDefinition(original.type(),original.stacking(),config),giantId.equals(data.equippedGiant())?1.0:StoryNarrationManager.strength(player,giantId)));
            }
    }
    // The displayed title adds its matching effects at full weight when titles are enabled and the
    // id is registered.
    ResourceLocation titleId=data.displayedTitle(); StoryTitleDefinition title=FeatureConfig.storyTitlesEnabled()?StoryTitleRegistry.get(titleId).orElse(null):null;
    if(title!=null) for(StoryEffectDefinition effect:title.effects()) if(effect.type().equals(type)) result.add(new WeightedEffect(titleId,effect,1.0));
    return result;
}
/**
 * Looks up the authority grade's lowercase enum name as the key.
 */
private static JsonElement authorityLevel(JsonObject levels,StoryGrade authority){
    if(levels==null||authority==null) return null;
    String key=authority.name().toLowerCase(Locale.ROOT);
    if(levels.has(key)) return levels.get(key);
    // A LEGENDARY authority with no own entry falls back to the narrative level.
    if(authority==StoryGrade.LEGENDARY&&levels.has("narrative")) return levels.get("narrative");
    // QUASI_MYTHICAL tries legendary first and narrative second; every other grade with no
    // matching key gets null.
    if(authority==StoryGrade.QUASI_MYTHICAL){ if(levels.has("legendary")) return levels.get("legendary"); if(levels.has("narrative")) return levels.get("narrative"); }
    return null;
}
/**
 * Takes the largest ally_damage_reduction among story allies within 16 blocks, excluding the
 * defender and the attacker; the caller adds it to the defender's own reduction before the cap.
 */
private static double nearbyAllyReduction(ServerPlayer target, ServerPlayer attacker){ if(target.getServer()==null) return 0; double reduction=0; for(ServerPlayer ally:target.serverLevel().players()) if(ally!=target&&ally!=attacker&&ally.distanceToSqr(target)<=16.0*16&&isStoryAlly(target,ally)) reduction=Math.max(reduction,bonus(ally,"ally_damage_reduction")); return reduction; }
/**
 * Players in different levels are never allies. Team alliance or sponsorship in either direction
 * counts, and so does both being in an ordinary scenario or both being active world-scenario
 * participants.
 */
private static boolean isStoryAlly(ServerPlayer first, ServerPlayer second){ if(first==null||second==null||first.level()!=second.level()) return false; if(first.isAlliedTo(second)||second.isAlliedTo(first)||RegressorCommand.isSponsorOf(first,second)||RegressorCommand.isSponsorOf(second,first)) return true; return (ScenarioManager.hasActiveScenario(first)&&ScenarioManager.hasActiveScenario(second))||(WorldScenarioManager.isActiveParticipant(first)&&WorldScenarioManager.isActiveParticipant(second)); }
/**
 * Each buff can require an active scenario or being last alive. An unparsable or unregistered
 * effect id is skipped. Defaults are 200 ticks at amplifier 0, with the two flags set to not
 * ambient and visible.
 */
private static void applyConfiguredBuffs(ServerPlayer player,String type){ for(WeightedEffect weighted:activeEffects(player,type)){ JsonObject config=weighted.effect().config(); if(config.has("requires_active_scenario")&&config.get("requires_active_scenario").getAsBoolean()&&!isInScenario(player)) continue; if(config.has("requires_last_alive")&&config.get("requires_last_alive").getAsBoolean()&&!isAloneInScenario(player)) continue; ResourceLocation effectId=ResourceLocation.tryParse(StoryDefinition.string(config,"effect","")); if(effectId==null) continue; BuiltInRegistries.MOB_EFFECT.getHolder(effectId).ifPresent(holder->player.addEffect(new MobEffectInstance(holder,intValue(config,"duration",200),intValue(config,"amplifier",0),false,true))); } }
/**
 * Multiplier-style values of 1.0 or more are read as factors and values below as fractions, so
 * 1.25 and 0.25 both mean +0.25. For the listed reduction types only values strictly above 1 are
 * shifted, so 1.0 stays a full 1.0.
 */
private static double interpreted(StoryEffectDefinition effect){ double value=effect.value(0); String type=effect.type(); if(type.endsWith("_multiplier")||type.equals("damage_multiplier")) return value>=1.0?value-1.0:value; if(type.equals("damage_reduction")||type.equals("cooldown_reduction")||type.equals("probability_cost_multiplier")||type.equals("domain_barrier_damage_reduction")||type.equals("ally_damage_reduction")) return value>1.0?value-1.0:value; return value; }
/**
 * Being alone means no other living, non-spectating player within 96 blocks is in an ordinary
 * scenario or is an active world-scenario participant; a player not in any scenario is never
 * alone.
 */
private static boolean isAloneInScenario(ServerPlayer player){ if(!isInScenario(player)) return false; for(ServerPlayer other:player.serverLevel().players()) if(other!=player&&other.isAlive()&&!other.isSpectator()&&other.distanceToSqr(player)<=96.0*96&&(ScenarioManager.hasActiveScenario(other)||WorldScenarioManager.isActiveParticipant(other))) return false; return true; }
/**
 * Any of the listed scenario systems counts, and a nebula counts only while it is ACTIVE and lists
 * the player's UUID.
 */
public static boolean isInScenario(ServerPlayer player){ if(player==null) return false; if(ScenarioManager.hasActiveScenario(player)||WorldScenarioManager.isActiveParticipant(player)||BountyScenarioManager.isParticipant(player)||ProofOfValueManager.isActive(player)||RegionalScenarioManager.isActiveParticipant(player)||GreenZoneScenarioManager.isActiveParticipant(player)||TheatreDungeonManager.isActiveParticipant(player)) return true; NebulaScenario nebula=NebulaScenarioManager.current(player); return nebula!=null&&nebula.state()==NebulaScenario.State.ACTIVE&&nebula.participants().contains(player.getUUID()); }
/**
 * A boss is any entity with at least 100 maximum health, a manifestation, or a boss of an ordinary
 * or world scenario.
 */
private static boolean isBoss(LivingEntity entity){ return entity!=null&&(entity.getMaxHealth()>=100||ManifestationManager.isManifestation(entity)||ScenarioManager.isScenarioBoss(entity)||WorldScenarioManager.isScenarioBoss(entity)); }
/**
 * Each restore is a fraction of the matching maximum, added to the current value and capped at
 * that maximum. The existence is only touched when at least one energy bonus is positive.
 */
private static void restoreOnKill(ServerPlayer player){ if(player==null||!player.isAlive()) return; double health=bonus(player,"health_restore_on_kill"); if(health>0) player.heal((float)(player.getMaxHealth()*health)); double shp=bonus(player,"shp_restore_on_kill"),mp=bonus(player,"mp_restore_on_kill"),aura=bonus(player,"aura_restore_on_kill"); if(shp<=0&&mp<=0&&aura<=0) return; IExistence existence=TensuraStorages.getExistenceFrom(player); if(shp>0){ double maximum=Math.max(0,player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)); existence.setSpiritualHealth(Math.min(maximum,existence.getSpiritualHealth()+maximum*shp)); } if(mp>0){ double maximum=EnergyHelper.getMaxMagicule(player); existence.setMagicule(Math.min(maximum,existence.getMagicule()+maximum*mp)); } if(aura>0){ double maximum=EnergyHelper.getMaxAura(player); existence.setAura(Math.min(maximum,existence.getAura()+maximum*aura)); } existence.markDirty(); }
/**
 * The type checks run in this order, so an ability matching more than one type is reported under
 * the first match; non-Tensura sources and sources without an ability give an empty string.
 */
private static String abilityFamily(DamageSource source){ if(!(source instanceof TensuraDamageSource tensura)) return ""; ManasSkillInstance instance=tensura.tensura$getAbilityInstance(); if(instance==null||instance.getSkill()==null) return ""; if(instance.getSkill() instanceof Magic) return "magic"; if(instance.getSkill() instanceof Battlewill) return "battlewill"; if(instance.getSkill() instanceof Skill) return "skill"; return ""; }
/**
 * Only lowers values that exceed their maximum; values below the maximum are left alone, and
 * markDirty runs only on change.
 */
private static void clampEnergy(ServerPlayer player){ if(player==null) return; IExistence existence=TensuraStorages.getExistenceFrom(player); boolean changed=false; double maximumMp=EnergyHelper.getMaxMagicule(player),maximumAura=EnergyHelper.getMaxAura(player),maximumShp=Math.max(0,player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)); if(existence.getSpiritualHealth()>maximumShp){ existence.setSpiritualHealth(maximumShp); changed=true; } if(existence.getMagicule()>maximumMp){ existence.setMagicule(maximumMp); changed=true; } if(existence.getAura()>maximumAura){ existence.setAura(maximumAura); changed=true; } if(changed) existence.markDirty(); }
/**
 * Half power at zero fragments plus 0.1 per fragment, capped at 1.0; negative counts are treated
 * as zero.
 */
private static double fragmentPower(int fragments){ return Math.min(1.0,0.50+Math.max(0,fragments)*0.10); }
/**
 * Returns the fallback both when the key is absent and when the stored element cannot be read as
 * an int.
 */
private static int intValue(JsonObject object,String key,int fallback){try{return object.has(key)?object.get(key).getAsInt():fallback;}catch(RuntimeException ignored){return fallback;}}
private static double decimalValue(JsonObject object,String key,double fallback){try{return object.has(key)?object.get(key).getAsDouble():fallback;}catch(RuntimeException ignored){return fallback;}}
/**
 * Values within 1e-9 of zero remove the modifier. An identical existing modifier is kept to avoid
 * churn. Otherwise it is replaced with a transient ADD_MULTIPLIED_TOTAL modifier, so 0.2 scales
 * the final attribute by 1.2. Transient modifiers are not saved with the entity, so reapply must
 * run again after loading.
 */
private static void apply(AttributeInstance attribute,ResourceLocation id,double value){if(attribute==null)return;AttributeModifier existing=attribute.getModifier(id);double desired=Double.isFinite(value)?value:0.0;if(Math.abs(desired)<=1.0E-9){if(existing!=null)attribute.removeModifier(id);return;}if(existing!=null&&existing.operation()==AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL&&Math.abs(existing.amount()-desired)<=1.0E-9)return;if(existing!=null)attribute.removeModifier(id);attribute.addTransientModifier(new AttributeModifier(id,desired,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}
/**
 * Safe to call when the modifier was never added or the attribute is absent.
 */
private static void remove(AttributeInstance attribute,ResourceLocation id){if(attribute!=null&&attribute.getModifier(id)!=null)attribute.removeModifier(id);}
private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",path);}
/**
 * readyAt is the tick after activation; magiculeBefore and refund bound how much is returned.
 */
private record PendingRefund(long readyAt,double magiculeBefore,double refund){}
/**
 * source identifies the story, giant story or title the effect came from, and it keys
 * fatal-survival cooldowns.
 */
private record WeightedEffect(ResourceLocation source,StoryEffectDefinition effect,double weight){}
/**
 * attempted is mutable so that same-tick hits on one victim can accumulate before settlement.
 */
private static final class PendingSpiritualSteal { final LivingEntity victim; final long occurredAt; final double beforeShp; double attempted;
  PendingSpiritualSteal(LivingEntity victim,long occurredAt,double beforeShp,double attempted){this.victim=victim;this.occurredAt=occurredAt;this.beforeShp=beforeShp;this.attempted=attempted;}
}
}
