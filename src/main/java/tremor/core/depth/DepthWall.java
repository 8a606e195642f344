package tremor.core.depth;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tremor.core.math.SeedMix;

/** The rock wall around the hole, laid as cells {a, b, k, kind} from its own seed, with a
    tunnel column through the middle. */
public final class DepthWall {
    private DepthWall() {}

    public static final int LIGHT = 3;
    public static final int TUNNEL = 4;

    /** The axis direction of the route's last step into its hole. */
    public static int[] facing(DepthRoute r) {
        int h = r.hole();
        // Reads the step before the hole, so hole() must be at least 1. A tie between the axes
        // goes to z.
        double dx = r.x(h) - r.x(h - 1), dz = r.z(h) - r.z(h - 1);
        return Math.abs(dx) > Math.abs(dz)
            ? new int[] {(int) Math.signum(dx), 0} : new int[] {0, (int) Math.signum(dz)};
    }

    /** Every wall cell as {a, b, k, kind}: first the disc out to r + 10, then the ring out
        to 2r + 10. */
    public static List<int[]> cells(long seed, int r) {
        // Every random draw comes from this one stream in a fixed order, disc then ring. Changing
        // the loop order changes every cell.
        Random rnd = new Random(SeedMix.of(seed, 0x3A11L));
        double p1 = rnd.nextDouble() * 6.3, p2 = rnd.nextDouble() * 6.3, p3 = rnd.nextDouble() * 6.3;
        int spread = r + 10, reach = 2 * r + 10;
        List<int[]> out = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int rad = pass == 0 ? spread : reach;
            for (int a = -rad; a <= rad; a++) for (int b = -rad; b <= rad; b++) {
                double d = Math.hypot(a, b);
                // The ring pass skips cells that the disc pass already laid.
                if (d > rad || pass == 1 && d <= spread) continue;
                cell(a, b, d, rnd, p1, p2, p3, out);
            }
        }
        return out;
    }

    private static void cell(int a, int b, double d, Random rnd, double p1, double p2, double p3, List<int[]> out) {
        // The 5x5 around the hole is a fixed slab from 0 to 4.
        int f, e;
        if (Math.abs(a) <= 2 && Math.abs(b) <= 2) {
            f = 0;
            e = 4;
        } else {
            // A smooth field with a little noise sets the front; close in it stays at -1 or
            // above, and now and then it steps one lower.
            double field = 1.3 * Math.sin(a / 5.3 + p1) * Math.sin(b / 4.1 + p2)
                + 0.8 * Math.sin((a + b) / 2.7 + p3)
                + 0.6 * Math.sin((a - 2 * b) / 7.9 + p1);
            // Example: a field of 0.7 with noise of +0.2 rounds to 1. The clamp keeps the front
            // between -3 and 1.
            f = (int) Math.round(Math.max(-3, Math.min(1, field + (rnd.nextDouble() - 0.5) * 0.8)));
            if (d < 6) f = Math.max(f, -1);
            // This rare extra step lets the front reach -4.
            if (rnd.nextDouble() < 0.02) f--;
            // Outside the slab, each place is two cells tall.
            e = f + 1;
        }
        // The centre column is left open below TUNNEL, apart from a LIGHT cell at 3.
        for (int k = f; k <= e; k++) {
            // The centre lies in the fixed slab, so cells 0 to 2 stay empty, 3 is LIGHT, and 4 is
            // ordinary rock.
            boolean dark = a == 0 && b == 0 && k < TUNNEL;
            if (dark) {
                if (k == 3) out.add(new int[] {a, b, k, LIGHT});
            } else {
                out.add(new int[] {a, b, k, rnd.nextInt(3)});
            }
        }
    }
}
