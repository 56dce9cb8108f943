/*
 * Registers the mod's chat commands on the server's Brigadier dispatcher and turns each parsed
 * command into calls on the scenario, domain, shop, coin, incarnation and cosmic awakening
 * managers. register first builds each subtree as a local builder, then attaches the finished
 * pieces to the jeremistensura root, whose admin branch requires permission level 2. A second
 * root, tensura, carries the cosmic awakening editors. The private helpers below read arguments
 * back out of the CommandContext, call the managers, report the outcome to the command source and
 * return a count that Brigadier passes on as the command result. The class keeps no mutable state,
 * and its three static arrays only feed tab-completion suggestions.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.config.OneForAllConfig;
import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.config.ScenarioShopItemRules;
import com.jz.jeremistensura.config.StarStreamConfig;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.domain.CursedEnergyType;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.HubMenus;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.ReincarnationPoolInjector;
import com.jz.jeremistensura.scenario.GlobalWorldReset;
import com.jz.jeremistensura.scenario.GreenZoneScenarioManager;
import com.jz.jeremistensura.scenario.PlayerBossScenarioManager;
import com.jz.jeremistensura.scenario.RegionalScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.ElectrificationTrainingManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class JeremisCommand {
    /**
     * Grade words suggested for per-player scenario starts and player-boss encounters; this list
     * includes "e". They only drive tab completion, because a word argument accepts any token, so
     * the managers that receive the grade are the ones that see unlisted values.
     */
    private static final String[] GRADES = {"f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Grade suggestions for world, global and regional starts; unlike GRADES it leaves out "e".
     * Like GRADES, it does not limit what an admin may type.
     */
    private static final String[] WORLD_GRADES = {"f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"};
    /**
     * Progress keys suggested for admin domain progress add. The typed key is never checked
     * against this array; addDomainProgress treats a result of zero or less from
     * DomainManager.adminAddProgress as an unknown key, so a key missing from this array only
     * loses its suggestion.
     */
    private static final String[] DOMAIN_PROGRESS_TYPES = {
        "training", "s_plus_scenarios", "survived_other_seconds", "empty_uses", "empty_active_seconds", "advanced_uses",
        "clash_wins", "blazing_damage", "blazing_kills", "umbral_dark_seconds", "umbral_kills", "storm_damage",
        "storm_travel", "crimson_low_hp_survivals", "crimson_healing", "reflected_attacks", "reflection_kills",
        "gravity_damage", "gravity_kills", "spiritual_damage", "spiritual_kills"
    };

    /**
     * Private constructor: the class only holds static registration and handler methods.
     */
    private JeremisCommand() {
    }

    /**
     * Runs for each RegisterCommandsEvent and builds the whole tree anew each time. Brigadier's
     * ArgumentBuilder.then builds the child node at the moment it is called, so every local
     * subtree below must be complete before it is passed to then; later changes to a builder would
     * not reach the registered tree. That is why the leaf subtrees are declared first and the
     * primary root last.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Player-facing world scenario controls, mounted under scenario global. They reach the
        // same WorldScenarioManager methods as the top-level worldscenario literal.
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // and Brigadier reports that as a command error.
        LiteralArgumentBuilder<CommandSourceStack> globalScenario = Commands.literal("global")
            .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("accept").executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("decline").executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException())));
        // Regional controls for players. Unlike the global branch there is no accept here, only
        // status and decline.
        LiteralArgumentBuilder<CommandSourceStack> regionalScenario = Commands.literal("regional")
            .then(Commands.literal("status").executes(ctx -> RegionalScenarioManager.status(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("decline").executes(ctx -> RegionalScenarioManager.decline(ctx.getSource().getPlayerOrException())));
        // Shop subtree. Bare shop and shop open both open the shop screen. Every player sell form
        // calls ScenarioShop.createPlayerListing with a kind word, an amount and an item id. coins
        // and ep pass a decimal amount of at least 1.0 and an empty id. item passes its whole
        // count, at least 1, in the amount slot and the namespaced id as a string. reload,
        // blacklist and price each carry their own permission level 2 check, because shop sits
        // outside the admin branch. price suggests only coins as the currency, but any single word
        // is accepted and handed to setPrice.
        LiteralArgumentBuilder<CommandSourceStack> shop = Commands.literal("shop")
            .executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException()))
            .then(Commands.literal("open").executes(ctx -> ScenarioShop.open(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("player")
                .then(Commands.literal("sell")
                    .then(Commands.literal("coins")
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0))
                            .executes(ctx -> ScenarioShop.createPlayerListing(ctx.getSource().getPlayerOrException(), "coins", DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                    .then(Commands.literal("ep")
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0))
                            .executes(ctx -> ScenarioShop.createPlayerListing(ctx.getSource().getPlayerOrException(), "ep", DoubleArgumentType.getDouble(ctx, "amount"), ""))))
                    .then(Commands.literal("item")
                        .then(Commands.argument("itemid", ResourceLocationArgument.id())
                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                            .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                .executes(ctx -> ScenarioShop.createPlayerListing(ctx.getSource().getPlayerOrException(), "item",
                                    IntegerArgumentType.getInteger(ctx, "count"), ResourceLocationArgument.getId(ctx, "itemid").toString())))))))
            .then(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(ctx -> {
                // Only the shop catalog is reloaded here. admin config reload makes this same call
                // along with the other config reloads.
                ScenarioShop.reloadCatalog();
                // The true flag also broadcasts the success line to other operators, as in every
                // sendSuccess call in this class that passes true.
                ctx.getSource().sendSuccess(() -> Component.literal("Reloaded Bag item rules and prices."), true);
                return 1;
            }))
            .then(Commands.literal("blacklist").requires(source -> source.hasPermission(2))
                .then(Commands.literal("add").then(Commands.argument("itemid", ResourceLocationArgument.id())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                    .executes(ctx -> blacklistItem(ctx.getSource(), ResourceLocationArgument.getId(ctx, "itemid"), true))))
                .then(Commands.literal("remove").then(Commands.argument("itemid", ResourceLocationArgument.id())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                    .executes(ctx -> blacklistItem(ctx.getSource(), ResourceLocationArgument.getId(ctx, "itemid"), false)))))
            .then(Commands.literal("price").requires(source -> source.hasPermission(2))
                .then(Commands.argument("itemid", ResourceLocationArgument.id())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder))
                            .then(Commands.argument("currency", StringArgumentType.word())
                                .suggests((ctx, currencyBuilder) -> SharedSuggestionProvider.suggest(new String[]{"coins"}, currencyBuilder))
                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(1.0))
                            .executes(ctx -> ScenarioShop.setPrice(ctx.getSource(), ResourceLocationArgument.getId(ctx, "itemid"),
                                StringArgumentType.getString(ctx, "currency"), DoubleArgumentType.getDouble(ctx, "amount")))))));

        // Offers a saved custom scenario by name. With no player argument the executing player
        // offers it to themselves, so the same player is passed as both offerer and target.
        // Suggestions come from HostingConfig.customScenarioNames, but any word can be typed. This
        // builder is attached under admin scenario custom, so it inherits the admin permission
        // check.
        LiteralArgumentBuilder<CommandSourceStack> customStart = Commands.literal("start")
            .then(Commands.argument("name", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.customScenarioNames(), builder))
                .executes(ctx -> HostingConfig.offerCustomScenario(ctx.getSource().getPlayerOrException(), ctx.getSource().getPlayerOrException(),
                    StringArgumentType.getString(ctx, "name")))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> HostingConfig.offerCustomScenario(ctx.getSource().getPlayerOrException(),
                        EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "name")))));
        // Admin global branch. start with only a grade uses the selection "random". cancel with no
        // arguments passes all for both grade and selection, and each omitted trailing argument
        // defaults to all. Both routes go through startGlobalSelection and cancelGlobalScenarios,
        // which handle custom scenario names as well as world challenges.
        LiteralArgumentBuilder<CommandSourceStack> globalAdmin = Commands.literal("global")
            .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.adminStatus(ctx.getSource())))
            .then(Commands.literal("start")
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                    .executes(ctx -> startGlobalSelection(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), "random"))
                    .then(Commands.argument("selection", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Reading the grade that has already been parsed lets the selection
                            // suggestions depend on it. Brigadier only asks for these suggestions
                            // once the grade node has parsed.
                            String grade = StringArgumentType.getString(ctx, "grade");
                            // LinkedHashSet keeps the challenge names first, in their returned
                            // order, and drops any custom name that equals one of them, so each
                            // suggestion appears once.
                            LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager.challengeNames(ctx.getSource().getServer(), grade));
                            values.addAll(HostingConfig.customScenarioNames());
                            return SharedSuggestionProvider.suggest(values, builder);
                        })
                        .executes(ctx -> startGlobalSelection(ctx.getSource(), StringArgumentType.getString(ctx, "grade"),
                            StringArgumentType.getString(ctx, "selection"))))))
            .then(Commands.literal("cancel")
                .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), "all", "all"))
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"all", "f", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                    .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), "all"))
                    .then(Commands.argument("selection", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // When the grade is all, no per-grade challenge lookup is made, and
                            // only all plus the custom names are offered.
                            String grade = StringArgumentType.getString(ctx, "grade");
                            LinkedHashSet<String> values = new LinkedHashSet<>();
                            values.add("all");
                            if (!grade.equalsIgnoreCase("all")) {
                                values.addAll(WorldScenarioManager.challengeNames(ctx.getSource().getServer(), grade));
                            }
                            values.addAll(HostingConfig.customScenarioNames());
                            return SharedSuggestionProvider.suggest(values, builder);
                        })
                        .executes(ctx -> cancelGlobalScenarios(ctx.getSource(), StringArgumentType.getString(ctx, "grade"),
                            StringArgumentType.getString(ctx, "selection"))))));
        // World branch. start follows the same path as global start, but its selection suggestions
        // list only world challenge names, with no custom names. A typed custom name still reaches
        // startGlobalSelection, which checks for custom names first. cancel takes no arguments and
        // always passes all for both grade and selection.
        LiteralArgumentBuilder<CommandSourceStack> worldAdmin = Commands.literal("world")
            .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.adminStatus(ctx.getSource())))
            .then(Commands.literal("start")
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                    .executes(ctx -> startGlobalSelection(ctx.getSource(), StringArgumentType.getString(ctx, "grade"), "random"))
                    .then(Commands.argument("selection", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                            WorldScenarioManager.challengeNames(ctx.getSource().getServer(), StringArgumentType.getString(ctx, "grade")), builder))
                        .executes(ctx -> startGlobalSelection(ctx.getSource(), StringArgumentType.getString(ctx, "grade"),
                            StringArgumentType.getString(ctx, "selection"))))))
            .then(Commands.literal("cancel").executes(ctx -> cancelGlobalScenarios(ctx.getSource(), "all", "all")));
        // Regional admin starts. start <pos> <grade> places the scenario at a loaded block
        // position in the source's current level. The shorter <grade> form passes only the
        // executing player to adminStart, with no position. Brigadier prefers a matching literal
        // over an argument, so the word start is parsed as the literal and never as a grade.
        // getLoadedBlockPos fails the command when the position is not loaded.
        LiteralArgumentBuilder<CommandSourceStack> regionalAdmin = Commands.literal("regional")
            .then(Commands.literal("start")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("grade", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                        .executes(ctx -> RegionalScenarioManager.adminStartAt(ctx.getSource().getPlayerOrException(),
                            ctx.getSource().getLevel(), BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                            StringArgumentType.getString(ctx, "grade"), "random"))
                        .then(Commands.argument("selection", StringArgumentType.word())
                            .suggests((ctx, builder) -> suggestRegionalScenarioSelections(StringArgumentType.getString(ctx, "grade"), builder))
                            .executes(ctx -> RegionalScenarioManager.adminStartAt(ctx.getSource().getPlayerOrException(),
                                ctx.getSource().getLevel(), BlockPosArgument.getLoadedBlockPos(ctx, "pos"),
                                StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection")))))))
            .then(Commands.argument("grade", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(WORLD_GRADES, builder))
                .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(),
                    StringArgumentType.getString(ctx, "grade"), "random"))
                .then(Commands.argument("selection", StringArgumentType.word())
                    .suggests((ctx, builder) -> suggestRegionalScenarioSelections(StringArgumentType.getString(ctx, "grade"), builder))
                    .executes(ctx -> RegionalScenarioManager.adminStart(ctx.getSource().getPlayerOrException(),
                        StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection")))));
        // Per-target scenario control. The selector accepts any entities, and startForTargets and
        // cancelForTargets later reduce them to players. It sits beside literal children of
        // scenario such as theatre and global; a word equal to one of those literals is parsed as
        // the literal, never as a player name. The cancel grade suggestions are GRADES plus all,
        // and each omitted trailing argument defaults to all.
        RequiredArgumentBuilder<CommandSourceStack, EntitySelector> targetAdmin = Commands.argument("targets", EntityArgument.entities())
            .then(Commands.literal("start")
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                    .executes(ctx -> startForTargets(ctx, StringArgumentType.getString(ctx, "grade"), "random"))
                    .then(Commands.argument("selection", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.adminScenarioSelections(), builder))
                        .executes(ctx -> startForTargets(ctx, StringArgumentType.getString(ctx, "grade"), StringArgumentType.getString(ctx, "selection"))))))
            .then(Commands.literal("cancel")
                .executes(ctx -> cancelForTargets(ctx, "all", "all"))
                .then(Commands.argument("grade", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"all", "f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical"}, builder))
                    .executes(ctx -> cancelForTargets(ctx, StringArgumentType.getString(ctx, "grade"), "all"))
                    .then(Commands.argument("selection", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.adminScenarioSelections(), builder))
                        .executes(ctx -> cancelForTargets(ctx, StringArgumentType.getString(ctx, "grade"),
                            StringArgumentType.getString(ctx, "selection"))))));
        // Custom scenario management. delete, run, list, start and create are literals, and the
        // last child is a greedy definition argument that has the same effect as create. Because a
        // matching literal wins over an argument, a bare definition whose first word is one of
        // those five literals is parsed as that subcommand. Such a definition has to go through
        // the explicit create form, whose greedy argument takes any text. run starts an unsaved
        // definition for the listed players.
        LiteralArgumentBuilder<CommandSourceStack> customAdmin = Commands.literal("custom")
            .then(Commands.literal("delete")
                .then(Commands.argument("name", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(HostingConfig.customScenarioNames(), builder))
                    .executes(ctx -> HostingConfig.deleteCustomScenario(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
            .then(Commands.literal("run")
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("definition", StringArgumentType.greedyString())
                        .suggests(HostingConfig::suggestCustomDefinition)
                        .executes(ctx -> HostingConfig.runUnsavedScenario(ctx.getSource(),
                            EntityArgument.getPlayers(ctx, "targets"), StringArgumentType.getString(ctx, "definition"))))))
            .then(Commands.literal("list").executes(ctx -> listCustomScenarios(ctx.getSource())))
            .then(customStart)
            .then(Commands.literal("create")
                .then(Commands.argument("definition", StringArgumentType.greedyString())
                    .suggests(HostingConfig::suggestCustomDefinition)
                    .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(ctx.getSource(),
                        StringArgumentType.getString(ctx, "definition")))))
            .then(Commands.argument("definition", StringArgumentType.greedyString())
                .suggests(HostingConfig::suggestCustomDefinition)
                .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(ctx.getSource(),
                    StringArgumentType.getString(ctx, "definition"))));
        // Spawns a named NPC Incarnation preset at the executing player's block position, or at an
        // explicit loaded position. Both forms go through spawnPresetIncarnation.
        LiteralArgumentBuilder<CommandSourceStack> adminIncarnation = Commands.literal("incarnation")
            .then(Commands.literal("spawn")
                .then(Commands.argument("preset", StringArgumentType.word())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(NpcIncarnationData.CustomPreset.ids(), builder))
                    .executes(ctx -> spawnPresetIncarnation(ctx.getSource(), StringArgumentType.getString(ctx, "preset"),
                        ctx.getSource().getPlayerOrException().blockPosition()))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> spawnPresetIncarnation(ctx.getSource(), StringArgumentType.getString(ctx, "preset"),
                            BlockPosArgument.getLoadedBlockPos(ctx, "pos"))))));
        // Admin scenario subtree. player_boss start takes minutes from 1 to 240, and
        // startPlayerBoss is given 10 when minutes is omitted; the reward form is only reachable
        // after minutes. theatre with no players starts for the caller. green_zone start maps the
        // boolean from GreenZoneScenarioManager.start to 1 or 0. world_boss_area set passes the
        // two corner coordinates exactly as typed. The shortcut create behaves like custom create,
        // and the per-target selector is attached last.
        LiteralArgumentBuilder<CommandSourceStack> adminScenario = Commands.literal("scenario")
            .then(Commands.literal("player_boss")
                .then(Commands.literal("cancel")
                    .then(Commands.argument("boss", EntityArgument.player())
                        .executes(ctx -> {
                            // The number of challenges cancelled becomes the command result, so a
                            // zero count yields result 0.
                            int count = PlayerBossScenarioManager.cancel(EntityArgument.getPlayer(ctx, "boss"));
                            // A zero count is reported with a failure message rather than thrown
                            // as an error, so the command still completes normally.
                            if (count == 0) {
                                ctx.getSource().sendFailure(Component.literal("No active player-boss encounter matched."));
                            } else {
                                ctx.getSource().sendSuccess(() -> Component.literal("Cancelled " + count
                                    + " player-boss challenge(s) without rewards or penalties."), true);
                            }
                            return count;
                        })))
                .then(Commands.literal("start")
                    .then(Commands.argument("boss", EntityArgument.player())
                        .then(Commands.argument("participants", EntityArgument.players())
                            .then(Commands.argument("grade", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(GRADES, builder))
                                .executes(ctx -> startPlayerBoss(ctx, 10))
                                .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 240))
                                    .executes(ctx -> startPlayerBoss(ctx, IntegerArgumentType.getInteger(ctx, "minutes")))
                                    .then(Commands.literal("reward")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                new String[]{"ep", "coins", "favor", "item", "skill", "story"}, builder))
                                            .then(Commands.argument("value", StringArgumentType.greedyString())
                                                .executes(JeremisCommand::startPlayerBossReward))))))))))
            .then(Commands.literal("theatre")
                .executes(ctx -> TheatreDungeonManager.start(ctx.getSource().getPlayerOrException()))
                .then(Commands.argument("players", EntityArgument.players())
                    .executes(ctx -> startTheatreForTargets(EntityArgument.getPlayers(ctx, "players")))))
            .then(Commands.literal("green_zone")
                .then(Commands.literal("start")
                    .executes(ctx -> GreenZoneScenarioManager.start(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("cancel").executes(ctx -> cancelGreenZone(ctx.getSource()))))
            .then(Commands.literal("world_boss_area")
                .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.worldBossAreaStatus(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("clear").executes(ctx -> WorldScenarioManager.clearWorldBossArea(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("set")
                    .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                            .then(Commands.argument("x2", IntegerArgumentType.integer())
                                .then(Commands.argument("z2", IntegerArgumentType.integer())
                                    .executes(ctx -> WorldScenarioManager.setWorldBossArea(ctx.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(ctx, "x1"), IntegerArgumentType.getInteger(ctx, "z1"),
                                        IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "z2")))))))))
            .then(Commands.literal("training")
                .then(Commands.literal("electrification")
                    .then(Commands.literal("start")
                        .executes(ctx -> ElectrificationTrainingManager.startAdmin(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                        .then(Commands.argument("player", EntityArgument.player())
                            .executes(ctx -> ElectrificationTrainingManager.startAdmin(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))))
            .then(globalAdmin)
            .then(worldAdmin)
            .then(regionalAdmin)
            .then(customAdmin)
            .then(Commands.literal("create")
                .then(Commands.argument("definition", StringArgumentType.greedyString())
                    .suggests(HostingConfig::suggestCustomDefinition)
                    .executes(ctx -> HostingConfig.createCustomScenarioFromCommand(ctx.getSource(),
                        StringArgumentType.getString(ctx, "definition")))))
            .then(targetAdmin);
        // Cursed energy subtree, nested under admin domain. get with no argument asks
        // DomainManager.getType about the caller; get <player> passes the caller and the named
        // target. set suggests the enum constant names in lower case, but setCursedEnergy hands
        // the raw word to CursedEnergyType.parse. The requires checks repeat the level 2 check
        // that the admin branch already applies.
        LiteralArgumentBuilder<CommandSourceStack> cursedEnergy = Commands.literal("cursedenergy")
            .then(Commands.literal("get")
                .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(), ctx.getSource().getPlayerOrException()))
            .then(Commands.argument("player", EntityArgument.player()).requires(source -> source.hasPermission(2))
                .executes(ctx -> DomainManager.getType(ctx.getSource().getPlayerOrException(), EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("set").requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(CursedEnergyType.values())
                                .map(value -> value.name().toLowerCase(Locale.ROOT))
                                .toArray(String[]::new), builder))
                        .executes(ctx -> setCursedEnergy(ctx)))))
            .then(Commands.literal("reroll").requires(source -> source.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> DomainManager.rerollType(EntityArgument.getPlayer(ctx, "player")))));
        // Forces sponsor offers for a player. The oldest dream regressor offer goes through
        // RegressorCommand and the return by death offer through NpcSponsorManager. Each call's
        // return value becomes the command result.
        LiteralArgumentBuilder<CommandSourceStack> adminOffer = Commands.literal("offer")
            .then(Commands.literal("oldest_dream_regressor")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> RegressorCommand.forceNpcRegressorOffer(EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("satella_return_by_death")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> NpcSponsorManager.forceWitchOffer(EntityArgument.getPlayer(ctx, "player")))));
        // One for All repair commands. The executing admin and the target player are both passed
        // to OneForAllManager, and its return value is the command result.
        LiteralArgumentBuilder<CommandSourceStack> adminOneForAll = Commands.literal("oneforall")
            .then(Commands.literal("reset_status")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> OneForAllManager.adminResetStatus(ctx.getSource().getPlayerOrException(),
                        EntityArgument.getPlayer(ctx, "player")))))
            .then(Commands.literal("reset_legacy")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> OneForAllManager.adminResetLegacy(ctx.getSource().getPlayerOrException(),
                        EntityArgument.getPlayer(ctx, "player")))));
        // Coin administration. get only reads the balance. set takes a value of at least 0. edit
        // takes any long, including negatives, as a delta. give accepts 1 to 9,000,000,000,000,000
        // and goes through giveCoins. get, set and edit share manageCoins, which never reads the
        // 0L passed for get.
        LiteralArgumentBuilder<CommandSourceStack> adminCoins = Commands.literal("coins")
            .then(Commands.literal("get")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> manageCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "get", 0L))))
            .then(Commands.literal("set")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("value", LongArgumentType.longArg(0L))
                        .executes(ctx -> manageCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "set",
                            LongArgumentType.getLong(ctx, "value"))))))
            .then(Commands.literal("edit")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("value", LongArgumentType.longArg())
                        .executes(ctx -> manageCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "edit",
                            LongArgumentType.getLong(ctx, "value"))))))
            .then(Commands.literal("give")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("amount", LongArgumentType.longArg(1L, 9000000000000000L))
                        .executes(ctx -> giveCoins(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"),
                            LongArgumentType.getLong(ctx, "amount"))))));
        // Admin domain subtree. progress add adds a non-negative decimal amount to a named
        // progress key, grant forces the empty or advanced domain, and recheck passes the player
        // to DomainManager.adminRecheck. The cursed energy branch is nested here.
        LiteralArgumentBuilder<CommandSourceStack> adminDomain = Commands.literal("domain")
            .then(Commands.literal("progress")
                .then(Commands.literal("add")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("progress", StringArgumentType.word())
                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(DOMAIN_PROGRESS_TYPES, builder))
                            .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                                .executes(ctx -> addDomainProgress(ctx)))))))
            .then(Commands.literal("grant")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("domain", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"empty", "advanced"}, builder))
                        .executes(ctx -> grantDomain(ctx)))))
            .then(Commands.literal("recheck")
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> DomainManager.adminRecheck(EntityArgument.getPlayer(ctx, "player")))))
            .then(cursedEnergy);
        // Player domain controls; status and dismiss both act on the executing player.
        LiteralArgumentBuilder<CommandSourceStack> domain = Commands.literal("domain")
            .then(Commands.literal("status").executes(ctx -> DomainManager.status(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("dismiss").executes(ctx -> DomainManager.dismiss(ctx.getSource().getPlayerOrException())));
        // Root literal. Bare /jeremistensura and menu both open the player hub. The admin literal
        // requires permission level 2, and Brigadier checks requires on every node along the path,
        // so each subtree attached under admin inherits that check. dawn is usable only when the
        // source entity is a ServerPlayer that DawnOfCreationManager reports as authorized and not
        // relinquished; a console source fails that check. The paid service literals are
        // registered in two casings because Brigadier matches literals case-sensitively.
        LiteralArgumentBuilder<CommandSourceStack> primary = Commands.literal("jeremistensura")
            .executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException()))
            .then(Commands.literal("menu").executes(ctx -> HubMenus.openPlayer(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("help").executes(ctx -> help(ctx.getSource().getPlayerOrException())))
            .then(Commands.literal("worldscenario")
                .then(Commands.literal("status").executes(ctx -> WorldScenarioManager.status(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("accept").executes(ctx -> WorldScenarioManager.accept(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("decline").executes(ctx -> WorldScenarioManager.decline(ctx.getSource().getPlayerOrException()))))
            .then(Commands.literal("scenario")
                .executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("open").executes(ctx -> ScenarioTensuraMenus.openInbox(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("catalog").executes(ctx -> ScenarioTensuraMenus.openCatalog(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("view")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> viewScenario(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("accept")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ScenarioManager.accept(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("decline")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ScenarioManager.decline(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("green_zone")
                    .executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))
                    .then(Commands.literal("status").executes(ctx -> GreenZoneScenarioManager.status(ctx.getSource().getPlayerOrException()))))
                .then(globalScenario)
                .then(regionalScenario))
            .then(domain)
            .then(shop)
            .then(Commands.literal("dawn")
                .requires(source -> source.getEntity() instanceof ServerPlayer player && DawnOfCreationManager.isAuthorized(player)
                    && !DawnOfCreationManager.isRelinquished(player))
                .then(Commands.literal("descend")
                    .then(Commands.argument("confirmation", StringArgumentType.word())
                        .executes(ctx -> DawnOfCreationManager.confirmDescend(ctx.getSource().getPlayerOrException(),
                            StringArgumentType.getString(ctx, "confirmation"))))))
            .then(Commands.literal("admin").requires(source -> source.hasPermission(2))
                .executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException()))
                .then(Commands.literal("gui").executes(ctx -> HubMenus.openAdmin(ctx.getSource().getPlayerOrException())))
                .then(Commands.literal("config")
                    .then(Commands.literal("reload").executes(ctx -> reloadHostingConfig(ctx.getSource()))))
                .then(adminScenario)
                .then(Commands.literal("resetGlobalWorld").executes(ctx -> GlobalWorldReset.schedule(ctx.getSource())))
                .then(adminDomain)
                .then(adminIncarnation)
                .then(adminOffer)
                .then(adminOneForAll)
                .then(adminCoins)
                .then(Commands.literal("StartPaidService").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                .then(Commands.literal("startpaidservice").executes(ctx -> PaidServiceManager.startCommand(ctx.getSource())))
                .then(Commands.literal("PaidServiceStatus").executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                .then(Commands.literal("paidservicestatus").executes(ctx -> PaidServiceManager.status(ctx.getSource())))
                .then(Commands.literal("returnbydeath")
                    .then(Commands.literal("release")
                        .executes(ctx -> ReturnByDeathManager.adminRelease(ctx.getSource()))))
            );
        // Registering the primary root adds the whole jeremistensura tree to the dispatcher in one
        // call.
        event.getDispatcher().register(primary);
        // Second root, tensura. The permission checks sit on the constellation and demonKing
        // literals, not on tensura itself, so the edit, forceevo, awakening and entity nodes exist
        // for every source, but no executable leaf is reachable below level 2. If another
        // registration already added a tensura root, Brigadier merges these children into that
        // node.
        event.getDispatcher().register(Commands.literal("tensura")
            .then(Commands.literal("edit")
                .then(Commands.literal("forceevo")
                    .then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.literal("constellation")
                            .requires(source -> source.hasPermission(2))
                            .executes(context -> forceCosmicAwakening(context, CosmicAwakeningManager.Alignment.CONSTELLATION)))
                        .then(Commands.literal("demonKing")
                            .requires(source -> source.hasPermission(2))
                            .executes(context -> forceCosmicAwakening(context, CosmicAwakeningManager.Alignment.DEMON_KING)))))
                .then(Commands.literal("awakening")
                    .then(Commands.argument("entity", EntityArgument.entity())
                        .then(cosmicAwakeningProgressBranch("constellation", CosmicAwakeningManager.Alignment.CONSTELLATION))
                        .then(cosmicAwakeningProgressBranch("demonKing", CosmicAwakeningManager.Alignment.DEMON_KING))))));
    }

    /**
     * Builds the awakening progress editor for one alignment. Each metric gets set and add forms
     * through cosmicProgressMetric, and awakened takes a boolean. The caller attaches this builder
     * only after it returns, so the DEMON_KING branch can still gain its extra metric before being
     * built.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicAwakeningProgressBranch(
        String literal,
        CosmicAwakeningManager.Alignment alignment
    ) {
        LiteralArgumentBuilder<CommandSourceStack> branch = Commands.literal(literal)
            .requires(source -> source.hasPermission(2))
            .then(cosmicProgressMetric("completedStories", alignment))
            .then(cosmicProgressMetric("legendaryStories", alignment))
            .then(cosmicProgressMetric("mythicalStories", alignment))
            .then(cosmicProgressMetric("foreignFragments", alignment))
            .then(Commands.literal("awakened")
                .then(Commands.argument("set", BoolArgumentType.bool())
                    .executes(context -> setCosmicAwakened(context, alignment,
                        BoolArgumentType.getBool(context, "set")))));
        // Only the demon king alignment gets the fiveMillionKills literal; it is absent under
        // constellation.
        if (alignment == CosmicAwakeningManager.Alignment.DEMON_KING) {
            branch.then(cosmicProgressMetric("fiveMillionKills", alignment));
        }
        return branch;
    }

    /**
     * Builds <metric> set <amount> and <metric> add <amount>. Amounts are unbounded integers, so
     * negative values reach editProgress unchanged. The metric literal doubles as the key:
     * awakening <entity> demonKing legendaryStories add 3 calls editProgress with
     * legendaryStories, add true and 3.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> cosmicProgressMetric(String metric, CosmicAwakeningManager.Alignment alignment) {
        return Commands.literal(metric)
            .then(Commands.literal("set")
                .then(Commands.argument("amount", IntegerArgumentType.integer())
                    .executes(context -> editCosmicProgress(context, alignment, metric, false,
                        IntegerArgumentType.getInteger(context, "amount")))))
            .then(Commands.literal("add")
                .then(Commands.argument("amount", IntegerArgumentType.integer())
                    .executes(context -> editCosmicProgress(context, alignment, metric, true,
                        IntegerArgumentType.getInteger(context, "amount")))));
    }

    /**
     * Forces an awakening on the single selected entity. For a player target, the count from
     * CosmicAwakeningManager.forceAwaken is the result, and a success message is sent only when
     * that count is above zero, so zero finishes silently. A non-player entity gets a failure
     * message and result 0.
     */
    private static int forceCosmicAwakening(CommandContext<CommandSourceStack> context, CosmicAwakeningManager.Alignment alignment)
        throws CommandSyntaxException {
        // EntityArgument.getEntity yields the selected entity and throws a CommandSyntaxException
        // when none matched.
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.forceAwaken(target, alignment);
            if (changed > 0) {
                int count = changed;
                context.getSource().sendSuccess(() -> Component.literal("Forced " + count + " player(s) into "
                    + alignment.display() + " awakening."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal("Cosmic awakenings can only be forced for players."));
        return 0;
    }

    /**
     * Edits one awakening metric for a player target. editProgress returns nothing that is read
     * here, so for a player the message always names one player and the result is always 1.
     * Non-player targets get a failure message and 0.
     */
    private static int editCosmicProgress(
        CommandContext<CommandSourceStack> context,
        CosmicAwakeningManager.Alignment alignment,
        String metric,
        boolean add,
        int amount
    ) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            CosmicAwakeningManager.editProgress(target, alignment, metric, add, amount);
            int count = 1;
            String operation = add ? "Adjusted" : "Set";
            context.getSource().sendSuccess(() -> Component.literal(operation + " " + metric + " for " + count
                + " player(s)."), true);
            return 1;
        }
        context.getSource().sendFailure(Component.literal("Cosmic awakening progress can only be edited for players."));
        return 0;
    }

    /**
     * Sets or clears the awakened flag for one alignment on a player target. The count from
     * setAwakened is reported and returned, and, as in forceCosmicAwakening, zero produces no
     * message.
     */
    private static int setCosmicAwakened(
        CommandContext<CommandSourceStack> context,
        CosmicAwakeningManager.Alignment alignment,
        boolean awakened
    ) throws CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(context, "entity");
        if (entity instanceof ServerPlayer target) {
            int changed = CosmicAwakeningManager.setAwakened(target, alignment, awakened);
            if (changed > 0) {
                int count = changed;
                context.getSource().sendSuccess(() -> Component.literal("Set " + alignment.display() + " awakened=" + awakened
                    + " for " + count + " player(s)."), true);
            }
            return changed;
        }
        context.getSource().sendFailure(Component.literal("Cosmic awakening status can only be edited for players."));
        return 0;
    }

    /**
     * Starts the theatre dungeon for each listed player and sums the per-player results; two
     * players that each return 1 give 2. No chat message is sent from here.
     */
    private static int startTheatreForTargets(Collection<ServerPlayer> players) {
        int started = 0;
        for (ServerPlayer player : players) {
            started += TheatreDungeonManager.start(player);
        }
        return started;
    }

    /**
     * An empty Optional from CursedEnergyType.parse means the word matched no type, and the raw
     * text is echoed back in the failure. A parsed type is stored through DomainManager.setType,
     * whose return value is the command result.
     */
    private static int setCursedEnergy(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String raw = StringArgumentType.getString(context, "type");
        Optional<CursedEnergyType> parsed = CursedEnergyType.parse(raw);
        if (parsed.isEmpty()) {
            context.getSource().sendFailure(Component.literal("Unknown Cursed Energy type: " + raw));
            return 0;
        }
        return DomainManager.setType(target, parsed.get());
    }

    /**
     * The result of DomainManager.adminAddProgress also serves as the validity check: any value of
     * zero or less is reported as an unknown progress key. On success the amount is printed as a
     * double, so typing 5 shows 5.0. An amount of 0 is allowed by the argument's lower bound.
     */
    private static int addDomainProgress(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String progress = StringArgumentType.getString(context, "progress");
        double amount = DoubleArgumentType.getDouble(context, "amount");
        int result = DomainManager.adminAddProgress(target, progress, amount);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal("Unknown Domain progress type: " + progress));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Added " + amount + " " + progress
            + " Domain progress to " + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    /**
     * Grants the named domain. A result of zero or less from DomainManager.adminGrant is reported
     * with a hint naming empty and advanced, the two suggested values.
     */
    private static int grantDomain(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String domain = StringArgumentType.getString(context, "domain");
        int result = DomainManager.adminGrant(target, domain);
        if (result <= 0) {
            context.getSource().sendFailure(Component.literal("Could not grant Domain '" + domain + "'. Use empty or advanced."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Granted " + domain + " Domain to "
            + target.getGameProfile().getName() + ".").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return result;
    }

    /**
     * Builds regional selection suggestions from the challenge names for the grade, using the
     * overload without a server, followed by the custom scenario names, de-duplicated in order.
     */
    private static CompletableFuture<Suggestions>
    suggestRegionalScenarioSelections(String grade, SuggestionsBuilder builder) {
        LinkedHashSet<String> values = new LinkedHashSet<>(WorldScenarioManager.challengeNames(grade));
        values.addAll(HostingConfig.customScenarioNames());
        return SharedSuggestionProvider.suggest(values, builder);
    }

    /**
     * Sends three green zone aliases, matched case-insensitively, to the green zone status view
     * instead of the scenario menu; every other id goes to ScenarioTensuraMenus.openScenario. The
     * null check keeps equalsIgnoreCase from being called on a null id.
     */
    private static int viewScenario(ServerPlayer player, String id) {
        if (id != null && (id.equalsIgnoreCase("main_3_green_zone") || id.equalsIgnoreCase("green_zone") || id.equalsIgnoreCase("greenzone"))) {
            return GreenZoneScenarioManager.status(player);
        }
        return ScenarioTensuraMenus.openScenario(player, id);
    }

    /**
     * The count from GreenZoneScenarioManager.cancel is both the success test and the command
     * result; zero means nothing was cancelled.
     */
    private static int cancelGreenZone(CommandSourceStack source) {
        int cancelled = GreenZoneScenarioManager.cancel(source.getServer());
        if (cancelled > 0) {
            source.sendSuccess(() -> Component.literal("Cancelled Main Scenario #3 — Green Zone.").withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal("No Green Zone scenario is active."));
        }
        return cancelled;
    }

    /**
     * Custom names are checked first. If the selection names a custom scenario, the world scenario
     * manager is bypassed and the scenario starts directly for each online player who is neither
     * in creative nor a spectator, summing what startCustomNow returns; three eligible players
     * returning 1 each give 3. Because of this order, a custom scenario named like a challenge id
     * takes precedence over that challenge.
     */
    private static int startGlobalSelection(CommandSourceStack source, String grade, String selection) {
        if (HostingConfig.customScenario(selection).isPresent()) {
            int started = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (!player.isCreative() && !player.isSpectator()) {
                    started += HostingConfig.startCustomNow(player, selection, grade, true);
                }
            }
            // The running total is copied into a new local because the message lambda can only
            // capture effectively final variables, and started is reassigned in the loop.
            int count = started;
            source.sendSuccess(() -> Component.literal("Started custom scenario '" + selection + "' for "
                + count + " eligible online player(s).").withStyle(ChatFormatting.AQUA), true);
            return started;
        }
        // Otherwise a world scenario offer starts. sourcePlayer supplies the executing player, or
        // null for a non-player source. A result of zero or less produces the failure message
        // listing the conditions to check.
        int result = WorldScenarioManager.start(source.getServer(), grade, selection, sourcePlayer(source));
        if (result > 0) {
            source.sendSuccess(() -> Component.literal("World Scenario offering started (" + grade + ", selection: "
                + selection + "). Players can join with /jeremistensura scenario global accept during the 60-second offer window.")
                .withStyle(ChatFormatting.AQUA), true);
        } else {
            source.sendFailure(Component.literal("World Scenario was not started. Check Paid Service, scenariosEnabled, world-scenario config, an existing active World Scenario, eligible players and the requested challenge ID."));
        }
        return result;
    }

    /**
     * Sums cancellations from two places: the world scenario, asked only when one is active, and
     * ScenarioManager.cancelGlobalConfigured for each online player. For example, one active world
     * scenario plus two players with a matching configured global scenario give 3. The combined
     * count picks the success or failure message and is the result.
     */
    private static int cancelGlobalScenarios(CommandSourceStack source, String grade, String selection) {
        int cancelled = 0;
        // Guarding with hasActive means that, with no world scenario running, the per-player pass
        // alone decides the result.
        if (WorldScenarioManager.hasActive(source.getServer())) {
            cancelled += WorldScenarioManager.cancel(source.getServer(), grade, selection, sourcePlayer(source));
        }
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            cancelled += ScenarioManager.cancelGlobalConfigured(player, grade, selection);
        }
        int count = cancelled;
        if (count > 0) {
            source.sendSuccess(() -> Component.literal("Cancelled " + count + " matching global scenario state(s).")
                .withStyle(ChatFormatting.YELLOW), true);
        } else {
            source.sendFailure(Component.literal("No active global scenario matched that grade and selection."));
        }
        return cancelled;
    }

    /**
     * Starts an encounter with the given boss, participants and grade for the given minutes. The
     * participant count returned is the result, and zero is reported as a failure.
     */
    private static int startPlayerBoss(CommandContext<CommandSourceStack> context, int minutes) throws CommandSyntaxException {
        ServerPlayer boss = EntityArgument.getPlayer(context, "boss");
        Collection<ServerPlayer> participants = EntityArgument.getPlayers(context, "participants");
        int count = PlayerBossScenarioManager.start(boss, participants, StringArgumentType.getString(context, "grade"), minutes);
        if (count == 0) {
            context.getSource().sendFailure(Component.literal("Player-boss scenario not started. Check the grade, active scenarios, paid service, dimensions and player roles."));
        } else {
            context.getSource().sendSuccess(() -> Component.literal("Player-boss scenario started for " + count
                + " participants, against " + boss.getGameProfile().getName() + "."), true);
        }
        return count;
    }

    /**
     * Handles the reward form. The greedy value is trimmed and split on whitespace into a value
     * and an optional count: "minecraft:diamond 16" gives value minecraft:diamond and count 16,
     * while "250" gives value 250 and count 1. Three or more words, or a blank value, raise an
     * IllegalArgumentException that carries the usage text.
     */
    private static int startPlayerBossReward(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        try {
            String[] parts = StringArgumentType.getString(context, "value").trim().split("\\s+");
            if (parts.length < 1 || parts.length > 2 || parts[0].isBlank()) {
                throw new IllegalArgumentException("Use reward <type> <value> [item count].");
            }
            // The count defaults to 1. Here a second word is only checked to parse as an int.
            int count = 1;
            if (parts.length == 2) {
                try {
                    count = Integer.parseInt(parts[1]);
                } catch (NumberFormatException badCount) {
                    throw new IllegalArgumentException("Item count must be an integer (1-2304).");
                }
            }
            // The reward takes the type word from its own argument, the first part of the value
            // and the parsed count.
            PlayerBossScenarioManager.BossReward reward =
                new PlayerBossScenarioManager.BossReward(StringArgumentType.getString(context, "type"), parts[0], count);
            ServerPlayer boss = EntityArgument.getPlayer(context, "boss");
            int started = PlayerBossScenarioManager.start(
                boss,
                EntityArgument.getPlayers(context, "participants"),
                StringArgumentType.getString(context, "grade"),
                IntegerArgumentType.getInteger(context, "minutes"),
                reward
            );
            if (started == 0) {
                context.getSource().sendFailure(Component.literal("No eligible challenger could start this encounter."));
            } else {
                context.getSource().sendSuccess(() -> Component.literal("Player boss started with specified "
                    + reward.type() + " reward for " + started + " participants."), true);
            }
            return started;
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.literal(exception.getMessage()));
            return 0;
        }
    }

    /**
     * Keeps only the players from the selector and calls HostingConfig.startAdminScenario for
     * each, summing the counts. An empty player list fails early with 0; otherwise a success
     * message is sent even when the total is 0.
     */
    private static int startForTargets(CommandContext<CommandSourceStack> context, String grade, String selection)
        throws CommandSyntaxException {
        // EntityArgument.getEntities throws when the selector matches nothing, so the empty check
        // below only catches selectors that matched non-players alone.
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int started = 0;
        for (ServerPlayer player : players) {
            started += HostingConfig.startAdminScenario(player, grade, selection);
        }
        int count = started;
        context.getSource().sendSuccess(() -> Component.literal("Started " + count
            + " scenario instance(s) for selected players.").withStyle(ChatFormatting.AQUA), true);
        return started;
    }

    /**
     * Same shape as startForTargets, but each player goes through ScenarioManager.cancelByAdmin
     * and the summed cancellations become the result. A success message is sent even when nothing
     * matched.
     */
    private static int cancelForTargets(CommandContext<CommandSourceStack> context, String grade, String selection)
        throws CommandSyntaxException {
        List<ServerPlayer> players = playerTargets(EntityArgument.getEntities(context, "targets"));
        if (players.isEmpty()) {
            context.getSource().sendFailure(Component.literal("The selector did not contain any players."));
            return 0;
        }
        int cancelled = 0;
        for (ServerPlayer player : players) {
            cancelled += ScenarioManager.cancelByAdmin(player, grade, selection);
        }
        int count = cancelled;
        context.getSource().sendSuccess(() -> Component.literal("Cancelled " + count
            + " matching scenario instance(s).").withStyle(ChatFormatting.YELLOW), true);
        return cancelled;
    }

    /**
     * Keeps only the ServerPlayer entries, in selector order; a selector of non-players yields an
     * empty list.
     */
    private static List<ServerPlayer> playerTargets(Collection<? extends Entity> entities) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Returns the executing player, or null for a console, command block or non-player entity
     * source; callers pass that null on unchanged.
     */
    private static ServerPlayer sourcePlayer(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player ? player : null;
    }

    /**
     * Prints fixed help text that is written by hand, not derived from the registered tree, so
     * changing a command path also means editing its line here. The section sign followed by 7 is
     * Minecraft's legacy formatting code for gray and dims each description. Always returns 1.
     */
    private static int help(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("Jeremi's Tensura Commands")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("/jeremistensura sponsor ... §7NPC Sponsor offers, Favor, Stigmas and manifestations"));
        player.sendSystemMessage(Component.literal("/jeremistensura constellation ... §7Become and manage a player Constellation"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario [open|catalog|view|accept|decline] §7Scenario terminal and controls"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario green_zone [status] §7View Main Scenario #3 — Green Zone").withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario global <status|accept|decline> §7World-authored global scenarios"));
        player.sendSystemMessage(Component.literal("/jeremistensura scenario regional <status|decline> §7Radius-bound regional scenarios"));
        player.sendSystemMessage(Component.literal("/jeremistensura shop [open] §7Open Coin items, Resistance training, Probability services and the Player Shop"));
        player.sendSystemMessage(Component.literal("/jeremistensura domain <status|dismiss> §7View progression or dismiss your active Domain"));
        player.sendSystemMessage(Component.literal("/jeremistensura admin domain cursedenergy get §7View your persistent Cursed Energy Type"));
        player.sendSystemMessage(Component.literal("/jeremistensura regression ... §7Regression, archives and worldline controls"));
        player.sendSystemMessage(Component.literal("/jeremistensura reader ... §7Reader and Character Comprehension"));
        // Uses the same level as the admin literal's requires check, so the admin lines are shown
        // only to players who can run the admin commands.
        if (player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario custom run <players> <grade> [nickname \"Title\"] <type> ... §7Host once without saving").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario custom delete <name> §7Delete saved scenario; current runs remain active").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin resetGlobalWorld §7Queue arena regeneration on clean stop/restart (backup recommended)").withStyle(ChatFormatting.YELLOW));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario player_boss start <boss> <players> <grade> <minutes> reward <ep|coins|favor|item|skill|story> <value> [count] §7Set the encounter reward").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin coins <get|set|edit> <player> [value] §7Read/set/edit whole Coins; edit accepts negative values").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin probability <player> <get|set|add> [amount] §7Manage Probability").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin oneforall <reset_status|reset_legacy> <player> §7Repair One for All ownership").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario regional start [<x y z>] <grade> [random|type|challenge_id|custom_name] §7Create a radius-bound scenario").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura constellation incarnation npc bestow_unique <npc> <unique_id> §7Narrative/Myth sponsor NPC bestowal").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin incarnation spawn <preset> [x y z] §7Spawn a preset NPC Incarnation").withStyle(ChatFormatting.DARK_AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario global <start|cancel> <grade|all> <random|type|challenge_id|custom_name|all>").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario green_zone <start|cancel> §7Start or cancel Main Scenario #3").withStyle(ChatFormatting.GREEN));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario training electrification start [player] §7Start Kyrgios Energy Training").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario <player|selector> start <grade> <random|type|custom_name>").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario <player|selector> cancel [grade|all] [type|custom_name|all]").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin scenario create <grade> <type> <args> reward <type> <value> [AND ...] time <seconds> fail <penalty> §7Also accepts \"internal\" \"title\" before <type> §7Save a scenario").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura shop price <namespace:item> coins <amount> §7Set a Coin item price").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain cursedenergy <set|reroll> <player> ... §7Manage Cursed Energy types").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain progress add <player> <progress> <amount> §7Add Domain progression").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain grant <player> <empty|advanced> §7Force-grant a permanent Domain").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin domain recheck <player> §7Re-run automatic unlock checks").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin config reload §7Reload hosting, item rules, whitelist and Domain configs").withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(Component.literal("/jeremistensura admin StartPaidService §7Begin the Star Stream and enable ORV systems").withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal("/jeremistensura admin PaidServiceStatus §7View the world countdown and activation state").withStyle(ChatFormatting.GOLD));
            player.sendSystemMessage(Component.literal("/jeremistensura admin returnbydeath release §7Release the world-exclusive owner").withStyle(ChatFormatting.DARK_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin offer oldest_dream_regressor <player> §7Force the NPC Oldest Dream Regressor offer").withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(Component.literal("/jeremistensura admin offer satella_return_by_death <player> §7Force Satella's Return by Death Sponsor offer").withStyle(ChatFormatting.DARK_PURPLE));
        }
        return 1;
    }

    /**
     * Spawns a preset NPC Incarnation. A player source is required because the spawn uses the
     * player's own server level, not the source's level. An unknown preset id fails before
     * anything spawns. The spawn always uses grade B, regional scope and null as its last
     * argument. A null entity from spawnPreset is reported as a failure.
     */
    private static int spawnPresetIncarnation(CommandSourceStack source, String presetId, BlockPos pos) {
        ServerPlayer player;
        // For the form without a position, the calling lambda has already demanded a player, so
        // this catch only matters for the form with an explicit position.
        try {
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException exception) {
            source.sendFailure(Component.literal("This command needs a player source for now."));
            return 0;
        }
        Optional<NpcIncarnationData.CustomPreset> preset = NpcIncarnationData.CustomPreset.byId(presetId);
        if (preset.isEmpty()) {
            source.sendFailure(Component.literal("Unknown NPC Incarnation preset: " + presetId));
            return 0;
        }
        NpcIncarnationEntity npc = NpcIncarnationManager.spawnPreset(player.serverLevel(), pos, preset.get(),
            WorldScenarioManager.Grade.B, NpcIncarnationData.ScenarioScope.REGIONAL, null);
        if (npc == null) {
            source.sendFailure(Component.literal("Failed to spawn preset NPC Incarnation."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Spawned preset NPC Incarnation " + npc.incarnationName() + ".")
            .withStyle(ChatFormatting.DARK_AQUA), true);
        return 1;
    }

    /**
     * Reloads each config source in turn, then runs ReincarnationPoolInjector.inject last, after
     * PlayerRaceConfig and the others have been reloaded. The success message lists the file names
     * by hand, so adding a reload here also means editing that text. Always returns 1.
     */
    private static int reloadHostingConfig(CommandSourceStack source) {
        FeatureConfig.reload();
        HostingConfig.reload();
        ScenarioShop.reloadCatalog();
        DomainConfig.reload();
        StoryConfig.reload();
        PlayerRaceConfig.reload();
        RegressorConfig.reload();
        OneForAllConfig.reload();
        StarStreamConfig.reload();
        WorldScenarioRewardConfig.reload();
        ReincarnationPoolInjector.inject();
        source.sendSuccess(() -> Component.literal("Reloaded jeremis_tensura-hosting.toml, constellation_item_whitelist.toml, jeremis_tensura-shop-items.toml, jeremis_tensura-domains.toml, jeremistensura/stories.toml, jeremistensura/regressor.toml, jeremistensura/player_race.toml, jeremistensura/one_for_all.toml, jeremistensura/star_stream.toml, jeremistensura/world_scenario_rewards.toml and jeremistensura/features.toml.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Shared handler for coins get, set and edit. The balance is read first so the message can
     * show the change. For edit -30 on a balance of 100, if CoinManager.add returns 70, the line
     * reads "has 70 Coins (change -30; previous 100)". get takes the default branch and shows the
     * balance with no change text. Only set and edit broadcast to operators.
     */
    private static int manageCoins(CommandSourceStack source, ServerPlayer target, String operation, long value) {
        long before = CoinManager.balance(target);
        long after = switch (operation) {
            case "set" -> CoinManager.set(target, value);
            case "edit" -> CoinManager.add(target, value);
            default -> before;
        };
        String change = operation.equals("get") ? "" : " (change " + (after - before) + "; previous " + before + ")";
        source.sendSuccess(() -> Component.literal(target.getGameProfile().getName() + " has " + after
            + " Coins" + change + "."), !operation.equals("get"));
        return 1;
    }

    /**
     * Rejects ids missing from the item registry before the rules are touched. A failed save is
     * caught as IOException and reported with result 0. After a removal,
     * ScenarioShopItemRules.isAllowed is asked again, and the message notes when the item stays
     * hidden by namespace or built-in rules.
     */
    private static int blacklistItem(CommandSourceStack source, ResourceLocation id, boolean blocked) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            source.sendFailure(Component.literal("Unknown item ID: " + id));
            return 0;
        }
        try {
            ScenarioShopItemRules.setBlacklisted(id, blocked);
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Could not save the Bag blacklist; no change was applied."));
            return 0;
        }
        String status = blocked ? "Added " + id + " to the Bag blacklist."
            : "Removed " + id + " from the configured blacklist."
                + (ScenarioShopItemRules.isAllowed(id) ? "" : " It is still hidden by namespace or built-in safety rules.");
        source.sendSuccess(() -> Component.literal(status), true);
        return 1;
    }

    /**
     * Adds coins through CoinManager.add and measures the real gain from the two balances, clamped
     * at zero. On a balance of 50, giving 20 with add returning 70 reports 20 granted and returns
     * 1. If the balance does not rise, the message shows 0 granted and the result is 0.
     */
    private static int giveCoins(CommandSourceStack source, ServerPlayer target, long amount) {
        long before = CoinManager.balance(target);
        long after = CoinManager.add(target, amount);
        long granted = Math.max(0L, after - before);
        source.sendSuccess(() -> Component.literal("Gave " + granted + " Coins to " + target.getGameProfile().getName()
            + ". New balance: " + after + ".").withStyle(ChatFormatting.GOLD), true);
        return granted > 0L ? 1 : 0;
    }

    /**
     * Lists the saved custom scenario names through sendSuccess with false, so the output goes
     * only to the caller and is not broadcast to operators. An empty list gets a hint about the
     * hosting config section and the create command instead. Always returns 1.
     */
    private static int listCustomScenarios(CommandSourceStack source) {
        List<String> names = HostingConfig.customScenarioNames();
        source.sendSuccess(() -> Component.literal("Configured custom scenarios:")
            .withStyle(ChatFormatting.GOLD), false);
        if (names.isEmpty()) {
            source.sendSuccess(() -> Component.literal("None. Add [custom.<name>] sections to config/jeremis_tensura-hosting.toml or use the admin creation command.")
                .withStyle(ChatFormatting.GRAY), false);
        } else {
            for (String name : names) {
                source.sendSuccess(() -> Component.literal("- " + name).withStyle(ChatFormatting.AQUA), false);
            }
        }
        return 1;
    }
}
