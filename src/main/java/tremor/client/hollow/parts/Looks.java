/*
 * Paints 16×16 texel tiles for surface looks, where cell index c maps to x = c & 15 and y = c >>
 * 4. Each painter creates or reuses tiles, visits all 256 cells, measures each cell centre against
 * a shape (a polyline, a blot, a segment or a square), and calls set with a role byte, a float arc
 * or distance, and a group number. Later set calls on the same cell run after earlier ones, so
 * painting order decides which layer ends on top. Every random choice comes from a Random seeded
 * by the caller's seed, so the same inputs give the same tiles. cord relies on the nearest, push,
 * noise and wobble helpers at the bottom, and reach reads the painted result back.
 */
package tremor.client.hollow.parts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import tremor.core.shape.SwallowBlots;
import tremor.core.shape.WallSmear;
import tremor.hollow.parts.SurfacePath;

/**
 * Paints the texel tiles of the surface looks: cords laid along a line, pits, skins, drums, buds and smears.
 */
public final class Looks {
    private Looks() {
    }

    /** Look families. */
    public static final int WEB = 0, FLESH = 1, SKIN = 2;

    /** Groups at or above this mark the rim and are left out of {@link #reach}. */
    public static final int RIM_GROUP = 100;

    /**
     * The farthest arc along the line that any painted, non-rim texel of the tiles reaches.
     */
    public static double reach(List<Tile> tiles) {
        // Starting at 0 means an empty list, or tiles holding only rim groups, give a reach of 0.
        double reach = 0;
        for (Tile t : tiles) {
            for (int c = 0; c < 256; c++) {
                // Cells without paint, or with a group of RIM_GROUP or more, leave the running
                // maximum unchanged.
                reach = t.has(c) && t.group[c] < RIM_GROUP ? Math.max(reach, t.arc[c]) : reach;
            }
        }
        return reach;
    }

    /**
     * A braid laid along a polyline, painted onto every face its path crosses and ringed out into the faces around it.
     */
    public static List<Tile> cord(SurfacePath.Solid body, long[] faces, double[] pts, int finery, long seed) {
        // An ease of 0.7 is the default swell for callers that do not choose one.
        return cord(body, faces, pts, finery, seed, 0.7);
    }

    /**
     * @param ease how much the braid's width swells and wobbles.
     */
    public static List<Tile> cord(SurfacePath.Solid body, long[] faces, double[] pts, int finery, long seed,
                                  double ease) {
        // XOR-ing the seed with a fixed constant gives the braid its own random stream, apart from
        // the other looks that get the same seed.
        java.util.Random rng = new java.util.Random(seed ^ 0x42524149L);
        // tick is the helix period, between 4.2 and 5.4 texels of arc per turn. It divides the
        // helix coordinate further down.
        double tick = 4.2 + 1.2 * rng.nextDouble();
        double phase = rng.nextDouble() * 64;
        int salt = rng.nextInt(1 << 20);
        double length = SurfacePath.length(pts);

        // One tile per face key, so repeated faces share a tile. Insertion order puts the path
        // faces first and the ring faces after them.
        Map<Long, Tile> faced = new LinkedHashMap<>();
        List<double[]> runs = new ArrayList<>();
        List<Tile> runFace = new ArrayList<>();
        // begin[i] is the arc length, in blocks, from the start of the line to point i. The loop
        // needs pts to hold exactly one more point than faces. For example, points (0,0,0),
        // (1,0,0), (1,2,0) give begin = 0, 1, 3.
        double[] begin = new double[pts.length / 3];
        for (int i = 0; i < faces.length; i++) {
            double ax = pts[3 * i], ay = pts[3 * i + 1], az = pts[3 * i + 2];
            double bx = pts[3 * i + 3], by = pts[3 * i + 4], bz = pts[3 * i + 5];
            // len is measured in texels (16 per block), while begin advances in blocks.
            double len = 16 * Math.sqrt(sq(bx - ax) + sq(by - ay) + sq(bz - az));
            begin[i + 1] = begin[i] + len / 16;
            Tile tile = faced.computeIfAbsent(faces[i], Tile::on);
            // By this point the tile already exists and begin is already updated, so skipping the
            // run keeps later arcs correct.
            if (len < 1e-4) continue; // a degenerate segment carries no run
            double[] a = tile.uv(ax, ay, az), b = tile.uv(bx, by, bz);
            // A run stores its start uv, its uv step per texel of length, its length in texels and
            // its starting arc. The branch loop below reads these six values back.
            runs.add(new double[]{a[0], a[1], (b[0] - a[0]) / len, (b[1] - a[1]) / len, len, begin[i]});
            runFace.add(tile);
        }
        // The ring: grow outward twice over the open faces next to those already taken.
        for (int ring = 0; body != null && ring < 2; ring++) {
            // Iterating over a copy of the keys lets the map grow during the loop. Faces added in
            // the first ring are then grown from in the second.
            for (long v : new ArrayList<>(faced.keySet())) {
                for (int side = 0; side < 6; side++) {
                    // Sides on the same axis pair as v's own side map back to v itself, so
                    // computeIfAbsent adds nothing for them.
                    long onto = side >> 1 == SurfacePath.side(v) >> 1 ? v : SurfacePath.next(body, v, side);
                    if (SurfacePath.open(body, onto)) faced.computeIfAbsent(onto, Tile::on);
                }
            }
        }

        double[] probe = new double[3];
        double[] hit = new double[2];
        for (Tile t : faced.values()) {
            for (int c = 0; c < 256; c++) {
                double u = (c & 15) + 0.5, v = (c >> 4) + 0.5;
                t.point(u, v, 0, probe);
                nearest(pts, begin, probe[0], probe[1], probe[2], hit);
                // Cells farther than 1.7 blocks from the line get no paint at all.
                if (hit[0] > 1.7) continue;
                double body1 = hit[1];
                double near = Math.min(1, Math.min(body1, length - body1) / 0.9); // tapers toward both ends
                double px = push(probe, salt), py = push(probe, salt + 1), pz = push(probe, salt + 2);
                px = t.side >> 1 == 2 ? 0 : px;   // along the face, never out of it
                py = t.side >> 1 == 0 ? 0 : py;
                pz = t.side >> 1 == 1 ? 0 : pz;
                double reach = near;
                // The push components are fed in rotated order, so the outer spread is measured
                // from a jittered point rather than from the texel itself.
                nearest(pts, begin, probe[0] + .5 * reach * pz, probe[1] + .5 * reach * px, probe[2] + .5 * reach * py, hit);
                // The outer spread around the braid.
                double radius = (6 + 5 * reach + (2 + ease) * 1.6 * wobble(body1 * 0.8 + phase)) / 16;
                double flow = noise(probe[0] * 5.1, probe[1] * 5.1, probe[2] * 5.1, salt + 3);
                // The flow threshold rises from 0.3 on the line to 0.7 at the radius, so the
                // spread thins and frays toward its edge.
                if (hit[0] < radius && flow > 0.3 + 0.4 * hit[0] / radius)
                    t.set(c & 15, c >> 4, 0, flow > .62 ? (byte) 1 : flow > .47 + .3 * hit[0] / radius ? (byte) 5 : (byte) 0, (float) body1, 0);
                // Two side strands, each along its own displaced line.
                for (int k = 0; k < 2; k++) {
                    // The second strand uses a rotated copy of the push vector, so the two strands
                    // drift in different directions.
                    double ax = k == 0 ? px : -py, ay = k == 0 ? py : pz, az = k == 0 ? pz : -px;
                    nearest(pts, begin, probe[0] + 1.5 * reach * ax, probe[1] + 1.5 * reach * ay, probe[2] + 1.5 * reach * az, hit);
                    double fray = (1.8 + .6 * wobble(body1 * 1.7 + phase + 31 * k)) / 16;
                    // The outermost 0.7 texel of each strand gets role 0 as its outline.
                    if (hit[0] < fray) t.set(c & 15, c >> 4, 0, hit[0] > fray - .04375 ? (byte) 0 : flow > .6 ? (byte) 6 : (byte) 1, (float) body1, 0);
                }
                // The core band, wound into a helix, wider toward both ends.
                nearest(pts, begin, probe[0] + .5 * reach * py, probe[1] + .5 * reach * pz, probe[2] + .5 * reach * px, hit);
                // The band widens by up to 1.1 texels within the first 0.6 blocks of arc, and by
                // up to 0.7 texels within the last 0.5.
                double band = (3.2 + ease * .5 * wobble(body1 * 1.4 + phase) + 1.1 * Math.max(0, 1 - body1 / .6)
                        + .7 * Math.max(0, 1 - (length - body1) / .5)) / 16;
                if (hit[0] < band) {
                    // nz is the height of a unit hemisphere across the band: 1 on the line and 0
                    // at the band edge.
                    double nz = Math.sqrt(Math.max(0, 1 - sq(hit[0] / band)));
                    // The helix coordinate advances with arc and is offset by the signed distance
                    // across the line, giving slanted coils. Its fractional part, coil, is the
                    // position within one turn.
                    double helix = (16 * body1 + 16 * hit[0] * (px > 0 ? 1 : -1) + phase) / tick;
                    double coil = helix - Math.floor(helix);
                    // The outer texel of the band is painted as outline role 0.
                    if (hit[0] > band - .0625) {
                        t.set(c & 15, c >> 4, 0, (byte) 0, (float) body1, 0);
                        if (t.n[c] > .6) t.h[c] = Float.NaN; // steep band edges get no height
                    } else if (coil < .24) t.set(c & 15, c >> 4, 0, (byte) 0, (float) body1, 0);
                    else t.set(c & 15, c >> 4, 0, coil > .34 && coil < .52 && nz > .8 ? (byte) 6
                            : coil < .66 ? (byte) 2 : (byte) 1, (float) body1,
                            1 + (int) Math.floorMod((long) Math.floor(helix), 3L));
                }
            }
        }
        // Branch draws continue the same rng after tick, phase and salt, so changing any earlier
        // draw changes every branch.
        for (int i = 0; i < runs.size(); i++) {
            double[] r = runs.get(i);
            Tile face = runFace.get(i);
            // Each run sprouts 0, 1 or 2 branches.
            for (int branch = rng.nextInt(3); branch > 0; branch--) {
                // A branch starts between 15% and 85% of the way along its run, in texels.
                double beside = r[4] * (.15 + .7 * rng.nextDouble());
                double spread = (rng.nextBoolean() ? 1 : -1) * (.55 + .8 * rng.nextDouble());
                // This rotates the run direction by 0.55 to 1.35 radians, to the left or right at
                // random.
                double bx = r[2] * Math.cos(spread) - r[3] * Math.sin(spread), by = r[2] * Math.sin(spread) + r[3] * Math.cos(spread);
                double cu = r[0] + r[2] * beside, cv = r[1] + r[3] * beside;
                double bear = 5 + 7 * rng.nextDouble();
                double turn = (rng.nextDouble() - .5) * .16;
                float along = (float) (r[5] + beside / 16);
                // The branch is walked in half-texel steps for 5 to 12 texels, bending by turn at
                // each step.
                for (double mark = 0; mark < bear; mark += .5) {
                    double nx = bx * Math.cos(turn) - by * Math.sin(turn);
                    by = bx * Math.sin(turn) + by * Math.cos(turn);
                    bx = nx;
                    cu += .5 * bx;
                    cv += .5 * by;
                    // The branch width tapers from 2.1 texels at its root to 0.7 at its tip.
                    double span = .7 + 1.4 * (1 - mark / bear);
                    for (int x = (int) Math.floor(cu - 1); x <= cu + 1; x++)
                        for (int y = (int) Math.floor(cv - 1); y <= cv + 1; y++) {
                            double d = Math.hypot(x + .5 - cu, y + .5 - cv);
                            // The branch stays inside the tile and skips texels that are already
                            // painted, so branches never cover the braid.
                            if (x < 0 || y < 0 || x > 15 || y > 15 || face.has (y * 16 + x) || d > span / 2 + .25) continue;
                            // The last 1.5 texels of a branch, and the edges where it is wide, get
                            // role 0.
                            face.set(x, y, 0, mark > bear - 1.5 ? (byte) 0 : d > span / 2 - .2 && span > 1.4 ? (byte) 0 : (byte) 1, along, 0);
                        }
                }
            }
        }
        // Keep only faces that carry a run or got painted.
        faced.values().removeIf(t -> !runFace.contains(t) && !java.util.stream.IntStream.range(0, 256).anyMatch(t::has));
        return new ArrayList<>(faced.values());
    }

    /**
     * Around a blot centered at its (u, v) with {@code radius} texels: a bowl, its rim ringed with fray.
     */
    public static Tile pit(long cell, double u0, double v0, long seed, double radius, double ellipse, double turn) {
        java.util.Random rng = new java.util.Random(seed ^ 0x504954L);
        Tile t = Tile.on(cell);
        double lobe = rng.nextDouble() * 6.283, slip = rng.nextDouble() * 6.283;
        for (int c = 0; c < 256; c++) {
            int x = c & 15, y = c >> 4;
            double du = x + .5 - u0, dv = y + .5 - v0;
            // The offset is rotated by turn and its v part divided by ellipse, so ellipse must not
            // be zero.
            double rx = du * Math.cos(turn) + dv * Math.sin(turn), ry = (-du * Math.sin(turn) + dv * Math.cos(turn)) / ellipse;
            double dist = Math.hypot(rx, ry),
                   rim = radius * (1 + .12 * Math.sin(3 * Math.atan2(ry, rx) + lobe) + .08 * Math.sin(5 * Math.atan2(ry, rx) + slip));
            // The outermost texel inside the rim gets role 0 and the bowl gets role 5, both in
            // group 1.
            if (dist <= rim) t.set(x, y, 0, dist > rim - 1 ? (byte) 0 : (byte) 5, (float) dist, 1);
            else if (dist < rim + 1.6 && Tile.unit(x, y, seed) > .35
                    || Math.abs(Math.IEEEremainder(5 * Math.atan2(ry, rx) + lobe + .4 * Math.sin(dist), 6.283)) < .6 && dist < rim + 2 + 3 * rng.nextDouble())
                t.set(x, y, 0, dist > rim + 1.2 ? (byte) 0 : Tile.unit(y, x, seed) > .7 ? (byte) 6 : (byte) 1, (float) dist, 2);
        }
        return t;
    }

    /**
     * A skin over the exposed top faces around the ground line between two points.
     */
    public static List<Tile> skin(SurfacePath.Solid tree, int[] near, int[] far, long seed) {
        // Only x and z set the direction, so the skin follows the ground line seen from above.
        double ax = far[0] - near[0], az = far[2] - near[2];
        // The 1e-6 floor avoids dividing by zero when near and far share x and z.
        double span = Math.max(1e-6, Math.hypot(ax, az));
        ax /= span;
        az /= span;
        // slip, from 0 to 63, shifts the wobble lattice per seed.
        double slip = Math.floorMod(seed, 64);
        List<Tile> cells = new ArrayList<>();
        double[] probe = new double[3];
        // The search box is widened by 2 cells in x and z, and reaches 2 cells below the lower end
        // point in y.
        for (int x = Math.min(near[0], far[0]) - 2; x <= Math.max(near[0], far[0]) + 2; x++)
            for (int z = Math.min(near[2], far[2]) - 2; z <= Math.max(near[2], far[2]) + 2; z++) {
                for (int y = Math.min(near[1], far[1]) - 2; y <= Math.max(near[1], far[1]); y++) {
                    if (!tree.solid(x, y, z) || tree.solid(x, y + 1, z)) continue; // only solid cells open above
                    // Side 1 is used as the top face here.
                    Tile cell = Tile.on(SurfacePath.face(x, y, z, 1));
                    boolean any = false;
                    for (int c = 0; c < 256; c++) {
                        cell.point((c & 15) + .5, (c >> 4) + .5, 0, probe);
                        // Offsets are taken from the centre of the near cell.
                        double px = probe[0] - near[0] - .5, pz = probe[2] - near[2] - .5;
                        double along = px * ax + pz * az;
                        // This is the distance to a capsule around the segment. For example, with
                        // span 4 along x, a probe at px 5, pz 0 has along 5 > 4, so dist =
                        // hypot(1, 0) = 1.
                        double dist = along < 0 ? Math.hypot(px, pz)
                                : along > span ? Math.hypot(px - span * ax, pz - span * az) : Math.abs(px * az - pz * ax);
                        // along is clamped only after dist is taken, so the stored arc stays
                        // within 0 to span.
                        along = Math.max(0, Math.min(span, along));
                        double reach = 1.15 + .5 * wobble(along * 1.7 + slip) + .3 * wobble((probe[0] - probe[2]) * 2.3 + slip);
                        if (dist > reach) continue;
                        double weave = wobble(probe[0] * 2.9 + slip) * wobble(probe[2] * 2.9 + 7 + slip);
                        cell.set(c & 15, c >> 4, 0, dist > reach - .13 ? (byte) 0
                                : weave > .2 ? (byte) 2 : weave < -.25 ? (byte) 5 : (byte) 1, (float) along, 0);
                        // A cell is kept only when at least one painted texel kept its height.
                        if (cell.n[c] > (cell.role[c] == 0 ? .55 : .92)) cell.h[c] = Float.NaN; else any = true;
                    }
                    if (any) cells.add(cell);
                }
            }
        return cells;
    }

    /**
     * A flat square patch on the top face of a cell, raised by {@code rise}.
     */
    public static Tile drum(int cx, int cy, int cz, double rise) {
        // The drum tile is lifted by rise less SwallowBlots.ORIGIN[1][1], on side 1.
        Tile d = new Tile(cx, cy + rise - SwallowBlots.ORIGIN[1][1], cz, 1, true);
        for (int c = 0; c < 256; c++) {
            int x = c & 15, y = c >> 4;
            // This keeps a 10×10 patch, texels 3 to 12 on both axes.
            if (x < 3 || x > 12 || y < 3 || y > 12) continue;
            // The stored value is the distance from the tile centre at 7.5, 7.5.
            d.set(x, y, 0, (byte) 1, (float) Math.hypot(x - 7.5, y - 7.5), 0);
        }
        return d;
    }

    /**
     * A flesh bud on a face: a low dome with a marked middle and roots reaching out from its rim.
     */
    public static Tile bud(long face, double cu, double cv, int family, long seed) {
        return bud(face, cu, cv, family, seed, 1);
    }

    public static Tile bud(long face, double cu, double cv, int family, long seed, double scale) {
        java.util.Random rng = new java.util.Random(seed ^ 0x424f494cL);
        Tile tile = Tile.on(face);
        // FLESH and SKIN both take the larger dome (5.6 radius, 5 height) and WEB the low one. The
        // height scale never falls below 0.6.
        double radius = (family != WEB ? 5.6 + 0.0 : 5.2) * scale, height = (family != WEB ? 5 : 2) * Math.max(.6, scale);
        double lobe = rng.nextDouble() * 6.283, slip = rng.nextDouble() * 6.283;
        // A bud has 4 or 5 roots.
        int roots = 4 + rng.nextInt(2);
        double[] star = new double[roots];
        double[] arm = new double[roots];
        for (int i = 0; i < roots; i++) {
            // Roots are spaced evenly from lobe, each jittered by up to ±0.3 of the spacing.
            star[i] = lobe + 6.283 * (i + .6 * (rng.nextDouble() - .5)) / roots;
            arm[i] = (3.2 + 3.4 * rng.nextDouble()) * scale;
        }
        for (int c = 0; c < 256; c++) {
            int x = c & 15, y = c >> 4;
            double du = x + .5 - cu, dv = y + .5 - cv;
            double dist = Math.hypot(du, dv), a = Math.atan2(dv, du),
                   rim = radius * (1 + .1 * Math.sin(3 * a + lobe) + .07 * Math.sin(5 * a + slip));
            if (dist <= rim) {
                double lift = height * Math.sqrt(Math.max(0, 1 - sq(dist / rim))),
                       bone = Math.round(.8 * Math.sin(y * 1.9 + slip));
                // Roles, in order: the 1.15-texel rim is 0, the narrow core is 3, the wider middle
                // is 4, and the rest is 1.
                byte role = dist > rim - 1.15 ? (byte) 0
                        : Math.abs(du + bone) <= 1.1 && Math.abs(dv) <= 3 * scale ? (byte) 3
                        : Math.abs(du + bone) <= 2.3 * scale && Math.abs(dv) <= 4.2 * scale ? (byte) 4 : (byte) 1;
                // The height passed is the rounded dome lift, raised by 1 for non-WEB families.
                tile.set(x, y, (family != WEB ? 1 : 0) + Math.round(lift), role, (float) dist, 0);
                // High plain texels whose n exceeds 0.45 are repainted as role 2.
                if (role == 1 && lift > .7 * height && tile.n[c] > .45) tile.role[c] = 2;
            } else for (int i = 0; i < roots; i++) {
                // off is the angle from the root's wavy axis, and off2 the distance past the rim.
                // The root's width narrows from 2.2 at the rim to 0.9 at its tip.
                double off = Math.IEEEremainder(a - star[i] - .25 * Math.sin(dist * .9 + i), 6.283),
                       off2 = dist - rim, width = 2.2 - 1.3 * off2 / arm[i];
                // abs(off) times dist approximates the arc distance from the root axis.
                if (off2 < arm[i] && Math.abs(off) * dist < width / 2 + .25)
                    tile.set(x, y, family != WEB ? 1f : 0f, off2 > arm[i] - 1.3 ? (byte) 0 : (byte) 1, (float) dist, 1 + i);
            }
        }
        return tile;
    }

    /** A plain smear: the marking alone. */
    public static Tile smear(WallSmear.Face sketch) {
        Tile tile = new Tile(sketch.x(), sketch.y(), sketch.z(), sketch.side(), false);
        for (int c = 0; c < 256; c++) {
            // Any tone other than -1, 0, 1 or 2 would index past SMEAR_ROLE.
            if (sketch.tone()[c] == -1) continue; // unpainted
            tile.set(c & 15, c >> 4, 0, SMEAR_ROLE[sketch.tone()[c]], sketch.from()[c], 0);
        }
        return tile;
    }

    /** The role painted for each smear tone. */
    private static final byte[] SMEAR_ROLE = {5, 1, 2};

    /* --------------------------------------------------------------------------------------------------------- */
    /* Vectors. */
    /* --------------------------------------------------------------------------------------------------------- */

    /** The nearest point on {@code pts} to (x,y,z); {@code into[0]} its distance, {@code into[1]} its length along the line from the start. */
    private static void nearest(double[] pts, double[] begin, double x, double y, double z, double[] into) {
        // With fewer than two points the loop never runs, so into[0] becomes the square root of
        // Double.MAX_VALUE and into[1] stays 0.
        double best = Double.MAX_VALUE, deep = 0;
        for (int i = 0; i + 5 < pts.length; i += 3) {
            double ax = pts[i], ay = pts[i + 1], az = pts[i + 2];
            double dx = pts[i + 3] - ax, dy = pts[i + 4] - ay, dz = pts[i + 5] - az;
            double span = dx * dx + dy * dy + dz * dz;
            // The projection is clamped to the segment, and a zero-length segment is measured from
            // its start.
            double t = span < 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / span));
            double dist = sq(x - ax - t * dx) + sq(y - ay - t * dy) + sq(z - az - t * dz);
            if (dist < best) {
                best = dist;
                // The arc is the segment's starting arc plus t times its length, in blocks like
                // begin.
                deep = begin[i / 3] + t * Math.sqrt(span);
            }
        }
        into[0] = Math.sqrt(best);
        into[1] = deep;
    }

    /** A smooth displacement for a point, from two octaves of noise. */
    private static double push(double[] p, int salt) {
        // Subtracting 0.5 centres each octave. The finer octave, at 1.3× frequency, adds 0.7
        // weight with its own salt.
        return 2 * (noise(p[0] * 0.5, p[1] * 0.5, p[2] * 0.5, salt) - 0.5)
                + 0.7 * (noise(p[0] * 1.3, p[1] * 1.3, p[2] * 1.3, salt + 9) - 0.5);
    }

    /** Smoothed 3D value noise. */
    static double noise(double x, double y, double z, int salt) {
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y), iz = (long) Math.floor(z);
        // This is smoothstep easing, so the blend has no creases at lattice lines.
        double fx = x - ix, fy = y - iy, fz = z - iz,
                ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy), uz = fz * fz * (3 - 2 * fz);
        double out = 0;
        for (int c = 0; c < 8; c++) {
            // The eight lattice corners are blended trilinearly, with salt folded into x as 7919 ×
            // salt so each salt reads a distant part of the lattice.
            out += Tile.unit(ix + (c & 1) + 7919L * salt, iy + (c >> 1 & 1), iz + (c >> 2))
                    * ((c & 1) == 0 ? 1 - ux : ux) * ((c >> 1 & 1) == 0 ? 1 - uy : uy) * ((c >> 2) == 0 ? 1 - uz : uz);
        }
        return out;
    }

    /** Value noise in [-1, 1] along one axis; continuous in t. */
    static double wobble(double t) {
        // All callers share one fixed lattice row (11, 5), so looks are told apart only by the
        // phase or slip added to t.
        long i = (long) Math.floor(t);
        double f = t - i, e = f * f * (3 - 2 * f);
        return 2 * (Tile.unit(i, 11, 5) * (1 - e) + Tile.unit(i + 1, 11, 5) * e) - 1;
    }

    private static double sq(double v) {
        return v * v;
    }
}
