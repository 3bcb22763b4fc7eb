// Stand-in for Minecraft's MinecraftServer (the real game can't be had here): only what TrainerQuests and the console call.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The server: its thread's task queue, the player list, commands and the world folder (workDir/world). */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();

    /** Where everything a user sees goes; swap it to capture. */
    public Consumer<String> output = System.out::println;

    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RegistryAccess.Frozen registryAccess = new RegistryAccess.Frozen() {
        @Override public String toString() { return "server registries"; }
    };
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final Commands commands;
    private String motd = "A Minecraft Server";

    public MinecraftServer(Path workDir) {
        this.worldDir = workDir.resolve("world");
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.overworld = new ServerLevel(this);
        this.playerList = new PlayerList(this);
        this.profileCache = new GameProfileCache(workDir.resolve("usercache.json"));
        this.commands = new Commands();
    }

    public void print(String line) { output.accept(line); }

    /** Queues a task for the server thread; runQueuedTasks runs it. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs queued tasks until none are left (tasks may queue more). */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public PlayerList getPlayerList() { return playerList; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public Commands getCommands() { return commands; }

    /** The console as a command source (permission level 4). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, "Server", 4); }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return overworld; }


    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public String getMotd() { return motd; }

}
