// Stand-in for Minecraft's StructureManager: one server level's structure starts (by start chunk) and references (by
// every chunk a start's box reaches), kept for the level's life; it finds the starts around a chunk before the chunk
// generates, then has the starts it references place their pieces in it, through a WorldGenLevel view of the level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class StructureManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * How many chunks from its start chunk a structure reaches: a chunk finds the starts of every chunk this near before
     * it generates, and a start references only chunks this near.
     */
    public static final int REACH = 8;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final LevelHeightAccessor height;
    private final LongSet startsFound = new LongOpenHashSet();
    private final LongSet placed = new LongOpenHashSet();
    private final Long2ObjectMap<Map<Structure, StructureStart>> starts = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<Map<Structure, LongSet>> references = new Long2ObjectOpenHashMap<>();
    private final Set<StructureStart> known = Collections.newSetFromMap(new IdentityHashMap<>());

    public StructureManager(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(level.getSeed());
        this.height = new LevelHeightAccessor() {
            @Override
            public int getHeight() {
                return level.getHeight();
            }

            @Override
            public int getMinBuildHeight() {
                return level.getMinBuildHeight();
            }
        };
    }

    public ServerLevel level() {
        return level;
    }

    /** The valid starts that reach this chunk, of the structures the test lets through. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> test) {
        Map<Structure, LongSet> refs = references.get(pos.toLong());
        if (refs == null) {
            return List.of();
        }
        List<StructureStart> out = new ArrayList<>();
        for (Map.Entry<Structure, LongSet> e : refs.entrySet()) {
            if (!test.test(e.getKey())) {
                continue;
            }
            for (long from : e.getValue()) {
                StructureStart start = getStartForStructure(new ChunkPos(from), e.getKey());
                if (start != null && start.isValid()) {
                    out.add(start);
                }
            }
        }
        return out;
    }

    /** The start of a structure in its start chunk, or null. */
    public StructureStart getStartForStructure(ChunkPos pos, Structure structure) {
        Map<Structure, StructureStart> here = starts.get(pos.toLong());
        return here == null ? null : here.get(structure);
    }

    /** The start chunks (packed) of a structure's starts that reach this chunk. */
    public LongSet getReferencesForStructure(ChunkPos pos, Structure structure) {
        Map<Structure, LongSet> refs = references.get(pos.toLong());
        LongSet set = refs == null ? null : refs.get(structure);
        return set == null ? LongSets.EMPTY_SET : LongSets.unmodifiable(set);
    }

    /** Every reference a chunk holds, by structure. */
    public Map<Structure, LongSet> getAllReferences(ChunkPos pos) {
        Map<Structure, LongSet> refs = references.get(pos.toLong());
        return refs == null ? Map.of() : Collections.unmodifiableMap(refs);
    }

    /**
     * Records a valid start in its chunk, as a chunk at STRUCTURE_STARTS keeps it: written to its tag and read back, as it
     * would be after the chunk is saved and loaded. Every chunk within {@link #REACH} of the start chunk that its box
     * touches gets a reference to it.
     */
    public void setStartForStructure(StructureStart start) {
        StructurePieceSerializationContext context = new StructurePieceSerializationContext(level.registryAccess());
        ChunkPos at = start.getChunkPos();
        StructureStart kept = StructureStart.loadStaticStart(context, start.createTag(context, at), level.getSeed());
        if (kept == null || !kept.isValid()) {
            LOGGER.error("Structure start {} did not read back from its tag; dropped", start);
            return;
        }
        starts.computeIfAbsent(at.toLong(), k -> new LinkedHashMap<>()).put(kept.getStructure(), kept);
        BoundingBox box = kept.getBoundingBox();
        for (int cx = Math.max(box.minX() >> 4, at.x - REACH); cx <= Math.min(box.maxX() >> 4, at.x + REACH); cx++) {
            for (int cz = Math.max(box.minZ() >> 4, at.z - REACH); cz <= Math.min(box.maxZ() >> 4, at.z + REACH); cz++) {
                references.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LinkedHashMap<>())
                        .computeIfAbsent(kept.getStructure(), k -> new LongOpenHashSet()).add(at.toLong());
            }
        }
    }

    /** Finds the structure starts of one chunk, once (what a chunk at STRUCTURE_STARTS has). */
    public void createStructures(ChunkPos pos) {
        if (startsFound.add(pos.toLong())) {
            generator.createStructures(level.registryAccess(), randomState, this, pos, level.getSeed(), height);
        }
    }

    /**
     * A chunk loading: the starts of every chunk within {@link #REACH} are found (each once), then, the first time only,
     * the starts this chunk references place their pieces in it.
     */
    public void generate(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                createStructures(new ChunkPos(pos.x + dx, pos.z + dz));
            }
        }
        if (placed.add(pos.toLong())) {
            generator.applyBiomeDecoration(new Region(pos), chunk, this);
        }
    }

    /** A chunk read from the save: its pieces were placed when it generated, so they are not placed again. */
    public void setPlaced(ChunkPos pos) {
        placed.add(pos.toLong());
    }

    /** True the first time a start is handed out by a search that skips known starts. */
    public boolean markKnown(StructureStart start) {
        return known.add(start);
    }

    /**
     * The level as generation sees it while one chunk generates: reads go to the level, writes only to the chunk and its
     * eight neighbours (a write farther out is refused and logged).
     */
    private final class Region implements WorldGenLevel {
        private final ChunkPos center;

        Region(ChunkPos center) {
            this.center = center;
        }

        private boolean writable(BlockPos pos) {
            boolean ok = Math.abs((pos.getX() >> 4) - center.x) <= 1 && Math.abs((pos.getZ() >> 4) - center.z) <= 1;
            if (!ok) {
                LOGGER.warn("World generation of chunk {} tried to change {}, outside its region", center, pos.toShortString());
            }
            return ok;
        }

        @Override
        public long getSeed() {
            return level.getSeed();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return level.getFluidState(pos);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return level.getBlockEntity(pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state, int flags) {
            return writable(pos) && level.setBlock(pos, state, flags);
        }

        @Override
        public boolean removeBlock(BlockPos pos, boolean moving) {
            return writable(pos) && level.removeBlock(pos, moving);
        }

        @Override
        public boolean destroyBlock(BlockPos pos, boolean drop) {
            return writable(pos) && level.destroyBlock(pos, drop);
        }

        @Override
        public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
            return level.getEntities(except, box, test);
        }

        @Override
        public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
            return level.getEntitiesOfClass(type, box, test);
        }

        @Override
        public long getGameTime() {
            return level.getGameTime();
        }

        @Override
        public RandomSource getRandom() {
            return level.getRandom();
        }

        @Override
        public MinecraftServer getServer() {
            return level.getServer();
        }

        @Override
        public boolean isClientSide() {
            return false;
        }

        @Override
        public boolean hasChunk(int x, int z) {
            return Math.abs(x - center.x) <= 1 && Math.abs(z - center.z) <= 1;
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            return level.canSeeSky(pos);
        }

        @Override
        public int getBrightness(LightLayer layer, BlockPos pos) {
            return level.getBrightness(layer, pos);
        }

        @Override
        public int getHeight(Heightmap.Types type, int x, int z) {
            return level.getHeight(type, x, z);
        }

        @Override
        public DimensionType dimensionType() {
            return level.dimensionType();
        }

        @Override
        public RegistryAccess registryAccess() {
            return level.registryAccess();
        }

        @Override
        public float getShade(net.minecraft.core.Direction direction, boolean shade) {
            return level.getShade(direction, shade);
        }

        @Override
        public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return level.getBlockTint(pos, resolver);
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }
    }
}
