// Stand-in for Minecraft's WorldCarver: a kind of carver, how many chunks around its start it reaches, and whether it
// starts in a chunk.
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.util.RandomSource;

public class WorldCarver<C extends CarverConfiguration> {
    private final int range;

    public WorldCarver(int range) {
        this.range = range;
    }

    public int getRange() {
        return range;
    }

    /** A carver starts in a chunk with its configuration's probability. */
    public boolean isStartChunk(C config, RandomSource random) {
        return random.nextFloat() <= config.probability;
    }
}
