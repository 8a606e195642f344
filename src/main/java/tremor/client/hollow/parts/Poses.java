package tremor.client.hollow.parts;

/** How the flesh looks, each tick: the closed palette of looks and the
 * animations that pick from it, as arithmetic over (Tile, family, now). */
public final class Poses {
    private Poses() {}

    /** Sprite names, indexed by {@link #SPRITE}. */
    public static final String[] TEXTURES = {
        "lair_vein", "lair_vein_dim", "lair_vein_lit",
        "lair_grip_lit", "lair_grip_burst"};
    public static final int RIM = 0, DARK = 1, BODY = 2, BRIGHT = 3, GLOW = 4;
    /** Animated looks. */
    public static final int LIT = 5, HOT = 6, DEAD = 7, PIT = 8;
    /** Skin family looks (family 2); {@link #in} maps the common looks onto them. */
    public static final int SKIN = 9, SKIN_LIGHT = 10, SKIN_DEAD = 11;
    public static final int SEAM = 12, EMBER = 13;
    public static final int SKIN_SHADE = 14;
    public static final int CREST = 15;

    /** Sprite per look (index into {@link #TEXTURES}); -1 has no sprite. */
    public static final int[] SPRITE = {0, 1, 1, 2, 1, 2, 3, 1, 4, -1, -1, -1, 1, 1, -1, 2};
    public static final float[] TONE = {1.00f, 0.55f, 0.90f, 0.62f, 1.30f, 1.00f, 1.00f, 0.40f, 0.80f, 1.00f, 1.14f, 0.62f, 0.90f, 0.95f, 0.80f, 0.62f};
    public static final boolean[] GLOWS = {false, false, false, false, true, true, true, false, false, false, false, false, false, true, false, false};

    /** Maps a common look onto the skin family's own looks. */
    private static int in(int kind, int look) {
        if (kind != 2) return look;
        return switch (look) {
            case RIM -> SEAM;
            case DARK -> SKIN_SHADE;
            case BODY -> SKIN;
            case BRIGHT -> SKIN_LIGHT;
            case DEAD -> SKIN_DEAD;
            default -> look;
        };
    }

    /** The resting look of a cell role. */
    private static int rest(int role) {
        return role == Tile.RIM ? RIM : role == Tile.CREST ? CREST
                : role == Tile.BRIGHT ? BRIGHT : role == Tile.SHADE ? DARK : BODY;
    }

    /** Crest cells with high noise flash now and then: each cell has its
     * own period (50..95) and phase, and for part of the cycle shows an
     * ember with a glow in the middle. */
    private static int glint(Tile tile, int cell, int look, double now) {
        // Period and phase both come from the cell's own noise, so each cell flashes on its own
        // cycle without stored state. It is lit in the first half of each cycle, with an ember
        // edge at both ends.
        double r = tile.n[cell];
        if (tile.role[cell] != Tile.CREST || r < 0.55) return look;
        double p = (r * 977) % 1.0;
        double turn = 50 + 45 * ((r * 131) % 1.0);
        double cyc = (now / turn + p) % 1.0;
        if (cyc > 0.5) return look;
        return cyc < 0.08 || cyc > 0.42 ? EMBER : GLOW;
    }

    /** {@link #cord} without a carve wave. */
    public static void cord(Tile tile, int kind, double now,
            double burstAge, float[] h, int[] look) {
        cord(tile, kind, now, burstAge, -1, h, look);
    }

    public static void cord(Tile tile, int kind, double now, double burstAge,
            double carveWave, float[] h, int[] look) {
        boolean sharp = kind != 0;
        // Burst: a front walks up the arc from 10 ticks after the burst.
        double shade = burstAge >= 0 ? Math.max(0, burstAge - 10) / 20 * 5 : -1;
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            // Cells without a look stay at -1 and are not drawn. Cells before arc 0.2 are always
            // hidden.
            if (!tile.has(c) || tile.arc[c] < 0.2) continue;
            double arc = tile.arc[c];
            double surge = tile.h[c];
            int cellLook = glint(tile, c, rest(tile.role[c]), now);
            // Non-rim cells of sharp kinds ripple by ±0.3, with wavelength 1.6 in arc and period
            // 50 ticks.
            if (sharp && tile.role[c] != Tile.RIM)
                surge += 0.3 * Math.sin(2 * Math.PI * (arc / 1.6 - now / 50));
            // The carve wave lights a ragged band just behind it.
            if (carveWave >= 0) {
                // Noise shifts each cell by up to ±0.275. The band behind the wave is 0.54..1.26
                // wide per cell.
                double ahead = arc + 0.55 * (tile.n[c] - 0.5);
                if (ahead <= carveWave && ahead > carveWave - 0.9
                        * (0.6 + 0.8 * ((tile.n[c] * 7) % 1)))
                    { cellLook = tile.role[c] == Tile.RIM ? GLOW : LIT;
                      surge += sharp ? 0.6 : 0; }
            }
            // Near and behind the burst front the cord darkens, erodes
            // cell by cell and flattens.
            if (shade >= 0 && arc <= shade + 0.35) {
                // t counts the ticks since the front passed this cell, in units of 26 ticks. A
                // negative t is the 0.35-wide lit lip ahead of the front. Cells vanish as
                // (t-0.2)/0.8 overtakes their noise, rim cells 1.5 times faster. All are gone at t
                // = 1.
                double t = (shade - arc) / 5 * 20 / 26;
                if (t < 0) { cellLook = tile.role[c] == Tile.RIM
                        ? DARK : LIT; surge += sharp ? 0.5 : 0; }
                else if (t >= 1 || tile.n[c] < (t - 0.2) / 0.8
                        * (tile.role[c] == Tile.RIM ? 1.5 : 1)) continue;
                else { cellLook = t < 0.2 ? DARK : DEAD;
                    // Height falls to a third by t = 0.3 and stays there.
                    surge *= 1 - 0.67 * Math.min(1, t / 0.3); }
            }
            h[c] = (float) surge; look[c] = in(kind, cellLook);
        }
    }

    /** Darkens the share p of the arc, measured from the start (kind 1)
     * or from the far end, with a ragged edge. */
    public static void count(Tile tile, int kind, double p,
            double budget, int[] look) {
        for (int c = 0; c < 256; c++) {
            if (look[c] < 0) continue;
            // budget is the full arc length. Only cells that already have a look are touched, so
            // this runs after a pose has been laid.
            double drained = kind == 1 ? tile.arc[c] : budget - tile.arc[c];
            if (drained < p * budget - 0.4 * tile.n[c])
                look[c] = tile.role[c] == Tile.RIM ? DARK : DEAD;
        }
    }

    /** A position along the arc that sweeps there and back; the period
     * grows with the arc length and varies per run, seeded by uid. */
    public static double beat(double now, double arc, long uid) {
        // Example: arc 10 gives a base period of 58. Each repetition scales it by 0.8..1.2, i.e.
        // 46.4..69.6 ticks. The sine wobble can carry the result up to 9% of arc past either end.
        double period = 26 + 3.2 * arc;
        double rep = Math.floor(now / period);
        period *= 0.8 + 0.4 * Tile.unit((long) rep, 3, uid);
        double ph = (now % period) / period;
        double pulse = ph < 0.5 ? 2 * ph : 2 - 2 * ph;
        return arc * (pulse + 0.09 * Math.sin(6 * Math.PI * pulse));
    }

    /** The bud: breathes and thumps, staggered by cohort, flinches after
     * a hit and lights up by hits. On burst the rim darkens and the rest
     * opens into a pit from the centre outwards. */
    public static void bud(Tile tile, int kind, double reach, double now,
            int cohort, int hits, double tied, double burstAge,
            float[] h, int[] look) {
        boolean grows = kind != 0;
        // The thump repeats every 26 ticks, offset 7 ticks per cohort. It rises over 3 ticks, then
        // decays with time constant 6.
        double pulse = (now + cohort * 7) % 26;
        double beat = pulse < 3 ? pulse / 3 : Math.exp(-(pulse - 3) / 6);
        double breath = 1 + 0.07 * Math.sin(now / 36 * 2 * Math.PI);
        double ring = tied / 7;
        // For 7 ticks after tied, the height dips and recovers. A negative tied leaves it at 1.
        double quake = ring >= 0 && ring < 1
                ? 1 - 0.45 * Math.sin(Math.PI * ring) * (1 - ring) : 1;
        // Runs 0→1 over the first 10 ticks after the burst; -1 before it.
        double field = burstAge >= 0 ? Math.min(1, burstAge / 10) : -1;
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            if (!tile.has(c)) continue;
            int role = tile.role[c];
            double surge = tile.h[c];
            double arc = tile.arc[c];
            double r = tile.n[c];
            int cellLook;
            if (tile.group[c] > 0) {
                // Grouped cells keep still and only go dead late in the burst.
                cellLook = field > 0.5 ? DEAD : rest(role);
            } else if (field < 0) {
                surge = surge * breath * quake
                        + (grows ? 0.5 : 0.25) * beat
                        * (role == Tile.CORE || role == Tile.HALO ? 1 : 0.4);
                cellLook = switch (role) {
                    // Each hit widens the lit zone by 0.9 in arc beyond 1.6.
                    case Tile.BODY ->
                        hits > 0 && arc < 1.6 + 0.9 * hits && r < 0.5 ? LIT : BODY;
                    case Tile.BRIGHT ->
                        hits > 0 && arc < 1.6 + 0.9 * hits && r < 0.6 ? LIT : BRIGHT;
                    case Tile.CORE -> beat > 0.3 || hits > 0 ? HOT : LIT;
                    case Tile.HALO ->
                        hits > 0 && r < 0.45 * hits ? HOT
                                : beat > 0.5 ? LIT : GLOW;
                    default -> rest(role);
                };
            } else if (role == Tile.RIM) {
                // Rim cells with noise above 0.78 drop out at the burst, which leaves gaps.
                if (r > 0.78) continue;
                cellLook = field > 0.4 ? DEAD : DARK;
                // The rim height is capped, with the cap falling from 2 to 1 as the field grows.
                surge = Math.min(surge, 1 + (1 - field));
            } else {
                double front = arc + (r - 0.5) * 1.6;
                // The pit reaches reach + 1.5 at field 1. Noise makes its edge ragged by ±0.8.
                // Reached cells beyond arc 2.7 disappear instead of showing the pit.
                if (front < field * (reach + 1.5)) {
                    if (arc > 2.7) continue;
                    cellLook = PIT; surge = 0;
                } else {
                    // Cells not yet reached swell and glow hot until the front arrives.
                    cellLook = HOT; surge += 1 - field;
                }
            }
            h[c] = (float) surge;
            look[c] = in(kind, cellLook);
        }
    }

    /** Every cell at rest, at its own height. */
    public static void smear(Tile tile, int kind, float[] h, int[] look) {
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            if (!tile.has(c)) continue;
            h[c] = tile.h[c];
            look[c] = in(kind, rest(tile.role[c]));
        }
    }

    /** The pit: group 1 is the open hole; after death the rest crumbles
     * away cell by cell; when lit, a glow swells and ebbs. */
    public static void pit(Tile tile, double now, double burst,
            boolean charged, float[] h, int[] look) {
        // Swings 0..1 over 6 ticks.
        double breath = 0.5 + 0.5 * Math.sin(now / 6 * 2 * Math.PI);
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            if (!tile.has(c)) continue;
            int cellLook;
            if (tile.group[c] == 1) {
                cellLook = tile.role[c] == Tile.RIM ? DARK : PIT;
            } else if (burst >= 0) {
                // Crumbling starts 30 ticks after the burst and has taken every cell by 110.
                if (tile.n[c] < (burst - 30) / 80) continue;
                cellLook = burst > 12 ? DEAD : DARK;
            } else if (charged) {
                cellLook = tile.n[c] < 0.3 + 0.5 * breath ? LIT : GLOW;
            } else {
                cellLook = glint(tile, c, rest(tile.role[c]), now);
            }
            h[c] = 0; look[c] = cellLook;
        }
    }

    /** The skin: a band sweeps along the arc at rest; while broken, the
     * share already gone is dark and a lit band runs toward the end;
     * when gone, the cells crumble away. */
    public static void skin(Tile tile, double now, int surge,
            double carryPct, double arcLen, double rottenAge, float[] h, int[] look) {
        // Above two thirds carried, the band sweeps twice as fast.
        double period = carryPct > 0.66 ? 9 : 18;
        double p = (now % period) / period;
        double hot = beat(now, arcLen, 11);
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            if (!tile.has(c)) continue;
            // Per-cell wobble keeps the bands ragged.
            double a = tile.arc[c] + 0.6 * (tile.n[c] - 0.5);
            int cellLook = glint(tile, c, rest(tile.role[c]), now);
            if (rottenAge >= 0) {
                // Every cell is gone 40 ticks after rotting starts.
                if (tile.n[c] < rottenAge / 40) continue;
                cellLook = DEAD;
            } else if (carryPct >= 0 && surge > 0) {
                // surge 1 measures from the arc start; any other positive value measures from the
                // far end.
                double filled = surge == 1 ? a : arcLen - a;
                double line = carryPct * (arcLen + 0.4);
                if (filled < line - 0.35 * tile.n[c])
                    cellLook = tile.role[c] == Tile.RIM ? DARK : DEAD;
                else if (Math.abs(filled - line - p * (arcLen - line + 0.5)) < 0.28)
                    cellLook = LIT;
            } else if ((tile.n[c] * 13) % 1 < 0.8 && (Math.abs(a - hot) < 0.22
                    || Math.abs(a - hot + 0.7) < 0.12)) {
                cellLook = tile.role[c] == Tile.RIM ? GLOW : LIT;
            }
            h[c] = 0; look[c] = cellLook;
        }
    }

    /** Three rings, 5 ticks apart, run out along the arc for 40 ticks. */
    public static void drum(Tile tile, double elapsed, float[] h, int[] look) {
        for (int c = 0; c < 256; c++) {
            look[c] = -1;
            if (!tile.has(c) || elapsed < 0 || elapsed > 40) continue;
            for (int wave = 0; wave < 3; wave++) {
                double from = (elapsed - 5 * wave) * 0.33;
                // Rings move 0.33 arc per tick, so each reaches arc 7 about 21 ticks after it
                // starts.
                if (from <= 0 || from >= 7) continue;
                if (Math.abs(tile.arc[c] - from) < 0.55) {
                    h[c] = 0;
                    look[c] = wave == 0 ? LIT : GLOW;
                }
            }
        }
    }
}
