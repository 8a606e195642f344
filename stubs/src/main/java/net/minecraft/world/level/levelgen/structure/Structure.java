// Stand-in for Minecraft's Structure: a kind of structure built from data (its biomes and decoration step), which picks
// a spot in a chunk the placement chose and lays out its pieces there.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
    /** The settings of the structure JSON being read, while its type's codec builds it. */
    private static final ThreadLocal<StructureSettings> READING = new ThreadLocal<>();

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** A codec for a structure that has no fields of its own beyond the common settings. */
    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return MapCodec.unit(() -> {
            StructureSettings read = READING.get();
            if (read == null) {
                throw new IllegalStateException("A structure codec was used outside the structure loader");
            }
            return factory.apply(read);
        });
    }

    /** Builds a structure through its type's codec from settings read out of its JSON. */
    static <S extends Structure> S decode(MapCodec<S> codec, StructureSettings settings) {
        READING.set(settings);
        try {
            return codec.make();
        } finally {
            READING.remove();
        }
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    /** Whether the structure may stand in a biome: its biomes hold it, matched by name (or by value for an unnamed one). */
    public boolean allowsBiome(Holder<Biome> biome) {
        for (Holder<Biome> h : settings.biomes()) {
            Optional<?> key = h.unwrapKey();
            if (key.isPresent() ? key.equals(biome.unwrapKey()) : h.isBound() && biome.isBound() && h.value() == biome.value()) {
                return true;
            }
        }
        return false;
    }

    public abstract StructureType<?> type();

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /**
     * The structure's start in the context's chunk: the stub it finds, if its position's biome suits, with the pieces the
     * stub lays out; a start with no pieces (not valid) otherwise.
     */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isPresent()) {
            BlockPos at = stub.get().position();
            Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(at.getX()), QuartPos.fromBlock(at.getY()),
                    QuartPos.fromBlock(at.getZ()), context.randomState().sampler());
            if (context.validBiome().test(biome)) {
                return new StructureStart(this, context.chunkPos(), stub.get().getPiecesBuilder().build());
            }
        }
        return new StructureStart(this, context.chunkPos(), List.of());
    }

    /** The settings every structure JSON has: the biomes it may stand in and the step its pieces are placed in. */
    public record StructureSettings(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
    }

    /** What a structure is told when asked for a start in a chunk. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, WorldgenRandom random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
            Predicate<Holder<Biome>> validBiome) {
    }

    /** Where a structure starts, and how it lays out its pieces. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
