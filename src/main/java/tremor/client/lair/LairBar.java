package tremor.client.lair;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import tremor.client.Hints;
import tremor.client.NoticeMotion;
import tremor.core.lair.Grip;

/**
 * Draws the lair's boss bar as a strip of flesh split into one segment per finger of the grip, with a claw at each
 * end. Cracks, bursts and lost fingers show on their segments, and the heartbeat runs outward from the middle.
 */
public final class LairBar {

    private static final String KEY = "tremor.lair.bar";

    /**
     * W is the vanilla boss bar width of 182 columns. H is nine rows, so MID is row 4.
     */
    private static final int W = 182, H = 9, MID = H / 2;
    private static final int STRETCH = 45, DOWN = 3;
    private static final double MOST = 0.6;

    /** Palettes, each from darkest to brightest. */
    private static final int[] FLESH = { 0x1E060A, 0x2C080E, 0x3A0A12, 0x4A0E18 };
    private static final int[] DIM   = { 0x4A0E18, 0x5C141E, 0x6E1620, 0x8C1E28 };
    private static final int[] LIT   = { 0x8C1E28, 0xB02834, 0xD64642, 0xE86E5C };
    private static final int[] OIL   = { 0x030304, 0x050507, 0x07070A, 0x0A0A0E };
    private static final int[] ASH   = { 0x111012, 0x161518, 0x1C1A1E, 0x221F24 };
    private static final int   RIM   = 0x0B0809;

    private static final double BEAT_SPEED = 9.0, BEAT_TAIL = 14.0, SWELL = 6.0;
    private static final double MEND_TICKS = 14.0, REVIVE_TICKS = 18.0, BREAK_TICKS = 18.0;
    private static final double FADE_IN = 10.0, FADE_OUT = 30.0;
    /**
     * 182 / 26 = 7.0. It serves both as the taper length in columns at each end and as the
     * settle-in time in ticks.
     */
    private static final double TAPER = (double) W / 26;
    private static final double RISE = 14.0;

    /** The claw drawn at each end of the bar: '#' is flesh, '+' a lit tip, '.' empty. */
    private static final String[] CLAW = {
            "....+.",
            "....##",
            ".....#",
            "....##",
            "..###.",
            "###...",
            "##...."
    };

    /**
     * Per-finger memory between frames, indexed like points. A health of -1 marks a finger not
     * drawn yet.
     */
    private static final class State {
        final int more;
        final int[] points;
        final double[] health;
        final double[] changedAt;
        final double[] from;
        final boolean[] gone;
        double firstAt = Double.NaN, endAt = Double.NaN;

        State(int more, int[] points) {
            this.more = more;
            this.points = points;
            this.health = new double[points.length];
            this.changedAt = new double[points.length];
            this.from = new double[points.length];
            this.gone = new boolean[points.length];
            // Far in the past, so the first frames run no break, mend or revive animation.
            Arrays.fill(this.changedAt, -1e9);
            Arrays.fill(this.health, -1);
        }
    }

    /**
     * Entries are keyed by the Known object itself, so a replaced Known starts a fresh state.
     */
    private static final Map<WorldLairClient.Known, State> STATES = new IdentityHashMap<>();

    private LairBar() {
    }

    static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Only bars whose name is the translatable KEY are taken over; every other bar draws as
        // usual.
        if (!(event.getBossEvent().getName().getContents() instanceof TranslatableContents t)
                || !KEY.equals(t.getKey())) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // The first known lair near the player takes over the bar.
        WorldLairClient.Known known = null;
        for (var k : WorldLairClient.KNOWN.values())
            if (k.level == mc.level && k.near(mc.player.getX(), mc.player.getY(), mc.player.getZ(), 24)) {
                known = k;
                break;
            }
        if (known == null) return;
        event.setCanceled(true);
        // The vanilla bar is cancelled, and the next bar moves down by H - 5 + DOWN = 7 more
        // pixels to make room for the taller strip.
        event.setIncrement(event.getIncrement() + H - 5 + DOWN);

        // Drop the states of lairs in other levels or no longer known.
        STATES.keySet().removeIf(k -> k.level != mc.level || !WorldLairClient.KNOWN.containsValue(k));
        var s = STATES.get(known);
        // The finger count follows more, so a change of more rebuilds the state.
        if (s == null || s.more != known.more) {
            var fingers = Grip.fingers(known.shape(), known.seed, known.more);
            int[] points = new int[fingers.size()];
            // At least one point per finger, since health() and the pixel mapping divide by it.
            for (int f = 0; f < points.length; f++) points[f] = Math.max(1, fingers.get(f).points().size());
            STATES.put(known, s = new State(known.more, points));
        }
        // Partial tick, so the animation runs smoothly between ticks.
        double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // A progress of about zero means the lair is ending. The same test drives the closing
        // animation.
        Hints.show(event.getBossEvent().getProgress() <= 1e-3F ? "escape" : "raid");
        draw(event.getGuiGraphics(), mc.font, event.getX(), event.getY() - 2 + DOWN, known, s, now,
                event.getBossEvent().getName(), event.getBossEvent().getProgress() <= 1e-3F);
    }

    private static void draw(GuiGraphics g, Font font, int x, int y, WorldLairClient.Known known,
                             State s, double now, Component name, boolean ending) {
        long bits = known.gripState;
        long seed = known.seed;
        int n = s.points.length;
        // The bar widens with the number of fingers, up to 60% of the screen, and stays centred on the usual bar.
        int width = Math.max(W, Math.min(2 + STRETCH * n, (int) (g.guiWidth() * MOST)));
        // The shift is half the extra width, to the left. For 192 columns it is (182 - 192) / 2 =
        // -5.
        x += (W - width) / 2;

        boolean allGone = true;
        for (int f = 0; f < n; f++) {
            boolean gone = Grip.gone(bits, f);
            double health = health(bits, f, s.points[f]);
            allGone &= gone;
            // Remember where a finger's health came from and when it changed; the first frame only records.
            if (s.health[f] >= 0 && (health != s.health[f] || gone != s.gone[f])) {
                s.from[f] = s.health[f];
                s.changedAt[f] = now;
            }
            s.health[f] = health;
            s.gone[f] = gone;
        }
        if (Double.isNaN(s.firstAt)) s.firstAt = now;
        // endAt is set on the first ending frame and kept after that. It goes back to NaN if the
        // lair stops ending.
        s.endAt = ending || allGone ? (Double.isNaN(s.endAt) ? now : s.endAt) : Double.NaN;

        // The fade waits BREAK_TICKS so the last break can play, then runs over FADE_OUT ticks.
        double vanish = Double.isNaN(s.endAt) ? 0
                : Math.max(0, Math.min(1, (now - s.endAt - BREAK_TICKS) / FADE_OUT));
        double alpha = Math.min(1, (now - s.firstAt) / FADE_IN);
        // This returns before pushPose, so the pose stack stays balanced.
        if (alpha <= 0.02 || vanish >= 1) return;
        double in = Math.min(1, (now - s.firstAt) / TAPER);
        // Settles into place as it appears and breathes with the rest of the notices.
        g.pose().pushPose();
        g.pose().translate(0, (float) (NoticeMotion.breath(now)
                - DOWN * (1 - NoticeMotion.backOut(in))), 0);

        // The name fades and rises together with the bar as it goes.
        double went = going(vanish);
        if (alpha * (1 - went) > .05) {
            int a0 = (int) Math.round(255 * alpha * (1 - went)) << 24;
            g.drawString(font, name, x + width / 2 - font.width(name) / 2,
                    y - H - (int) Math.round(RISE * went), 0xFFFFFF | a0);
        }

        double sinceBeat = known.sinceBeat(now);
        double middle = width / 2.0;
        // The fingers share the inner width; the remainder goes one column each to the first fingers.
        int inner = width - 2;
        int[] start = new int[n + 1];
        // For example, an inner width of 180 with 7 fingers gives 180 / 7 = 25 remainder 5.
        // Fingers 0 to 4 get 26 columns and the rest 25, and start[n] always equals inner.
        for (int f = 0; f < n; f++) start[f + 1] = start[f] + inner / n + (f < inner % n ? 1 : 0);

        int a = (int) Math.round(255 * alpha * (1 - went)) << 24;
        int yc = y - (int) Math.round(RISE * went);
        for (int c = 0; c < width; c++) {
            // How far the beat front, moving BEAT_SPEED columns per tick outward from the middle,
            // has passed this column. A negative value means it has not reached it yet.
            double behind = sinceBeat * BEAT_SPEED - Math.abs(c + .5 - middle);
            // The end columns carry the claws.
            if (c == 0 || c == width - 1) {
                claw(g, x + c, yc, c == 0, a, behind, seed);
                continue;
            }
            // The strip tapers toward both ends and thins as the bar goes.
            double taper = Math.min(1, Math.min(c, width - 1 - c) / TAPER)
                    * (1 - 0.6 * went);
            boolean swell = behind >= 0 && behind < SWELL;

            // The half-height is 2, plus an optional lump row, plus a swell row, scaled by taper.
            // At full size that is up to 4 rows each side of MID.
            int top = MID - (int) Math.round((2 + lump(seed, c, 0) + (swell ? 1 : 0)) * taper);
            int bottom = MID + (int) Math.round((2 + lump(seed, c, 1) + (swell ? 1 : 0)) * taper);
            // One rim row above and below the flesh, clamped to the bar's rows.
            for (int v = Math.max(0, top - 1); v <= Math.min(H - 1, bottom + 1); v++) {
                boolean edge = v < top || v > bottom;
                int colour;
                if (edge) {
                    colour = RIM;
                } else {
                    // Seams between fingers wander by a column from row to row.
                    int u = c - 1;
                    int f = 0;
                    while (f < n - 1 && u >= start[f + 1]) f++;
                    // Both fingers beside a seam hash it with the same seed, so they agree where
                    // it lies on each row. MAX_VALUE and MIN_VALUE stand in where there is no
                    // neighbour, so they never match u.
                    int notch = f < n - 1 ? start[f + 1] + (int) (mix(seed + 13 * f, v, 0) % 3) - 1 : Integer.MAX_VALUE;
                    int before = f > 0 ? start[f] + (int) (mix(seed + 13 * (f - 1), v, 0) % 3) - 1 : Integer.MIN_VALUE;
                    if (u == notch || u == before)
                        colour = mix(seed + 5L * c, v, 3) % 4 == 0 ? FLESH[0] : RIM;
                    else {
                        // The seam before this finger wandered right past u, so this pixel belongs
                        // to the previous finger. This only happens when f > 0.
                        if (u < before) f--;
                        int w = start[f + 1] - start[f];
                        // The column centre as a fraction 0..1 across the finger.
                        double along = (u - start[f] + .5) / w;
                        colour = flesh(f, along, u - start[f], w, c, v, v == top, v == bottom,
                                bits, s, now, behind, seed);
                    }
                }
                g.fill(x + c, yc + v, x + c + 1, yc + v + 1, colour | a);
            }
        }
        g.pose().popPose();
    }

    /** Draws one claw, mirrored for the left end, lit while the heartbeat passes it. */
    private static void claw(GuiGraphics g, int cx, int y, boolean left, int a,
                             double behind, long seed) {
        int rows = CLAW.length, cols = CLAW[0].length();
        boolean lit = behind >= 0 && behind < BEAT_TAIL;
        for (int r = 0; r < rows; r++)
            for (int k = 0; k < cols; k++) {
                char ch = CLAW[r].charAt(k);
                // The left claw is mirrored and grows leftward from the first column.
                int px = left ? cx - k : cx + k;
                // The claw's last row lands on MID + 2. With seven rows its first row sits one row
                // above the bar.
                int py = y + MID + 2 - rows + r;
                if (ch == '.') {
                    // Empty cells next to the claw get the rim colour as an outline.
                    boolean by = false;
                    for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int rr = r + d[1], kk = k + d[0];
                        by |= rr >= 0 && rr < rows && kk >= 0 && kk < cols && CLAW[rr].charAt(kk) != '.';
                    }
                    // The same colour as RIM.
                    if (by) g.fill(px, py, px + 1, py + 1, 0x000B0809 | a);
                    continue;
                }
                int shade = (int) (mix(seed + (left ? 1 : 2), k, r) & 3);
                int colour = ch == '+' ? LIT[2 + (shade & 1)]
                        : lit ? DIM[shade] : r < 2 ? DIM[shade >> 1] : FLESH[shade];
                g.fill(px, py, px + 1, py + 1, colour | a);
            }
    }

    /** A flickering colour picked from the palettes, changing every two ticks. */
    private static int shuffled(long hash, double now) {
        // The palette and shade are picked from two bit pairs of one hash. DIM appears twice, so
        // it comes up twice as often.
        long k = mix(hash, (int) Math.floor(now / 2), 1);
        int[][] looks = { LIT, DIM, FLESH, DIM };
        return looks[(int) (k & 3)][(int) (k >>> 2 & 3)];
    }

    // A finger's health: each burst point costs a whole point, each crack a sixth of one.
    private static double health(long bits, int f, int points) {
        if (Grip.gone(bits, f)) return 0;
        int burst = 0;
        for (int r = 0; r < points; r++)
            if (Grip.look(bits, f, r) == 3) burst++;
        // For example, 4 points with one burst and three cracks give 1 - (1 + 0.5) / 4 = 0.625.
        // The result is clamped at 0.
        return Math.max(0, 1 - (burst + Grip.cracked(bits, f) / 6.0) / points);
    }

    /** The colour of one pixel of a finger. */
    private static int flesh(int f, double along, int u, int w, int c, int v, boolean topRow, boolean bottomRow,
                             long bits, State s, double now, double behind, long seed) {
        int points = s.points[f];
        boolean gone = s.gone[f];
        // This is huge until the finger first changes, so none of the timed effects below trigger.
        double since = now - s.changedAt[f];
        long hash = mix(seed + 31L * f, u, v);
        int shade = (int) (hash & 3);

        if (gone) {
            // A lost finger is ash and oil; just after it goes, its cells flicker out one by one.
            int colour = Grip.crumbled(bits, f) ? OIL[shade]
                    : mix(seed + 3L * f, u / 2, v) % 7 == 0 ? OIL[shade]
                    : (hash >>> 24) % 41 == 0 ? FLESH[1]
                    : ASH[topRow ? 3 : bottomRow ? 0 : shade];
            if (since < BREAK_TICKS) {
                // Each cell gets its own delay of 0 to 14 ticks, then flickers for 4 ticks. By 14
                // + 4 = BREAK_TICKS every cell has settled.
                double dies = (hash >>> 16) % 1000 / 1000.0 * MEND_TICKS;
                colour = since < dies ? FLESH[shade]
                        : since < dies + 4 ? shuffled(hash, now) : colour;
            }
            return colour;
        }

        // The point of the finger this pixel belongs to, with a ragged border per row.
        double torn = ((int) (mix(seed + 11L * f, v, 5) % 3) - 1) * .6 / w;
        // Points are counted from the far end: along near 1 gives point 0, and along near 0 gives
        // the last point.
        int i = Math.max(0, Math.min(points - 1, (int) ((1 - along - torn) * points)));
        int look = Grip.look(bits, f, i);
        int colour;
        if (look == 3) {
            // A burst point is torn open.
            colour = (hash >>> 8 & 3) == 0 ? OIL[shade] : FLESH[0];
        } else {
            // Two wavy veins run along the finger.
            int vein = 4 + (int) Math.round(Math.sin(u * .55 + f * 1.7) * 1.4);
            int vein2 = 5 + (int) Math.round(Math.sin(u * .31 + f * 2.3 + 1.1) * 1.6);
            colour = topRow ? DIM[shade >> 1]
                    : bottomRow ? FLESH[shade >> 1]
                    : v == vein ? DIM[shade]
                    : v == vein2 ? FLESH[3]
                    : (hash >>> 20) % 23 == 0 ? OIL[shade]
                    : FLESH[shade];
            // A glint that drifts slowly along the top edge.
            if (topRow && mix(seed, c - (int) Math.floor(now / 6), 77) % 41 == 0) colour = LIT[2 + (shade & 1)];
            // A crack crosses the finger at its point's position, wandering by a column per row.
            int crackAt = (int) ((1 - (i + .5) / points) * w);
            int wander = (int) (mix(seed + 7L * f, i, v) % 3) - 1;
            if (look != 0 && u == crackAt + wander) {
                // An open crack glows brighter as the heartbeat passes.
                colour = look == 2
                        ? LIT[Math.min(3, 1 + shade / 2 + (behind >= 0 && behind < 4 ? 1 : 0))]
                        : DIM[2 + (shade & 1)];
            } else if (look == 2 && Math.abs(u - crackAt - wander) == 1)
                colour = Grip.cracked(bits, f) * 2 >= 6 ? LIT[shade & 1] : DIM[3];
            if (behind >= 0 && behind < BEAT_TAIL && look != 2) {
                // The heartbeat lights the flesh as it passes, except on open cracks.
                double near = 1 - behind / BEAT_TAIL;
                boolean veinHere = v == vein;
                colour = near > .66 ? (veinHere ? LIT[shade & 1] : DIM[shade])
                        : near > .33 ? (veinHere ? DIM[3] : DIM[shade >> 1])
                        : FLESH[Math.min(3, shade + 1)];
            }
        }
        double jitter = (hash >>> 16) % 1000 / 1000.0;
        // from == 0 means the finger came back from zero health, either gone or fully burst.
        if (s.from[f] == 0 && since < REVIVE_TICKS) {
            // A revived finger grows back out of ash along its length.
            double settle = (along * .7 + .3 * jitter) * REVIVE_TICKS;
            return since < settle - 5 ? ASH[shade] : since < settle ? shuffled(hash, now) : colour;
        }
        // The mended part of a finger flickers in.
        if (s.health[f] > s.from[f] && since < MEND_TICKS && along >= s.from[f] - .5 / w && along < s.health[f])
            return since < jitter * MEND_TICKS ? shuffled(hash, now) : colour;
        return colour;
    }

    /** Smootherstep easing of the bar's going. */
    private static double going(double t) {
        t = Math.max(0, Math.min(1, t));
        // 6t^5 - 15t^4 + 10t^3. The curve is flat at both ends, and going(0.5) = 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Whether the edge bulges out by a row at this column, varying smoothly over cells of seven columns. */
    private static int lump(long seed, int c, int side) {
        int cell = Math.floorDiv(c, 7);
        double t = (c - cell * 7) / 7.0;
        double e = t * t * (3 - 2 * t);
        // Random heights at this cell's corners, blended by smoothstep across the seven columns.
        double a = mix(seed + side, cell, 99) % 1000 / 1000.0;
        double b = mix(seed + side, cell + 1, 99) % 1000 / 1000.0;
        return a + (b - a) * e > .55 ? 1 : 0;
    }

    /**
     * A SplitMix64-style hash of three inputs. The sign bit is masked off so results are never
     * negative, which keeps % 3 - 1 within -1..1.
     */
    private static long mix(long seed, int u, int v) {
        long z = seed * -7046029254386353131L + u * -4658895280553007687L + v * -7723592293110705685L;
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return (z ^ z >>> 31) & Long.MAX_VALUE;
    }
}
