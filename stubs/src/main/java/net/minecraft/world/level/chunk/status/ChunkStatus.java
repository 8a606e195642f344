// Stand-in for Minecraft's ChunkStatus: how far a chunk has come. The stand-in knows two stages: its structure starts
// found (STRUCTURE_STARTS, which needs no loading), and generated and loaded (FULL).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus FULL = new ChunkStatus("full", 2);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
