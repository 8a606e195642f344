// Stand-in for Minecraft's ServerLevel: a level on the server — loaded chunks, scheduled block ticks, block-entity and
// entity ticking, saved data and chunks written to its folder, particles sent to players (counted), and the tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final net.minecraft.world.ticks.LevelTicks<Block> blockTicks =
            new net.minecraft.world.ticks.LevelTicks<>(c -> hasChunk(net.minecraft.world.level.ChunkPos.getX(c), net.minecraft.world.level.ChunkPos.getZ(c)));
    private final net.minecraft.world.ticks.LevelTicks<Fluid> fluidTicks =
            new net.minecraft.world.ticks.LevelTicks<>(c -> hasChunk(net.minecraft.world.level.ChunkPos.getX(c), net.minecraft.world.level.ChunkPos.getZ(c)));
    private long tickOrder;
    private BlockPos spawn;
    /** Particles sent to players, counted for whoever looks. */
    public int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, IntFunction<BlockState> ground) {
        this(server, dimension, type, ground, net.minecraft.world.level.biome.Biomes.PLAINS);
    }

    /** A level over flat ground whose one biome is the given one (plains for the overworld, a flat dimension's own). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, IntFunction<BlockState> ground,
            ResourceKey<net.minecraft.world.level.biome.Biome> biome) {
        super(dimension, type, ground, false);
        this.server = server;
        java.nio.file.Path folder = DimensionType.getStorageFolder(dimension, server.getServerDirectory().resolve("world"));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.chunkSource = new ServerChunkCache(this, new net.minecraft.world.level.levelgen.FlatLevelSource(ground,
                new net.minecraft.world.level.biome.FixedBiomeSource(net.minecraft.core.registries.BuiltInRegistries
                        .registry(net.minecraft.core.registries.Registries.BIOME).holder(biome.location())),
                type.minY(), type.height()), folder.resolve("region"));
    }

    /** Writes the level's chunks and its saved data. */
    public void save() {
        chunkSource.save();
        dataStorage.save();
    }

    /** Entities read from a saved chunk: each joins unless its EntityJoinLevelEvent (loaded from disk) is cancelled. */
    public void addLegacyChunkEntities(java.util.stream.Stream<Entity> read) {
        read.forEach(e -> {
            e.setLevel(this);
            if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this, true)).isCanceled()) {
                entities.add(e);
            }
        });
    }

    /** The game time a saved world goes on from. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return chunkSource.getGenerator().structureManager(this);
    }

    /** A chunk brought at least to a status: a loaded one as it is; FULL loads it; STRUCTURE_STARTS only finds its starts. */
    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z,
            net.minecraft.world.level.chunk.status.ChunkStatus status) {
        net.minecraft.world.level.chunk.LevelChunk have = chunkSource.getChunkNow(x, z);
        if (have != null || status.isOrAfter(net.minecraft.world.level.chunk.status.ChunkStatus.FULL)) {
            return have != null ? have : getChunk(x, z);
        }
        structureManager().createStructures(new net.minecraft.world.level.ChunkPos(x, z));
        return new net.minecraft.world.level.chunk.LevelChunk(this, new net.minecraft.world.level.ChunkPos(x, z));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunkSource.hasChunk(x, z);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, true);
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public long getSeed() {
        return server.getWorldSeed();
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getWorldData().getDifficulty();
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime());
    }

    @Override
    public BlockPos getSharedSpawnPos() {
        if (spawn == null) {
            spawn = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return spawn;
    }

    public TickRateManager tickRateManager() {
        return server.tickRateManager();
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    // ---- scheduled ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduleTick(pos, block, delay, net.minecraft.world.ticks.TickPriority.NORMAL);
    }

    public void scheduleTick(BlockPos pos, Block block, int delay, net.minecraft.world.ticks.TickPriority priority) {
        blockTicks.schedule(new net.minecraft.world.ticks.ScheduledTick<>(block, pos.immutable(), getGameTime() + delay, priority, tickOrder++));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduleTick(pos, fluid, delay, net.minecraft.world.ticks.TickPriority.NORMAL);
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay, net.minecraft.world.ticks.TickPriority priority) {
        fluidTicks.schedule(new net.minecraft.world.ticks.ScheduledTick<>(fluid, pos.immutable(), getGameTime() + delay, priority, tickOrder++));
    }

    public net.minecraft.world.ticks.LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public net.minecraft.world.ticks.LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    // ---- particles ----

    /** Particles for every player near enough (counted once for whoever looks); answers how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        particlesSent += Math.max(1, count);
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (sendParticlesTo(p, particle, false, x, y, z, count, dx, dy, dz, speed)) {
                sent++;
            }
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        particlesSent += Math.max(1, count);
        return sendParticlesTo(player, particle, force, x, y, z, count, dx, dy, dz, speed);
    }

    /** The player's client is sent the particles when within 32 blocks (512 when forced). */
    private boolean sendParticlesTo(ServerPlayer player, ParticleOptions particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this || player.distanceToSqr(x, y, z) > (force ? 512 * 512 : 32 * 32)) {
            return false;
        }
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket(particle, force, x, y, z,
                (float) dx, (float) dy, (float) dz, (float) speed, count));
        return true;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** Records the event, and sends it to each player within 64 blocks but the one who caused it (whose client showed it). */
    @Override
    public void levelEvent(net.minecraft.world.entity.player.Player except, int type, BlockPos pos, int data) {
        super.levelEvent(except, type, pos, data);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64 * 64) {
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelEventPacket(type, pos.immutable(), data, false));
            }
        }
    }

    /** Records the sound, and sends it to each player within its range but the one who made it (whose client played it). */
    @Override
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        double range = sound.getRange(volume);
        for (ServerPlayer p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) < range * range) {
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
            }
        }
    }

    /** The entity's status byte goes to the clients that see it (and to its own, for a player). */
    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        chunkSource.broadcastAndSend(entity, new net.minecraft.network.protocol.game.ClientboundEntityEventPacket(entity, event));
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        server.blockChanged(this, pos, old, now);
    }

    // ---- ticking ----

    /** One tick: time, chunks, scheduled block ticks, block entities and entities, between the level tick events. */
    public void tick(BooleanSupplier hasTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTime, this));
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        chunkSource.tick();
        blockTicks.tick(gameTime, 65536, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) {
                state.tick(this, pos, random);
            }
        });
        // The stand-in's fluids do not flow: a due fluid tick is spent.
        fluidTicks.tick(gameTime, 65536, (pos, fluid) -> {
        });
        tickBlockEntities();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || e.level() != this) {
                continue;
            }
            if (e instanceof ServerPlayer) {
                continue; // players tick from the server, with their own events
            }
            if (isLoaded(e.blockPosition())) {
                e.tick();
            }
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTime, this));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities())) {
            if (be.isRemoved() || !isLoaded(be.getBlockPos())) {
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
                if (ticker != null) {
                    ticker.tick(this, be.getBlockPos(), state, be);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension.location() + "]";
    }
}
