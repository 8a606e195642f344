// Stand-in for Minecraft's RandomSpreadType: how a random spread draws its offset inside a region.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;

public enum RandomSpreadType {
    /** Any offset alike. */
    LINEAR,
    /** Offsets near the middle of the range more often. */
    TRIANGULAR;

    public int evaluate(RandomSource random, int range) {
        return this == LINEAR ? random.nextInt(range) : (random.nextInt(range) + random.nextInt(range)) / 2;
    }
}
