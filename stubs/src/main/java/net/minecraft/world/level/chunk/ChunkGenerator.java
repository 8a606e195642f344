// Stand-in for Minecraft's ChunkGenerator: a level's generated ground and biomes (columns and heights asked of it before
// anything is built), where its structure sets start structures, placing their pieces chunk by chunk, and the search
// for the nearest start of a structure.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureLoader;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;
    private StructureManager structureManager;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public abstract int getMinY();

    public abstract int getGenDepth();

    /** The y above the highest generated block of the column that the heightmap kind counts. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    /** The generated column at (x, z), over the accessor's height range. */
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    /** A biome's carvers: the stand-in's biomes (plains, the void) carve nothing, as a flat world's don't. */
    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return BiomeGenerationSettings.EMPTY;
    }

    /**
     * The structure starts and references of the one level this generator makes (the stand-in makes a generator per
     * level); made on first use.
     */
    public StructureManager structureManager(ServerLevel level) {
        if (structureManager == null) {
            structureManager = new StructureManager(level, this);
        } else if (structureManager.level() != level) {
            throw new IllegalStateException("A chunk generator serves one level; " + level + " is not "
                    + structureManager.level());
        }
        return structureManager;
    }

    /** The loaded structure sets with a structure that may stand in one of this generator's biomes. */
    private List<StructureSet> structureSets() {
        List<StructureSet> out = new ArrayList<>();
        for (StructureSet set : BuiltInRegistries.registry(StructureLoader.STRUCTURE_SET)) {
            boolean fits = false;
            for (StructureSet.StructureSelectionEntry e : set.structures()) {
                for (Holder<Biome> biome : biomeSource.possibleBiomes()) {
                    fits |= e.structure().isBound() && e.structure().value().allowsBiome(biome);
                }
            }
            if (fits) {
                out.add(set);
            }
        }
        return out;
    }

    /**
     * Starts the structures whose placement picks this chunk: the set's structures are tried by weight until one finds
     * a valid start, which the structure manager records with its references.
     */
    public void createStructures(RegistryAccess registryAccess, RandomState randomState, StructureManager structures, ChunkPos pos,
            long seed, LevelHeightAccessor height) {
        for (StructureSet set : structureSets()) {
            if (!set.placement().isStructureChunk(seed, pos.x, pos.z)) {
                continue;
            }
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.structures());
            WorldgenRandom pick = new WorldgenRandom(new LegacyRandomSource(0L));
            pick.setLargeFeatureSeed(seed, pos.x, pos.z);
            while (!left.isEmpty()) {
                int total = 0;
                for (StructureSet.StructureSelectionEntry e : left) {
                    total += e.weight();
                }
                int roll = pick.nextInt(Math.max(1, total));
                StructureSet.StructureSelectionEntry chosen = left.get(left.size() - 1);
                for (StructureSet.StructureSelectionEntry e : left) {
                    roll -= e.weight();
                    if (roll < 0) {
                        chosen = e;
                        break;
                    }
                }
                left.remove(chosen);
                if (!chosen.structure().isBound()) {
                    continue;
                }
                Structure structure = chosen.structure().value();
                WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
                random.setLargeFeatureSeed(seed, pos.x, pos.z);
                StructureStart start = structure.generate(new Structure.GenerationContext(registryAccess, this, biomeSource,
                        randomState, random, seed, pos, height, structure::allowsBiome));
                if (start.isValid()) {
                    structures.setStartForStructure(start);
                    break;
                }
            }
        }
    }

    /**
     * Places, step by step and in registry order within a step, the pieces of every structure start this chunk holds a
     * reference to, each clipped to the chunk.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.getPos();
        Map<Structure, LongSet> references = structures.getAllReferences(pos);
        if (references.isEmpty()) {
            return;
        }
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(),
                level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        long decoration = random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            int index = 0;
            for (Structure structure : BuiltInRegistries.registry(StructureLoader.STRUCTURE)) {
                if (structure.step() != step) {
                    continue;
                }
                random.setFeatureSeed(decoration, index++, step.ordinal());
                if (!references.containsKey(structure)) {
                    continue;
                }
                for (StructureStart start : structures.startsForStructure(pos, s -> s == structure)) {
                    start.placeInChunk(level, structures, this, random, box, pos);
                }
            }
        }
    }

    /**
     * The nearest start of one of the given structures within radius chunks (square distance) of pos: each candidate
     * chunk of their sets' random spreads, nearest first, has its starts found (as a chunk brought to STRUCTURE_STARTS
     * would) until one holds a valid start. The position is that chunk's corner at y 0. With skipKnown, a start already
     * handed out by an earlier skipKnown search is passed over. Null if none.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos,
            int radius, boolean skipKnown) {
        StructureManager manager = structureManager(level);
        ChunkPos center = new ChunkPos(pos);
        long seed = level.getSeed();
        List<Pair<ChunkPos, Holder<Structure>>> candidates = new ArrayList<>();
        for (StructureSet set : structureSets()) {
            if (!(set.placement() instanceof RandomSpreadStructurePlacement spread)) {
                continue;
            }
            for (StructureSet.StructureSelectionEntry e : set.structures()) {
                Holder<Structure> wanted = null;
                for (Holder<Structure> h : structures) {
                    if (h.isBound() && e.structure().isBound() && h.value() == e.structure().value()) {
                        wanted = h;
                    }
                }
                if (wanted != null) {
                    for (ChunkPos c : spread.candidatesWithin(seed, center, radius)) {
                        candidates.add(Pair.of(c, wanted));
                    }
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(c -> {
            double dx = c.getFirst().getMiddleBlockX() - pos.getX(), dz = c.getFirst().getMiddleBlockZ() - pos.getZ();
            return dx * dx + dz * dz;
        }));
        for (Pair<ChunkPos, Holder<Structure>> c : candidates) {
            ChunkPos at = c.getFirst();
            manager.createStructures(at);
            StructureStart start = manager.getStartForStructure(at, c.getSecond().value());
            if (start != null && start.isValid() && (!skipKnown || manager.markKnown(start))) {
                return Pair.of(new BlockPos(at.getMinBlockX(), 0, at.getMinBlockZ()), c.getSecond());
            }
        }
        return null;
    }
}
