/*
 * Routes server events to the mod's managers and skills, through NeoForge handlers marked
 * @SubscribeEvent and through Tensura, ManasCore and Architectury callbacks that
 * registerArchitecturyHooks attaches. Most handlers run a chain of checks in a set order: the
 * first manager that claims the event cancels it and returns, and later steps see damage or heal
 * amounts that earlier steps have already rewritten. Shared static state is a respawn-refill map
 * (UUID to a due game time) and two UUID sets for skill-evolution checks tied to one
 * MinecraftServer; server stopping clears all of them. Evolution checks come from max-aura or
 * max-magicule changes (drained at most 16 per server tick) and from a staggered five-second
 * player tick, and both enter through checkCustomEvolutionNow.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.avatar.AvatarEntity;
import com.jz.jeremistensura.avatar.AvatarManager;
import com.jz.jeremistensura.command.ConstellationCommand;
import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationRules;
import com.jz.jeremistensura.constellation.FourTigerSuppressionManager;
import com.jz.jeremistensura.constellation.ObservationManager;
import com.jz.jeremistensura.constellation.ProjectionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.item.FourTigerEvilCuttingSwordItem;
import com.jz.jeremistensura.item.GuidebookItem;
import com.jz.jeremistensura.item.JudicialWeaponItem;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.nebula.NebulaScenarioManager;
import com.jz.jeremistensura.nebula.NebulaWarManager;
import com.jz.jeremistensura.network.AwakeningNetwork;
import com.jz.jeremistensura.network.TranscendenceProgressNetwork;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.rule.RuleDrafts;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.scenario.GlobalWorldReset;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.PlayerBossScenarioManager;
import com.jz.jeremistensura.scenario.ProofOfValueManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioCancellationManager;
import com.jz.jeremistensura.scenario.ScenarioDrafts;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.SoulInventoryManager;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.AbyssalAuthorityManager;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.AwakenerSkill;
import com.jz.jeremistensura.skill.AwakeningManager;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.CosmicAuraSkill;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.InsideBarrierManager;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.LimiterManager;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.skill.SalesmanManager;
import com.jz.jeremistensura.skill.SchematicUnlockManager;
import com.jz.jeremistensura.skill.ShatterCutManager;
import com.jz.jeremistensura.skill.SkillCopyRuleManager;
import com.jz.jeremistensura.skill.SlaughterSkillManager;
import com.jz.jeremistensura.skill.SoulContractBook;
import com.jz.jeremistensura.skill.SpecialConstellationSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.skill.TemporalAccelerationManager;
import com.jz.jeremistensura.skill.TemporalStasisManager;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.starstream.BountyScenarioManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningTrialManager;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.NpcStarStreamManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.NemesisStoryManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.ProbabilityLawManager;
import com.jz.jeremistensura.story.StoryAntiFarm;
import com.jz.jeremistensura.story.StoryConflictManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryFragmentManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryReloadListener;
import com.jz.jeremistensura.story.StoryTitleManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.PlunderProtectionHelper;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.LootEvent;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class JeremisTensuraEvents {

    // Players whose health and spiritual health get refilled again a few ticks after respawning.
    private static final java.util.Map<UUID, Long> PENDING_RESPAWN_REFILL = new ConcurrentHashMap<>();

    /**
     * Sets health to the current max health and spiritual health to the MAX_SPIRITUAL_HEALTH
     * attribute value, clamped at zero so a negative attribute never stores negative spiritual
     * health. markDirty flags the existence storage as changed. Null or dead players are skipped,
     * so a player who died again before the delayed refill is not touched.
     */
    private static void restoreRespawnResources(ServerPlayer player) {
        if (player == null || !player.isAlive()) {
            return;
        }
        player.setHealth(player.getMaxHealth());
        var existence = (IExistence) TensuraStorages.getExistenceFrom(player);
        existence.setSpiritualHealth(Math.max(0.0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        existence.markDirty();
    }

    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String GUIDEBOOK_RECEIVED = "JeremisGuidebookReceived";

    /**
     * Chat is handled in priority order: a Disaster of Questions answer is read first, then
     * Mariana, salesman, Inside Barrier and Star Stream channel routing, and Nebula handling only
     * for players with an active paid service.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        // This runs before every cancelling check below, so an answer still counts even when the
        // same message is then blocked for Mariana or rerouted to a barrier or channel.
        DisasterOfQuestionsSkill.handlePlayerAnswer(event.getPlayer(), event.getMessage());
        if (DomainManager.isInsideMariana(event.getPlayer())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.literal("Chat cannot reach Mariana.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        // A true result ends handling without cancelling, so the message is still broadcast
        // unchanged, and the barrier, channel and Nebula steps are skipped for it.
        if (SalesmanManager.routeConnect(event)) {
            return;
        }
        if (InsideBarrierManager.routeChat(event.getPlayer(), event.getMessage())) {
            event.setCanceled(true);
            return;
        }
        if (StarStreamManager.routeChannelChat(event.getPlayer(), event.getMessage())) {
            event.setCanceled(true);
            return;
        }
        // hasChatBarriers takes no player, so a chat barrier anywhere on the server turns off
        // Nebula private routing for everyone; public decoration below still applies.
        boolean isolatedByBarrier = InsideBarrierManager.hasChatBarriers();
        if (PaidServiceManager.isActive(event.getPlayer())) {
            if (!isolatedByBarrier && NebulaManager.handlePrivateChat(event.getPlayer(), event.getMessage())) {
                event.setCanceled(true);
                return;
            }
            // Title decoration runs first and Nebula decoration wraps its result, so the broadcast
            // message becomes the Nebula form of the titled message.
            Component titled = StoryTitleManager.decorateChat(event.getPlayer(), event.getMessage());
            event.setMessage(NebulaManager.decoratePublicChat(event.getPlayer(), titled));
        }
    }

    /**
     * AddReloadListenerEvent fires when the server loads its data packs and again on /reload, so
     * every config file is reread at both points. The config reloads and the reincarnation-pool
     * injection run at once inside the handler; story data is instead reloaded by the listener
     * added here during the resource reload itself. The injection comes after all config reloads,
     * so it runs once the race and other configs have been reread.
     */
    @SubscribeEvent
    public static void onReloadListeners(AddReloadListenerEvent event) {
        FeatureConfig.reload();
        StoryConfig.reload();
        ReturnerConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        NebulaConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        ReincarnationPoolInjector.inject();
        event.addListener(new StoryReloadListener());
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // Only commands whose source entity is a server player are filtered; console, command
        // blocks and other sources pass straight through.
        CommandSourceStack source = event.getParseResults().getContext().getSource();
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        String raw = event.getParseResults().getReader().getString();
        // The Mariana rule only blocks the chat-like roots that isChatCommand lists. Other
        // commands used inside Mariana continue to the later checks.
        if (DomainManager.isInsideMariana(player) && isChatCommand(raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("Chat cannot reach Mariana.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (InsideBarrierManager.blocksChatCommand(player, raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "That chat command cannot cross an Inside Barrier.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (SlaughterSkillManager.blocksTeleportCommand(player, raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[Sandalphon] Condemned prey cannot teleport.")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        if (StarStreamManager.blocksWatcherCommand(player, raw)) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "Star Stream viewers cannot use teleport or spectate commands.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The censor checks cancel without a message, unlike the four blocking checks above, which
        // explain the refusal on the action bar.
        if (DawnOfCreationManager.censorTensuraCommand(player, raw)) {
            event.setCanceled(true);
            return;
        }
        if (PaidServiceManager.censorCommand(player, raw)) {
            event.setCanceled(true);
            return;
        }
        // PaidServiceManager.censorCommand applies to every player, while the Return by Death
        // censor only applies while that player's paid service is active.
        if (PaidServiceManager.isActive(player)
                && ReturnByDeathManager.censorCommand(player, raw)) {
            event.setCanceled(true);
        }
    }

    /**
     * Reduces raw command text to its root literal: leading whitespace and one leading slash are
     * dropped, the text is cut at the first space, lowercased, and a namespace prefix is removed.
     * Example: " /Minecraft:TELL Bob hi" becomes "minecraft:tell", then "tell", which matches. A
     * root ending in a colon, such as "foo:", keeps its prefix because nothing follows the colon.
     * A null string returns false.
     */
    private static boolean isChatCommand(String raw) {
        if (raw == null) {
            return false;
        }
        String command = raw.stripLeading();
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        int separator = command.indexOf(' ');
        String root = (separator < 0 ? command : command.substring(0, separator))
                .toLowerCase(Locale.ROOT);
        int namespace = root.indexOf(':');
        if (namespace >= 0 && namespace + 1 < root.length()) {
            root = root.substring(namespace + 1);
        }
        return root.equals("msg") || root.equals("tell") || root.equals("w")
                || root.equals("whisper") || root.equals("r") || root.equals("reply")
                || root.equals("me") || root.equals("say") || root.equals("teammsg")
                || root.equals("tm");
    }

    /**
     * UUIDs of players whose max aura or max magicule changed and who still await an evolution
     * check; as a set, several changes in one tick queue a single check.
     */
    private static final Set<UUID> PENDING_EP_EVOLUTION_CHECKS = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs whose evolution check is running now; checkCustomEvolutionNow adds and removes entries
     * so the same player is never checked inside a check already under way.
     */
    private static final Set<UUID> RUNNING_EP_EVOLUTION_CHECKS = ConcurrentHashMap.newKeySet();
    /**
     * Caps how many queued UUIDs one server tick examines; the rest wait for later ticks.
     */
    private static final int MAX_EP_EVOLUTION_CHECKS_PER_TICK = 16;
    /**
     * The server the two sets belong to, compared by identity; when a different server instance
     * shows up, both sets are wiped so no UUIDs carry over from a previous server.
     */
    private static MinecraftServer pendingEvolutionServer;

    private JeremisTensuraEvents() {
    }

    public static void registerArchitecturyHooks() {
        StoryEffectManager.init();
        TensuraEntityEvents.AWAKENING_EVENT.register((entity, hero) -> {
            // Only server players can be refused; Boolean.TRUE.equals makes a null hero value
            // count as false. Other entities and allowed players pass.
            if (entity instanceof ServerPlayer player && !CosmicAwakeningManager
                    .allowBaseAwakening(player, Boolean.TRUE.equals(hero.get()))) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // A skill sealed by probability backlash does not activate until its lock ends.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            // The selected skill is checked for null and emptiness before get() is called, and
            // heldTicks is handed to the lock check unchanged.
            if (entity instanceof ServerPlayer player && selected != null && !selected.isEmpty()
                    && ProbabilityLawManager.isSkillLocked(player, selected.get().getSkillId(), heldTicks)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        // On a character reset the Stab and Sila trackers are cleared at once, and the Returner,
        // domain, limiter and awakening resets are handed to the server executor. On every race
        // change a task also applies player-race stat modifiers when the new race counts as a
        // player race and clears them otherwise. The callback always passes, so it never vetoes a
        // race change.
        RaceEvents.SET_RACE.register((previous, entity, next, evolution, reset, reason) -> {
            if (entity instanceof ServerPlayer player) {
                if (reset.get()) {
                    StabSkill.clearRuntimeTracking(player.getUUID());
                    SwordDivergentSilaDivineGeneralOfAdaptionSkill
                            .clearRuntimeTracking(player.getUUID());
                    SwordRepetitionSkill.onCharacterReset(player);
                    if (player.getServer() != null) {
                        player.getServer().execute(() -> {
                            ReturnerManager.onCharacterReset(player);
                            DomainManager.onCharacterReset(player);
                            LimiterManager.onCharacterReset(player);
                            AwakeningManager.resetCharacter(player);
                        });
                    }
                }
                if (player.getServer() != null) {
                    player.getServer().execute(() -> {
                        if (PlayerRaceStats.isPlayerRace(player)) {
                            PlayerRaceStats.apply(player);
                        } else {
                            PlayerRaceStats.clearModifiers(player);
                        }
                    });
                }
            }
            return EventResult.pass();
        });
        // Ignores non-players, the client side and unchanged values; Double.compare treats two
        // NaNs as equal and 0.0 and -0.0 as different. Only max aura and max magicule changes
        // matter, and they queue a check for the next server tick instead of running it inside the
        // attribute update.
        TensuraEntityEvents.ATTRIBUTE_BASE_CHANGE_EVENT.register(
                (entity, attribute, oldValue, newValue) -> {
            if (!(entity instanceof ServerPlayer player) || player.level()
                    .isClientSide() || Double.compare(oldValue, newValue) == 0) {
                return EventResult.pass();
            }
            var changed = attribute.getAttribute();
            if (changed.equals(TensuraAttributes.MAX_AURA)
                    || changed.equals(TensuraAttributes.MAX_MAGICULE)) {
                queueSkillEvolutionCheckAfterEpUpdate(player);
            }
            return EventResult.pass();
        });
        // Spiritual damage passes a chain in this order: Dokkaebi authorization, Cosmic Aura
        // adjustment, absolute stillness, Mariana, otherworld overflow, then story adjustment. The
        // Four Tiger hook only fires when the remaining amount is above zero and the source entity
        // is also the direct entity, which rules out hits delivered through a projectile or
        // another intermediate entity.
        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((victim, attacker,
                originalAmount, resistance, amount, source) -> {
            if (victim instanceof NpcDokkaebiEntity dokkaebi
                    && !NpcDokkaebiManager.allowSpiritualDamage(
                            dokkaebi, attacker, amount)) {
                return EventResult.interruptFalse();
            }
            CosmicAuraSkill.modifySpiritualDamage(
                    victim, attacker, originalAmount, resistance, amount);
            if (AbyssalAuthorityManager.isAbsoluteStill(victim)) {
                return EventResult.interruptFalse();
            }
            if (DomainManager.blocksMarianaDamage(victim, attacker)) {
                return EventResult.interruptFalse();
            }
            if (source != null && !source.isEmpty() && ReturnerManager
                    .blockOtherworldOverflowDamage(victim, source.get())) {
                return EventResult.interruptFalse();
            }
            StoryEffectManager.modifySpiritualDamage(victim, attacker, amount, source);
            if (amount != null && !amount.isEmpty() && amount.get() > 0.0F
                    && source != null && !source.isEmpty()
                    && source.get() != null) {
                Entity sourceEntity = source.get().getEntity();
                if (sourceEntity instanceof LivingEntity swordAttacker
                        && source.get().getDirectEntity() == swordAttacker) {
                    FourTigerSuppressionManager.onSwordHit(victim, swordAttacker);
                }
            }
            return EventResult.pass();
        });
        // An entity held in absolute stillness cannot be moved by forced-movement skills; other
        // entities pass.
        TensuraEntityEvents.FORCE_MOVEMENT_EVENT.register(
                (moving, cause, skill, movement) -> moving instanceof LivingEntity living
                && AbyssalAuthorityManager.isAbsoluteStill(living)
                        ? EventResult.interruptFalse() : EventResult.pass());
        // && binds tighter than ||, and the whole || chain is the condition of the ?: operator, so
        // any single true term vetoes the teleport. The Mariana and barrier checks look at both
        // the mover and the warper; the slaughter and stillness checks look only at the mover, and
        // each pattern variable is bound only inside its own && term.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register(
                (moving, warper, destination, transmission) ->
                        DomainManager.isInsideMariana(moving)
                        || DomainManager.isInsideMariana(warper)
                        || InsideBarrierManager.blocksTeleport(moving)
                        || InsideBarrierManager.blocksTeleport(warper)
                        || moving instanceof LivingEntity condemned
                        && SlaughterSkillManager.blocksTeleport(condemned)
                        || moving instanceof LivingEntity living
                        && AbyssalAuthorityManager.isAbsoluteStill(living)
                                ? EventResult.interruptFalse() : EventResult.pass());
        // Uses the same terms as the instant-transmission veto, so skill teleports and dimension
        // travel refuse the same entities.
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register(
                (moving, warper, destination) ->
                        DomainManager.isInsideMariana(moving)
                        || DomainManager.isInsideMariana(warper)
                        || InsideBarrierManager.blocksTeleport(moving)
                        || InsideBarrierManager.blocksTeleport(warper)
                        || moving instanceof LivingEntity condemned
                        && SlaughterSkillManager.blocksTeleport(condemned)
                        || moving instanceof LivingEntity living
                        && AbyssalAuthorityManager.isAbsoluteStill(living)
                                ? EventResult.interruptFalse() : EventResult.pass());
        // The Returner skill is matched by registry name and can never be plundered; a living
        // plunderer is told why. A null selected skill skips that check. Any victim with plunder
        // protection is then refused without a message.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, skill) -> {
            ManasSkill selected = skill.get();
            if (selected != null && ModSkills.RETURNER.get().getRegistryName()
                    .equals(selected.getRegistryName())) {
                if (plunderer instanceof LivingEntity user) {
                    user.sendSystemMessage(Component.literal("Returner can't be copied or transferred.")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                }
                return EventResult.interruptFalse();
            }
            if (PlunderProtectionHelper.isAnyPlunderProtected(victim)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
        LootEvent.MODIFY_LOOT_TABLE.register((key, context, builtin) -> {
            // Only the ancient city chest table is extended; every other loot table returns
            // untouched.
            if (!key.location().equals(ResourceLocation.withDefaultNamespace("chests/ancient_city"))) {
                return;
            }
            // One roll, run only when an 18% chance succeeds. Inside the pool the four discs weigh
            // 1 each and the empty entry weighs 4, a total of 8, so each disc drops from a given
            // chest with 0.18 × 1/8 = 2.25% chance and some disc with 9%.
            context.addPool(LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0F))
                    .when(LootItemRandomChanceCondition.randomChance(0.18F))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_FINAL_NIGHT_VAULT.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_THE_SKY_KNEELS.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_FINAL_RECORD.get()).setWeight(1))
                    .add(LootItem.lootTableItem(ModItems.MUSIC_DISC_HEAVEN_CANNOT_CHAIN_ME.get()).setWeight(1))
                    .add(EmptyLootItem.emptyItem().setWeight(4)));
        });
    }

    /**
     * Login first moves legacy contract books over, then lets each manager restore or reset its
     * per-player state, clears menu, draft, rule and transcendence tracking, and finally hands out
     * the guidebook once per player.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        SalesmanManager.migrateLegacyContractBooks(player);

        InsideBarrierManager.onLogin(player);
        PaidServiceManager.onPlayerLogin(player);
        StarStreamManager.onLogin(player);
        WorldScenarioManager.restorePendingReturn(player);
        // The time-stop visual and any acceleration timeline are dropped on login, so neither
        // carries over from the previous session.
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLoginOrRespawn(player);
        DomainManager.onLoginOrRespawn(player);
        StoryManager.onLoginOrRespawn(player);
        ReturnerManager.onLoginOrRespawn(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        NebulaManager.onLogin(player);
        SubwayScenarioManager.onLoginOrRespawn(player);
        ScenarioManager.resetRuntimeTracking(player);
        ScenarioTensuraMenus.clearRuntimeTracking(player.getUUID());
        HubMenus.clearRuntimeTracking(player.getUUID());
        TranscendenceProgressNetwork.clear(player);
        SkillCopyRuleManager.clearRuntimeTracking(player.getUUID());
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);

        CompoundTag root = player.getPersistentData();
        // A missing PlayerPersisted compound is replaced by a new one that is only attached by the
        // put at the end, so players who receive no book gain no empty compound.
        CompoundTag persisted = root.contains(PLAYER_PERSISTED)
                ? root.getCompound(PLAYER_PERSISTED)
                : new CompoundTag();

        // While the guidebook feature is off, the received flag is not written, so turning the
        // feature on later still grants the book to players who never got it.
        if (!FeatureConfig.guidebookEnabled() || persisted.getBoolean(GUIDEBOOK_RECEIVED)) {
            return;
        }

        ItemStack guidebook = GuidebookItem.createStack();
        // Whatever the inventory could not take is dropped at the player's position, so the book
        // is never silently lost.
        if (!player.getInventory().add(guidebook)) {
            player.drop(guidebook, false);
        }

        // The flag is written only after the book was handed over or dropped, and the compound is
        // stored back under PlayerPersisted.
        persisted.putBoolean(GUIDEBOOK_RECEIVED, true);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Logout tells each manager the player has left and drops all per-player runtime caches and
     * drafts, so maps keyed by UUID do not keep entries for absent players.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        AbyssalAuthorityManager.onLogout(player);
        StarStreamManager.onLogout(player);
        TranscendenceProgressNetwork.clear(player);
        AwakeningNetwork.clear(player);
        InsideBarrierManager.onLogout(player);
        JudgementManager.onLogout(player);
        DokkaebiIntrinsicSkill.removeAllOwnedCages(player);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLogout(player);
        DomainManager.onLogout(player);
        StoryManager.onLogout(player);
        // Removing the pending refill stops a stale due time from firing the next time this player
        // is ticked.
        PENDING_RESPAWN_REFILL.remove(player.getUUID());
        StoryConflictManager.onLogout(player);
        ScenarioManager.clearRuntimeTracking(player.getUUID());
        ScenarioTensuraMenus.clearRuntimeTracking(player.getUUID());
        HubMenus.clearRuntimeTracking(player.getUUID());
        TranscendenceProgressNetwork.clear(player);
        SkillCopyRuleManager.clearRuntimeTracking(player.getUUID());
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        StabSkill.clearRuntimeTracking(player.getUUID());
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
    }

    /**
     * Respawn repeats most of the login resets (without the legacy migration, barrier login or
     * menu and Nebula login steps) and clears Stab and Sila tracking. Resources are refilled at
     * once and again three ticks later: at game time 1000 the second refill is due at 1003, so
     * values lowered during those first ticks are overwritten with full ones.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        WorldScenarioManager.restorePendingReturn(player);
        StarStreamManager.onRespawn(player);
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
        NewHeavenKingOfUniversalAccelerationSkill.cancelTimeline(player, null);
        DawnOfCreationManager.onLoginOrRespawn(player);
        DomainManager.onLoginOrRespawn(player);
        StoryManager.onLoginOrRespawn(player);
        ReturnerManager.onLoginOrRespawn(player);
        AvatarManager.onOwnerLoginOrRespawn(player);
        NebulaManager.onRespawn(player);
        SubwayScenarioManager.onLoginOrRespawn(player);
        ScenarioManager.resetRuntimeTracking(player);
        ScenarioDrafts.clear(player);
        RuleDrafts.clear(player);
        RuleManager.clearRuntimeCache(player);
        StabSkill.clearRuntimeTracking(player.getUUID());
        SwordDivergentSilaDivineGeneralOfAdaptionSkill.clearRuntimeTracking(player.getUUID());
        restoreRespawnResources(player);
        PENDING_RESPAWN_REFILL.put(player.getUUID(), player.level().getGameTime() + 3L);
    }

    /**
     * Runs when a new player entity replaces the old one; both must be server players. Story,
     * Nebula, soul inventory, subway and slaughter data are copied from the old entity to the new
     * one, scenario tracking is cleared under the new entity's UUID, and the rule cache is cleared
     * for the old entity.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer clone)) {
            return;
        }
        PlayerStoryData.copyAll(original, clone);
        NebulaManager.copyPlayerData(original, clone);
        SoulInventoryManager.restoreAfterClone(original, clone);
        SubwayScenarioManager.copyPersistentOnClone(original, clone);
        SlaughterSkillManager.copyPersistent(original, clone);
        ScenarioManager.clearRuntimeTracking(clone.getUUID());
        RuleManager.clearRuntimeCache(original);
    }

    /**
     * The main damage pipeline. Each veto cancels and returns, each modifier replaces the amount
     * so later steps see earlier changes, and several managers receive the event itself and report
     * with true that they have taken over. Steps before the client-side check run on whichever
     * side the event fires; everything after it runs only on the server.
     */
    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Attacks are recorded for scenario cancellation and subway passivity before any veto, so
        // hits that are then cancelled still count.
        ScenarioCancellationManager.recordAttack(
                event.getEntity(), event.getSource().getEntity(), event.getAmount());
        SubwayScenarioManager.recordPassiveAttacked(event.getEntity(),
                event.getSource().getEntity());
        if (SubwayScenarioManager.onIncomingDamage(event.getEntity(),
                event.getSource().getEntity(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // A Dokkaebi NPC takes damage only when qualifiedAttacker resolves a player from the
        // source; null cancels the hit, and an authorized hit is reported before the damage
        // continues.
        if (event.getEntity() instanceof NpcDokkaebiEntity dokkaebi) {
            ServerPlayer authorized = NpcDokkaebiManager
                    .qualifiedAttacker(event.getSource());
            if (authorized == null) {
                event.setCanceled(true);
                return;
            }
            NpcDokkaebiManager.onAuthorizedAttack(dokkaebi, authorized);
        }
        // The Cosmic Aura adjustment comes before the fatal blessing check, so the blessing judges
        // the adjusted amount.
        event.setAmount(CosmicAuraSkill.modifyOutgoingDamage(
                event.getEntity(), event.getSource(), event.getAmount()));
        // The blessing cannot stop a direct hit from a living entity holding the Four Tiger Evil
        // Cutting Sword in its main hand. For any other hit consumeFatalBlessing decides, and true
        // cancels the damage.
        if (event.getEntity() instanceof ServerPlayer blessed
                && (!(event.getSource().getEntity() instanceof LivingEntity swordAttacker)
                || event.getSource().getDirectEntity() != swordAttacker
                || !(swordAttacker.getMainHandItem().getItem()
                        instanceof FourTigerEvilCuttingSwordItem))
                && StarStreamManager.consumeFatalBlessing(blessed, event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        event.setAmount(SpecialConstellationSkill.modifyIncomingDamage(
                event.getEntity(), event.getSource(), event.getAmount()));
        // A direct hit from a player holding His Sword is reduced to zero and cancelled, so that
        // sword never deals damage through this event.
        if (event.getSource().getEntity() instanceof ServerPlayer swordUser
                && event.getSource().getDirectEntity() == swordUser
                && swordUser.getMainHandItem().is(ModItems.HIS_SWORD.get())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // courtAttacker stays null when the source has no living entity, such as environmental
        // damage, and blockDamage receives that null.
        LivingEntity courtAttacker = event.getSource().getEntity()
                instanceof LivingEntity living ? living : null;
        if (DeadlySentencingManager.blockDamage(event.getEntity(), courtAttacker)) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (ReturnerManager.blockOtherworldOverflowDamage(
                event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // protectMarianaVictim receives the event itself; true stops the pipeline here without
        // cancelling, so any cancellation or amount change is left to that manager.
        if (DomainManager.protectMarianaVictim(event)) {
            return;
        }
        ShatterCutManager.applyResistanceBypass(event);
        if (AbyssalAuthorityManager.handleIncomingDamage(event)) {
            return;
        }
        // A tamed beast hitting its owner deals nothing, and if it was targeting the owner its
        // target is cleared so it stops going after them.
        if (event.getEntity() instanceof ServerPlayer beastOwner
                && event.getSource().getEntity() instanceof LivingEntity ownedBeast
                && BeastTamerSkill.ownedBy(ownedBeast, beastOwner)) {
            if (ownedBeast instanceof Mob mob && mob.getTarget() == beastOwner) {
                mob.setTarget(null);
            }
            event.setCanceled(true);
            return;
        }
        if (GreenZoneScenarioManager.blockIncomingDamage(
                event.getEntity(), event.getSource().getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Like the Mariana step, true ends handling and leaves the event as the training manager
        // set it.
        if (ElectrificationTrainingManager.blockOutsideInterference(event)) {
            return;
        }
        event.setAmount(ElectrificationTrainingManager.applyBeatenByDwarfPenalty(
                event.getEntity(), event.getSource().getEntity(), event.getAmount()));
        if (event.getSource().getEntity() instanceof ServerPlayer returnerAttacker) {
            event.setAmount(ReturnerManager.modifyHolyWeaponDamage(
                    returnerAttacker, event.getEntity(), event.getAmount()));
        }
        // Beasts tagged with a JeremisBeastOwner UUID deal double damage while that owner is
        // online and holds Disaster of Floods: 7 becomes 14. An offline owner resolves to null and
        // gives no bonus.
        if (event.getSource().getEntity() instanceof LivingEntity beastAttacker
                && beastAttacker.getPersistentData().hasUUID("JeremisBeastOwner")
                && beastAttacker.level().getServer() != null) {
            ServerPlayer owner = beastAttacker.level().getServer().getPlayerList()
                    .getPlayer(beastAttacker.getPersistentData().getUUID("JeremisBeastOwner"));
            if (owner != null && SkillAPI.getSkillsFrom(owner)
                    .getSkill(ModSkills.DISASTER_OF_FLOODS.get()).isPresent()) {
                event.setAmount(event.getAmount() * 2.0F);
            }
        }
        if (DomainManager.handleIncomingDamage(event)) {
            return;
        }
        if (DawnOfCreationManager.handleIncomingDamage(
                event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Same-constellation PvP is blocked only when the target's paid service is active; this
        // call passes false, while the attack-event check passes true.
        if (event.getEntity() instanceof ServerPlayer target
                && event.getSource().getEntity() instanceof ServerPlayer attacker
                && PaidServiceManager.isActive(target)
                && ConstellationRules.shouldBlockSameConstellationPvp(
                        attacker, target, false)) {
            event.setCanceled(true);
            return;
        }
        // A frozen entity's damage is queued by Temporal Stasis instead of applied, and the live
        // hit is cancelled.
        if (FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.queueDamageIfFrozen(
                        event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer rbdTarget
                && PaidServiceManager.isActive(rbdTarget)
                && ReturnByDeathManager.handleIncomingDamage(
                        event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Divine physical damage scaling applies to any living damage source, but only while the
        // server-wide paid service is active; isActive is asked about the server here, not a
        // player.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && event.getSource().getEntity() instanceof LivingEntity physicalAttacker) {
            event.setAmount(NpcIncarnationManager.applyDivinePhysicalDamage(
                    physicalAttacker, event.getEntity(), event.getAmount()));
        }
        event.setAmount(NebulaManager.modifyIncomingDamage(
                event.getEntity(), event.getSource().getEntity(), event.getAmount()));

        // Story handling applies only to a player damage source with an active paid service whose
        // hit passes the anti-farm check for this target and damage type. The story damage
        // modifier runs before the event is dispatched, so DAMAGE_DEALT carries the modified
        // amount.
        ServerPlayer storyAttacker = event.getSource().getEntity() instanceof ServerPlayer player
                ? player : null;
        if (storyAttacker != null && PaidServiceManager.isActive(storyAttacker)
                && StoryAntiFarm.validDamage(storyAttacker, event.getEntity(),
                        event.getSource().getMsgId())) {
            StoryManager.markCombat(storyAttacker);
            event.setAmount(StoryEffectManager.modifyDamage(
                    storyAttacker, event.getEntity(), event.getSource(), event.getAmount()));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.DAMAGE_DEALT, storyAttacker)
                    .target(event.getEntity()).source(event.getSource().getEntity())
                    .value(event.getAmount()).build());
            if (event.getEntity() instanceof ServerPlayer storyVictim) {
                StoryConflictManager.onCombatDamage(
                        storyAttacker, storyVictim, event.getAmount());
            }
        }
        // Nebula damage is recorded for any player damage source other than the victim itself,
        // whether or not the paid service or anti-farm checks passed.
        if (storyAttacker != null && storyAttacker != event.getEntity()) {
            NebulaManager.recordDamage(storyAttacker, event.getEntity(), event.getAmount());
        }
        // A player victim with an active paid service reports the hit, and PLAYER_DAMAGED is
        // dispatched only when anti-farm accepts it. When a living entity caused the damage,
        // nearby players in the same level are scanned for protectors.
        if (event.getEntity() instanceof ServerPlayer storyTarget
                && PaidServiceManager.isActive(storyTarget)) {
            StoryManager.onDamaged(storyTarget);
            if (StoryAntiFarm.validDamageTaken(storyTarget,
                    event.getSource().getEntity(), event.getSource().getMsgId())) {
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.PLAYER_DAMAGED, storyTarget)
                        .source(event.getSource().getEntity())
                        .value(event.getAmount()).build());
            }
            if (event.getSource().getEntity() instanceof LivingEntity threat) {
                for (ServerPlayer protector : storyTarget.serverLevel().players()) {
                    // Protectors must be another player within 8 blocks (squared distance 64) and
                    // either blocking or the last mob that hurt the threat. Each one stores the
                    // tick in LastProtectedTick and gets a PLAYER_PROTECTED event keyed to the
                    // victim's UUID.
                    if (protector == storyTarget
                            || protector.distanceToSqr(storyTarget) > 64.0D) {
                        continue;
                    }
                    if (protector.isBlocking() || threat.getLastHurtByMob() == protector) {
                        var protectorData = com.jz.jeremistensura.story.PlayerStoryData.get(protector);
                        protectorData.setLongCounter("LastProtectedTick", protector.level().getGameTime());
                        protectorData.save();
                        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                        StoryEventType.PLAYER_PROTECTED, protector)
                                .target(storyTarget)
                                .source(threat)
                                .value(event.getAmount())
                                .unique(storyTarget.getUUID().toString())
                                .contributor(storyTarget.getUUID()).build());
                    }
                }
            }
        } else if (event.getEntity() instanceof NpcIncarnationEntity protectedIncarnation
                && PaidServiceManager.isActive(protectedIncarnation.level().getServer())
                && event.getSource().getEntity() instanceof LivingEntity threat) {
            // The same protector rule for an NPC incarnation victim, but the scan covers the whole
            // player list and filters by matching level, since the incarnation is not itself a
            // player. This branch runs only when the server-wide paid service is active.
            for (ServerPlayer protector : protectedIncarnation.getServer().getPlayerList().getPlayers()) {
                if (protector.level() == protectedIncarnation.level()
                        && protector.distanceToSqr(protectedIncarnation) <= 64.0D
                        && (protector.isBlocking() || threat.getLastHurtByMob() == protector)) {
                    var protectorData = com.jz.jeremistensura.story.PlayerStoryData.get(protector);
                    protectorData.setLongCounter("LastProtectedTick", protector.level().getGameTime());
                    protectorData.save();
                    StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                    StoryEventType.PLAYER_PROTECTED, protector)
                            .target(protectedIncarnation)
                            .source(threat)
                            .value(event.getAmount())
                            .unique(protectedIncarnation.getUUID().toString())
                            .contributor(protectedIncarnation.getUUID()).build());
                }
            }
        }
        if (ElectrificationTrainingManager.resolveIncomingDamage(event)) {
            return;
        }
        // The amount goes through LimiterManager.outgoingDamage before the manifestation sees it,
        // and the last argument tells whether the source entity struck directly. The cancel does
        // not return, so the steps below check isCanceled themselves.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ManifestationManager.applyIncomingDamage(event.getEntity(),
                LimiterManager.outgoingDamage(event.getSource(), event.getAmount()),
                event.getSource().getEntity(),
                event.getSource().getDirectEntity() == event.getSource().getEntity())) {
            event.setCanceled(true);
        }
        // Channel boss damage counts only uncancelled hits above zero from a player.
        if (!event.isCanceled() && storyAttacker != null && event.getAmount() > 0.0F) {
            ScenarioManager.recordChannelBossDamage(storyAttacker, event.getEntity(), event.getAmount());
        }
        // Any living entity's uncancelled positive hit is recorded as an attack crime, except a
        // player whose main hand holds an Executioner's Sword and whose sentence matches this
        // victim.
        if (!event.isCanceled() && event.getAmount() > 0.0F
                && event.getSource().getEntity() instanceof LivingEntity judicialAttacker
                && !(judicialAttacker instanceof ServerPlayer sentencingCaster
                        && sentencingCaster.getMainHandItem().getItem()
                                instanceof JudicialWeaponItem sentenceWeapon
                        && sentenceWeapon.kind() == JudicialWeaponItem.Kind.EXECUTIONERS_SWORD
                        && DeadlySentencingManager.isMatchingSentence(
                                sentencingCaster, event.getEntity()))) {
            DeadlySentencingManager.recordAttackCrime(judicialAttacker, event.getEntity());
        }
        // Slaughter tracking records only player-on-player hits that were not cancelled, dealt
        // damage and did not hit the same player.
        if (!event.isCanceled() && event.getAmount() > 0.0F
                && event.getSource().getEntity() instanceof ServerPlayer slaughterAttacker
                && event.getEntity() instanceof ServerPlayer slaughterVictim
                && slaughterAttacker != slaughterVictim) {
            SlaughterSkillManager.recordCombatDamage(slaughterAttacker, slaughterVictim,
                    event.getAmount());
        }
    }

    @SubscribeEvent
    public static void onConstellationBossDamaged(LivingDamageEvent.Post event) {
        // LivingDamageEvent.Post reports the damage actually applied, so a boss hit is recorded
        // only when the final amount is above zero.
        if (event.getNewDamage() > 0.0F) {
            ConstellationDamageHelper.recordBossHit(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onProbabilityCombatInterference(LivingDamageEvent.Post event) {
        // Only positive applied damage between two players counts as combat interference.
        if (event.getNewDamage() <= 0.0F
                || !(event.getEntity() instanceof ServerPlayer target)
                || !(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        ProbabilityLawManager.recordCombatInterference(
                attacker, target, event.getNewDamage());
    }

    /**
     * LOWEST priority runs this after other Post listeners; life steal uses the final applied
     * damage and passes the same anti-farm check as the incoming-damage pipeline, so self-damage
     * and players without an active paid service never trigger it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onStoryDamageConfirmed(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide() || event.getNewDamage() <= 0.0F) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || attacker == event.getEntity()
                || !PaidServiceManager.isActive(attacker)) {
            return;
        }
        if (!StoryAntiFarm.validDamage(attacker, event.getEntity(),
                event.getSource().getMsgId())) {
            return;
        }
        StoryEffectManager.applyLifeSteal(attacker, event.getNewDamage());
    }

    /**
     * LOWEST with receiveCanceled runs after every other incoming-damage listener, including ones
     * that cancel; Judgement acts only on hits still standing and sees the final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementIncomingDamageFinal(LivingIncomingDamageEvent event) {
        if (!event.isCanceled()) {
            JudgementManager.handleIncomingDamage(event);
        }
    }

    /**
     * Heals are filtered in order: a no-heal window, abyssal and domain handling (which may
     * cancel), slaughter scaling, then for paid players Returner halving, electrification and
     * story scaling before the heal is reported.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // JeremisNoHealUntil holds a game time; a missing key reads as 0 and never blocks healing.
        if (event.getEntity().getPersistentData().getLong("JeremisNoHealUntil")
                > event.getEntity().level().getGameTime()) {
            event.setCanceled(true);
            return;
        }
        AbyssalAuthorityManager.handleHeal(event);
        if (event.isCanceled()) {
            return;
        }
        DomainManager.modifyHealing(event);
        if (event.isCanceled()) {
            return;
        }
        event.setAmount(SlaughterSkillManager.modifyHealing(
                event.getEntity(), event.getAmount()));
        // A heal scaled to zero or below is cancelled, so no empty heal passes on to the
        // paid-player steps.
        if (event.getAmount() <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && PaidServiceManager.isActive(player)) {
            long now = player.level().getGameTime();
            boolean severed = player.getPersistentData().getLong(
                    "JeremisReturnerHealingReducedUntil") > now;
            // Decree value 0 counts as the healing decree only while its timer is running; a
            // missing decree key also reads 0, so the time check is what gates it.
            boolean healingDecree = player.getPersistentData().getLong("JeremisReturnerDecreeUntil") > now
                    && player.getPersistentData().getInt("JeremisReturnerDecree") == 0;
            if (severed || healingDecree) {
                // Either condition halves the heal once, even when both hold: 8 becomes 4 before
                // the electrification and story modifiers run.
                event.setAmount(event.getAmount() * 0.5F);
            }
            event.setAmount(ElectrificationSkill.modifyHealing(player, event.getAmount()));
            event.setAmount(StoryEffectManager.modifyHealing(player, event.getAmount()));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.PLAYER_HEALED, player)
                    .value(event.getAmount()).build());
            NebulaManager.recordHealing(player, event.getAmount());
        }
    }

    /**
     * Runs last and also sees cancelled heals, so Judgement only handles heals that no other
     * listener stopped, at their final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementHealingFinal(LivingHealEvent event) {
        if (!event.isCanceled()) {
            JudgementManager.handleHealing(event);
        }
    }

    /**
     * Runs after every other death listener and sees their cancellations. A protected trial player
     * is always saved. An active execution forces the death through even if something earlier
     * saved the entity. Otherwise a death that is still cancelled is reported to Judgement as
     * prevented, and a death that stands is confirmed to the trial, soul inventory, awakener,
     * Judgement, subway and sword-kill records.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onJudgementDeathFinal(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer protectedAwakener
                && CosmicAwakeningTrialManager.protectedFromDamage(protectedAwakener)) {
            event.setCanceled(true);
            return;
        }
        if (DeadlySentencingManager.isExecuting(event.getEntity())) {
            if (event.getEntity() instanceof ServerPlayer trialVictim) {
                ServerPlayer credited = event.getSource().getEntity()
                        instanceof ServerPlayer killer ? killer : null;
                CosmicAwakeningTrialManager.onConfirmedDeath(trialVictim, credited);
            }
            // Clearing the cancel overrides any earlier save, so an executed entity always dies.
            event.setCanceled(false);
            if (event.getSource().getEntity() instanceof ServerPlayer swordKiller) {
                SwordRepetitionSkill.recordSwordKill(swordKiller, event.getEntity(),
                        event.getSource());
            }
            return;
        }
        if (event.isCanceled()) {
            JudgementManager.onPreventedDeath(event.getEntity());
        } else {
            if (event.getEntity() instanceof ServerPlayer player) {
                // The killer is the direct player source, otherwise the player holding kill
                // credit, otherwise null.
                ServerPlayer killer = event.getSource().getEntity()
                        instanceof ServerPlayer credited ? credited
                        : player.getKillCredit() instanceof ServerPlayer lastHitPlayer
                        ? lastHitPlayer : null;
                CosmicAwakeningTrialManager.onConfirmedDeath(player, killer);
                SoulInventoryManager.onConfirmedDeath(player);
            }
            if (event.getSource().getEntity() instanceof ServerPlayer awakenerKiller) {
                AwakenerSkill.onHigherEpKill(awakenerKiller, event.getEntity());
            }
            JudgementManager.onDeath(event.getEntity());
            SubwayScenarioManager.onDeath(event.getEntity(),
                    event.getSource().getEntity());
            if (event.getSource().getEntity() instanceof ServerPlayer swordKiller) {
                SwordRepetitionSkill.recordSwordKill(swordKiller, event.getEntity(),
                        event.getSource());
            }
        }
    }

    /**
     * Knockback is cancelled for absolute stillness, maximum race knockback resistance, temporal
     * freezing or a Return by Death grasp; domain handling returning true ends the check without
     * cancelling.
     */
    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (AbyssalAuthorityManager.isAbsoluteStill(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && PlayerRaceStats.hasMaximumKnockbackResistance(player)) {
            event.setCanceled(true);
            return;
        }
        if (DomainManager.handleKnockback(event)) {
            return;
        }
        if ((FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.isFrozen(event.getEntity()))
                || (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ReturnByDeathManager.isGrasped(event.getEntity()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Drops are filtered in order. Avatars drop nothing and the event is cancelled. Subway flags
     * are removed from every entity's drops. A suppressed soul inventory clears drops but
     * continues, so the fruit below can still be added. Nebula war protection clears and cancels,
     * and Returner holy weapons bound to the dying player's UUID are removed.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof AvatarEntity avatar) {
            // The copied equipment is cleared on the avatar itself as well as removed from the
            // drop list.
            avatar.clearCopiedEquipment();
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        event.getDrops().removeIf(drop -> SubwayScenarioManager.isSubwayFlag(drop.getItem()));
        if (event.getEntity() instanceof ServerPlayer player
                && SoulInventoryManager.suppressDrops(player)) {
            event.getDrops().clear();
        }
        if (DawnOfCreationManager.shouldSuppressDrops(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        // Manifestations and scenario bosses drop nothing of their own, but the fruit check below
        // still runs for them.
        if (ManifestationManager.isManifestation(event.getEntity())
                || ScenarioManager.isScenarioBoss(event.getEntity())
                || WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            event.getDrops().clear();
        }
        if (CosmicAwakeningManager.dropsFruit(event.getEntity())) {
            event.getDrops().add(new ItemEntity(event.getEntity().level(),
                    event.getEntity().getX(), event.getEntity().getY(),
                    event.getEntity().getZ(),
                    new ItemStack(ModItems.FRUIT_OF_GOOD_AND_EVIL.get())));
        }
        if (event.getEntity() instanceof ServerPlayer droppedPlayer) {
            if (NebulaWarManager.protectDeathDrops(droppedPlayer)) {
                event.getDrops().clear();
                event.setCanceled(true);
                return;
            }
            event.getDrops().removeIf(drop -> ReturnerManager.isSoulboundHolyWeapon(
                    drop.getItem(), droppedPlayer.getUUID()));
        }
    }
    /**
     * A last pass at LOWEST priority that also sees cancelled events, so avatar drops stay empty
     * and cancelled even if another listener added items or cleared the cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAvatarDropsLast(LivingDropsEvent event) {
        if (event.getEntity() instanceof AvatarEntity) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /**
     * Subway flags cannot be thrown. For a Returner holy weapon bound to this player the toss is
     * cancelled, the tossed stack is added back to the inventory and the player is told on the
     * action bar.
     */
    @SubscribeEvent
    public static void onItemToss(net.neoforged.neoforge.event.entity.item.ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (SubwayScenarioManager.preventFlagToss(player, event.getEntity().getItem())) {
            event.setCanceled(true);
            return;
        }
        if (!ReturnerManager.isSoulboundHolyWeapon(
                event.getEntity().getItem(), player.getUUID())) {
            return;
        }

        event.setCanceled(true);
        player.getInventory().add(event.getEntity().getItem());
        player.displayClientMessage(Component.literal("God's Holy Weapon is soulbound.")
                .withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Experience drops follow the same exemptions as item drops: avatars, Nebula-protected
     * players, suppressed Dawn of Creation deaths, manifestations and scenario bosses.
     */
    @SubscribeEvent
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (event.getEntity() instanceof AvatarEntity) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
                && NebulaWarManager.protectDeathDrops(player)) {
            event.setCanceled(true);
            return;
        }
        if (DawnOfCreationManager.shouldSuppressDrops(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (ManifestationManager.isManifestation(event.getEntity())
                || ScenarioManager.isScenarioBoss(event.getEntity())
                || WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The death pipeline: a chain of saves where each survival path cancels and returns, then
     * special entities whose death is handled and returned, then confirmed-death bookkeeping and
     * kill crediting for the responsible player. The Dokkaebi and special-constellation hooks run
     * before the client-side check, on either side.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof NpcDokkaebiEntity dokkaebi) {
            NpcDokkaebiManager.onDestroyed(dokkaebi);
        }
        if (event.getSource().getEntity() instanceof ServerPlayer emperorKiller) {
            SpecialConstellationSkill.onKill(emperorKiller, event.getEntity());
        }
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // A player flagged with a subway portal forfeit skips everything below, with no save,
        // credit or bookkeeping.
        if (event.getEntity() instanceof ServerPlayer forcedSubwayExit
                && forcedSubwayExit.getPersistentData()
                        .getBoolean("JeremisSubwayPortalForfeit")) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer subwayKing
                && SubwayScenarioManager.tryKingResurrection(subwayKing)) {
            event.setCanceled(true);
            return;
        }
        SchematicUnlockManager.onConstellationDefeated(event.getEntity(),
                event.getSource().getEntity());
        AbyssalAuthorityManager.handleDeath(event);

        // Avatar deaths are credited as cosmic kills and handed to the avatar manager, then skip
        // story credit, saves and the rest of the bookkeeping.
        if (event.getEntity() instanceof AvatarEntity avatar) {
            recordCosmicKill(event);
            AvatarManager.onAvatarDeath(avatar, event.getSource());
            return;
        }

        if (event.getEntity() instanceof ServerPlayer recordedPlayer) {
            DisasterOfQuestionsSkill.resetOnDeath(recordedPlayer);
            if (event.getSource().getEntity() instanceof LivingEntity killer) {
                CombatRecordSkill.recordDeath(recordedPlayer, killer);
            }
        }

        // A tamed beast's EP is set to zero and JeremisNoBeastEPReward is stored on it before any
        // later step reads it.
        if (event.getEntity().getPersistentData().hasUUID("JeremisBeastOwner")) {
            var beastExistence = TensuraStorages.getExistenceFrom(event.getEntity());
            beastExistence.setEP(0.0D);
            beastExistence.markDirty();
            event.getEntity().getPersistentData().putBoolean("JeremisNoBeastEPReward", true);
        }
        if (ElectrificationTrainingManager.handleDeath(event)) {
            return;
        }
        if (TheatreDungeonManager.handleDeath(event.getEntity())) {
            return;
        }
        ScenarioManager.onProtectedEntityDeath(event.getEntity());

        ReturnerManager.onEntityDeath(event.getEntity(), event.getSource().getEntity());
        if (event.getEntity() instanceof ConstellationManifestationEntity) {
            ManifestationManager.releaseExternalConstellationPresentation(
                    event.getEntity());
        }
        // Only when custom skills are enabled; a frozen entity's death is intercepted and
        // cancelled.
        if (FeatureConfig.customSkillsEnabled()
                && TemporalStasisManager.interceptDeathWhileFrozen(
                        event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer rbdPlayer
                && PaidServiceManager.isActive(rbdPlayer)
                && ReturnByDeathManager.handleDeath(
                        event.getEntity(), event.getSource())) {
            if (event.getEntity() instanceof ServerPlayer survived) {
                StoryManager.recordFatalSurvival(
                        survived, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(survived);
            }
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer storyPlayer
                && PaidServiceManager.isActive(storyPlayer)
                && StoryEffectManager.tryFatalSurvival(storyPlayer)) {
            StoryManager.recordFatalSurvival(storyPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(storyPlayer);
            event.setCanceled(true);
            ScenarioManager.recordFatalSurvival(storyPlayer);
            return;
        }
        // This path returns without cancelling, so the death still happens, but only the world
        // scenario is told; the kill crediting and death bookkeeping below are skipped.
        if (FeatureConfig.skillEnabled(ModSkills.REGRESSOR.get())
                && event.getEntity() instanceof ServerPlayer refusing
                && PaidServiceManager.isActive(refusing)
                && RegressorSkill.consumeRefusalDeath(refusing)) {
            WorldScenarioManager.onPlayerDeath(refusing);
            return;
        }

        // A manifestation's unexpected death still drops story fragments and credits the story
        // kill, but the death itself is cancelled.
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())
                && ManifestationManager.handleUnexpectedDeath(event.getEntity())) {
            StoryFragmentManager.onDeath(event.getEntity(), event.getSource().getEntity());
            recordStoryKill(event);
            event.setCanceled(true);
            return;
        }

        // An NPC incarnation's death is credited as a cosmic, fragment and story kill, then handed
        // to its manager; the event is not cancelled.
        if (event.getEntity() instanceof NpcIncarnationEntity npcIncarnation) {
            recordCosmicKill(event);
            StoryFragmentManager.onDeath(npcIncarnation, event.getSource().getEntity());
            recordStoryKill(event);
            NpcIncarnationManager.onNpcDeath(npcIncarnation, event.getSource().getEntity());
            return;
        }

        // Scenario boss kills credit the cosmic and story kill, and a direct player source with an
        // active paid service also gets Reader and gambler credit before the scenario manager
        // handles the death. These boss credits use the direct source only, not kill credit.
        if (WorldScenarioManager.isScenarioBoss(event.getEntity())) {
            recordCosmicKill(event);
            recordStoryKill(event);
            if (event.getSource().getEntity() instanceof Player readerPlayer
                    && readerPlayer instanceof ServerPlayer readerServer
                    && PaidServiceManager.isActive(readerServer)) {
                if (FeatureConfig.skillEnabled(ModSkills.READER.get())
                        || FeatureConfig.skillEnabled(ModSkills.THE_OLDEST_DREAM.get())) {
                    ReaderSkill.getReaderLike(readerPlayer)
                            .ifPresent(reader -> ReaderSkill.recordKill(reader, event.getEntity()));
                }
                if (FeatureConfig.skillEnabled(ModSkills.RESTLESS_GAMBLER.get())
                        || FeatureConfig.skillEnabled(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())) {
                    RestlessGamblerSkill.recordBossKillDuringFever(readerPlayer);
                }
            }
            WorldScenarioManager.onEntityDeath(event.getEntity());
            return;
        }

        if (ScenarioManager.isScenarioBoss(event.getEntity())) {
            recordCosmicKill(event);
            recordStoryKill(event);
            if (event.getSource().getEntity() instanceof Player readerPlayer
                    && readerPlayer instanceof ServerPlayer readerServer
                    && PaidServiceManager.isActive(readerServer)) {
                if (FeatureConfig.skillEnabled(ModSkills.READER.get())
                        || FeatureConfig.skillEnabled(ModSkills.THE_OLDEST_DREAM.get())) {
                    ReaderSkill.getReaderLike(readerPlayer)
                            .ifPresent(reader -> ReaderSkill.recordKill(reader, event.getEntity()));
                }
                if (FeatureConfig.skillEnabled(ModSkills.RESTLESS_GAMBLER.get())
                        || FeatureConfig.skillEnabled(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get())) {
                    RestlessGamblerSkill.recordBossKillDuringFever(readerPlayer);
                }
            }
            ScenarioManager.onScenarioBossDeath(event.getEntity());
            return;
        }

        if (event.getEntity() instanceof ServerPlayer dyingPlayer
                && PaidServiceManager.isActive(dyingPlayer)
                && ProjectionManager.interceptDeath(dyingPlayer)) {
            StoryManager.recordFatalSurvival(dyingPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(dyingPlayer);
            event.setCanceled(true);
            return;
        }

        // Unlike the other saves, this path sets the entity's health to 1.0 itself after
        // cancelling.
        if (FeatureConfig.skillEnabled(ModSkills.THE_OLDEST_DREAM.get())
                && PaidServiceManager.isActive(event.getEntity().level().getServer())
                && event.getEntity().level() instanceof ServerLevel level
                && TheOldestDreamSkill.isWorldProtestProtecting(level, event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().setHealth(1.0F);
            if (event.getEntity() instanceof ServerPlayer protectedPlayer) {
                ScenarioManager.recordFatalSurvival(protectedPlayer);
                StoryManager.recordFatalSurvival(
                        protectedPlayer, event.getSource().getEntity());
                NebulaManager.recordFatalSurvival(protectedPlayer);
            }
            return;
        }

        if (event.getEntity() instanceof ServerPlayer survivingPlayer
                && PaidServiceManager.isActive(survivingPlayer)
                && ManifestationManager.tryFinalIntervention(survivingPlayer)) {
            StoryManager.recordFatalSurvival(survivingPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(survivingPlayer);
            event.setCanceled(true);
            return;
        }


        // Short-circuit order: a constellation death guard is consumed first, and chosen-death
        // protection is tried only when no guard was used.
        if (event.getEntity() instanceof ServerPlayer survivingPlayer
                && PaidServiceManager.isActive(survivingPlayer)
                && (ConstellationCommand.consumeDeathGuard(survivingPlayer)
                || ScenarioManager.tryChosenDeathProtection(survivingPlayer))) {
            StoryManager.recordFatalSurvival(survivingPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(survivingPlayer);
            event.setCanceled(true);
            return;
        }

        // Revival insurance is only consumed while the player is in an active scenario or takes
        // part in a world scenario.
        if (event.getEntity() instanceof ServerPlayer survivingPlayer
                && PaidServiceManager.isActive(survivingPlayer)
                && (ScenarioManager.hasActiveScenario(survivingPlayer)
                || WorldScenarioManager.isActiveParticipant(survivingPlayer))
                && ScenarioShop.consumeScenarioRevivalInsurance(survivingPlayer)) {
            StoryManager.recordFatalSurvival(survivingPlayer, event.getSource().getEntity());
            NebulaManager.recordFatalSurvival(survivingPlayer);
            event.setCanceled(true);
            return;
        }
        // A Dokkaebi king challenge death is reported but not cancelled, so processing continues
        // into confirmed-death bookkeeping.
        if (event.getEntity() instanceof ServerPlayer defeatedKing
                && PaidServiceManager.isActive(defeatedKing)
                && event.getSource().getEntity() instanceof ServerPlayer killer) {
            DokkaebiRace.handleKingChallengeDeath(defeatedKing, killer);
        }
        // From here the death stands.
        recordCosmicKill(event);
        if (event.getEntity() instanceof ServerPlayer defeatedPlayer) {
            Player credited = responsiblePlayer(event);
            if (credited instanceof ServerPlayer creditedKiller
                    && creditedKiller != defeatedPlayer) {
                // True when the credited killer was the direct source entity, false when credit
                // came from kill credit only.
                boolean directKillCredit = event.getSource().getEntity() == creditedKiller;
                SlaughterSkillManager.onActualPlayerKill(
                        creditedKiller, defeatedPlayer, directKillCredit);
                StarStreamManager.recordPlayerKill(creditedKiller);
            }
        }
        if (event.getEntity() instanceof ServerPlayer deadCosmicPlayer) {
            CosmicAwakeningManager.onActualDeath(deadCosmicPlayer);
            StarStreamManager.onActualDeath(deadCosmicPlayer);
            BountyScenarioManager.onActualDeath(
                    deadCosmicPlayer, event.getSource().getEntity());
        }
        if (event.getEntity() instanceof ServerPlayer warPlayer) {
            NebulaManager.onPlayerDeath(warPlayer);
        }
        if (PaidServiceManager.isActive(event.getEntity().level().getServer())) {
            // Story fragments drop for every death while the server-wide paid service is active,
            // except for a player whose Nebula war protection guards their drops.
            if (!(event.getEntity() instanceof ServerPlayer warDeathPlayer)
                    || !NebulaWarManager.protectDeathDrops(warDeathPlayer)) {
                StoryFragmentManager.onDeath(event.getEntity(), event.getSource().getEntity());
            }
            if (event.getEntity() instanceof ServerPlayer deadStoryPlayer) {
                StoryManager.onActualDeath(deadStoryPlayer);
                ServerPlayer storyKiller = event.getSource().getEntity()
                        instanceof ServerPlayer player ? player : null;
                // LastKiller is stored only for a direct player killer; recordStoryKill later
                // compares it with a victim's UUID for the last_killer flag.
                if (storyKiller != null) {
                    var deathData = com.jz.jeremistensura.story.PlayerStoryData
                            .get(deadStoryPlayer);
                    deathData.setStringCounter(
                            "LastKiller", storyKiller.getUUID().toString());
                    deathData.save();
                }
                StoryConflictManager.onDeath(deadStoryPlayer, storyKiller);
                StoryEventDispatcher.fire(deadStoryPlayer, StoryEventType.PLAYER_DIED);
            }
        }
        DomainManager.onDeath(event.getEntity(), event.getSource());
        RuleManager.onLivingDeath(event.getEntity());

        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            AvatarManager.onOwnerActualDeath(deadPlayer);
            ReturnerManager.onActualDeath(deadPlayer);
            PlayerBossScenarioManager.onBossDeath(deadPlayer, responsiblePlayer(event));
            if (PaidServiceManager.isActive(deadPlayer)) {
                ProofOfValueManager.onActualDeath(deadPlayer);
                WorldScenarioManager.onPlayerDeath(deadPlayer);
                ScenarioManager.onPlayerDeath(deadPlayer, event.getSource().getEntity());
                NpcSponsorManager.onDeath(deadPlayer);
            }
        }

        // Kill crimes are recorded for any living killer unless the victim is being executed,
        // mirroring the attack-crime rule.
        if (!DeadlySentencingManager.isExecuting(event.getEntity())
                && event.getSource().getEntity() instanceof LivingEntity judicialKiller) {
            DeadlySentencingManager.recordKillCrime(judicialKiller, event.getEntity());
        }
        // From here credit goes to the responsible player, which may come from kill credit instead
        // of the direct source; without one the method ends.
        Player player = responsiblePlayer(event);
        if (player == null) {
            return;
        }

        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Seed kills count only when the Divine Blessing skill is enabled and learned, and only
        // when the victim carries the demon lord seed status.
        Optional<ManasSkillInstance> divine = FeatureConfig.skillEnabled(ModSkills.DIVINE_BLESSING.get())
                ? skills.getSkill(ModSkills.DIVINE_BLESSING.get()) : Optional.empty();
        if (divine.isPresent()
                && ((IExistence) TensuraStorages.getExistenceFrom(event.getEntity())).isDemonLordSeed()) {
            DivineBlessingSkill.recordDemonLordSeedKill(divine.get());
        }
        if (player instanceof ServerPlayer serverPlayer
                && PaidServiceManager.isActive(serverPlayer)) {
            if (FeatureConfig.skillEnabled(ModSkills.READER.get())
                    || FeatureConfig.skillEnabled(ModSkills.THE_OLDEST_DREAM.get())) {
                ReaderSkill.getReaderLike(player).ifPresent(
                        reader -> ReaderSkill.recordKill(reader, event.getEntity()));
            }
            NebulaWarManager.recordKill(serverPlayer, event.getEntity());
            ProofOfValueManager.onKill(serverPlayer, event.getEntity());
            recordStoryKill(serverPlayer, event.getEntity());
            if (FeatureConfig.skillEnabled(ModSkills.REGRESSOR.get())) {
                RegressorSkill.recordKill(serverPlayer, event.getEntity());
            }
            WorldScenarioManager.onKill(serverPlayer, event.getEntity());
            ScenarioManager.onKill(serverPlayer, event.getEntity());
            NpcSponsorManager.onKill(serverPlayer, event.getEntity());
            NpcStarStreamManager.recordKill(serverPlayer, event.getEntity());
            ReturnByDeathManager.recordKill(serverPlayer, event.getEntity());
        }
    }

    /**
     * Resolves the responsible player and records a story kill only when that player is a server
     * player.
     */
    private static void recordStoryKill(LivingDeathEvent event) {
        Player responsible = responsiblePlayer(event);
        if (responsible instanceof ServerPlayer player) {
            recordStoryKill(player, event.getEntity());
        }
    }

    /**
     * Resolves the responsible player and records an eligible cosmic-awakening kill only when that
     * player is a server player.
     */
    private static void recordCosmicKill(LivingDeathEvent event) {
        Player responsible = responsiblePlayer(event);
        if (responsible instanceof ServerPlayer player) {
            CosmicAwakeningManager.recordEligibleKill(player, event.getEntity());
        }
    }

    /**
     * Records a kill only when the killer's paid service is active and anti-farm accepts the kill.
     */
    private static void recordStoryKill(ServerPlayer player, net.minecraft.world.entity.LivingEntity victim) {
        if (!PaidServiceManager.isActive(player) || !StoryAntiFarm.validKill(player, victim)) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        // Players are PLAYER_KILLED; any other victim with at least 100 max health or marked as a
        // scenario boss is BOSS_KILLED; the rest are ENTITY_KILLED. The || terms group before ?:,
        // so a plain mob with 100 max health already counts as a boss.
        StoryEventType eventType = victim instanceof ServerPlayer ? StoryEventType.PLAYER_KILLED
                : victim.getMaxHealth() >= 100.0F || ScenarioManager.isScenarioBoss(victim)
                        || WorldScenarioManager.isScenarioBoss(victim)
                        ? StoryEventType.BOSS_KILLED : StoryEventType.ENTITY_KILLED;
        boolean boss = eventType == StoryEventType.BOSS_KILLED;
        NebulaManager.onEligibleKill(player, victim, boss);
        NebulaScenarioManager.recordKill(player, boss);
        // The unique key is the victim's UUID for players and its entity type id otherwise, or an
        // empty string when the type has no id. last_killer is true when the victim is the player
        // who last killed this killer; skill_bearing is true when the victim has learned any
        // skill.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(eventType, player)
                .target(victim).resource(type)
                .unique(victim instanceof ServerPlayer target ? target.getUUID().toString()
                        : type == null ? "" : type.toString())
                .flag("last_killer", victim.getUUID().toString()
                        .equals(com.jz.jeremistensura.story.PlayerStoryData.get(player)
                                .stringCounter("LastKiller")))
                .flag("skill_bearing", !SkillAPI.getSkillsFrom(victim)
                        .getLearnedSkills().isEmpty())
                .flag("manifestation", ManifestationManager.isManifestation(victim))
                .build());
        NemesisStoryManager.recordKill(player, victim);
        StoryEffectManager.onKill(player);
    }

    /**
     * Runs last and also sees cancelled deaths, but returns for them, so bureau promotion credit
     * is given only for deaths that every other listener let stand.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onConfirmedBureauKill(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) {
            return;
        }
        Player credited = responsiblePlayer(event);
        if (credited instanceof ServerPlayer killer) {
            DokkaebiRace.recordBureauPromotionKill(killer, event.getEntity());
        }
    }

    /**
     * The direct source entity wins when it is a player; otherwise the entity's kill credit is
     * used if it is a player, else null.
     */
    private static Player responsiblePlayer(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof Player directPlayer) {
            return directPlayer;
        }
        LivingEntity killCredit = event.getEntity().getKillCredit();
        return killCredit instanceof Player creditedPlayer ? creditedPlayer : null;
    }


    /**
     * Melee attacks pass a chain in this order: judicial weapon authorization, courtroom ban,
     * execution strikes, Returner holy weapon permission, same-constellation PvP, temporal
     * freezing, active rules and Usurper against plunder-protected targets. Only attacks that pass
     * them all on a living target are recorded for Sila adaptation and Sword Repetition.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer courtAttacker
                && event.getTarget() instanceof LivingEntity courtTarget) {
            ItemStack judicialHeld = courtAttacker.getMainHandItem();
            // A manifested judicial weapon held by someone not authorized for its kind cancels the
            // attack, and the held weapon is reconciled.
            if (judicialHeld.getItem() instanceof JudicialWeaponItem weapon
                    && DeadlySentencingManager.isManifestedWeapon(judicialHeld)
                    && !DeadlySentencingManager.isAuthorizedWeapon(
                            courtAttacker, judicialHeld, weapon.kind())) {
                event.setCanceled(true);
                DeadlySentencingManager.reconcileWeapon(courtAttacker);
                return;
            }
            if (DeadlySentencingManager.isInCourt(courtAttacker)
                    || DeadlySentencingManager.isInCourt(courtTarget)) {
                event.setCanceled(true);
                courtAttacker.displayClientMessage(Component.literal(
                        "[JUDGEMAN] Violence is prohibited within this courtroom.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // A true result means the execution strike has been dealt with, and the normal attack
            // is cancelled.
            if (DeadlySentencingManager.handleExecutionStrike(courtAttacker, courtTarget)) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getEntity() instanceof ServerPlayer returnerUser
                && !ReturnerManager.mayUseHeldHolyWeapon(returnerUser)) {
            event.setCanceled(true);
            return;
        }

        if (event.getEntity() instanceof ServerPlayer attacker
                && event.getTarget() instanceof ServerPlayer target
                && PaidServiceManager.isActive(attacker)
                && ConstellationRules.shouldBlockSameConstellationPvp(
                        attacker, target, true)) {
            event.setCanceled(true);
            return;
        }
        if (TemporalStasisManager.isFrozen(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer ruleAttacker
                && RuleManager.onAttack(ruleAttacker, event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        if (event.getTarget() instanceof LivingEntity livingTarget) {
            SkillStorage skills = SkillAPI.getSkillsFrom(event.getEntity());
            // A Usurper holder cannot even strike a plunder-protected target, which keeps the
            // skill from being applied through the attack.
            if (PlunderProtectionHelper.isAnyPlunderProtected(livingTarget)
                    && skills.getSkill(UniqueSkills.USURPER.get()).isPresent()) {
                event.setCanceled(true);
                return;
            }
            if (FeatureConfig.skillEnabled(
                    ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                    && skills.getSkill(
                    ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                    .isPresent()) {
                SwordDivergentSilaDivineGeneralOfAdaptionSkill
                        .recordAttackAttempt(event.getEntity(), livingTarget);
            }
            if (event.getEntity() instanceof ServerPlayer swordUser) {
                SwordRepetitionSkill.recordSwordUse(swordUser);
            }
        }
    }

    @SubscribeEvent
    public static void onSwordLeftClickBlock(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock event) {
        // Only the START action on the server counts, so a swing at a block is recorded as a sword
        // use once per click.
        if (event.getAction()
                == net.neoforged.neoforge.event.entity.player.PlayerInteractEvent
                .LeftClickBlock.Action.START
                && !event.getEntity().level().isClientSide()
                && event.getEntity() instanceof ServerPlayer player) {
            SwordRepetitionSkill.recordSwordUse(player);
        }
    }

    @SubscribeEvent
    public static void onLivingUseItemFinish(net.neoforged.neoforge.event.entity.living
            .LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!PaidServiceManager.isActive(player)) {
            return;
        }
        // Raw chickens are counted only while the player is in the Dokkaebi EGG stage.
        if (!event.getItem().is(Items.CHICKEN)
                || DokkaebiRace.currentStage(player)
                != DokkaebiRace.Stage.EGG) {
            return;
        }
        DokkaebiRace.recordRawChickenEaten(player);
    }

    /**
     * Entity right-clicks go first to subway scenario handling, which may consume them, then to
     * the gambler's domain door when either gambling skill is enabled.
     */
    @SubscribeEvent
    public static void onDomainDoorInteract(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (SubwayScenarioManager.interact(player, event.getTarget(),
                player.isShiftKeyDown())) {
            event.setCanceled(true);
            return;
        }
        if ((FeatureConfig.skillEnabled(ModSkills.RESTLESS_GAMBLER.get())
                        || FeatureConfig.skillEnabled(
                                ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()))
                && RestlessGamblerSkill.handleDomainDoorInteract(
                        player, event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Block right-clicks are consumed by subway handling first, then refused inside or onto a
     * courtroom, and finally cancelled silently by Nebula protection, Returner chest locks or
     * bed-explosion suppression.
     */
    @SubscribeEvent
    public static void onReturnerBlockInteract(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (SubwayScenarioManager.rightClickBlock(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        if (!NebulaProtectionManager.canInteract(player, event.getPos())
                || ReturnerManager.blockUnauthorizedChest(player, event.getPos())
                || ReturnerManager.suppressBedExplosion(player, event.getPos())) {
            event.setCanceled(true);
        }
    }
    @SubscribeEvent
    public static void onEntityLeaveLevel(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Every server-side entity leaving a level is reported so the Dokkaebi manager can drop
        // it.
        NpcDokkaebiManager.onEntityLeaving(event.getEntity());
    }

    /**
     * Entities loading into a server level are screened in order: legacy receipt migration, stale
     * Dokkaebi, world scenario bosses and scenario NPCs whose scenario is not active, unapproved
     * mobs in the scenario arena, then Returner, dimension and Nebula spawn rules. Survivors are
     * registered with the trackers.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof ItemEntity dropped) {
            ItemStack stack = dropped.getItem();
            // setItem stores the migrated stack back on the item entity.
            if (SoulContractBook.migrateLegacyReceipt(stack)) {
                dropped.setItem(stack);
            }
        }
        if (NpcDokkaebiManager.rejectStaleLoaded(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Barrier visuals are tracked before the rejections below, so a visual is recorded even if
        // a later check cancels the entity.
        InsideBarrierManager.trackLoadedVisual(event.getEntity());
        if (WorldScenarioManager.isScenarioBoss(event.getEntity())
                && !WorldScenarioManager.belongsToActiveScenario(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof NpcIncarnationEntity npc
                && npc.scenarioId().isPresent()
                && (npc.scope() == NpcIncarnationData.ScenarioScope.GLOBAL
                || npc.scope() == NpcIncarnationData.ScenarioScope.REGIONAL)) {
            UUID scenarioId = npc.scenarioId().orElseThrow();
            // GLOBAL scope asks the world scenario manager and REGIONAL scope the regional one
            // whether the stored scenario id is still active; an inactive one cancels the load.
            boolean live = npc.scope() == NpcIncarnationData.ScenarioScope.GLOBAL
                    ? WorldScenarioManager.isActiveScenario(npc.getServer(), scenarioId)
                    : RegionalScenarioManager.isActiveScenario(npc.getServer(), scenarioId);
            if (!live) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getEntity() instanceof Mob
                && event.getEntity().level().dimension()
                .equals(WorldScenarioManager.WORLD_SCENARIO_ARENA)
                && !SubwayScenarioManager.allowScenarioArenaEntity(event.getEntity())
                && !WorldScenarioManager.allowScenarioArenaMob(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof AvatarEntity avatar) {
            AvatarManager.trackLoaded(avatar);
            DeadlySentencingManager.trackLoadedSentence(avatar);
        } else {
            if (ReturnerManager.blockForeignMobSpawn(event.getEntity())
                    || ReturnerManager.blockDuplicateDemonLord(event.getEntity())) {
                event.setCanceled(true);
                return;
            }
            // Outside the Overworld an NPC incarnation may load only as a theatre dungeon boss, in
            // a level where the subway permits NPCs, or as part of an active global scenario. The
            // ServerLevel cast holds because client levels returned at the top.
            if (event.getEntity() instanceof NpcIncarnationEntity
                    && !event.getEntity().level().dimension().equals(Level.OVERWORLD)
                    && !event.getEntity().getPersistentData()
                            .getBoolean("JeremisTheatreDungeonBoss")
                    && !SubwayScenarioManager.permitsSubwayNpc(
                            (ServerLevel) event.getLevel())
                    && !WorldScenarioManager.belongsToActiveGlobalScenario(
                            event.getEntity())) {
                event.setCanceled(true);
                return;
            }
            if (NebulaProtectionManager.blockHostileSpawn(event.getEntity())) {
                event.setCanceled(true);
                return;
            }
            if (event.getEntity() instanceof LivingEntity living) {
                DeadlySentencingManager.trackLoadedSentence(living);
            }
            NpcIncarnationManager.trackLoadedEntity(event.getEntity());
            NpcDokkaebiManager.trackLoaded(event.getEntity());
            RestlessGamblerSkill.trackLoadedTemporaryVisual(event.getEntity());
        }
    }

    /**
     * Per-tick server work. Queued evolution checks drain first; world, regional and incarnation
     * scenarios and proof of value only tick while the server-wide paid service is active.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        processPendingSkillEvolutionChecks(server);
        PaidServiceManager.tick(server);
        StarStreamManager.tick(server);
        NpcStarStreamManager.tick(server);
        NpcDokkaebiManager.tick(server);
        BountyScenarioManager.tick(server);
        ElectrificationSkill.tickServer(server);
        TemporalStasisManager.tick(server);
        TemporalAccelerationManager.tick(server);
        JudgementManager.tick(server);
        SpecialConstellationSkill.tickServer(server);
        // The server reference is handed over on every tick before the manager's own tick runs.
        DeadlySentencingManager.setServer(server);
        DeadlySentencingManager.tick(server);
        AbyssalAuthorityManager.tickTrackedEntities(server);
        InsideBarrierManager.tick(server);
        NebulaManager.tick(server);
        if (PaidServiceManager.isActive(server)) {
            WorldScenarioManager.tick(server);
            RegionalScenarioManager.tick(server);
            NpcIncarnationManager.tick(server);
        }
        ElectrificationTrainingManager.tick(server);
        TheatreDungeonManager.tick(server);
        SubwayScenarioManager.tick(server);
        GreenZoneScenarioManager.tick(server);
        if (PaidServiceManager.isActive(server)) {
            ProofOfValueManager.tick(server);
        }
        // Overworld game time drives the cleanup cadence, so temporary gambler visuals are swept
        // in every level once per 10 ticks while either gambling skill is enabled.
        long now = server.overworld().getGameTime();
        if (now % 10L == 0 && (FeatureConfig.skillEnabled(ModSkills.RESTLESS_GAMBLER.get())
                || FeatureConfig.skillEnabled(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()))) {
            for (ServerLevel level : server.getAllLevels()) {
                RestlessGamblerSkill.cleanupTemporaryVisuals(level);
            }
        }
    }

    /**
     * Clears every static set and map in this class along with the evolution server reference, so
     * nothing carries over to a later server in the same process. Shutdown hooks then run, and
     * every online player is put through the Star Stream logout.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING_RESPAWN_REFILL.clear();
        PENDING_EP_EVOLUTION_CHECKS.clear();
        RUNNING_EP_EVOLUTION_CHECKS.clear();
        pendingEvolutionServer = null;
        NpcDokkaebiManager.onServerStopping(event.getServer());
        AwakeningNetwork.shutdown();
        MinecraftServer server = event.getServer();
        WorldScenarioManager.shutdown(server);
        RegionalScenarioManager.shutdown(server);
        InsideBarrierManager.shutdown(server);
        AbyssalAuthorityManager.shutdown(server);
        SpecialConstellationSkill.shutdown(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            StarStreamManager.onLogout(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GlobalWorldReset.onServerStopped(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ReturnerManager.suppressOtherworldOverflow(player);
        }
    }

    /**
     * LOWEST priority, after other post-tick work. Example: respawn at game time 1000 stores 1003;
     * ticks at 1001 and 1002 return, and 1003 refills. remove(key, value) only succeeds while the
     * stored time still equals readyAt, so an entry replaced by a newer respawn in between is kept
     * for its own time.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeferredRespawnResources(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Long readyAt = PENDING_RESPAWN_REFILL.get(player.getUUID());
        if (readyAt == null || player.level().getGameTime() < readyAt) {
            return;
        }
        if (PENDING_RESPAWN_REFILL.remove(player.getUUID(), readyAt)) {
            restoreRespawnResources(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCosmicTrialTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CosmicAwakeningTrialManager.tick(player);
        }
    }

    /**
     * HIGHEST priority cancels before the main pipeline, and because that handler does not receive
     * cancelled events, its recording and modifiers are skipped entirely for protected players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onCosmicTrialInvulnerability(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && CosmicAwakeningTrialManager.protectedFromDamage(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Per-player tick. Spiritual life steal and the domain tick run before the client check; most
     * other managers tick every tick on the server; a paid-service batch, evolution checks, race
     * and transcendence stats, Oldest Dream ownership and mirage aggro run once every 20 player
     * ticks.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player instanceof ServerPlayer storyPlayer) {
            StoryEffectManager.settleSpiritualLifeSteal(storyPlayer);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            DomainManager.tickPlayer(serverPlayer);
        }
        if (player.level().isClientSide()) {
            return;
        }

        if (player instanceof ServerPlayer slaughterVictim) {
            SlaughterSkillManager.tickVictim(slaughterVictim);
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (player instanceof ServerPlayer returnerPlayer) {
            ReturnerManager.tick(returnerPlayer);
        }
        if (player instanceof ServerPlayer nebulaPlayer) {
            NebulaManager.tickPlayer(nebulaPlayer);
        }
        if (player instanceof ServerPlayer popupPlayer) {
            ScenarioTensuraMenus.tick(popupPlayer);
        }
        if (player instanceof ServerPlayer divinePlayer) {
            DivineBlessingSkill.tickTemporaryInspiration(divinePlayer);
        }
        if (player instanceof ServerPlayer rulePlayer) {
            RuleManager.tickPlayer(rulePlayer);
            ProbabilityLawManager.tick(rulePlayer);
            if (PaidServiceManager.isActive(rulePlayer)) {
                ReturnByDeathManager.tickPlayer(rulePlayer);
            }
            DawnOfCreationManager.tickPlayer(rulePlayer);
            OneForAllManager.tickPlayer(rulePlayer);
            // Both branches tick the story manager; the conflict tick is added only while the paid
            // service is active.
            if (PaidServiceManager.isActive(rulePlayer)) {
                StoryManager.tick(rulePlayer);
                StoryConflictManager.tick(rulePlayer);
            } else {
                StoryManager.tick(rulePlayer);
            }
        }
        // The Sila adaptation status ticks every tick, but only while that skill is enabled and
        // learned.
        if (FeatureConfig.skillEnabled(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()
                ) && SkillAPI.getSkillsFrom(player)
                        .getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get())
                        .isPresent()) {
            SwordDivergentSilaDivineGeneralOfAdaptionSkill
                    .tickAttackAdaptationStatus(player);
        }
        if (player instanceof ServerPlayer projectionPlayer
                && PaidServiceManager.isActive(projectionPlayer)) {
            ProjectionManager.tick(projectionPlayer);
        }
        // Uses the player's own tickCount, so different players land on different ticks within
        // each second.
        if (player instanceof ServerPlayer tickingPlayer
                && player.tickCount % 20 == 0
                && PaidServiceManager.isActive(tickingPlayer)) {
            if (FeatureConfig.skillEnabled(ModSkills.REGRESSOR.get())) {
                RegressorSkill.enforceSponsorNaturalSkillLock(tickingPlayer);
            }
            RegressorCommand.tickPlayer(tickingPlayer);
            ScenarioManager.tick(tickingPlayer);
            ObservationManager.tick(tickingPlayer);
            ConstellationCommand.tick(tickingPlayer);
            NpcSponsorManager.tick(tickingPlayer);
        }
        if (player.tickCount % 20 != 0) {
            return;
        }
        // Spread evolution checks over five seconds, keyed by the player's UUID.
        if (player instanceof ServerPlayer evolvingPlayer
                && FeatureConfig.customSkillsEnabled()
                && Math.floorMod(evolvingPlayer.tickCount / 20
                        + evolvingPlayer.getUUID().hashCode(), 5) == 0) {
            checkCustomEvolutionNow(evolvingPlayer);
        }
        if (player instanceof ServerPlayer statPlayer) {
            PlayerRaceStats.tick(statPlayer);
            TranscendenceManager.tick(statPlayer);
            CosmicAwakeningManager.tick(statPlayer);
            TranscendenceProgressNetwork.sync(statPlayer);
        }
        if (FeatureConfig.customSkillsEnabled() && player instanceof ServerPlayer paidPlayer
                && PaidServiceManager.isActive(paidPlayer)) {
            enforceOldestDreamOwnership(player);
        }

        // Any one enabled and toggled mirage skill is enough.
        boolean active = (FeatureConfig.skillEnabled(ModSkills.FALSE_MIRAGE.get())
                && hasToggled(player, ModSkills.FALSE_MIRAGE.get()))
                || (FeatureConfig.skillEnabled(ModSkills.PRIDEFUL_MIRRAGE.get())
                && hasToggled(player, ModSkills.PRIDEFUL_MIRRAGE.get()))
                || (FeatureConfig.skillEnabled(ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get())
                && hasToggled(player, ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get()));
        if (active) {
            // Mobs within 24 blocks of the player's bounding box are pulled toward the player once
            // per second.
            pullAttention(level, player, 24.0D);
        }
    }

    /**
     * Block breaks pass a chain in this order: judicial weapon authorization, courtroom, Final
     * Corridor, theatre dimension, subway, Nebula HQ and Otherwise boundary protection. A break
     * that passes them all harvests a story fragment when the block is one and dispatches
     * BLOCK_DESTROYED.
     */
    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack judicialHeld = player.getMainHandItem();
        if (judicialHeld.getItem() instanceof JudicialWeaponItem weapon
                && DeadlySentencingManager.isManifestedWeapon(judicialHeld)
                && !DeadlySentencingManager.isAuthorizedWeapon(
                        player, judicialHeld, weapon.kind())) {
            event.setCanceled(true);
            DeadlySentencingManager.reconcileWeapon(player);
            return;
        }

        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.level() instanceof ServerLevel judgementLevel
                && JudgementManager.protectsBlock(judgementLevel, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't break the Final Corridor.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (TheatreDungeonManager.isTheatreDimension(player.level())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't edit the Theatre Dungeon.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (SubwayScenarioManager.protectsBlock(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't break blocks during Main Scenario #4.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Green zone handling is notified before the Nebula check, so it sees breaks that Nebula
        // then cancels.
        GreenZoneScenarioManager.onBlockBroken(player, event.getPos());
        if (!NebulaProtectionManager.canModify(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "That block is protected by a Nebula HQ.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (ReturnerManager.isProtectedBoundaryBlock(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("You can't break the Otherworld boundary.")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        if (event.getState().is(ModBlocks.STORY_FRAGMENT.get())) {
            StoryFragmentManager.harvest(player, event.getPos());
        }
        // Dispatched for every break that passes the checks, without a paid-service check here.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.BLOCK_DESTROYED, player)
                .resource(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()))
                .build());
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Griefing is checked for any placing entity before the player check, so mobs placing
        // blocks in the subway are stopped too.
        if (event.getEntity() != null && SubwayScenarioManager.blocksEntityGriefing(
                event.getEntity(), event.getEntity().level(), event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level() instanceof ServerLevel courtLevel
                && (DeadlySentencingManager.isInCourt(player)
                || DeadlySentencingManager.protectsBlock(courtLevel, event.getPos()))) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "[JUDGEMAN] The courtroom may not be altered.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (player.level() instanceof ServerLevel judgementLevel
                && JudgementManager.protectsBlock(judgementLevel, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't edit the Final Corridor.")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (TheatreDungeonManager.isTheatreDimension(player.level())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't edit the Theatre Dungeon.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
            return;
        }
        if (SubwayScenarioManager.protectsBlock(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal(
                    "You can't place blocks during Main Scenario #4.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!NebulaProtectionManager.canModify(player, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (ReturnerManager.isReturnerWorld(player.level())
                && ReturnerManager.isForbiddenReturnerBlock(event.getPlacedBlock().getBlock())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.literal("That block can't be placed in the Otherworld.")
                    .withStyle(ChatFormatting.DARK_RED), true);
            return;
        }
        // Every accepted placement is offered to the Dokkaebi summoning ritual before the story
        // event is dispatched.
        NpcDokkaebiManager.trySummoningRitual(
                player, event.getPos(), event.getPlacedBlock());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.BLOCK_PLACED, player)
                .resource(BuiltInRegistries.BLOCK.getKey(
                        event.getPlacedBlock().getBlock()))
                .build());
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        // Covers mobs breaking blocks, which never reach the player break handler.
        if (SubwayScenarioManager.blocksEntityGriefing(
                event.getEntity(), event.getEntity().level(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Explosions keep only the blocks no protection claims: theatre levels lose all affected
     * blocks, then subway, courtroom, Final Corridor and Nebula protections remove theirs.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (TheatreDungeonManager.isTheatreDimension(event.getLevel())) {
            event.getAffectedBlocks().clear();
            return;
        }
        // anyMatch skips the removal pass when no subway block is affected; the removal result is
        // the same either way.
        if (event.getLevel() instanceof ServerLevel subwayLevel
                && event.getAffectedBlocks().stream().anyMatch(pos ->
                        SubwayScenarioManager.protectsBlock(subwayLevel, pos))) {
            event.getAffectedBlocks().removeIf(pos ->
                    SubwayScenarioManager.protectsBlock(subwayLevel, pos));
        }
        if (event.getLevel() instanceof ServerLevel level) {
            // Green zone handling sees the list after subway blocks are removed but before the
            // courtroom, Judgement and Nebula removals.
            GreenZoneScenarioManager.onExplosion(level, event.getAffectedBlocks());
            event.getAffectedBlocks().removeIf(
                    pos -> DeadlySentencingManager.protectsBlock(level, pos));
            event.getAffectedBlocks().removeIf(
                    pos -> JudgementManager.protectsBlock(level, pos));
        }
        event.getAffectedBlocks().removeIf(pos -> !NebulaProtectionManager.canExplosionDestroy(
                event.getLevel(), pos));
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The unique key is the crafted item's id, or an empty string when it has none.
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem());
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.ITEM_CRAFTED, player)
                    .resource(id).unique(id == null ? "" : id.toString()).build());
        }
    }

    /**
     * Returns without queueing for a null, removed or server-less player, or while custom skills
     * are disabled.
     */
    private static void queueSkillEvolutionCheckAfterEpUpdate(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.getServer();
        if (server == null || player.isRemoved() || !FeatureConfig.customSkillsEnabled()) {
            return;
        }
        // A different server instance wipes both sets before its first entry is added.
        if (pendingEvolutionServer != server) {
            PENDING_EP_EVOLUTION_CHECKS.clear();
            RUNNING_EP_EVOLUTION_CHECKS.clear();
            pendingEvolutionServer = server;
        }
        PENDING_EP_EVOLUTION_CHECKS.add(player.getUUID());
    }

    /**
     * Drains up to 16 queued UUIDs per tick into checkCustomEvolutionNow. On a server mismatch
     * both sets are cleared and nothing is processed, so entries queued against another server are
     * dropped.
     */
    private static void processPendingSkillEvolutionChecks(MinecraftServer server) {
        if (server == null || PENDING_EP_EVOLUTION_CHECKS.isEmpty()) {
            return;
        }
        if (pendingEvolutionServer != server) {
            PENDING_EP_EVOLUTION_CHECKS.clear();
            RUNNING_EP_EVOLUTION_CHECKS.clear();
            pendingEvolutionServer = server;
            return;
        }
        int processed = 0;
        // Iterates over a copy so new entries added during the checks do not disturb the loop.
        for (UUID id : new ArrayList<>(PENDING_EP_EVOLUTION_CHECKS)) {
            // The counter rises for every UUID examined, including ones skipped below, so with 20
            // queued, 16 are examined now and 4 wait for the next tick.
            if (processed++ >= MAX_EP_EVOLUTION_CHECKS_PER_TICK) {
                break;
            }
            if (!PENDING_EP_EVOLUTION_CHECKS.remove(id)) {
                continue;
            }
            // Players who logged out in the meantime resolve to null and are dropped without a
            // check.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && !player.isRemoved()) {
                checkCustomEvolutionNow(player);
            }
        }
    }

    /**
     * When the truly-unique storage names this player as owner of The Oldest Dream but the skill
     * is missing, the authorization flag is set and the skill is learned again; when it is
     * present, its timing values are repaired. A null storage or another owner does nothing.
     */
    private static void enforceOldestDreamOwnership(net.minecraft.world.entity.player.Player player) {
        ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
        if (unique == null) {
            return;
        }
        UUID owner = unique.getOwner(TheOldestDreamSkill.ID);
        if (owner == null || !owner.equals(player.getUUID())) {
            return;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> existing = skills.getSkill(ModSkills.THE_OLDEST_DREAM.get());
        if (existing.isEmpty()) {
            player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
            skills.learnSkill(ModSkills.THE_OLDEST_DREAM.get());
            skills.markDirty();
        } else {
            TheOldestDreamSkill.repairExternalTimingEdits(existing.get());
        }
    }

    /**
     * Survivor mastered grants Adaptor, and only after a successful grant are Survivor and its
     * resistances removed. A player who already has Adaptor is skipped.
     */
    private static void checkAdaptorEvolution(net.minecraft.world.entity.player.Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.ADAPTOR.get()).isPresent()) {
            return;
        }

        Optional<ManasSkillInstance> survivor = skills.getSkill(UniqueSkills.SURVIVOR.get());
        if (survivor.isPresent()
                && survivor.get().isMastered(player)
                && grantEvolutionSkill(player, ModSkills.ADAPTOR.get())) {
            AdaptorSkill.removeSurvivorAndResistances(player);
            player.sendSystemMessage(Component.literal("Survivor \u2192 Adaptor").withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    /**
     * Requires mastered Observer and at least five distinct enchanted item types across all
     * inventory slots. Types are collected by item id, so two enchanted diamond swords count once;
     * five different enchanted items qualify.
     */
    private static void checkReaderEvolution(net.minecraft.world.entity.player.Player player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(ModSkills.READER.get()).isPresent()
                || skills.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent()) {
            return;
        }

        Optional<ManasSkillInstance> observer = skills.getSkill(UniqueSkills.OBSERVER.get());
        if (observer.isEmpty() || !observer.get().isMastered(player)) {
            return;
        }

        Set<String> enchantedTypes = new HashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEnchanted()) {
                enchantedTypes.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        }

        int count = enchantedTypes.size();
        if (count < 5) {
            return;
        }

        // Observer is forgotten only when the Reader grant succeeds.
        if (grantEvolutionSkill(player, ModSkills.READER.get())) {
            skills.forgetSkill(UniqueSkills.OBSERVER.get());
            skills.markDirty();
            player.sendSystemMessage(Component.literal("Observer \u2192 Reader").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Tests each evolution chain in turn against max EP, true hero or demon lord status and
     * per-skill counters. Each Optional is read just before its check, so a skill granted earlier
     * in the same call is visible to the later steps. Most steps use evolve; the ones that also
     * spend magicule grant directly and deduct afterwards.
     */
    private static void checkCustomEvolutions(net.minecraft.world.entity.player.Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double ep = EnergyHelper.getMaxEP(player);
        boolean heroOrDemon = existence.isTrueHero() || existence.isTrueDemonLord();

        Optional<ManasSkillInstance> falseMirage = skills.getSkill(ModSkills.FALSE_MIRAGE.get());
        if (skills.getSkill(ModSkills.PRIDEFUL_MIRRAGE.get()).isEmpty()
                && falseMirage.isPresent()
                && falseMirage.get().isMastered(player)) {
            evolve(player, ModSkills.FALSE_MIRAGE.get(), ModSkills.PRIDEFUL_MIRRAGE.get(),
                    "False Mirage evolved into Prideful Mirrage.");
        }
        Optional<ManasSkillInstance> swordRepetition = skills.getSkill(
                ModSkills.SWORD_REPETITION.get());
        if (skills.getSkill(ModSkills.SWORD_PERFECTION.get()).isEmpty()
                && swordRepetition.isPresent()
                && swordRepetition.get().isMastered(player)) {
            evolve(player, ModSkills.SWORD_REPETITION.get(),
                    ModSkills.SWORD_PERFECTION.get(),
                    "Sword Repetition evolved into Sword Perfection.");
        }

        Optional<ManasSkillInstance> theWorld = skills.getSkill(ModSkills.THE_WORLD.get());
        if (skills.getSkill(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isEmpty()
                && theWorld.isPresent()
                && theWorld.get().isMastered(player)
                && ep >= 2_000_000.0D
                && heroOrDemon) {
            evolve(player, ModSkills.THE_WORLD.get(), ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(),
                    "The World evolved into Chronos, Lord of Stopped Time.");
        }
        Optional<ManasSkillInstance> chronos = skills.getSkill(
                ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get());
        if (skills.getSkill(ModSkills.THE_WORLD_OVER_HEAVEN.get()).isEmpty()
                && chronos.isPresent()
                && chronos.get().isMastered(player)
                && ep >= 8_000_000.0D) {
            evolve(player, ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(),
                    ModSkills.THE_WORLD_OVER_HEAVEN.get(),
                    "Chronos evolved into The World Over Heaven, King of Temporal Dominion.");
        }

        Optional<ManasSkillInstance> heavenlyAcceleration = skills.getSkill(
                ModSkills.HEAVENLY_ACCELERATION.get());
        if (skills.getSkill(ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isEmpty()
                && heavenlyAcceleration.isPresent()
                && heavenlyAcceleration.get().isMastered(player)
                && ep >= 2_000_000.0D
                && heroOrDemon) {
            evolve(player, ModSkills.HEAVENLY_ACCELERATION.get(),
                    ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                    "Heavenly Acceleration evolved into Made in Heaven, Lord of Acceleration.");
        }
        Optional<ManasSkillInstance> madeInHeaven = skills.getSkill(
                ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get());
        if (skills.getSkill(ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()).isEmpty()
                && madeInHeaven.isPresent()
                && madeInHeaven.get().isMastered(player)
                && ep >= 8_000_000.0D) {
            evolve(player, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                    ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get(),
                    "Made in Heaven evolved into New Heaven, King of Universal Acceleration.");
        }

        Optional<ManasSkillInstance> stab = skills.getSkill(ModSkills.STAB.get());
        if (skills.getSkill(ModSkills.WORLD_AFTER_THE_FALL.get()).isEmpty()
                && stab.isPresent()
                && stab.get().isMastered(player)
                && ep >= 1_500_000.0D
                && StabSkill.getWeakUses(stab.get()) >= 50
                && StabSkill.getWeakHits(stab.get()) >= 25
                && StabSkill.getNormalHits(stab.get()) >= 50
                && StabSkill.getKills(stab.get()) >= 100
                && StabSkill.getTwentyStacksReached(stab.get()) >= 20
                && StabSkill.getGlowHits(stab.get()) >= 50
                && StabSkill.getBossFinisherCount(stab.get()) >= 1) {
            evolve(player, ModSkills.STAB.get(), ModSkills.WORLD_AFTER_THE_FALL.get(),
                    "Stab evolved into The World After the Fall.");
        }

        Optional<ManasSkillInstance> beastTamer = skills.getSkill(ModSkills.BEAST_TAMER.get());
        if (skills.getSkill(ModSkills.DISASTER_OF_FLOODS.get()).isEmpty()
                && beastTamer.isPresent()
                && beastTamer.get().isMastered(player)
                && BeastTamerSkill.hasMillionEpBeast((net.minecraft.server.level.ServerPlayer) player)
                && existence.getMagicule() >= 2_000_000.0D
                && grantEvolutionSkill(player, ModSkills.DISASTER_OF_FLOODS.get())) {
            // The 2,000,000 magicule cost is taken only after a successful grant and clamped at
            // zero.
            existence.setMagicule(Math.max(0.0D, existence.getMagicule() - 2_000_000.0D));
            existence.markDirty();
            skills.forgetSkill(ModSkills.BEAST_TAMER.get().getRegistryName());
            skills.markDirty();
            player.sendSystemMessage(Component.literal("Beast Tamer evolved into Disaster of Floods.")
                    .withStyle(ChatFormatting.GOLD));
        }

        Optional<ManasSkillInstance> kitchen = skills.getSkill(ModSkills.EVIL_KITCHEN.get());
        if (skills.getSkill(ModSkills.SHRINE_OF_THE_FALLEN.get()).isEmpty()
                && kitchen.isPresent()
                && kitchen.get().isMastered(player)
                && ep >= 1_500_000.0D
                && existence.isTrueDemonLord()
                && existence.getHumanKill() >= 1000) {
            evolve(player, ModSkills.EVIL_KITCHEN.get(), ModSkills.SHRINE_OF_THE_FALLEN.get(),
                    "Evil Kitchen evolved into Shrine of the Fallen King.");
        }

        Optional<ManasSkillInstance> exchange = skills.getSkill(ModSkills.EQUIVALENT_EXCHANGE.get());
        if (skills.getSkill(ModSkills.JANUS_LORD_OF_EXCHANGE.get()).isEmpty()
                && exchange.isPresent()
                && exchange.get().isMastered(player)
                && ep >= 1_500_000.0D
                && heroOrDemon
                && EquivalentExchangeSkill.getDistinctExchangeCount(exchange.get()) >= 20) {
            evolve(player, ModSkills.EQUIVALENT_EXCHANGE.get(), ModSkills.JANUS_LORD_OF_EXCHANGE.get(),
                    "Equivalent Exchange evolved into Janus, Lord of Exchange.");
        }

        Optional<ManasSkillInstance> wheel = skills.getSkill(ModSkills.ADAPTOR.get());
        if (skills.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get()).isEmpty()
                && wheel.isPresent()
                && wheel.get().isMastered(player)
                && ep >= 2_000_000.0D
                && existence.isTrueDemonLord()) {
            evolve(player, ModSkills.ADAPTOR.get(),
                    ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get(),
                    "Adaptor evolved into Sword Divergent Sila Divine General of Adaption.");
        }

        Optional<ManasSkillInstance> divine = skills.getSkill(ModSkills.DIVINE_BLESSING.get());
        if (skills.getSkill(ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()).isEmpty()
                && divine.isPresent()
                && divine.get().isMastered(player)
                && ep >= 2_000_000.0D
                && existence.isTrueHero()
                && DivineBlessingSkill.getDemonLordSeedKillCount(divine.get()) >= 20
                && DivineBlessingSkill.getFatalSurvivalCount(divine.get()) >= 50) {
            evolve(player, ModSkills.DIVINE_BLESSING.get(), ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get(),
                    "Divine Blessing evolved into Od Laguna, Lord of Divine Protection.");
        }
        Optional<ManasSkillInstance> pride = skills.getSkill(ModSkills.PRIDEFUL_MIRRAGE.get());
        if (skills.getSkill(ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get()).isEmpty()
                && pride.isPresent()
                && pride.get().isMastered(player)
                && heroOrDemon
                && PridefulMirrageSkill.getNaturalTwentyCount(pride.get()) >= 3) {
            evolve(player, ModSkills.PRIDEFUL_MIRRAGE.get(),
                    ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get(),
                    "Prideful Mirrage evolved into Sovereign of the False Crown.");
        }
        Optional<ManasSkillInstance> deadlySentencing = skills.getSkill(
                ModSkills.DEADLY_SENTENCING.get());
        if (skills.getSkill(ModSkills.DIVINE_LAW.get()).isEmpty()
                && deadlySentencing.isPresent()
                && deadlySentencing.get().isMastered(player)
                && ep >= 2_500_000.0D
                && DeadlySentencingManager.guiltyVerdicts(serverPlayer) >= 25
                && DeadlySentencingManager.deathPenaltyTrials(serverPlayer) >= 5
                && DeadlySentencingManager.fulfilledExecutions(serverPlayer) >= 3
                && DeadlySentencingManager.deadlyClashWins(serverPlayer) >= 3
                && existence.getMagicule() + 0.001D >= 2_000_000.0D) {
            // The magicule read before the grant is used for the deduction.
            double before = existence.getMagicule();
            if (grantEvolutionSkill(player, ModSkills.DIVINE_LAW.get())) {
                existence.setMagicule(Math.max(0.0D, before - 2_000_000.0D));
                existence.markDirty();
                skills.forgetSkill(ModSkills.DEADLY_SENTENCING.get().getRegistryName());
                skills.markDirty();
                player.sendSystemMessage(Component.literal(
                        "Deadly Sentencing \u2192 Judgement, Lord of Divine Law")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        Optional<ManasSkillInstance> judgement = skills.getSkill(ModSkills.JUDGEMENT.get());
        if (skills.getSkill(ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()).isEmpty()
                && judgement.isPresent()
                && judgement.get().isMastered(player)
                && ep >= 3_000_000.0D
                && JudgementManager.lethalPerfectDodges(
                        (ServerPlayer) player) >= 10
                && existence.getMagicule() + 0.001D >= 2_500_000.0D) {
            // Same pattern as Divine Law, with a 2,500,000 cost and the same 0.001 margin.
            double before = existence.getMagicule();
            if (grantEvolutionSkill(player,
                    ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get())) {
                existence.setMagicule(Math.max(0.0D, before - 2_500_000.0D));
                existence.markDirty();
                skills.forgetSkill(ModSkills.JUDGEMENT.get().getRegistryName());
                skills.markDirty();
                player.sendSystemMessage(Component.literal(
                        "Judgement \u2192 Last Judgement, Lord of Consequence")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        Optional<ManasSkillInstance> rulebook = skills.getSkill(ModSkills.RULEBOOK.get());
        if (skills.getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()).isEmpty()
                && rulebook.isPresent()
                && rulebook.get().isMastered(player)
                && ep >= 2_000_000.0D
                && heroOrDemon
                && RuleManager.rulesApplied(rulebook.get()) >= 500
                && RuleManager.violationsPunished(rulebook.get()) >= 250
                && RuleManager.ruleKills(rulebook.get()) >= 50
                && RuleManager.maxSimultaneous(rulebook.get()) >= 5
                && RuleManager.cleanBattle(rulebook.get())) {
            evolve(player, ModSkills.RULEBOOK.get(), ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get(),
                    "Rulebook evolved into The Law, Lord of Commandments.");
        }
        Optional<ManasSkillInstance> gambler = skills.getSkill(ModSkills.RESTLESS_GAMBLER.get());
        if (skills.getSkill(ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()).isEmpty()
                && gambler.isPresent()
                && gambler.get().isMastered(player)
                && ep >= 1_500_000.0D
                && heroOrDemon
                && RestlessGamblerSkill.getJackpotCount(gambler.get()) >= 10
                && RestlessGamblerSkill.survivedFatalInDomain(gambler.get())
                && RestlessGamblerSkill.killedBossDuringFever(gambler.get())) {
            evolve(player, ModSkills.RESTLESS_GAMBLER.get(), ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get(),
                    "Restless Gambler evolved into Jackpot Fever, Lord of Fortune.");
        }

        Optional<ManasSkillInstance> oceanMemory = skills.getSkill(ModSkills.OCEAN_MEMORY.get());
        // True only when the player's race id matches the Hadal race's registry name; a player
        // without a race counts as false.
        boolean hadalRace = RaceAPI.getRaceFrom(player).getRace()
                .map(race -> race.getRaceId().equals(ModRaces.GOD_OF_THE_SEA_HADAL.get().getRegistryName()))
                .orElse(false);
        if (skills.getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).isEmpty()
                && oceanMemory.isPresent()
                && oceanMemory.get().isMastered(player)
                && ep >= 5_000_000.0D
                && hadalRace) {
            evolve(player, ModSkills.OCEAN_MEMORY.get(), ModSkills.HADAL_LORD_OF_THE_ABYSS.get(),
                    "Ocean Memory evolved into Hadal, Lord of the Abyss.");
        }

        if (player instanceof ServerPlayer slaughterPlayer
                && skills.getSkill(ModSkills.SANDALPHON_LORD_OF_SLAUGHTER.get()).isEmpty()
                && SlaughterSkillManager.canEvolve(slaughterPlayer)) {
            ManasSkill murderer = SkillAPI.getSkillRegistry()
                    .get(SlaughterSkillManager.MURDERER_ID);
            // After a successful grant Manslaughter is forgotten, and Murderer is forgotten only
            // when the skill registry knows its id.
            if (grantEvolutionSkill(player, ModSkills.SANDALPHON_LORD_OF_SLAUGHTER.get())) {
                skills.forgetSkill(ModSkills.MANSLAUGHTER.get().getRegistryName());
                if (murderer != null) {
                    skills.forgetSkill(SlaughterSkillManager.MURDERER_ID);
                }
                skills.markDirty();
                player.sendSystemMessage(Component.literal(
                        "Manslaughter + Murderer \u2192 Sandalphon, Lord of Slaughter")
                        .withStyle(ChatFormatting.DARK_RED));
            }
        }

        // The Oldest Dream needs an active paid service, mastered Reader, at least 30,000,000 EP,
        // none of the four seed, egg, true demon lord or hero statuses, no holder recorded in the
        // truly-unique storage and at least 10,000,000 magicule.
        Optional<ManasSkillInstance> reader = skills.getSkill(ModSkills.READER.get());
        if (player instanceof ServerPlayer paidPlayer
                && PaidServiceManager.isActive(paidPlayer)
                && skills.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isEmpty()
                && reader.isPresent()
                && reader.get().isMastered(player)
                && ep >= 30_000_000.0D
                && !existence.isDemonLordSeed()
                && !existence.isHeroEgg()
                && !existence.isTrueDemonLord()
                && !existence.isTrueHero()) {
            ITrulyUnique unique = TheOldestDreamSkill.getUniqueStorageSafely(player);
            if (unique != null
                    && !unique.hasSkill(TheOldestDreamSkill.ID)
                    && existence.getMagicule() >= 10_000_000.0D) {
                // The authorization flag is set before the grant and removed again if the grant
                // fails, so it only remains set after a successful evolution.
                player.getPersistentData().putBoolean("JeremisOldestDreamAuthorized", true);
                if (grantEvolutionSkill(player, ModSkills.THE_OLDEST_DREAM.get())) {
                    existence.setMagicule(Math.max(0.0D, existence.getMagicule() - 10_000_000.0D));
                    existence.markDirty();
                    skills.forgetSkill(ModSkills.READER.get());
                    skills.markDirty();
                    player.sendSystemMessage(Component.literal("Reader \u2192 The Oldest Dream")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                } else {
                    player.getPersistentData().remove("JeremisOldestDreamAuthorized");
                }
            }
        }
    }

    /**
     * Public entry for all evolution checks: Adaptor always, Reader only with an active paid
     * service, then the full chain. Null, removed or disabled cases return at once.
     */
    public static void checkCustomEvolutionNow(ServerPlayer player) {
        if (player == null || player.isRemoved() || !FeatureConfig.customSkillsEnabled()) {
            return;
        }
        UUID id = player.getUUID();
        // Guards against re-entrant checks for the same player.
        if (!RUNNING_EP_EVOLUTION_CHECKS.add(id)) {
            return;
        }
        // finally removes the running mark even if a check throws, so the player is not shut out
        // of future checks.
        try {
            checkAdaptorEvolution(player);
            if (PaidServiceManager.isActive(player)) {
                checkReaderEvolution(player);
            }
            checkCustomEvolutions(player);
        } finally {
            RUNNING_EP_EVOLUTION_CHECKS.remove(id);
        }
    }

    /**
     * Succeeds only for a server player, a non-null target skill enabled in the feature config,
     * and a permanent grant that the helper confirms.
     */
    private static boolean grantEvolutionSkill(
            net.minecraft.world.entity.player.Player player, ManasSkill target) {
        return player instanceof ServerPlayer serverPlayer && target != null
                && FeatureConfig.skillEnabled(target)
                && SponsorAbilityGrantHelper.grantPermanent(
                        serverPlayer, target.getRegistryName());
    }

    /**
     * Skips the grant when the target is already present and forgets the source only after a
     * successful grant, so a failed grant leaves the player's skills unchanged.
     */
    private static void evolve(net.minecraft.world.entity.player.Player player,
                               ManasSkill source,
                               ManasSkill target,
                               String message) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        if (skills.getSkill(target).isPresent()) {
            return;
        }
        if (grantEvolutionSkill(player, target)) {
            skills.forgetSkill(source.getRegistryName());
            skills.markDirty();
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * True only when the skill is learned and currently toggled on.
     */
    private static boolean hasToggled(net.minecraft.world.entity.player.Player player, ManasSkill skill) {
        Optional<ManasSkillInstance> maybeSkill = SkillAPI.getSkillsFrom(player).getSkill(skill);
        return maybeSkill.isPresent() && maybeSkill.get().isToggled();
    }

    /**
     * Alive mobs within the inflated bounding box that can see the player turn on them. Neutral
     * mobs get 600 ticks (30 seconds) of persistent anger, refreshed on each once-per-second call,
     * even when they already target the player; setTarget is skipped for those already targeting
     * the player.
     */
    private static void pullAttention(ServerLevel level, net.minecraft.world.entity.player.Player player, double radius) {
        AABB area = player.getBoundingBox().inflate(radius);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, area,
                candidate -> candidate.isAlive() && candidate.hasLineOfSight(player))) {
            if (mob instanceof NeutralMob neutral) {
                neutral.setPersistentAngerTarget(player.getUUID());
                neutral.setRemainingPersistentAngerTime(600);
            }
            if (mob.getTarget() != null && mob.getTarget() == player) {
                continue;
            }
            mob.setTarget(player);
        }
    }
}
