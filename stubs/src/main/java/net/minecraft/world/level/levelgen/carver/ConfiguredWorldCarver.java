// Stand-in for Minecraft's ConfiguredWorldCarver: a carver with its configuration.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.RandomSource;

public record ConfiguredWorldCarver<WC extends CarverConfiguration>(WorldCarver<WC> worldCarver, WC config) {
    public boolean isStartChunk(RandomSource random) {
        return worldCarver.isStartChunk(config, random);
    }
}
