package tremor.core.depth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tremor.core.lair.LairOil;
import tremor.core.noise.PerlinNoise;
import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WallSmear;

/**
 * The oil field around a shaft: which cells are open, how high the oil stands on
 * each face, and the faces the wall gives up to it.
 */
public final class ShaftOil implements LairOil.Field {

    /** Level share on a roof face. */
    static final double ROOF = 0.95;
    /** Level share on a wall face with no shaft cell above it. */
    static final double WALL = 0.65;
    /** Level share on a floor face, or on a wall face under a shaft cell. */
    static final double STEP = 0.28;
    /**
     * Returned by zones().
     */
    static final double ZONES = 0.3;
    static final double POOL = 0.4;
    static final double WHOLE = 0.25;
    static final double THIN = 2.5;
    /**
     * Passed as the reach to WallSmear.faces when the faces are collected.
     */
    public static final int REACH = 3;

    /** Amplitude of the breath. */
    static final double BREATH = 0.08;
    /** Breath period in seconds. */
    static final double PERIOD = 5.0;
    /** Blocks of height per full phase turn. */
    static final double LENGTH = 32.0;
    /** Weight of the noise in the phase. */
    static final double PATCHES = 1.2;

    /**
     * Flat x, y, z triples of shaft cells. Every loop over it skips a trailing partial triple.
     */
    private final int[] cells;
    private final Open open;

    public interface Open {
        boolean open(int x, int y, int z);
    }

    /**
     * One face next to the shaft.
     *
     * @param depth per-texel depths filled by {@link LairOil#depths}
     * @param phase per-texel breath phase
     * @param round bit set of the four in-plane neighbours that are open,
     *        negative then positive along the U axis, then along the V axis
     */
    public record Face(int x, int y, int z, int side, double[] depth, double[] phase, int round) {
    }

    private final Set<Long> shaft = new HashSet<>();

    public ShaftOil(int[] cells, Open open) {
        this.cells = cells;
        this.open = open;
        for (int i = 0; i + 2 < cells.length; i += 3) {
            shaft.add(key(cells[i], cells[i + 1], cells[i + 2]));
        }
    }

    private static long key(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into the low 12. Coordinates wrap at those widths,
        // so cells 4096 apart in y share a key.
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    @Override
    public boolean open(int x, int y, int z) {
        return open.open(x, y, z);
    }

    @Override
    public double level(int x, int y, int z, int side, double px, double py, double pz) {
        // Side 0 is the roof and side 1 the floor. Any other side is a wall, which drops to STEP
        // when the cell above is in the shaft.
        double share = side == 0 ? ROOF : side != 1 && !shaft.contains(key(x, y + 1, z)) ? WALL : STEP;
        double near = Double.MAX_VALUE;
        for (int i = 0; i + 2 < cells.length; i += 3) {
            // Per-axis distance from the point to the cell's unit cube, zero inside it. near keeps
            // the smallest squared distance.
            double dx = Math.max(0, Math.max(cells[i] - px, px - cells[i] - 1));
            double dy = Math.max(0, Math.max(cells[i + 1] - py, py - cells[i + 1] - 1));
            double dz = Math.max(0, Math.max(cells[i + 2] - pz, pz - cells[i + 2] - 1));
            near = Math.min(near, dx * dx + dy * dy + dz * dz);
        }
        // Full strength within a quarter block of a shaft cell, fading out over the next 2.5.
        double whole = Math.max(0, Math.min(1, (WHOLE + THIN - Math.sqrt(near)) / THIN));
        // Pulls the share 20% toward 0.5 and adds up to ±0.2 for how closed the spot is. A roof
        // (0.95) in fully open space gives 0.86 - 0.2 = 0.66.
        double depth = 0.5 + (share - 0.5) * 0.80 + 0.40 * (0.5 - openness(px, py, pz));
        // Blends toward -0.25 away from the shaft: at 1.5 blocks whole is 0.5, so 0.66 becomes
        // 0.33 - 0.125 = 0.205. With no cells the level is -0.25.
        return depth * whole - 0.25 * (1 - whole);
    }

    @Override
    public double zones() {
        return ZONES;
    }

    /** Share of open blocks among those touched by a quarter-block box around the point. */
    double openness(double px, double py, double pz) {
        int open = 0, all = 0;
        // The half-block box touches one or two blocks per axis, so all is 1 to 8 and never zero.
        // x = 3.1 covers blocks 2 and 3.
        for (int x = (int) Math.floor(px - 0.25); x <= (int) Math.floor(px + 0.25); x++) {
            for (int y = (int) Math.floor(py - 0.25); y <= (int) Math.floor(py + 0.25); y++) {
                for (int z = (int) Math.floor(pz - 0.25); z <= (int) Math.floor(pz + 0.25); z++) {
                    open += this.open.open(x, y, z) ? 1 : 0;
                    all++;
                }
            }
        }
        return (double) open / all;
    }

    public List<Face> faces(long seed) {
        // The predicate marks closed blocks. found holds flat x, y, z, side quadruples.
        int[] found = WallSmear.faces((x, y, z) -> !open.open(x, y, z), cells, REACH);
        List<Face> out = new ArrayList<>();
        // Only the low 10 bits of the seed move the noise, so offsets run from 0 to about 7478.
        double off = (seed & 0x3FF) * 7.31;
        for (int i = 0; i + 3 < found.length; i += 4) {
            int x = found[i], y = found[i + 1], z = found[i + 2], side = found[i + 3];
            double[] depth = new double[16 * 16];
            // A face whose depths LairOil rejects is dropped before any phase or neighbour work.
            if (!LairOil.depths(this, seed, x, y, z, side, BREATH, depth)) continue;
            int[] origin = SwallowBlots.ORIGIN[side];
            int[] axisU = SwallowBlots.AXIS_U[side];
            int[] axisV = SwallowBlots.AXIS_V[side];
            // Phase rises with height and is shifted by low-frequency noise across the face.
            double[] phase = new double[16 * 16];
            for (int v = 0; v < 16; v++)
                for (int u = 0; u < 16; u++) {
                    // Texel coordinates, in sixteenths of a block, stepped along the face's U and
                    // V axes.
                    double tx = 16 * (x + origin[0]) + axisU[0] * u + axisV[0] * v;
                    double ty = 16 * (y + origin[1]) + axisU[1] * u + axisV[1] * v;
                    double tz = 16 * (z + origin[2]) + axisU[2] * u + axisV[2] * v;
                    // ty is in texels, so the phase gains one turn per 32 texels of height. The
                    // noise is sampled at a fixed height, so it varies only across x and z.
                    phase[16 * v + u] =
                            ty / LENGTH + PATCHES * PerlinNoise.noise(tx / 24.0 + off, 0.5, tz / 24.0 - off);
                }
            int round = 0;
            // Bit e is set when the block one step from (x, y, z) along -U, +U, -V, +V is open.
            for (int e = 0; e < 4; e++) {
                int[] axis = e < 2 ? axisU : axisV;
                int sign = e % 2 == 0 ? -1 : 1;
                round |= this.open.open(x + sign * axis[0], y + sign * axis[1], z + sign * axis[2]) ? 1 << e : 0;
            }
            out.add(new Face(x, y, z, side, depth, phase, round));
        }
        return out;
    }

    /** Level offset of ±0.08 on a five-second sine, shifted by the texel's phase. */
    public static double breath(double t, double phase) {
        // Phase is in turns, so phase 0.25 shifts the peak by 1.25 seconds. At t = 1.25 with phase
        // 0 the offset is +0.08.
        return BREATH * Math.sin(2 * Math.PI * (t / PERIOD + phase));
    }
}
