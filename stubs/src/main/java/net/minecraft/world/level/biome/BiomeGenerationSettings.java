// Stand-in for Minecraft's BiomeGenerationSettings: the carvers a biome runs, by carving step.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;

public class BiomeGenerationSettings {
    /** No carvers at all: what the stand-in's flat levels have, as a flat world has. */
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(Map.of());

    private final Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers;

    public BiomeGenerationSettings(Map<GenerationStep.Carving, List<Holder<ConfiguredWorldCarver<?>>>> carvers) {
        this.carvers = carvers.isEmpty() ? Map.of() : new EnumMap<>(carvers);
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers(GenerationStep.Carving step) {
        return carvers.getOrDefault(step, List.of());
    }
}
