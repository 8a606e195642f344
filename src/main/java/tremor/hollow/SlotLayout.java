package tremor.hollow;

/**
 * Where numbered slots lie: slot 0 at the origin, then ring after ring around it, each ring walked
 * clockwise from its north-west corner. Ring r holds 8r slots, so three rings make a 7 by 7 grid.
 * Positions are in chunks, one spacing apart.
 */
public final class SlotLayout {

    private SlotLayout() {
    }

    /** The chunk x of a slot's origin. */
    public static int chunkX(int slot, int spacingChunks) {
        return cell(slot)[0] * spacingChunks;
    }

    /** The chunk z of a slot's origin. */
    public static int chunkZ(int slot, int spacingChunks) {
        return cell(slot)[1] * spacingChunks;
    }

    /** The slot's grid cell, {x, z}. */
    private static int[] cell(int slot) {
        if (slot <= 0) {
            return new int[] {0, 0};
        }
        // Ring r ends before slot (2r + 1)²: slots 1 to 8 are ring 1, 9 to 24 ring 2.
        int ring = 1;
        while ((2 * ring + 1) * (2 * ring + 1) <= slot) {
            ring++;
        }
        int i = slot - (2 * ring - 1) * (2 * ring - 1);
        int side = i / (2 * ring);
        int k = i % (2 * ring);
        return switch (side) {
            case 0 -> new int[] {-ring + k, -ring};  // the north edge, going east
            case 1 -> new int[] {ring, -ring + k};   // the east edge, going south
            case 2 -> new int[] {ring - k, ring};    // the south edge, going west
            default -> new int[] {-ring, ring - k};  // the west edge, going north
        };
    }
}
