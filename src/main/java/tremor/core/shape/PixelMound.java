package tremor.core.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * A mound of sub-block pieces around a local point: cells of a
 * {@link #LATTICE}-block grid each get a seeded piece whose height falls off
 * with distance from the centre. Pure, no state.
 */
public final class PixelMound {

    /** Height at the very centre, before scale and jitter. */
    static final double PEAK = 6.5;
    /** Width of the height falloff, in blocks. */
    static final double SPREAD = 6.0;
    /** Grid cell side in the seeding lattice. */
    static final int LATTICE = 4;
    /** Lowest height a piece must reach to be kept. */
    public static final double SHOWN = 1.0;
    /** Upper bound on the search radius. */
    static final double REACH = 15;

    /** One piece: anchored at {@code (x, z)}, {@code w} by {@code l} in size
     *  and {@code h} tall. */
    public record Piece(int x, int z, int w, int l, double h) {}

    private PixelMound() {}

    /**
     * Moves {@code edge} by {@code depth} in direction {@code out}; if that
     * leaves [0, 16] it goes the other way instead. The result is clamped to
     * [0, 16].
     */
    public static float fold(float edge, float depth, int out) {
        // Edge 14, depth 3, out +1 gives 17, which is outside, so the result folds back to 11.
        float next = edge + out * depth;
        if (0 <= next && next <= 16) return next;
        return Math.max(0, Math.min(16, edge - out * depth));
    }

    /**
     * The mound around {@code (mx, mz)} at {@code scale}, at no depth and
     * with no salt.
     */
    public static List<Piece> pieces(double mx, double mz, double scale) {
        return pieces(mx, mz, 0, scale, 0);
    }

    /**
     * The mound around {@code (mx, mz)} seen at depth {@code over}. The search
     * radius is where the tallest possible piece ({@code 7.475 = PEAK · 1.15})
     * drops to {@link #SHOWN}, widened by a lattice cell and capped at
     * {@link #REACH}; an empty list if no piece can be shown.
     */
    public static List<Piece> pieces(double mx, double mz, double over, double scale,
                                                    long salt) {
        // 36 is the falloff divisor and 7.475 the tallest jitter (1.15) times PEAK. Solving height
        // = SHOWN for r² gives this. At scale 1 and over 0: 36·ln 7.475 ≈ 72.4, so r ≈ 8.5 and the
        // radius is about 12.5.
        double room = 36 * Math.log(7.475 * scale / SHOWN) - over * over;
        return room > 0 ? piecesWithin(mx, mz, over, scale, salt, Math.min(REACH, Math.sqrt(room) + LATTICE))
                : new ArrayList<>();
    }

    /**
     * The pieces within {@code reach} of {@code (mx, mz)}, without the
     * search-radius check.
     */
    static List<Piece> piecesWithin(double mx, double mz, double over, double scale, long salt,
                                                  double reach) {
        var pieces = new ArrayList<Piece>();
        // floor and ceil make the lattice range cover the whole reach on both sides.
        int x0 = (int) Math.floor((mx - reach) / LATTICE);
        int x1 = (int) Math.ceil((mx + reach) / LATTICE);
        int z0 = (int) Math.floor((mz - reach) / LATTICE);
        int z1 = (int) Math.ceil((mz + reach) / LATTICE);
        for (int ax = x0; ax <= x1; ax++) {
            for (int az = z0; az <= z1; az++) {
                // Pieces depend only on the lattice cell and salt, so the same inputs always give
                // the same mound.
                long h = mix(ax * -0x61c8864680b583ebL ^ az * 0xc2b2ae3d27d4eb4fL
                    ^ salt);
                // Widths and lengths are 4 to 6 before trimming.
                int w = LATTICE + (int) ((h >>> 8) % 3);
                int l = LATTICE + (int) ((h >>> 16) % 3);
                // Seat jittered by up to one block off the lattice
                int x = ax * LATTICE + (int) ((h >>> 24) % 2);
                int z = az * LATTICE + (int) ((h >>> 28) % 2);
                double cx = x + w / 2.0 - mx, cz = z + l / 2.0 - mz;
                // Gaussian in the distance from the piece centre, with over as an extra offset.
                // The byte jitter scales it by 0.85 to 1.15.
                double h0 = PEAK * Math.exp(-(cx * cx + cz * cz + over * over) / 36) * scale
                    * (0.85 + 0.3 * ((h >>> 40) & 0xFF) / 255);
                if (h0 < SHOWN) continue;
                // Low pieces are one block narrower each way
                if (h0 < 2.9250000000000003) {
                    w--;
                    l--;
                }
                // Keep the piece inside its 16-wide span
                int bx = Math.floorDiv(x, 16) * 16;
                int bz = Math.floorDiv(z, 16) * 16;
                w = Math.min(w, bx + 16 - x);
                l = Math.min(l, bz + 16 - z);
                pieces.add(new Piece(x, z, w, l, h0));
            }
        }
        return pieces;
    }

    /** MurmurHash3 64-bit finalizer. */
    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }
}
