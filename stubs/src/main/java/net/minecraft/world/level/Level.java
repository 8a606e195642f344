// Stand-in for Minecraft's Level: blocks in a map over a flat generated ground, block entities, entities in a list,
// neighbour updates, game events and sounds (recorded), and light worked out from the sky and light-giving blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    private final IntFunction<BlockState> ground;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Object> lights = new Long2ObjectOpenHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    /** What the level did that only shows on screen or in the ear: the stand-in keeps it for whoever looks. */
    public final List<String> sounds = new ArrayList<>();
    public final Map<Integer, BlockPos> breakProgress = new HashMap<>();
    public int particlesAdded;

    protected Level(ResourceKey<Level> dimension, DimensionType type, IntFunction<BlockState> ground, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.ground = ground;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public boolean isDay() {
        // Judged by day time below 12300 of each 24000 here; Minecraft asks for a dimension
        // without fixed time and a sky darkened less than 4.
        return dimensionType.hasSkyLight() && Math.floorMod(dayTime, 24000L) < 12300;
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public abstract net.minecraft.world.level.GameRules getGameRules();

    /** Where new players appear. */
    public abstract BlockPos getSharedSpawnPos();

    public abstract net.minecraft.world.Difficulty getDifficulty();

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public RegistryAccess registryAccess() {
        return RegistryAccess.GLOBAL;
    }

    public DamageSources damageSources() {
        // A new DamageSources on each call here; Minecraft's level keeps one.
        return new DamageSources(registryAccess());
    }

    public Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        // Always plains here, wherever the position; Minecraft reads the biome stored for that
        // place.
        return net.minecraft.world.level.biome.Biomes.PLAINS_HOLDER;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState set = blocks.get(pos.asLong());
        return set != null ? set : ground.apply(pos.getY());
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Places a state: the old block's onRemove, the block entity, the new block's onPlace, then updates by the flags. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        blocks.put(pos.asLong(), state);
        if (state.getLightEmission() > 0) {
            lights.put(pos.asLong(), Boolean.TRUE);
        } else {
            lights.remove(pos.asLong());
        }
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, moving);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(pos.asLong());
            if (be == null || !be.getType().isValid(state)) {
                BlockEntity made = eb.newBlockEntity(pos, state);
                if (made != null) {
                    setBlockEntity(made);
                }
            } else {
                be.setBlockState(state);
            }
        } else if (blockEntities.containsKey(pos.asLong())) {
            removeBlockEntity(pos);
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, moving);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !isClientSide) {
            updateNeighborsAt(pos, state.getBlock());
        }
        // No neighbour shape updates run here and recursionLeft is never read; Minecraft, unless
        // UPDATE_KNOWN_SHAPE is set, has the neighbours update their shapes, with recursionLeft as
        // the depth limit.
        return true;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    /** Where (packed) blocks were set over the generated ground: what the level's saved chunks keep. */
    public it.unimi.dsi.fastutil.longs.LongSet setBlockPositions() {
        return blocks.keySet();
    }

    /** Puts a block read from a saved chunk as it stood: no block entity made, no block or neighbour told. */
    public void loadBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.asLong(), state);
        if (state.getLightEmission() > 0) {
            lights.put(pos.asLong(), Boolean.TRUE);
        }
    }

    /** Asks for a block tick later; only a server level keeps the schedule. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
    }

    /** Tells the six neighbours of a change, unless NeighborNotifyEvent is cancelled. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        var event = new net.neoforged.neoforge.event.level.BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos),
                java.util.EnumSet.allOf(Direction.class), false);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        for (Direction d : event.getNotifiedSides()) {
            // Tells them at once in Direction's order, so a neighbour's own updates run nested
            // inside this loop; Minecraft queues them in its neighbour updater, in the order west,
            // east, down, up, north, south.
            neighborChanged(pos.relative(d), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block from, BlockPos fromPos) {
        if (!isClientSide) {
            getBlockState(pos).handleNeighborChanged(this, pos, from, fromPos, false);
        }
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Tells each block beside it here; Minecraft tells only comparators, including one behind
        // a solid block two steps away.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            neighborChanged(pos.relative(d), block, pos);
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // Logged for fire too; Minecraft skips this event when the block is fire.
        levelEvent(2001, pos, Block.getId(state));
        if (drop) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean removed = setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        if (removed) {
            gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(breaker, state));
        }
        return removed;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) {
                return true;
            }
        }
        return false;
    }

    public int getSignal(BlockPos pos, Direction from) {
        // Only the block's own signal; Minecraft also counts, for a conducting block, the
        // strongest direct signal fed into it, so power through a solid block is missed here.
        return getBlockState(pos).getSignal(this, pos, from);
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        if (progress < 0 || progress >= 10) {
            breakProgress.remove(breakerId);
        } else {
            breakProgress.put(breakerId, pos.immutable());
        }
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
        sounds.add("event " + type + " at " + pos.toShortString());
    }

    // ---- block entities ----

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity be) {
        // Stored whatever block stands there; Minecraft refuses one outside the build height or
        // where the block has no block entity.
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(be.getBlockPos().asLong(), be);
        if (old != null && old != be) {
            old.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) {
            be.setRemoved();
        }
    }

    public java.util.Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    /** A block entity's data changed: the level will save it (the stand-in writes every block entity at stop). */
    public void blockEntityChanged(BlockPos pos) {
    }

    // ---- chunks ----

    @Override
    public boolean hasChunk(int x, int z) {
        // Always true here; Minecraft answers by whether that chunk is loaded.
        return true;
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return dimensionType.hasSkyLight() && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** The y above the highest block of the column that the heightmap kind counts. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque(getBlockState(p.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    // ---- light ----

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Sky light is 15 or 0 here, by canSeeSky; Minecraft spreads sky light sideways, so a
            // spot under an overhang beside open sky gets a level between.
            return canSeeSky(pos) ? 15 : 0;
        }
        int best = 0;
        for (var e : lights.long2ObjectEntrySet()) {
            BlockPos at = BlockPos.of(e.getLongKey());
            int emit = getBlockState(at).getLightEmission();
            // Block light is the strongest emission minus Manhattan distance, walls ignored: a
            // block giving 14 lights a spot three steps away to 11, even through stone;
            // Minecraft's light goes around opaque blocks and is stopped by them.
            best = Math.max(best, emit - at.distManhattan(pos));
        }
        return Math.max(0, best);
    }

    @Override
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    private net.minecraft.world.level.lighting.LevelLightEngine lightEngine;

    @Override
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        if (lightEngine == null) {
            lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine(this);
        }
        return lightEngine;
    }

    /** How lit a face looks by the way it faces: full on top, darker at the sides and below. */
    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) {
            return 1.0F;
        }
        // The values of a dimension without constant ambient light; Minecraft's client gives that
        // other kind 0.9 for top, bottom and unshaded faces.
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // One biome sample at the block; Minecraft's client blends the tints of the biomes around
        // it by the blend radius setting.
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    // ---- entities ----

    /** Adds an entity unless EntityJoinLevelEvent is cancelled. */
    public boolean addFreshEntity(Entity entity) {
        // A removed entity is revived and added here, and one already present still gives true;
        // Minecraft's server refuses a removed entity and one whose UUID is already in the level,
        // returning false.
        if (entity.isRemoved()) {
            entity.unsetRemoved();
        }
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** Called by an entity that has been removed. */
    public void onEntityRemoved(Entity entity) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Takes an entity out without a removal reason, for a move between levels. */
    public void removeEntityQuietly(Entity entity) {
        onEntityRemoved(entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e != except && e.getBoundingBox().intersects(box) && test.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public abstract List<? extends Player> players();

    public Player getNearestPlayer(double x, double y, double z, double max, Predicate<Entity> test) {
        Player best = null;
        double bestD = max < 0 ? Double.MAX_VALUE : max * max;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (d < bestD && (test == null || test.test(p))) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double max, boolean creativeToo) {
        return getNearestPlayer(x, y, z, max, creativeToo ? null : p -> !p.isSpectator() && !((Player) p).isCreative());
    }

    public Player getPlayerByUUID(java.util.UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The boxes of the blocks an entity would bump into within a box. */
    public List<AABB> getBlockCollisions(Entity entity, AABB box) {
        List<AABB> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY) - 1, (int) Math.floor(box.minZ),
                (int) Math.floor(box.maxX), (int) Math.floor(box.maxY), (int) Math.floor(box.maxZ))) {
            VoxelShape s = getBlockState(p).getCollisionShape(this, p, ctx);
            for (AABB b : s.toAabbs()) {
                AABB at = b.move(p.getX(), p.getY(), p.getZ());
                if (at.intersects(box)) {
                    out.add(at);
                }
            }
        }
        return out;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks count here; Minecraft also counts solid entities such as boats and shulkers,
        // and the world border.
        return getBlockCollisions(entity, box).isEmpty();
    }

    /** Whether any fluid is in the blocks a box reaches into. */
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed((int) Math.floor(box.minX), (int) Math.floor(box.minY), (int) Math.floor(box.minZ),
                (int) Math.ceil(box.maxX) - 1, (int) Math.ceil(box.maxY) - 1, (int) Math.ceil(box.maxZ) - 1)) {
            if (!getFluidState(p).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Steps along a ray cell by cell and returns the first block shape it meets. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Samples the ray eight times per block length instead of visiting every cell it crosses
        // as Minecraft does, so a cell the ray only cuts at a corner can be passed over.
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(d.scale(i / (double) steps));
            BlockPos p = BlockPos.containing(at);
            if (p.equals(last)) {
                continue;
            }
            last = p;
            BlockState state = getBlockState(p);
            VoxelShape shape = ctx.getBlockShape(state, this, p);
            for (AABB b : shape.toAabbs()) {
                var hit = b.move(p.getX(), p.getY(), p.getZ()).clip(from, to);
                if (hit.isPresent()) {
                    Vec3 h = hit.get();
                    return new BlockHitResult(h, faceOf(h, p), p, false);
                }
            }
            // Any fluid stops the ray at the sample point, facing back along it, whatever
            // ClipContext.Fluid kind was asked; Minecraft clips against the fluid's shape and
            // honours SOURCE_ONLY and WATER.
            if (ctx.fluidCounts() && !getFluidState(p).isEmpty()) {
                return new BlockHitResult(at, Direction.getNearest(-d.x, -d.y, -d.z), p, false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to));
    }

    private static Direction faceOf(Vec3 hit, BlockPos p) {
        double lx = hit.x - p.getX(), ly = hit.y - p.getY(), lz = hit.z - p.getZ();
        // Picks the side of the whole block cell nearest the hit, ties keeping the earlier entry;
        // Minecraft takes the side of the hit box the ray entered, which differs on shapes smaller
        // than a block.
        double[] dist = {ly, 1 - ly, lz, 1 - lz, lx, 1 - lx};
        int best = 0;
        for (int i = 1; i < 6; i++) {
            if (dist[i] < dist[best]) {
                best = i;
            }
        }
        return Direction.from3DDataValue(best);
    }

    // ---- events, sound, particles ----

    /** A game event, handed to NeoForge's VanillaGameEvent as the host does for every one. */
    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 pos) {
        gameEvent(event, pos, GameEvent.Context.of(source));
    }

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        // Only the NeoForge event is posted, client levels included; Minecraft's server also
        // passes the event to listeners within its range, such as sculk sensors, and its client
        // level ignores game events.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.VanillaGameEvent(this, event, pos, context));
    }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
        gameEvent(event, Vec3.atCenterOf(pos), context);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        sounds.add(sound.getLocation() + " at " + Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z));
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean delayed) {
        // Recorded on server levels too; Minecraft's server level ignores a local sound.
        playSound(null, x, y, z, sound, source, volume, pitch);
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, delayed);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Counted on server levels too, where Minecraft's addParticle shows nothing.
        particlesAdded++;
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /**
     * Does nothing here; Minecraft's server level sends the event byte to players tracking the
     * entity, whose client runs the entity's handleEntityEvent.
     */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    @Override
    public void close() {
    }
}
