// Stand-in for Minecraft's MinecraftServer: the levels, players, rules and difficulty, the 20-per-second tick loop with
// NeoForge's server and player tick events, and the commands.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TickRateManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final Map<String, Integer> permissions = new HashMap<>();
    private final Commands commands;
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final boolean dedicated;
    private final long seed;
    private final Path serverDirectory;
    private int tickCount;
    private volatile boolean running = true;
    /** What the server said on its console. */
    public final List<String> console = new ArrayList<>();

    public MinecraftServer(boolean dedicated, long seed, Path serverDirectory) {
        this.dedicated = dedicated;
        this.seed = seed;
        this.serverDirectory = serverDirectory;
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        // The forced flag and the difficulty lock are ignored, and players are not told, unlike
        // Minecraft, which skips a locked difficulty unless forced and sends the change to
        // players.
        worldData.setDifficulty(difficulty);
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public int getSpawnProtectionRadius() {
        // Fixed at 16, where a dedicated Minecraft server reads spawn-protection from
        // server.properties.
        return dedicated ? 16 : 0;
    }

    public long getWorldSeed() {
        return seed;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public int getTickCount() {
        return tickCount;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.GLOBAL;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean isRunning() {
        return running;
    }

    /** Permission level by player name: 4 for the single player's owner and ops, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Looked up by name alone, and 0 for anyone setPermissionLevel was not given, where
        // Minecraft checks the ops list and the single-player owner.
        return permissions.getOrDefault(profile.getName(), 0);
    }

    public void setPermissionLevel(String name, int level) {
        permissions.put(name, level);
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        // Placed at the bottom centre of the spawn block, where Minecraft uses its lower corner,
        // and a missing overworld throws here instead of falling back to the origin.
        return new CommandSourceStack(this, level, null, net.minecraft.world.phys.Vec3.atBottomCenterOf(spawn), 4, "Server",
                Component.literal("Server"));
    }

    public void sendSystemMessage(Component message) {
        String line = message.getString();
        console.add(line);
        System.out.println("[Server] " + line);
    }

    /** A block changed on the server: the client's view of the same level sees it through the shared storage. */
    public void blockChanged(ServerLevel level, BlockPos pos, BlockState old, BlockState now) {
    }

    /**
     * Starts the world: levels from the data, what was saved of them read back, their LevelEvent.Load, the commands
     * (RegisterCommandsEvent), the starting and started events, and the tags.
     */
    public void startServer() {
        ServerWorlds.registerData();
        net.minecraft.world.level.levelgen.structure.StructureLoader.load();
        advancements.load();
        ServerWorlds.createLevels(this);
        readWorld();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerAboutToStartEvent(this));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(commands.getDispatcher(), commands.selection()));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(RegistryAccess.GLOBAL, true));
        overworld().getChunkSource().tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStartedEvent(this));
    }

    /** Stops the world: the stopping event, players out (and saved), levels unloaded and saved, the stopped event. */
    public void stopServer() {
        running = false;
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            playerList.remove(p);
        }
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
            level.save();
        }
        saveLevelData();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent(this));
    }

    /** Saves the players, each level's chunks and data, and level.dat, as /save-all does. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        saveLevelData();
    }

    /** The world's level.dat: the game time and time of day. */
    private Path levelDat() {
        return serverDirectory.resolve("world").resolve("level.dat");
    }

    /** Reads back what was saved of the world: the times from level.dat, then each level's chunks. */
    private void readWorld() {
        try {
            CompoundTag data = Files.exists(levelDat()) ? NbtIo.readCompressed(levelDat()).getCompound("Data") : new CompoundTag();
            for (ServerLevel level : levels.values()) {
                level.setGameTime(data.getLong("Time"));
                level.setDayTime(data.getLong("DayTime"));
                level.getChunkSource().read();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveLevelData() {
        CompoundTag data = new CompoundTag();
        // Only the two times go into level.dat, so difficulty, game rules and seed are not kept
        // across restarts, unlike Minecraft's level.dat.
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            NbtIo.writeCompressed(root, levelDat());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a command line as the console. */
    public int runCommand(String line) {
        return commands.performPrefixedCommand(createCommandSourceStack(), line);
    }

    private long averageTickTimeNanos;

    /** How long the recent ticks took, on average (each tick weighs a fifth). */
    public long getAverageTickTimeNanos() {
        return averageTickTimeNanos;
    }

    /** One server tick: ServerTickEvent.Pre, each level, each player, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTime) {
        long started = System.nanoTime();
        tickServerOnce(hasTime);
        averageTickTimeNanos = (averageTickTimeNanos * 4 + System.nanoTime() - started) / 5;
    }

    private void tickServerOnce(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        // There is no autosave here, unlike Minecraft's periodic one, so nothing is written
        // between calls to saveEverything and stopServer.
        tickCount++;
        if (tickRateManager.runsNormally()) {
            for (ServerLevel level : List.copyOf(levels.values())) {
                level.tick(hasTime);
            }
            for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    /** The difficulty and other facts the world is saved with. */
    public static class WorldData {
        private Difficulty difficulty = Difficulty.NORMAL;

        public Difficulty getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(Difficulty difficulty) {
            this.difficulty = difficulty;
        }
    }
}
