package tremor.hollow.parts;

/**
 * The numeric rules of the parts that grow out of the boil.
 *
 * <p>Times are game ticks unless said otherwise; distances are blocks.
 */
public final class PartRules {

    /** Strikes to burst a bud whose geometry names no count. */
    public static final int BURST_HITS = 3;

    /** Ticks a struck part flinches for. */
    public static final double FLINCH_TICKS = 7;

    /** Ticks after a burst before the slack starts down the bud's line. */
    public static final double BURST_TICKS = 10;

    /** How fast the slack runs down a burst bud's line, in blocks a second. */
    public static final double SLACK_SPEED = 5.0;

    /** How fast a signal travels, in blocks a second; see {@link #signal}. */
    public static final double SIGNAL_SPEED = 6.0;

    /** Ticks a part takes to wither. */
    public static final double WITHER_TICKS = 26;

    /** Ticks a plug takes to open. */
    public static final double PLUG_OPEN_TICKS = 30;

    /** Ticks open after which a plug stops colliding. */
    public static final double PLUG_PASS = 20;

    /** How far a veiled plug's box is pulled in from its cells. */
    public static final double PLUG_THIN = 0.2;

    /** Half the thickness of a plug's box along its way; the box stands out from its cells by this less half a block. */
    public static final double PLUG_HALF = 0.70;

    /** Blocks a smear of flesh reaches. */
    public static final int SMEAR_REACH = 4;

    /** Thickness of a bud's box out of its face. */
    public static final double BUD_OUT = 0.34;

    /** Half width of a bud's box across its face. */
    public static final double BUD_HALF = 0.3;

    /** "Never happened". */
    public static final int NEVER = -1000000;

    /** Ticks a fully open plug takes to shut. */
    public static final double PLUG_CLOSE_TICKS = 12;

    /** Ticks over which a swallowed stack goes down. */
    public static final double SWALLOW_TICKS = 160;

    /** How far out from its face a soft blot keeps things, per unit of its size. */
    public static final double SOFT_OUT = 1.0;

    /** How far along its face a soft blot reaches, per unit of its size. */
    public static final double SOFT_ALONG = 0.6;

    /** Ticks a plug is open at tick {@code now}: {@code -1} while shut. Derived from the two times rather than
     *  stored, so a plug shutting partway closes at the same rate from wherever it was.
     *
     * @param now The game time now.
     * @param opened Game time the plug was opened, or {@link #NEVER}.
     * @param closed Game time the plug started shutting, or {@link #NEVER}.
     * @return How far open the plug is, in ticks, or {@code -1} when shut.
     */
    public static double plugOpen(double now, int opened, int closed) {
        // never opened
        if (opened == NEVER) return -1;
        // Open ticks are capped at PLUG_OPEN_TICKS, so a plug takes that many ticks to open fully.
        double full = PLUG_OPEN_TICKS;
        // shutting since it was last opened
        if (closed != NEVER && closed >= opened) {
            // A T0 from before the latest opening is ignored. The plug closes at 30/12 = 2.5 ticks
            // per tick from however far open it was. Opened at 100 and shutting from 110 (10
            // open), it reads 5 at 112 and is shut at 114.
            double left = Math.min(full, closed - opened)
                    - Math.max(0, now - closed) * full / PLUG_CLOSE_TICKS;
            // Exactly 0 left counts as shut; 0 is only returned while opening.
            return left > 0 ? left : -1;
        }
        // A now before the opening reads 0, not -1.
        return Math.max(0, Math.min(full, now - opened));
    }

    /** How far a signal has travelled after {@code since} ticks, in blocks - {@code -1} while it has not been sent. */
    public static double signal(double since) {
        // Ticks over 20 give seconds, so 40 ticks carry a signal 12 blocks.
        return since < 0 ? -1 : since / 20 * SIGNAL_SPEED;
    }

    /**
     * Works out, per side, how far a box has to move to keep off the blots of a chain. Each blot is
     * {@code {x, y, z, side, ..., ..., size}}; only blots on walls count, and only where they overlap the box
     * along the wall. {@code out} is raised, never lowered.
     */
    public static void keepOff(float[][] chain, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, double[] out) {
        for (float[] blot : chain) {
            int side = (int) blot[3];
            int nx = SurfacePath.DX[side];
            int nz = SurfacePath.DZ[side];
            double size = blot[6];
            double along = SOFT_ALONG * size;
            // Floor and ceiling blots are skipped. A blot reaches SOFT_ALONG × size up and down,
            // and a box merely touching that span does not count.
            if ((nx != 0 || nz != 0) && !(blot[1] + along <= minY) && !(blot[1] - along >= maxY)) {
                // A wall facing along x runs along z, and the reverse.
                double t = nx != 0 ? blot[2] : blot[0];
                double lo = nx != 0 ? minZ : minX;
                double hi = nx != 0 ? maxZ : maxX;
                if (!(t + along <= lo) && !(t - along >= hi)) {
                    double face = nx != 0 ? blot[0] : blot[2];
                    // the box's side that faces the blot
                    double near = nx > 0 ? minX : nx < 0 ? maxX : nz > 0 ? minZ : maxZ;
                    // Distance from the blot out to the box's near side, positive while the box
                    // stands in front. nx + nz is the signed normal, since one of them is 0.
                    double gap = (nx + nz) * (near - face);
                    double reach = SOFT_OUT * size;
                    // A box more than half a block behind the wall face is left alone. For
                    // example, size 1 with a gap of 0.4 pushes 0.6.
                    if (gap < reach && gap > -0.5) {
                        out[side] = Math.max(out[side], reach - gap);
                    }
                }
            }
        }
    }

    /**
     * Holds only constants and static methods.
     */
    private PartRules() {}
}
