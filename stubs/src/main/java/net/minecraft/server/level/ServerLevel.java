// Stand-in for Minecraft's ServerLevel: a level on the server — loaded chunks, scheduled block ticks, block-entity and
// entity ticking, saved data, particles sent to players (counted), and the tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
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
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PriorityQueue<Scheduled> blockTicks = new PriorityQueue<>();
    private final LevelTicks<Block> blockTickView = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private long tickOrder;
    private BlockPos spawn;
    /** Particles sent to players, counted for whoever looks. */
    public int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, IntFunction<BlockState> ground) {
        super(dimension, type, ground, false);
        this.server = server;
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

    public BlockPos getSharedSpawnPos() {
        if (spawn == null) {
            spawn = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return spawn;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.spawn = pos.immutable();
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

    public List<? extends Entity> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, ? extends Entity> type,
            java.util.function.Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.tryCast(e) != null && test.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    // ---- scheduled ticks ----

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.add(new Scheduled(pos.immutable(), block, getGameTime() + delay, tickOrder++));
        blockTickView.scheduled.add(pos.immutable());
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.scheduled.add(pos.immutable());
    }

    public LevelTicks<Block> getBlockTicks() {
        return blockTickView;
    }

    public LevelTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    private record Scheduled(BlockPos pos, Block block, long at, long order) implements Comparable<Scheduled> {
        @Override
        public int compareTo(Scheduled o) {
            return at != o.at ? Long.compare(at, o.at) : Long.compare(order, o.order);
        }
    }

    // ---- particles ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        particlesSent += Math.max(1, count);
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) {
        particlesSent += Math.max(1, count);
        return true;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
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
        while (!blockTicks.isEmpty() && blockTicks.peek().at() <= gameTime) {
            Scheduled s = blockTicks.poll();
            blockTickView.scheduled.remove(s.pos());
            BlockState state = getBlockState(s.pos());
            if (state.is(s.block()) && isLoaded(s.pos())) {
                state.tick(this, s.pos(), random);
            }
        }
        fluidTicks.scheduled.clear();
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

    /** The scheduled ticks of one kind, as far as the mod asks about them. */
    public static class LevelTicks<T> {
        final java.util.Set<BlockPos> scheduled = new java.util.HashSet<>();

        public boolean hasScheduledTick(BlockPos pos, T type) {
            return scheduled.contains(pos);
        }

        public void clearArea(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
            scheduled.removeIf(box::isInside);
        }
    }
}
