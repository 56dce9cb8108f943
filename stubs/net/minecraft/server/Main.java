// Stand-in for the dedicated server's main (the example server): loads the mods on the classpath, starts a server
// with the players named on the command line and runs console lines from stdin until `stop`; `--client` loads the
// client dist. What a player is shown prints as `[to NAME] text`.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.loot.LootTable;
import dev.architectury.event.events.common.LootEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import software.bernie.geckolib.animatable.GeoItem;

public final class Main {
    public MinecraftServer server;
    private final Path runDir;
    private final Dist dist;
    private final String[] players;
    public final IEventBus modBus;
    public final Map<ResourceLocation, List<ItemStack>> creativeTabs = new java.util.LinkedHashMap<>();
    /** Filled in the client dist only. */
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new java.util.LinkedHashMap<>();
    public final Map<Item, BlockEntityWithoutLevelRenderer> itemRenderers = new java.util.LinkedHashMap<>();
    public final Map<ResourceLocation, LootTable> lootTables = new java.util.HashMap<>();
    private boolean running = true;
    /** How long each player last held a skill key, handed on with the release. */
    private final Map<java.util.UUID, Integer> heldTicks = new java.util.HashMap<>();
    /** In the client dist: what the mods last drew around each player. */
    private final Map<java.util.UUID, String> drawnAround = new java.util.HashMap<>();

    /**
     * Arguments are player names plus an optional --client, and console lines come from stdin
     * here; Minecraft's server Main instead parses options such as --nogui and --world and reads
     * server.properties and eula.txt before starting a dedicated server.
     */
    public static void main(String[] args) throws IOException {
        List<String> names = new ArrayList<>(List.of(args));
        boolean client = names.remove("--client");
        Main host = start(Path.of("run"), client ? Dist.CLIENT : Dist.DEDICATED_SERVER, names.toArray(String[]::new));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; host.running && (line = in.readLine()) != null; ) host.run(line);
        host.stop();
    }

    public static Main start(Path runDir, Dist dist, String... players) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        return new Main(runDir, dist, players);
    }

    private Main(Path runDir, Dist dist, String... players) {
        modBus = BusBuilder.builder().build();
        // The mods this one depends on (ManasCore and Tensura) load first.
        io.github.manasmods.tensura.Tensura.init();
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
            if (type.isAnnotationPresent(Mod.class)) construct(type, dist);
        }
        RegisterEvent.postAll(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        for (var tab : CreativeModeTabs.allKeys()) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
            modBus.post(event);
            creativeTabs.put(tab.location(), event.getParentEntries());
        }
        if (dist == Dist.CLIENT) {
            var layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new RegisterMenuScreensEvent()).getScreens().forEach(MenuScreens::register);
            // As the client does when its resources load.
            var context = new EntityRendererProvider.Context(layers.getLayers());
            renderers.getRenderers().forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
            for (Item item : BuiltInRegistries.ITEM) {
                if (item instanceof GeoItem geo) geo.createGeoRenderer(p -> itemRenderers.put(item, p.getGeoItemRenderer()));
            }
            System.out.println("[client] " + entityRenderers.size() + " entity renderers, " + itemRenderers.size() + " item renderers");
        }
        this.runDir = runDir;
        this.dist = dist;
        this.players = players;
        startServer();
    }

    private void startServer() {
        running = true;
        server = new MinecraftServer(runDir);
        registerVanillaCommands(server.getCommands().getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        reload();
        for (String name : players) server.addPlayer(name);
        // In the client dist the first named player is the one at this client's controls.
        if (dist == Dist.CLIENT && players.length > 0) Minecraft.getInstance().joinSingleplayer(server, player(players[0]));
    }

    /** As running the example server again, but the mods stay loaded. */
    public void restart() {
        stop();
        startServer();
    }

    private static List<Class<?>> modClasses() {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = Main.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                        try {
                            classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                        } catch (LinkageError | ClassNotFoundException ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not scan the mods", e);
        }
        return classes;
    }

    private void construct(Class<?> type, Dist dist) {
        try {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> param = constructor.getParameterTypes()[i];
                // Only IEventBus and Dist are supplied; any other parameter, such as a
                // ModContainer that NeoForge would pass, gets null.
                args[i] = param == IEventBus.class ? modBus : param == Dist.class ? dist : null;
            }
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + type.getName(), e);
        }
    }

    public void reload() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(event);
        MultiPackResourceManager resources = MultiPackResourceManager.withWorldPacks(
                server.getWorldPath(net.minecraft.world.level.storage.LevelResource.DATAPACK_DIR));
        for (PreparableReloadListener listener : event.getListeners()) {
            // Only ResourceManagerReloadListener instances run, at once and in order; any other
            // PreparableReloadListener a mod adds is skipped, where Minecraft prepares and applies
            // every listener off the main thread.
            if (listener instanceof ResourceManagerReloadListener simple) simple.onResourceManagerReload(resources);
        }
        // The vanilla loot tables that mods hook, loaded empty; each mod may add pools while it loads.
        lootTables.clear();
        for (String path : List.of("chests/ancient_city")) {
            var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                    ResourceLocation.withDefaultNamespace(path));
            LootTable table = LootTable.lootTable().build();
            LootEvent.MODIFY_LOOT_TABLE.invoker().modifyLootTable(key, pool -> table.addPool(pool.build()), true);
            lootTables.put(key.location(), table);
        }
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            // The client's respawn button, pressed at once.
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
                if (player.isDeadOrDying()) server.getPlayerList().respawn(player, false);
            }
            clientTick();
        }
    }

    /** In the client dist, one client tick after each server tick; what the mods draw around a player prints once per change. */
    private void clientTick() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        ServerLevel level = server.getLevel(client.level.dimension());
        client.level.setGameTime(level.getGameTime());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player.getUUID().equals(client.player.getUUID())) continue;
            Map<String, java.util.Set<String>> drawn = new java.util.TreeMap<>();
            int[] vertices = {0};
            // Each other player gets RenderPlayerEvent.Post once per tick, with a consumer that
            // only counts vertices and records colours per render type; Minecraft renders per
            // frame and only players in view.
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderPlayerEvent.Post(player, 0.0F,
                    new com.mojang.blaze3d.vertex.PoseStack(), type -> new com.mojang.blaze3d.vertex.VertexConsumer() {
                        private final java.util.Set<String> colours = drawn.computeIfAbsent(type.toString(), t -> new java.util.TreeSet<>());
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) { vertices[0]++; return this; }
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int red, int green, int blue, int alpha) {
                            colours.add(String.format("#%02x%02x%02x alpha %d", red, green, blue, alpha));
                            return this;
                        }
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) { return this; }
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) { return this; }
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) { return this; }
                        @Override public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
                    }, 0xF000F0));
            String text = drawn.isEmpty() ? "nothing" : vertices[0] + " vertices of " + drawn;
            if (!text.equals(drawnAround.getOrDefault(player.getUUID(), "nothing"))) {
                drawnAround.put(player.getUUID(), text);
                System.out.println("[client] drawn around " + player.getGameProfile().getName() + ": " + text);
            }
        }
    }

    public void stop() {
        if (!running) return;
        running = false;
        // The client at the controls leaves the world before its server stops.
        if (dist == Dist.CLIENT) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        server.stopServer();
    }

    /** One console line; see the README for the verbs. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        try {
            if (line.equals("stop")) stop();
            else if (words[0].equals("tick")) tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            else {
                // The server handles a console line or a player's packet as one task, and the tasks it queues right after.
                String text = line;
                server.runTask(() -> {
                    // Unlike Minecraft's server console, which takes commands without a leading
                    // slash, a line here runs as a command only when it starts with one; any other
                    // line names a player first.
                    if (text.startsWith("/")) server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), text);
                    else if (words[0].endsWith(":")) asPlayer(player(words[0].substring(0, words[0].length() - 1)), text.substring(words[0].length()).strip());
                    else verb(player(words[0]), words);
                });
            }
        } catch (RuntimeException e) {
            System.out.println("[console] " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    private void asPlayer(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            return;
        }
        Component message = Component.literal(text);
        ServerChatEvent event = new ServerChatEvent(player, text, message);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        // Sent as a system message built from the name and the event's message, not as Minecraft's
        // signed player chat with its chat type.
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage()), false);
    }

    private void verb(ServerPlayer player, String[] words) {
        switch (words.length > 1 ? words[1] : "") {
            case "attack" -> player.attack(entity(words[2]));
            case "interact" -> player.interactOn(entity(words[2]), InteractionHand.MAIN_HAND);
            case "break" -> player.gameMode.destroyBlock(new net.minecraft.core.BlockPos(
                    Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "place" -> place(player, new net.minecraft.core.BlockPos(
                    Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "use" -> use(player, words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "click" -> {
                if (player.containerMenu == player.inventoryMenu) throw new IllegalArgumentException("No menu is open for " + words[0]);
                player.containerMenu.clickMenuButton(player, Integer.parseInt(words[2]));
            }
            case "skill" -> skill(player, words);
            case "type" -> type(player, String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length)));
            case "craft" -> craft(player, ResourceLocation.parse(words[2]));
            case "select" -> player.getInventory().selected = Integer.parseInt(words[2]);
            case "sneak" -> player.setShiftKeyDown(!player.isShiftKeyDown());
            case "close" -> player.closeContainer();
            case "sprint" -> player.setSprinting(!player.isSprinting());
            // Drops the whole selected stack, as Minecraft's Ctrl+Q does, rather than one item.
            case "drop" -> player.drop(player.getInventory().removeItem(player.getInventory().selected, Integer.MAX_VALUE), false, true);
            default -> throw new IllegalArgumentException("Unknown verb: " + String.join(" ", words));
        }
    }

    /** Types the text into the screen the player's client shows (the local player's, with --client), then presses Enter. */
    private void type(ServerPlayer player, String text) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.getUUID().equals(player.getUUID()) || client.screen == null) {
            throw new IllegalArgumentException("No screen is open for " + player.getGameProfile().getName() + " at this client");
        }
        for (char c : text.toCharArray()) client.screen.charTyped(c, 0);
        client.screen.keyPressed(257, 0, 0);
    }

    private Entity entity(String target) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(target);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(Integer.parseInt(target));
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("No entity " + target);
    }

    /** As the crafting grid's output slot does. */
    private void craft(ServerPlayer player, ResourceLocation id) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + id);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        // No recipe is checked and no ingredients are used up: one of the item is created and the
        // crafted event fires, while Minecraft's result slot takes it from a matching grid.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, stack, player.getInventory()));
        player.getInventory().add(stack);
    }

    /** A held block, or flint and steel's fire, is placed on top unless a place handler cancels it. */
    private void place(ServerPlayer player, net.minecraft.core.BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, pos, net.minecraft.core.Direction.UP)).isCanceled()) return;
        ItemStack stack = player.getMainHandItem();
        // Uses each block's default state, where Minecraft's BlockItem asks the block for a state
        // that fits the placement.
        net.minecraft.world.level.block.state.BlockState placed = stack.getItem() instanceof net.minecraft.world.item.BlockItem block
                ? block.getBlock().defaultBlockState() : stack.is(net.minecraft.world.item.Items.FLINT_AND_STEEL)
                ? net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState() : null;
        if (placed == null) return;
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.core.BlockPos at = pos.above();
        net.minecraft.world.level.block.state.BlockState before = level.getBlockState(at);
        level.setBlockAndUpdate(at, placed);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(
                level, at, placed, level.getBlockState(pos), player)).isCanceled()) {
            level.setBlockAndUpdate(at, before);
        } else if (placed.getBlock() != net.minecraft.world.level.block.Blocks.FIRE) {
            stack.shrink(1);
        }
    }

    private void use(ServerPlayer player, int ticks) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty()) throw new IllegalArgumentException("Nothing in hand");
        stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        if (!player.isUsingItem()) return;
        for (int i = 0; i < ticks && player.isUsingItem(); i++) tick(1);
        if (player.isUsingItem()) player.releaseUsingItem();
    }

    private void skill(ServerPlayer player, String[] words) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(ResourceLocation.parse(words[2]))
                .orElseThrow(() -> new IllegalArgumentException(words[0] + " has not learned " + words[2]));
        String action = words[3];
        int last = words.length - 1;
        int mode = !action.equals("hold") && words.length > 4 ? Integer.parseInt(words[4])
                : action.equals("hold") && words.length > 5 ? Integer.parseInt(words[last]) : 0;
        switch (action) {
            case "press" -> storage.handleSkillPress(instance, mode);
            case "hold" -> {
                int ticks = Integer.parseInt(words[4]);
                // ManasCore counts held ticks from 0, the tick the key goes down.
                int held = 0;
                while (held < ticks && storage.handleSkillHeldTick(instance, held, mode)) {
                    held++;
                    tick(1);
                }
                heldTicks.put(player.getUUID(), held);
            }
            case "release" -> {
                Integer held = heldTicks.remove(player.getUUID());
                storage.handleSkillRelease(instance, held == null ? 0 : held, mode);
            }
            case "toggle" -> storage.handleSkillToggle(instance);
            default -> throw new IllegalArgumentException("press, hold <ticks>, release or toggle");
        }
    }

    private static int damage(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, ResourceLocation type) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Entity target = EntityArgument.getEntity(c, "target");
        float amount = FloatArgumentType.getFloat(c, "amount");
        boolean hurt = target.hurt(type == null ? target.damageSources().generic() : target.damageSources().source(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, type)), amount);
        // A blocked hit is reported as Blocked and returns 0, whereas Minecraft's /damage fails
        // with an invulnerability error.
        c.getSource().sendSuccess(() -> Component.literal((hurt ? "Applied " : "Blocked ") + amount + " damage to " + target.getName().getString()), true);
        return hurt ? 1 : 0;
    }

    private void registerVanillaCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Requires level 4; Minecraft's /op requires 3.
        dispatcher.register(Commands.literal("op").requires(s -> s.hasPermission(4))
                .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                    ServerPlayer target = EntityArgument.getPlayer(c, "player");
                    server.getPlayerList().op(target.getGameProfile());
                    c.getSource().sendSuccess(() -> Component.literal("Made " + target.getGameProfile().getName() + " a server operator"), true);
                    return 1;
                })));
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "player"), ResourceLocationArgument.getId(c, "item"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c.getSource(), EntityArgument.getPlayer(c, "player"), ResourceLocationArgument.getId(c, "item"), IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id()).executes(c -> {
                    ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                    // The returned id differs from Minecraft's /summon, which returns 1.
                    Entity entity = type == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? null : type.create(c.getSource().getLevel());
                    if (entity == null) throw new IllegalArgumentException("Unknown entity " + id);
                    var pos = c.getSource().getPosition();
                    entity.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
                    c.getSource().getLevel().addFreshEntity(entity);
                    c.getSource().sendSuccess(() -> Component.literal("Summoned new " + id + " with id " + entity.getId()), true);
                    return entity.getId();
                })));
        dispatcher.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(c -> {
                    var targets = EntityArgument.getEntities(c, "targets");
                    for (Entity target : targets) target.kill();
                    c.getSource().sendSuccess(() -> Component.literal("Killed " + targets.size() + " entities"), true);
                    return targets.size();
                })));
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F)).executes(c -> damage(c, null))
                                .then(Commands.argument("damageType", ResourceLocationArgument.id())
                                        .executes(c -> damage(c, ResourceLocationArgument.getId(c, "damageType")))))));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .then(Commands.argument("z", IntegerArgumentType.integer()).executes(c -> {
                                            Entity target = EntityArgument.getEntity(c, "target");
                                            target.teleportTo(IntegerArgumentType.getInteger(c, "x") + 0.5, IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z") + 0.5);
                                            c.getSource().sendSuccess(() -> Component.literal("Teleported " + target.getName().getString()), true);
                                            return 1;
                                        }))))));
        dispatcher.register(Commands.literal("loot").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("loot").then(Commands.argument("table", ResourceLocationArgument.id()).executes(c -> {
                            ServerPlayer player = EntityArgument.getPlayer(c, "player");
                            LootTable table = lootTables.getOrDefault(ResourceLocationArgument.getId(c, "table"), LootTable.EMPTY);
                            List<ItemStack> items = table.getRandomItems(player.getRandom());
                            for (ItemStack stack : items) if (!player.getInventory().add(stack)) player.drop(stack, false);
                            c.getSource().sendSuccess(() -> Component.literal("Dropped " + items.size() + " items"), true);
                            return items.size();
                        }))))));
        dispatcher.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            reload();
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            return 1;
        }));
        dispatcher.register(Commands.literal("enchant").requires(s -> s.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player()).then(Commands.argument("enchantment", ResourceLocationArgument.id())
                        .executes(c -> enchant(c, 1))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 255))
                                .executes(c -> enchant(c, IntegerArgumentType.getInteger(c, "level")))))));
        var gamerule = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        GameRules.visitGameRuleTypes(new GameRules.GameRuleTypeVisitor() {
            @Override
            public <T extends GameRules.Value<T>> void visit(GameRules.Key<T> key, GameRules.Type<T> type) {
                var rule = Commands.literal(key.getId()).executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + server.getGameRules().getRule(key)), false);
                    return 1;
                });
                T value = server.getGameRules().getRule(key);
                // Every non-boolean rule takes a single word, which deserialize then reads;
                // Minecraft gives integer rules an integer argument.
                var argument = value instanceof GameRules.BooleanValue ? Commands.argument("value", BoolArgumentType.bool())
                        : Commands.argument("value", StringArgumentType.word());
                gamerule.then(rule.then(argument.executes(c -> {
                    server.getGameRules().getRule(key).deserialize(String.valueOf(c.getArgument("value", Object.class)));
                    c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + server.getGameRules().getRule(key)), true);
                    return 1;
                })));
            }
        });
        dispatcher.register(gamerule);
    }

    private static int enchant(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, int level) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(c, "player");
        ResourceLocation id = ResourceLocationArgument.getId(c, "enchantment");
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) throw new IllegalArgumentException(player.getGameProfile().getName() + " is not holding an item");
        // No check that the enchantment suits the item or that the level is within its maximum;
        // Minecraft's /enchant rejects both.
        stack.enchant(id, level);
        c.getSource().sendSuccess(() -> Component.literal("Applied enchantment " + id + " " + level + " to " + player.getGameProfile().getName() + "'s item"), true);
        return 1;
    }

    private int give(CommandSourceStack source, ServerPlayer player, ResourceLocation id, int count) {
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item '" + id + "'");
        Item item = BuiltInRegistries.ITEM.get(id);
        // One stack of count items, even past the item's stack size; Minecraft's /give splits the
        // count into stacks of at most that size.
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().getName()), true);
        return count;
    }
}
