/*
 * Keeps each player's scenarios in a live list per UUID, loaded lazily from the player's
 * persistent data and written back in full by store after each change. Offers and starts pass
 * allowed and then replace into that list. Game events (kills, boss deaths, hits, deaths, skill
 * activations) and the once-a-second tick raise progress, and resolve completes any active
 * scenario whose progress has reached its amount. complete, fail and cancellations all go through
 * end, which removes the scenario from the list; complete and fail then apply rewards or penalties
 * and notify the sponsor record, the channel, story events and the result menu. Movement snapshots
 * and last skill activations live only in memory.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.starstream.ChannelScenarioManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Players' scenarios, kept in PlayerPersisted/JeremisScenarios until they end; timed on the overworld clock. */
public final class ScenarioManager {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisScenarios";
    /**
     * Flag set in a spawned boss's persistent data; isScenarioBoss reads it back.
     */
    static final String BOSS_TAG = "JeremisScenarioBoss";
    /** An offer not accepted within five minutes lapses. */
    private static final long OFFER_TICKS = 6000L;
    /**
     * Caps a "bosses" objective's spawn count; the scenario's amount is then rewritten to the
     * number actually spawned.
     */
    private static final int MAX_BOSSES = 5;

    /**
     * The list stored here is the one list returns and every method changes in place; ended
     * scenarios are removed from it, so store no longer writes them.
     */
    private static final Map<UUID, List<Scenario>> LOADED = new HashMap<>();
    /**
     * The previous once-a-second snapshot per player; when it is missing, tick sees no "before"
     * and the change-based objectives gain nothing that second.
     */
    private static final Map<UUID, Tracking> TRACKING = new HashMap<>();
    /**
     * Only the latest activation per player is kept; each new one overwrites it.
     */
    private static final Map<UUID, Activation> LAST_ACTIVATION = new HashMap<>();
    /** A kill within five seconds of a skill's activation is made with that skill. */
    private static final long SKILL_KILL_TICKS = 100L;
    /** A block is found when it is within reach: this many blocks from the player on each axis. */
    private static final int FIND_RADIUS = 4;
    /**
     * The server that LOADED and TRACKING belong to; list clears both when a player's server is a
     * different instance.
     */
    private static MinecraftServer runtimeServer;

    /** What the player looked like at the last check, so each second only the change counts. */
    private record Tracking(ResourceKey<Level> dimension, Vec3 position, float health, double ep, int skills,
                            int magic, int battlewill, double mastery, String race) {}

    /** A player's last skill activation, for the kills a skill trial counts. */
    private record Activation(String skill, boolean magic, long tick) {}

    private ScenarioManager() {}

    /** Skill trials watch activations: disabled skills don't fire, forbidden ones fail, named ones count. */
    public static void init() {
        // Only the first tick of an activation (heldTicks 0) is examined, so holding a skill
        // counts once; non-players and empty selections pass through.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            if (!(entity instanceof ServerPlayer player) || selected == null || selected.isEmpty() || heldTicks != 0) {
                return EventResult.pass();
            }
            String skill = String.valueOf(selected.get().getSkillId());
            boolean used = false;
            // True only when the activated skill is a Skill of type ULTIMATE.
            boolean ultimate = selected.get().getSkill() instanceof Skill held && held.getType() == Skill.SkillType.ULTIMATE;
            // activeList returns a separate list, so fail can remove scenarios from the live list
            // during this loop.
            for (Scenario scenario : activeList(player)) {
                // This check runs before the target match, so any ultimate fails a no_ultimate
                // scenario whatever its target.
                if (ultimate && "no_ultimate".equals(scenario.objective)) fail(player, scenario, "You used an ultimate skill.");
                // The remaining objectives apply only when the activated skill's id string equals
                // the scenario's target.
                if (!skill.equals(scenario.target)) continue;
                switch (scenario.objective) {
                    case "disabled_skill" -> {
                        player.sendSystemMessage(Component.literal("[Scenario] That skill is disabled during " + scenario.title() + ".")
                                .withStyle(ChatFormatting.RED));
                        // Cancels the activation and returns at once: later scenarios are not
                        // examined and LAST_ACTIVATION is not updated.
                        return EventResult.interruptFalse();
                    }
                    case "no_skill" -> fail(player, scenario, "You used the forbidden skill.");
                    case "use_skill" -> {
                        scenario.progress++;
                        used = true;
                    }
                    default -> { }
                }
            }
            // Recorded even when no scenario matched, so onKill can attribute a kill within
            // SKILL_KILL_TICKS to this skill.
            LAST_ACTIVATION.put(player.getUUID(), new Activation(skill, selected.get().getSkill() instanceof Magic, now(player)));
            // Only use_skill changes progress here; the failures above were already stored by end.
            if (used) {
                store(player);
                resolve(player);
            }
            return EventResult.pass();
        });
    }

    public static Collection<Scenario> scenarios(ServerPlayer player) {
        // A read-only view over the live list, so it reflects later changes.
        return Collections.unmodifiableList(list(player));
    }

    public static int activeCount(ServerPlayer player) {
        return (int) list(player).stream().filter(ScenarioManager::active).count();
    }

    public static int activeLimit(ServerPlayer player) {
        return DokkaebiRace.maximumActiveScenarios(player);
    }

    public static boolean hasActiveScenario(ServerPlayer player) {
        return player != null && activeCount(player) > 0;
    }

    /** Highest grade level among active scenarios, -1 when none is active. */
    public static int activeDifficultyLevel(ServerPlayer player) {
        // Active F and S scenarios give 6; offered ones are ignored.
        return list(player).stream().filter(ScenarioManager::active).mapToInt(s -> s.difficulty.level).max().orElse(-1);
    }

    public static Scenario channelScenario(ServerPlayer member, UUID run) {
        if (member == null || run == null) return null;
        // Returns the first scenario of any status whose channelRun matches.
        for (Scenario scenario : list(member)) if (run.equals(scenario.channelRun)) return scenario;
        return null;
    }

    public static double channelBossDamage(ServerPlayer player, UUID run) {
        Scenario scenario = channelScenario(player, run);
        return scenario == null ? 0.0D : scenario.channelBossDamage;
    }

    public static boolean isScenarioBoss(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(BOSS_TAG);
    }

    public static String objectiveDescription(Scenario scenario) {
        // Time objectives store ticks, so amount 600 reads as "30" seconds; number drops the
        // decimals of whole values.
        String amount = number(scenario.amount), seconds = number(scenario.amount / 20.0D);
        String target = scenario.target == null ? "" : scenario.target;
        // A null objective becomes the empty string and falls through to the default text.
        return switch (scenario.objective == null ? "" : scenario.objective) {
            case "entities" -> "Kill " + amount + " entities";
            case "monsters" -> "Kill " + amount + " monsters";
            case "humanoids", "undead", "majin" -> "Kill " + amount + " " + scenario.objective;
            case "players" -> "Defeat " + amount + " player(s)";
            case "entity" -> "Kill " + amount + " " + target;
            case "bosses" -> "Defeat " + amount + " scenario boss(es)";
            case "scenario_boss" -> "Defeat the scenario boss " + target;
            case "player_boss" -> "Defeat the player boss";
            case "distance" -> "Travel " + amount + " blocks";
            case "stay_alive" -> "Stay alive for " + seconds + " seconds";
            // Here target is a percentage of maximum health.
            case "low_hp" -> "Stay at or below " + target + "% health for " + seconds + " seconds";
            case "nearby_entity" -> "Stay near " + target + " for " + seconds + " seconds";
            case "location" -> "Stay within " + target + " (x,y,z,radius) for " + seconds + " seconds";
            case "damage_taken" -> "Take " + amount + " damage";
            case "gain_ep" -> "Gain " + amount + " EP";
            case "reach_ep" -> "Reach " + amount + " EP";
            case "learn_skill" -> "Learn " + amount + " skill(s)";
            case "learn_magic" -> "Learn " + amount + " magic";
            case "learn_battlewill" -> "Learn " + amount + " battlewill";
            case "gain_mastery" -> "Gain " + amount + " skill mastery";
            case "master_skill" -> "Master " + target;
            case "evolve_race" -> "Evolve your race";
            case "true_demon_lord", "hero_egg", "true_hero" -> "Become a " + scenario.objective.replace('_', ' ');
            // The same objective means becoming a seed for GROWTH and killing seeds otherwise,
            // matching how onKill and timedProgress count it.
            case "demon_lord_seed" -> scenario.type == Scenario.Type.GROWTH ? "Become a demon lord seed" : "Kill " + amount + " demon lord seeds";
            case "damage" -> "Deal " + amount + " damage to " + target;
            case "use_skill" -> "Use " + target + " " + amount + " time(s)";
            case "kill_with_skill" -> "Kill " + amount + " entities with " + target;
            case "no_skill" -> "Kill " + amount + " entities without using " + target;
            case "magic_only" -> "Kill " + amount + " entities with magic";
            case "disabled_skill" -> "Survive " + seconds + " seconds without " + target;
            case "souls" -> "Collect " + amount + " souls";
            // A COLLECTION counts items; any other type only asks that the item be carried.
            case "item" -> scenario.type == Scenario.Type.COLLECTION ? "Collect " + amount + " " + target : "Carry " + target;
            case "dimension" -> "Reach the dimension " + target;
            case "block" -> "Find " + target;
            case "win" -> "Defeat " + target;
            case "no_heal" -> "Defeat " + target + " without healing";
            case "no_ultimate" -> "Defeat " + target + " without ultimate skills";
            case "lower_ep" -> "Defeat " + target + " while holding less EP";
            case "survive" -> "Survive against " + target + " for " + seconds + " seconds";
            // E.g. objective "foo", an empty target and amount 3 give "foo x3".
            default -> (scenario.objective + " " + target).trim() + " x" + amount;
        };
    }

    public static int offerConfigured(ServerPlayer issuer, ServerPlayer target, Scenario scenario) {
        // Called with starting false, so an offer is not refused for lack of a free active slot.
        if (!allowed(issuer, target, scenario, false)) return 0;
        scenario.status = Scenario.Status.OFFERED;
        // The offer's lapse is measured from this tick by tick.
        scenario.startedTick = now(target);
        if (scenario.incarnation == null) scenario.incarnation = target.getUUID();
        // replace drops any earlier entry with the same id, so offering again updates rather than
        // duplicates.
        replace(target, scenario);
        target.sendSystemMessage(Component.literal("[Scenario Offer] " + scenario.difficulty.display() + " — " + scenario.title()
                + " [" + scenario.shortId() + "] from " + issuer.getGameProfile().getName() + ". Objective: "
                + objectiveDescription(scenario) + ". Accept with /jeremistensura scenario accept " + scenario.shortId()
                + " or decline with /jeremistensura scenario decline " + scenario.shortId() + ".").withStyle(ChatFormatting.AQUA));
        // A reference comparison: a player offering to themselves gets only the offer message.
        if (issuer != target) issuer.sendSystemMessage(Component.literal("Offered '" + scenario.title() + "' to "
                + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int offerDokkaebiConfigured(ServerPlayer host, ServerPlayer target, Scenario scenario) {
        // The host becomes the sponsor before offerConfigured runs its checks.
        sponsor(scenario, host.getUUID(), host.getGameProfile().getName());
        return offerConfigured(host, target, scenario);
    }

    /** Starts the scenario at once; 1 when it started. */
    public static int startConfigured(ServerPlayer issuer, ServerPlayer target, Scenario scenario) {
        // Unlike offers, a start also needs a free slot below activeLimit.
        if (!allowed(issuer, target, scenario, true)) return 0;
        // Bosses are spawned before the status changes, so a failed spawn leaves the scenario
        // neither active nor stored.
        if (!spawnBosses(target, scenario)) {
            issuer.sendSystemMessage(Component.literal("The scenario boss could not be spawned.").withStyle(ChatFormatting.RED));
            return 0;
        }
        scenario.status = Scenario.Status.ACTIVE;
        scenario.startedTick = now(target);
        // An accepted offer starts from zero progress.
        scenario.progress = 0;
        if (scenario.incarnation == null) scenario.incarnation = target.getUUID();
        replace(target, scenario);
        // Seeds a movement baseline only when none exists, so an existing one is kept and the
        // first tick still has a "before".
        if (!TRACKING.containsKey(target.getUUID())) resetRuntimeTracking(target);
        target.sendSystemMessage(Component.literal("[Scenario] " + scenario.difficulty.display() + " — " + scenario.title()
                + " [" + scenario.shortId() + "] has begun. Objective: " + objectiveDescription(scenario)
                + (scenario.timeLimitTicks > 0 ? ". Time limit: " + duration(scenario.timeLimitTicks) + "." : "."))
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    public static int startDokkaebiConfigured(ServerPlayer host, Scenario scenario) {
        // The host starts the scenario on themselves.
        return startDokkaebiConfigured(host, host, scenario);
    }

    public static int startDokkaebiConfigured(ServerPlayer host, ServerPlayer member, Scenario scenario) {
        sponsor(scenario, host.getUUID(), host.getGameProfile().getName());
        return startConfigured(host, member, scenario);
    }

    /**
     * The member is both issuer and target, so any refusal message goes to the member.
     */
    public static int startNpcDokkaebiConfigured(UUID owner, String name, ServerPlayer member, Scenario scenario) {
        sponsor(scenario, owner, name);
        return startConfigured(member, member, scenario);
    }

    /** Accepts an offer by its short or full id. */
    public static int accept(ServerPlayer player, String id) {
        // find matches the full or the short id, ignoring case, and takes the first match in list
        // order.
        Scenario scenario = find(player, id);
        if (scenario == null || scenario.status != Scenario.Status.OFFERED) {
            player.sendSystemMessage(Component.literal("You have no scenario offer with id '" + id + "'.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Accepting runs the full start path, including the slot limit and boss spawning, with the
        // player as issuer.
        return startConfigured(player, player, scenario);
    }

    public static int decline(ServerPlayer player, String id) {
        Scenario scenario = find(player, id);
        if (scenario == null || scenario.status != Scenario.Status.OFFERED) {
            player.sendSystemMessage(Component.literal("You have no scenario offer with id '" + id + "'.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // Removed without end: no failure, penalty, sponsor record or story event follows.
        list(player).remove(scenario);
        store(player);
        player.sendSystemMessage(Component.literal("Declined '" + scenario.title() + "' [" + scenario.shortId() + "].").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /** grade and selection are "all" or must match the scenario's grade and its custom name or objective. */
    public static int cancelByAdmin(ServerPlayer player, String grade, String selection) {
        // Unlike the global variant, hosting-global scenarios get no special treatment here.
        return cancelMatching(player, grade, selection, false);
    }

    public static int cancelGlobalConfigured(ServerPlayer player, String grade, String selection) {
        return cancelMatching(player, grade, selection, true);
    }

    public static int cancelPlayerBoss(ServerPlayer participant, UUID boss, UUID encounter) {
        int cancelled = 0;
        for (Scenario scenario : playerBoss(participant, boss, encounter)) {
            // Cancelling brings no reward, no penalty and no sponsor record.
            end(participant, scenario, Scenario.Status.CANCELLED);
            participant.sendSystemMessage(Component.literal("[Scenario] The player-boss encounter was cancelled. No reward or penalty applies.")
                    .withStyle(ChatFormatting.YELLOW));
            cancelled++;
        }
        return cancelled;
    }

    public static void finishPlayerBoss(ServerPlayer participant, UUID boss, UUID encounter) {
        for (Scenario scenario : playerBoss(participant, boss, encounter)) {
            // Progress is set to amount so the result shows the objective as met before complete
            // runs.
            scenario.progress = scenario.amount;
            complete(participant, scenario);
        }
    }

    public static void failPlayerBoss(ServerPlayer participant, UUID boss, UUID encounter) {
        for (Scenario scenario : playerBoss(participant, boss, encounter)) fail(participant, scenario, "The player boss fell without an eligible challenger kill.");
    }

    // Events fed in by the game

    public static void onKill(ServerPlayer player, LivingEntity victim) {
        // Every kill by a player passes here; the return on null input happens before any state
        // changes.
        if (player == null || victim == null) return;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        Activation last = LAST_ACTIVATION.get(player.getUUID());
        // Inclusive window: an activation at tick 1000 covers kills up to tick 1100, but not at
        // 1101.
        boolean skillKill = last != null && now(player) - last.tick() <= SKILL_KILL_TICKS;
        for (Scenario scenario : activeList(player)) {
            boolean counts = switch (scenario.objective) {
                // These count any kill; no_skill fails through the activation handler instead.
                case "entities", "souls", "no_skill" -> true;
                // last is non-null here because skillKill already checked it.
                case "kill_with_skill" -> skillKill && last.skill().equals(scenario.target);
                case "magic_only" -> skillKill && last.magic();
                case "monsters" -> victim instanceof Enemy;
                case "humanoids" -> victim instanceof Player || victim instanceof NpcIncarnationEntity;
                case "undead" -> victim.getType().is(EntityTypeTags.UNDEAD);
                case "majin" -> victim instanceof NpcIncarnationEntity npc && "Majin".equalsIgnoreCase(npc.raceName());
                case "players" -> victim instanceof ServerPlayer && victim != player;
                // The target may be the full id, e.g. "minecraft:zombie", or just its path
                // "zombie".
                case "entity" -> type != null && (scenario.target.equals(type.toString()) || scenario.target.equals(type.getPath()));
                // Seed kills count only for ELIMINATION; the GROWTH form is measured in
                // timedProgress.
                case "demon_lord_seed" -> scenario.type == Scenario.Type.ELIMINATION
                        && TensuraStorages.getExistenceFrom(victim).isDemonLordSeed();
                case "win", "no_heal", "no_ultimate" -> namedTarget(scenario.target, victim, type);
                // EP is compared at the moment of the kill.
                case "lower_ep" -> namedTarget(scenario.target, victim, type)
                        && TensuraStorages.getExistenceFrom(player).getEP() < TensuraStorages.getExistenceFrom(victim).getEP();
                default -> false;
            };
            if (counts) scenario.progress++;
        }
        // Stored and resolved after every kill, even when nothing counted.
        store(player);
        resolve(player);
    }

    /** A scenario boss died: every active scenario following it counts one. */
    public static void onScenarioBossDeath(LivingEntity boss) {
        if (boss == null || boss.getServer() == null) return;
        // Only online players are scanned, and each matching scenario gains 1 per boss; a "bosses"
        // scenario whose amount equals its spawned count completes when the last of them dies.
        String id = boss.getUUID().toString();
        for (ServerPlayer player : boss.getServer().getPlayerList().getPlayers()) {
            boolean changed = false;
            for (Scenario scenario : activeList(player)) {
                // trackedEntities is split on commas and each UUID string must match exactly.
                if (Arrays.asList(scenario.trackedEntities.split(",")).contains(id)) {
                    scenario.progress++;
                    changed = true;
                }
            }
            if (changed) {
                store(player);
                resolve(player);
            }
        }
    }

    /** Dying ends every active scenario of the player in failure. */
    public static void onPlayerDeath(ServerPlayer player, Entity killer) {
        if (player == null) return;
        // The cause becomes the failure reason shown to the player and the result menu.
        String cause = killer == null ? "You died." : "You were killed by " + killer.getName().getString() + ".";
        for (Scenario scenario : activeList(player)) fail(player, scenario, cause);
        // Dropping the snapshot means the next tick measures no changes from the pre-death state.
        TRACKING.remove(player.getUUID());
    }

    public static void onProtectedEntityDeath(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        for (ServerPlayer player : entity.getServer().getPlayerList().getPlayers()) {
            for (Scenario scenario : activeList(player)) {
                // Only PROTECTION scenarios with this exact entity as trackedEntity fail.
                if (scenario.type == Scenario.Type.PROTECTION && entity.getUUID().equals(scenario.trackedEntity)) {
                    fail(player, scenario, "The one you were protecting has died.");
                }
            }
        }
    }

    /** Every landed hit: a channel boss's damage share, and a duel's damage objective. */
    public static void recordChannelBossDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        // Non-positive damage changes nothing.
        if (attacker == null || target == null || amount <= 0.0F) return;
        String id = target.getUUID().toString();
        boolean changed = false;
        for (Scenario scenario : activeList(attacker)) {
            // Channel damage accumulates only for bosses listed in trackedEntities, whatever the
            // objective.
            if (scenario.channelScenario && Arrays.asList(scenario.trackedEntities.split(",")).contains(id)) {
                scenario.channelBossDamage += amount;
                changed = true;
            }
            // Damage objectives add the hit's damage to progress, e.g. 50 progress after ten hits
            // of 5 on the named target.
            if ("damage".equals(scenario.objective) && namedTarget(scenario.target, target, BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()))) {
                scenario.progress += amount;
                changed = true;
            }
        }
        if (changed) {
            store(attacker);
            resolve(attacker);
        }
    }

    /** A survived fatal blow counts as the player's whole health in damage taken. */
    public static void recordFatalSurvival(ServerPlayer player) {
        boolean changed = false;
        for (Scenario scenario : activeList(player)) {
            if ("damage_taken".equals(scenario.objective)) {
                // E.g. a maximum health of 20 adds 20.
                scenario.progress += player.getMaxHealth();
                changed = true;
            }
        }
        if (changed) {
            store(player);
            resolve(player);
        }
        // Resets the baseline so the next second's health comparison starts from the health after
        // survival, not before the blow.
        resetRuntimeTracking(player);
    }

    /** The hidden "chosen" modifier spares the player one death per scenario. */
    public static boolean tryChosenDeathProtection(ServerPlayer player) {
        // Consumes the modifier of the first scenario that has it and stops; other scenarios keep
        // theirs.
        for (Scenario scenario : activeList(player)) {
            // Copied into a modifiable list so the modifier can be removed and the rest joined
            // back into the string.
            List<String> modifiers = new ArrayList<>(ScenarioModifier.list(scenario));
            if (!modifiers.remove(ScenarioModifier.CHOSEN)) continue;
            scenario.modifiers = String.join(",", modifiers);
            store(player);
            // A quarter of maximum health, at least 1: a maximum of 20 gives 5, and a maximum of 2
            // gives 1.
            player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.25F));
            player.sendSystemMessage(Component.literal("[Scenario] A hidden blessing of '" + scenario.title() + "' spared you from death.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        return false;
    }

    public static void resetRuntimeTracking(ServerPlayer player) {
        // Makes the current state the baseline the next tick compares against.
        if (player != null) TRACKING.put(player.getUUID(), snapshot(player));
    }

    public static void clearRuntimeTracking(UUID player) {
        // Also clears the last activation, unlike the server-change reset in list.
        TRACKING.remove(player);
        LAST_ACTIVATION.remove(player);
    }

    /** Once a second: lapsing offers, hidden modifiers, progress measured over time, and the time limit. */
    public static void tick(ServerPlayer player) {
        // The order of steps matters: snapshot, lapse offers, modifiers and progress, resolve,
        // heal check, then time limit.
        if (player == null || player.getServer() == null) return;
        long now = now(player);
        Tracking before = TRACKING.get(player.getUUID());
        Tracking after = snapshot(player);
        // The new snapshot is stored before progress is measured, so each second's change is
        // counted once.
        TRACKING.put(player.getUUID(), after);
        List<Scenario> scenarios = list(player);
        // E.g. an offer made at tick 1000 is removed at tick 7000 or later.
        boolean changed = scenarios.removeIf(scenario -> scenario.status == Scenario.Status.OFFERED && now - scenario.startedTick >= OFFER_TICKS);
        for (Scenario scenario : activeList(player)) {
            ScenarioModifier.tick(player, scenario, now);
            double gained = timedProgress(player, scenario, before, after);
            if (gained != 0) {
                // reach_ep, item and dimension replace progress with the current measure; the
                // others add the second's gain.
                scenario.progress = "reach_ep".equals(scenario.objective) || "item".equals(scenario.objective)
                        || "dimension".equals(scenario.objective) ? gained : scenario.progress + gained;
                changed = true;
            }
        }
        if (changed) store(player);
        // Runs every second, even when nothing changed.
        resolve(player);
        for (Scenario scenario : activeList(player)) {
            // Checked after resolve, so a duel completed this second is no longer active here; any
            // rise in health between snapshots fails it.
            if ("no_heal".equals(scenario.objective) && before != null && after.health() > before.health()) {
                fail(player, scenario, "You healed during the duel.");
            }
        }
        // Grace seconds become ticks: a 1200-tick limit with 5 seconds of grace fails once 1300
        // ticks have passed.
        long grace = StoryEffectManager.scenarioFailureGraceSeconds(player) * 20L;
        for (Scenario scenario : activeList(player)) {
            // Checked last, so a scenario completed earlier this second cannot fail on time.
            if (scenario.timeLimitTicks > 0 && now - scenario.startedTick >= scenario.timeLimitTicks + grace) {
                fail(player, scenario, "The time limit ran out.");
            }
        }
    }

    private static void resolve(ServerPlayer player) {
        // Any scenario whose amount is 0 completes here at once.
        for (Scenario scenario : activeList(player)) if (scenario.progress >= scenario.amount) complete(player, scenario);
    }

    private static void complete(ServerPlayer player, Scenario scenario) {
        // Removed and stored first, so the scenario is gone from the list before rewards and
        // events run.
        end(player, scenario, Scenario.Status.COMPLETED);
        List<String> rewards = new ArrayList<>();
        if ("player_boss".equals(scenario.objective)) {
            // Player-boss rewards are handed out by PlayerBossScenarioManager; the two lines below
            // only list them in the message.
            PlayerBossScenarioManager.reward(player, scenario);
            if (scenario.rewardAmount > 0) rewards.add(Math.round(scenario.rewardAmount) + " EP");
            if (scenario.channelCoinReward > 0) rewards.add(scenario.channelCoinReward + " Coins");
        } else if (scenario.rewardType == Scenario.RewardType.EP && scenario.rewardAmount > 0) {
            // The EP reward is scaled by the story multiplier and listed only when the helper
            // reports it was added.
            double ep = scenario.rewardAmount * StoryEffectManager.scenarioRewardMultiplier(player);
            if (ScenarioStatRewardHelper.addScenarioExistencePoints(player, ep)) rewards.add(Math.round(ep) + " EP");
        } else if (scenario.rewardType == Scenario.RewardType.HEAL) {
            player.setHealth(player.getMaxHealth());
            rewards.add("Full heal");
        }
        if (scenario.customRewardFavor > 0) {
            NpcSponsorManager.addFavor(player, scenario.customRewardFavor);
            rewards.add(scenario.customRewardFavor + " Favor");
        }
        // Custom commands are described and executed only when the scenario allows privileged
        // commands.
        String typed = scenario.allowPrivilegedCustomCommands ? CustomScenarioOutcomes.describe(scenario.customRewardCommands) : "";
        if (!typed.isEmpty()) rewards.add(typed);
        player.sendSystemMessage(Component.literal("[Scenario] Cleared: " + scenario.title() + " [" + scenario.shortId() + "]"
                + (rewards.isEmpty() ? "." : ". Reward: " + String.join(", ", rewards) + ".")).withStyle(ChatFormatting.GREEN));
        if (scenario.allowPrivilegedCustomCommands) HostingConfig.executeCommands(player, scenario.customRewardCommands);
        if (scenario.sponsor != null) ConstellationData.recordHostedScenario(player.getServer(), scenario.sponsor, true);
        ChannelScenarioManager.onCompleted(player, scenario);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                .grade(scenario.difficulty.name()).related(related(scenario)).unique(scenario.id)
                .value(scenario.difficulty.level).flag("hidden_modifier", !scenario.modifiers.isBlank()).build());
        ScenarioTensuraMenus.queueResult(player, true, scenario.title(), scenario.difficulty.display(), objectiveDescription(scenario),
                number(scenario.progress) + " / " + number(scenario.amount), rewards.isEmpty() ? "None" : String.join(", ", rewards), "");
    }

    private static void fail(ServerPlayer player, Scenario scenario, String reason) {
        // Failure uses the same removal as completion; the sponsor record below is written with
        // false.
        end(player, scenario, Scenario.Status.FAILED);
        String typed = scenario.allowPrivilegedCustomCommands ? CustomScenarioOutcomes.describe(scenario.customFailureCommands) : "";
        String penalty = typed.isEmpty() ? "" : " Penalty: " + typed + ".";
        player.sendSystemMessage(Component.literal("[Scenario] Failed: " + scenario.title() + " [" + scenario.shortId() + "]. " + reason
                + (scenario.customFailureFavor > 0 ? " Lost " + scenario.customFailureFavor + " Favor." : "") + penalty).withStyle(ChatFormatting.RED));
        // Favor is taken away by adding the negated amount.
        if (scenario.customFailureFavor > 0) NpcSponsorManager.addFavor(player, -scenario.customFailureFavor);
        if (scenario.allowPrivilegedCustomCommands) HostingConfig.executeCommands(player, scenario.customFailureCommands);
        if (scenario.sponsor != null) ConstellationData.recordHostedScenario(player.getServer(), scenario.sponsor, false);
        ChannelScenarioManager.onFailed(player, scenario);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, player)
                .grade(scenario.difficulty.name()).related(related(scenario)).unique(scenario.id).build());
        ScenarioTensuraMenus.queueResult(player, false, scenario.title(), scenario.difficulty.display(), objectiveDescription(scenario),
                number(scenario.progress) + " / " + number(scenario.amount), "Forfeited", reason + penalty);
    }

    private static void end(ServerPlayer player, Scenario scenario, Scenario.Status status) {
        // The caller keeps the object, so its status is still updated for the messages and events
        // that follow removal.
        scenario.status = status;
        list(player).remove(scenario);
        store(player);
    }

    private static int cancelMatching(ServerPlayer player, String grade, String selection, boolean globalOnly) {
        int cancelled = 0;
        // Iterates over a copy because end removes from the live list; offers are matched as well
        // as active scenarios.
        for (Scenario scenario : List.copyOf(list(player))) {
            if (globalOnly && !scenario.hostingGlobal) continue;
            if (!"all".equalsIgnoreCase(grade) && !scenario.difficulty.name().equalsIgnoreCase(grade)) continue;
            // Selection "boss1" matches a custom name "boss1" or "admin_boss1", an objective
            // "boss1", or the short id "boss1", all ignoring case.
            if (!"all".equalsIgnoreCase(selection) && !selection.equalsIgnoreCase(scenario.customName)
                    && !selection.equalsIgnoreCase(scenario.objective) && !("admin_" + selection).equalsIgnoreCase(scenario.customName)
                    && !selection.equalsIgnoreCase(scenario.shortId())) continue;
            end(player, scenario, Scenario.Status.CANCELLED);
            player.sendSystemMessage(Component.literal("[Scenario] '" + scenario.title() + "' [" + scenario.shortId()
                    + "] was cancelled by an administrator.").withStyle(ChatFormatting.YELLOW));
            cancelled++;
        }
        return cancelled;
    }

    private static boolean allowed(ServerPlayer issuer, ServerPlayer target, Scenario scenario, boolean starting) {
        if (issuer == null || target == null || scenario == null) return false;
        // Checks run in this order and the first refusal found is sent to the issuer; with a limit
        // of 2 and 2 active scenarios, a start is refused.
        String refusal = !ScenarioRules.enabled(target) ? "Scenarios are disabled by the scenariosEnabled gamerule."
                : !FeatureConfig.personalScenariosEnabled() ? "Personal scenarios are disabled by server config."
                : !PaidServiceManager.isActive(target) ? "The Paid Service has not begun."
                : starting && activeCount(target) >= activeLimit(target)
                ? target.getGameProfile().getName() + " has no free scenario slot (" + activeLimit(target) + " active at most)."
                : null;
        if (refusal == null) return true;
        issuer.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
        return false;
    }

    private static void sponsor(Scenario scenario, UUID sponsor, String name) {
        scenario.sponsor = sponsor;
        // A null name is stored as an empty string.
        scenario.sponsorSnapshot = name == null ? "" : name;
    }

    /** Boss scenarios bring their bosses near the player, unless the channel already shares one; false when no boss can come. */
    private static boolean spawnBosses(ServerPlayer player, Scenario scenario) {
        // Only ELIMINATION scenarios with no tracked entities yet spawn bosses; a list already
        // set, such as a channel's shared boss, is kept.
        if (scenario.type != Scenario.Type.ELIMINATION || !scenario.trackedEntities.isBlank()) return true;
        boolean single = "scenario_boss".equals(scenario.objective);
        if (!single && !"bosses".equals(scenario.objective)) return true;
        // A target that is not a valid id gives null here, so iron_golem is used for it too; a
        // valid id of an unknown type returns false below.
        ResourceLocation id = single ? ResourceLocation.tryParse(scenario.target) : null;
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id == null
                ? ResourceLocation.withDefaultNamespace("iron_golem") : id);
        if (type.isEmpty()) return false;
        ServerLevel level = player.serverLevel();
        List<String> spawned = new ArrayList<>();
        // amount 3.4 spawns 3, 0 spawns 1, and 12 is capped at 5.
        int count = single ? 1 : (int) Math.min(MAX_BOSSES, Math.max(1, Math.round(scenario.amount)));
        for (int i = 0; i < count; i++) {
            Entity entity = type.get().create(level);
            // Every boss has the same type, so a non-living type fails on the first pass, before
            // any entity is added.
            if (!(entity instanceof LivingEntity)) return false;
            // Bosses are spaced evenly on a six-block circle at the player's height: four bosses
            // stand at 0°, 90°, 180° and 270°.
            double angle = Math.PI * 2 * i / count;
            entity.moveTo(player.getX() + Math.cos(angle) * 6, player.getY(), player.getZ() + Math.sin(angle) * 6, 0.0F, 0.0F);
            entity.getPersistentData().putBoolean(BOSS_TAG, true);
            entity.getPersistentData().putString("JeremisScenarioBossScenario", scenario.id);
            level.addFreshEntity(entity);
            spawned.add(entity.getUUID().toString());
            // The first boss spawned becomes trackedEntity.
            if (scenario.trackedEntity == null) scenario.trackedEntity = entity.getUUID();
        }
        scenario.trackedEntities = String.join(",", spawned);
        // amount becomes the number spawned, so each boss death counts toward exactly that total.
        scenario.amount = spawned.size();
        return true;
    }

    /** Progress an objective makes between two once-a-second looks at the player. */
    private static double timedProgress(ServerPlayer player, Scenario scenario, Tracking before, Tracking after) {
        // Distance counts only when both snapshots are in the same dimension.
        boolean moved = before != null && before.dimension().equals(after.dimension());
        return switch (scenario.objective) {
            // Each once-a-second check adds 20 ticks, one second, to time objectives.
            case "stay_alive", "survive", "disabled_skill" -> 20;
            // Target is a percentage, 20 when it can't be parsed: a maximum of 20 and target "30"
            // count seconds at 6 health or less.
            case "low_hp" -> after.health() <= player.getMaxHealth() * parse(scenario.target, 20) / 100.0D ? 20 : 0;
            // Moves of 64 blocks or more within one second are ignored.
            case "distance" -> moved && after.position().distanceTo(before.position()) < 64 ? after.position().distanceTo(before.position()) : 0;
            // Healing gives 0 rather than negative progress.
            case "damage_taken" -> before == null ? 0 : Math.max(0, before.health() - after.health());
            case "gain_ep" -> before == null ? 0 : Math.max(0, after.ep() - before.ep());
            // Absolute EP; tick replaces progress with it rather than adding.
            case "reach_ep" -> after.ep();
            case "learn_skill" -> before == null ? 0 : Math.max(0, after.skills() - before.skills());
            case "learn_magic" -> before == null ? 0 : Math.max(0, after.magic() - before.magic());
            case "learn_battlewill" -> before == null ? 0 : Math.max(0, after.battlewill() - before.battlewill());
            case "gain_mastery" -> before == null ? 0 : Math.max(0, after.mastery() - before.mastery());
            case "master_skill" -> SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().anyMatch(skill ->
                    String.valueOf(skill.getSkillId()).equals(scenario.target) && skill.isMastered(player)) ? 1 : 0;
            case "evolve_race" -> before != null && !before.race().equals(after.race()) ? 1 : 0;
            // Counts 1 only for GROWTH; an ELIMINATION demon_lord_seed gives 0 here, since its
            // kills are counted in onKill.
            case "demon_lord_seed", "true_demon_lord", "hero_egg", "true_hero" -> scenario.type == Scenario.Type.GROWTH
                    && switch (scenario.objective) {
                        case "demon_lord_seed" -> TensuraStorages.getExistenceFrom(player).isDemonLordSeed();
                        case "true_demon_lord" -> TensuraStorages.getExistenceFrom(player).isTrueDemonLord();
                        case "hero_egg" -> TensuraStorages.getExistenceFrom(player).isHeroEgg();
                        default -> TensuraStorages.getExistenceFrom(player).isTrueHero();
                    } ? 1 : 0;
            // Looks for the target within 16 blocks of the player's bounding box, excluding the
            // player.
            case "nearby_entity" -> player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16),
                    entity -> entity != player && namedTarget(scenario.target, entity, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))).isEmpty() ? 0 : 20;
            case "location" -> withinLocation(scenario.target, after) ? 20 : 0;
            // The target must be the dimension's full id, e.g. "minecraft:the_nether".
            case "dimension" -> after.dimension().location().toString().equals(scenario.target) ? 1 : 0;
            // The current count carried, which tick uses in place of progress.
            case "item" -> itemCount(player, scenario.target);
            // Checks a 9 × 9 × 9 cube, 729 positions, around the player's block.
            case "block" -> BlockPos.betweenClosedStream(player.blockPosition().offset(-FIND_RADIUS, -FIND_RADIUS, -FIND_RADIUS),
                    player.blockPosition().offset(FIND_RADIUS, FIND_RADIUS, FIND_RADIUS)).anyMatch(pos ->
                    String.valueOf(BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock())).equals(scenario.target)) ? 1 : 0;
            default -> 0;
        };
    }

    private static boolean withinLocation(String target, Tracking at) {
        // Expects "x,y,z,radius"; "100,64,-20,10" matches within 10 blocks of that point, and
        // parts that fail to parse count as 0.
        String[] parts = target.split(",");
        if (parts.length != 4) return false;
        Vec3 center = new Vec3(parse(parts[0], 0), parse(parts[1], 0), parse(parts[2], 0));
        double radius = parse(parts[3], 0);
        // Squared distances give the same comparison without a square root.
        return at.position().distanceToSqr(center) <= radius * radius;
    }

    private static int itemCount(ServerPlayer player, String target) {
        ResourceLocation id = ResourceLocation.tryParse(target);
        // An invalid id or unknown item gives a count of 0.
        Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        return item.map(value -> player.getInventory().countItem(value)).orElse(0);
    }

    /** A duel or nearby target is a player name or an entity type id (or its path). */
    private static boolean namedTarget(String target, LivingEntity entity, ResourceLocation type) {
        if (target == null || target.isBlank()) return false;
        // Player names match ignoring case; type ids must match exactly.
        if (entity instanceof ServerPlayer other && target.equalsIgnoreCase(other.getGameProfile().getName())) return true;
        return type != null && (target.equals(type.toString()) || target.equals(type.getPath()));
    }

    private static Tracking snapshot(ServerPlayer player) {
        Collection<ManasSkillInstance> skills = SkillAPI.getSkillsFrom(player).getLearnedSkills();
        // Skills are counted in total and by Magic and Battlewill class; mastery is summed; an
        // absent race is stored as an empty string.
        return new Tracking(player.level().dimension(), player.position(), player.getHealth(),
                TensuraStorages.getExistenceFrom(player).getEP(), skills.size(),
                (int) skills.stream().filter(skill -> skill.getSkill() instanceof Magic).count(),
                (int) skills.stream().filter(skill -> skill.getSkill() instanceof Battlewill).count(),
                skills.stream().mapToDouble(ManasSkillInstance::getMastery).sum(),
                RaceAPI.getRaceFrom(player).getRace().map(race -> race.getRaceId().toString()).orElse(""));
    }

    private static List<Scenario> playerBoss(ServerPlayer participant, UUID boss, UUID encounter) {
        List<Scenario> matches = new ArrayList<>();
        for (Scenario scenario : activeList(participant)) {
            // Matches on objective, encounter UUID and the boss's UUID string as target; a fresh
            // list is returned, so callers may end scenarios while iterating.
            if ("player_boss".equals(scenario.objective) && encounter.equals(scenario.channelRun) && boss.toString().equals(scenario.target)) {
                matches.add(scenario);
            }
        }
        return matches;
    }

    private static Scenario find(ServerPlayer player, String id) {
        // A null or blank id matches nothing.
        if (id == null || id.isBlank()) return null;
        for (Scenario scenario : list(player)) {
            if (id.equalsIgnoreCase(scenario.id) || id.equalsIgnoreCase(scenario.shortId())) return scenario;
        }
        return null;
    }

    private static boolean active(Scenario scenario) {
        return scenario.status == Scenario.Status.ACTIVE;
    }

    private static List<Scenario> activeList(ServerPlayer player) {
        // toList builds a separate list, so callers can end scenarios while iterating it.
        return list(player).stream().filter(ScenarioManager::active).toList();
    }

    private static ResourceLocation related(Scenario scenario) {
        // E.g. jeremis_tensura:scenario/ followed by the id in lower case.
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "scenario/" + scenario.id.toLowerCase(Locale.ROOT));
    }

    private static long now(ServerPlayer player) {
        // The overworld clock is shared by every player, whichever dimension they are in.
        return player.getServer().overworld().getGameTime();
    }

    private static double parse(String raw, double fallback) {
        try {
            // Surrounding spaces are trimmed; a null or unparsable value lands in the catch and
            // returns the fallback.
            return Double.parseDouble(raw.trim());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static String duration(long ticks) {
        // 2500 ticks are 125 seconds, shown as "2m 5s"; 600 ticks show as "30s".
        long seconds = ticks / 20L;
        return seconds >= 60L ? seconds / 60L + "m " + seconds % 60L + "s" : seconds + "s";
    }

    private static String number(double value) {
        // 3.0 prints as "3" and 7.5 as "7.5".
        return value == Math.rint(value) ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private static List<Scenario> list(ServerPlayer player) {
        // A different server instance clears the loaded lists and snapshots, so players are
        // reloaded from their own data.
        if (player.getServer() != runtimeServer) {
            LOADED.clear();
            TRACKING.clear();
            runtimeServer = player.getServer();
        }
        return LOADED.computeIfAbsent(player.getUUID(), ignored -> {
            List<Scenario> scenarios = new ArrayList<>();
            // Missing keys give an empty list, so a new player starts with no scenarios.
            ListTag saved = player.getPersistentData().getCompound(PERSISTED).getList(KEY, Tag.TAG_COMPOUND);
            for (int i = 0; i < saved.size(); i++) scenarios.add(Scenario.load(saved.getCompound(i)));
            return scenarios;
        });
    }

    private static void replace(ServerPlayer player, Scenario scenario) {
        List<Scenario> scenarios = list(player);
        // Removal by id keeps at most one entry per id, and the new one goes to the end of the
        // list.
        scenarios.removeIf(existing -> existing.id.equals(scenario.id));
        scenarios.add(scenario);
        store(player);
    }

    private static void store(ServerPlayer player) {
        ListTag saved = new ListTag();
        for (Scenario scenario : list(player)) saved.add(scenario.save());
        CompoundTag root = player.getPersistentData();
        // The PersistedPlayer compound is put back after the update, so the list is saved even
        // when the compound did not exist before.
        CompoundTag persisted = root.getCompound(PERSISTED);
        persisted.put(KEY, saved);
        root.put(PERSISTED, persisted);
    }
}
