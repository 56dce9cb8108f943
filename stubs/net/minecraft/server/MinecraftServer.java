// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, game rules, commands and a
// task queue, advanced one tick at a time by tickServer(); the console is a command source printing "[console] text".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Path runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /**
     * The stub's lookup provider is empty and resolves nothing. Minecraft's registryAccess() gives
     * the server's full frozen registries, so code that looks up registry entries through it has
     * nothing to find here.
     */
    private final HolderLookup.Provider registries = new HolderLookup.Provider() {
    };
    private int tickCount;
    private int runningTasks;
    private boolean running = true;

    public MinecraftServer(Path runDir) {
        Bootstrap.bootStrap();
        this.runDir = runDir;
        // The world folder exists from the start, as a game's save folder does.
        try {
            java.nio.file.Files.createDirectories(runDir.resolve("world"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        this.playerList = new PlayerList(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        // Other dimensions come from the data packs' dimension/*.json files, as in the game.
        MultiPackResourceManager.ofClasspath().listResources("dimension", f -> f.getPath().endsWith(".json")).keySet().forEach(file -> {
            String path = file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length());
            createLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path)));
        });
        // level.dat keeps the world's time and game rules over a restart.
        try {
            CompoundTag data = NbtIo.read(runDir.resolve("world/level.dat"));
            if (data != null) {
                gameRules.loadFromTag(data.getCompound("GameRules"));
                for (ServerLevel level : levels.values()) {
                    level.setGameTime(data.getLong("Time"));
                    level.setDayTime(data.getLong("DayTime"));
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public Path getServerDirectory() { return runDir; }
    public Path getWorldPath(LevelResource resource) { return runDir.resolve("world").resolve(resource.getId()).normalize(); }
    public Path getFile(String name) { return runDir.resolve(name); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public ServerLevel createLevel(ResourceKey<Level> key) { return levels.computeIfAbsent(key, k -> new ServerLevel(this, k)); }

    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public GameRules getGameRules() { return gameRules; }
    public Commands getCommands() { return commands; }
    public HolderLookup.Provider registryAccess() { return registries; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile.getId()); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /** As on the server thread: while a task runs, a new one is queued to run right after it; else it runs at once. */
    public void execute(Runnable task) {
        if (runningTasks == 0) {
            task.run();
            return;
        }
        synchronized (tasks) { tasks.add(task); }
    }
    /**
     * In this stub, tell() runs the task at once when no task is running. In Minecraft, tell()
     * always adds the task to the pending queue and never runs it inline.
     */
    public void tell(Runnable task) { execute(task); }

    public ServerPlayer addPlayer(String name) {
        ServerPlayer[] player = new ServerPlayer[1];
        runTask(() -> player[0] = playerList.placeNewPlayer(name));
        return player[0];
    }

    /** One server tick: ServerTickEvent.Pre, every level's entities, queued tasks, ServerTickEvent.Post. */
    public void tickServer() { tickServer(() -> true); }
    public void tickServer(BooleanSupplier hasTimeLeft) {
        // A tick that a line runs (holding a key or an item) is not part of that line's task.
        int outer = runningTasks;
        runningTasks = 0;
        try {
            tickCount++;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
            for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
            // Here, queued tasks are drained inside the tick, after the levels tick and before
            // ServerTickEvent.Post. The real server runs its pending tasks while it waits between
            // ticks, not as a step of tickServer.
            runQueuedTasks();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        } finally {
            runningTasks = outer;
        }
    }

    public void runTask(Runnable task) {
        runningTasks++;
        try {
            task.run();
        } finally {
            if (--runningTasks == 0) runQueuedTasks();
        }
    }

    public void runQueuedTasks() {
        runningTasks++;
        try {
            while (true) {
                Runnable task;
                synchronized (tasks) { task = tasks.poll(); }
                if (task == null) return;
                task.run();
            }
        } finally {
            runningTasks--;
        }
    }

    /** Stops the server: ServerStoppingEvent, players leave, ServerStoppedEvent. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        playerList.removeAll();
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        data.put("GameRules", gameRules.createTag());
        try {
            NbtIo.write(data, runDir.resolve("world/level.dat"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    @Override public void sendSystemMessage(Component message) { System.out.println("[console] " + message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
}
