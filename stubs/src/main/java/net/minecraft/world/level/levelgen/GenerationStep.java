// Stand-in for Minecraft's GenerationStep: the carving steps, and the decoration steps structures are placed in, in order.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Carving {
        AIR, LIQUID
    }

    /** Structures place their pieces step by step in this order; a structure's JSON names its step in lower case. */
    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}
