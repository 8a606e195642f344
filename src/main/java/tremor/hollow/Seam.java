/*
 * Builds a seeded, repeatable seam across one block face, measured at 16 pixels per block. seed
 * mixes a card value with a face side, and rows and stitches expand that seed into per-stage
 * heights and stitch marks. head places progress along the row line, and point turns face pixels
 * into world coordinates. offDegrees and offKnot give the angle between a look direction and the
 * current head, while aim maps a look ray back onto face pixels.
 */
package tremor.hollow;

import java.util.Random;

public final class Seam {

    public static final int PIXELS = 16;
    public static final int FROM = 2;
    public static final int LENGTH = 12;

    public static final int STAGES = 4;
    public static final int STAGE_TICKS = 34;

    public static final double TOLERANCE_DEGREES = 4.5D;
    public static final double KICK_DEGREES = 2.2D;
    public static final int OFF_TICKS = 7;

    public static final int SLIP_PAUSE = 16;

    public static final int STAGE_GAP = 10;

    private Seam() {}

    public static long seed(long card, int side) {
        long h = (card ^ 0x5DEECE66DL) * 0x9E3779B97F4A7C15L + side * 0xBF58476D1CE4E5B9L;
        // The final shift folds high bits into the low ones; equal card and side always give the
        // same seed.
        return h ^ (h >>> 31);
    }

    public static int[] rows(long seed, int stage) {
        Random r = new Random(seed * 31L + stage * 7919L);
        int[] rows = new int[LENGTH + 1];
        // Each stage gets its own band: c is 13, 9, 5 and 1 for stages 0 to 3, and each of the 13
        // samples is c or c + 1, flipping with chance 1 in 3.
        int c = 13 - 4 * stage;
        int v = c + r.nextInt(2);
        for (int u = 0; u <= LENGTH; u++) {
            rows[u] = v;
            if (r.nextInt(3) == 0) v = (v == c) ? c + 1 : c;
        }
        return rows;
    }

    public static int[] stitches(long seed, int stage) {
        Random r = new Random(seed * 17L + stage * 104729L);
        int[] at = new int[LENGTH];
        int i = r.nextInt(2);
        while (i < LENGTH) {
            int lean = r.nextInt(4);
            // Nonzero entries mark stitches, 1 with chance 1/2 and 2 or 3 with 1/4 each; steps of
            // 2 to 4 pixels keep stitches from touching.
            at[i] = lean == 0 ? 2 : (lean == 1 ? 3 : 1);
            i += 2 + (r.nextInt(5) == 0 ? 0 : 1) + (r.nextInt(5) == 0 ? 1 : 0);
        }
        return at;
    }

    public static boolean backwards(int stage) {
        return stage % 2 == 1;
    }

    public static double[] head(int[] rows, int stage, double share) {
        double t = Math.max(0.0D, Math.min(1.0D, share)) * LENGTH;
        // Capping a at 11 keeps a + 1 inside the 13-entry array, so share 1 gives t 12, a 11 and v
        // = rows[12] + 0.5. Forward stages run u from 2 to 14, odd stages from 14 back to 2.
        int a = (int) Math.min(LENGTH - 1.0D, Math.floor(t));
        double v = rows[a] + (rows[a + 1] - rows[a]) * (t - a) + 0.5D;
        double u = backwards(stage) ? (PIXELS - 2.0D) - t : FROM + t;
        return new double[] {u, v};
    }

    public static double[] point(int x, int y, int z, int side, double u, double v, double out) {
        double a = u / PIXELS;
        double b = v / PIXELS;
        // Sides 0 to 5 are the faces at low y, high y, low z, high z, low x and high x; out pushes
        // the point off the face.
        return switch (side) {
            case 0 -> new double[] {x + a, y - out, z + b};
            case 1 -> new double[] {x + a, y + 1 + out, z + b};
            case 2 -> new double[] {x + a, y + b, z - out};
            case 3 -> new double[] {x + a, y + b, z + 1 + out};
            case 4 -> new double[] {x - out, y + b, z + a};
            default -> new double[] {x + 1 + out, y + b, z + a};
        };
    }

    public static double offDegrees(double[] eye, double[] look, double[] point) {
        double dx = point[0] - eye[0];
        double dy = point[1] - eye[1];
        double dz = point[2] - eye[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double l = Math.sqrt(look[0] * look[0] + look[1] * look[1] + look[2] * look[2]);
        // A zero-length vector gives 0 degrees instead of dividing by zero.
        if (d < 1.0E-9D || l < 1.0E-9D) return 0.0D;
        double a = (dx * look[0] + dy * look[1] + dz * look[2]) / (d * l);
        return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, a))));
    }

    public static double offKnot(int x, int y, int z, int side, long seed, int stage,
                                 double share, double[] eye, double[] look) {
        double[] head = head(rows(seed, stage), stage, share);
        return offDegrees(eye, look, point(x, y, z, side, head[0], head[1], 0.0D));
    }

    public static double[] aim(int x, int y, int z, int side, double[] eye, double[] look) {
        int axis = side <= 1 ? 1 : (side <= 3 ? 2 : 0);
        double plane = (axis == 0 ? x : (axis == 1 ? y : z)) + (side % 2 == 1 ? 1 : 0);
        // Returns null when the ray is parallel to the face plane or meets it behind the eye; hits
        // outside 0 to 16 pixels are not rejected. The pair uses the same (u, v) axes as point.
        if (Math.abs(look[axis]) < 1.0E-6D) return null;
        double t = (plane - eye[axis]) / look[axis];
        if (t <= 0.0D) return null;
        double px = eye[0] + look[0] * t - x;
        double py = eye[1] + look[1] * t - y;
        double pz = eye[2] + look[2] * t - z;
        return switch (axis) {
            case 0 -> new double[] {pz * PIXELS, py * PIXELS};
            case 2 -> new double[] {px * PIXELS, py * PIXELS};
            default -> new double[] {px * PIXELS, pz * PIXELS};
        };
    }
}
