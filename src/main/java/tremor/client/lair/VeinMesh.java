package tremor.client.lair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tremor.client.hollow.VeinWeb;
import tremor.core.lair.LairShape;
import tremor.core.lair.LairWeb;
import tremor.core.path.PathMap;
import tremor.core.shape.SwallowBlots;

/**
 * The vein faces of a lair.
 *
 * Every solid block face next to an air cell reachable from the heart gets
 * the texels {@link VeinWeb} puts on it, together with each texel's arc
 * length from the heart. The faces are kept by chunk section and by face
 * key, with their bright and dim texels merged into rectangles.
 */
public final class VeinMesh {
    /** Whether a texel belongs to the bright part of a vein. */
    public static boolean bright(int texel) {
        return VeinWeb.shade(texel) >= 2;
    }

    //One block face with vein texels on it.
    public static final class Face {
        public final int x, y, z, side;
        public final int[] texels;
        public final float[] arcs;
        public final double[] strengths;
        public final float least, most;

        public final int[] middle, rim;

        public int light;

        public int looked = -100000;
        public boolean shown;

        // Bits 1, 2, 4 and 8 cut the face back from its low u, high u,
        // low v and high v edge
        public int cut;
        public int[] restMiddle, restRim;

        /** The arc length the veins have dried back to. */
        public float dry = Float.POSITIVE_INFINITY;

        /** How many texels have dried away at {@link #dry}. */
        public int dried;

        /** Distance from the mouth of the lair, NaN when there is no mouth. */
        public float out = Float.NaN;

        /**
         * Texels added to the face and indices of texels hidden on it.
         */
        int[] extra = NONE, hidden = NONE;

        // The index of the nearest own texel to each extra texel.
        int[] extraOf = NONE;

        Face(int x, int y, int z, int side, VeinWeb.Face web) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            texels = web.texels;
            arcs = new float[texels.length];
            strengths = new double[texels.length];
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (int i = 0; i < texels.length; i++) {
                // Map 0 is the heart map from build, so these are arc lengths from the heart.
                arcs[i] = (float) VeinWeb.way(web, 0, texels[i]);
                strengths[i] = VeinWeb.strength(arcs[i]);
                lo = Math.min(lo, arcs[i]);
                hi = Math.max(hi, arcs[i]);
            }
            // build never makes a face without texels, so least and most always come from real
            // arcs.
            least = lo;
            most = hi;
            // Bright texels make middle and the rest make rim.
            middle = rects(texels, true, null);
            rim = rects(texels, false, null);
            restMiddle = middle;
            restRim = rim;
        }

        /** Sets the cut edges and rebuilds the remaining rectangles. */
        public void cut(int cut) {
            this.cut = cut;
            rest();
        }

        /** Sets the dried arc length and rebuilds the remaining rectangles. */
        public void dry(float dry) {
            this.dry = dry;
            dried = dried(dry);
            rest();
        }

        /** Sets the added and hidden texels and rebuilds the remaining rectangles. */
        void stir(int[] extra, int[] hidden) {
            this.extra = extra;
            this.hidden = hidden;
            // Each extra texel maps to the own texel at the least squared distance, and ties keep
            // the lower index. With no own texels, the entries stay 0.
            extraOf = extra.length == 0 ? NONE : new int[extra.length];
            for (int k = 0; k < extra.length; k++) {
                int best = Integer.MAX_VALUE;
                for (int i = 0; i < texels.length; i++) {
                    int du = VeinWeb.u(texels[i]) - VeinWeb.u(extra[k]);
                    int dv = VeinWeb.v(texels[i]) - VeinWeb.v(extra[k]);
                    if (du * du + dv * dv < best) {
                        best = du * du + dv * dv;
                        extraOf[k] = i;
                    }
                }
            }
            rest();
        }

        private void rest() {
            // With nothing cut, dried, added or hidden, the rectangles built at construction are
            // reused.
            boolean whole = cut == 0 && dried == 0 && extra.length == 0 && hidden.length == 0;
            restMiddle = whole ? middle : rects(texels, true, this);
            restRim = whole ? rim : rects(texels, false, this);
        }

        /** The number of texels gone at the given dried arc length. */
        public int dried(float dry) {
            int n = 0;
            for (int i = 0; i < texels.length; i++) {
                n += gone(i, dry) ? 1 : 0;
            }
            return n;
        }

        private boolean gone(int i, float dry) {
            // While dry is infinite the right side is minus infinity, so nothing is gone. With arc
            // 8 and dry 6.5 the bound is 0.5. A texel whose arc lies further past dry is gone at a
            // higher n.
            return VeinWeb.n(texels[i]) <= (arcs[i] - dry) / DRYING;
        }

        /** Whether the texel at the index is neither hidden, dried nor cut away. */
        public boolean shows(int i) {
            // hidden holds texel indices, not texels.
            for (int h : hidden)
                if (h == i) return false;

            return !gone(i, dry) && kept(texels[i]);
        }

        /** Whether the texel survives the cut, tapering near the cut edges. */
        public boolean kept(int t) {
            if (cut == 0) return true;
            int u = VeinWeb.u(t), v = VeinWeb.v(t);
            // d is the distance in texels to the nearest cut edge, capped at TAPER.
            int d = TAPER;
            if ((cut & 1) != 0) d = Math.min(d, u);
            if ((cut & 2) != 0) d = Math.min(d, 15 - u);
            if ((cut & 4) != 0) d = Math.min(d, v);
            if ((cut & 8) != 0) d = Math.min(d, 15 - v);
            // At a cut edge, d = 0 keeps only texels with n above 0.875; d = 3 needs n above
            // 0.125. At d = 4 the bound is 1.125, so every texel with n of at least 0 is kept.
            return 1 - VeinWeb.n(t) < (d + 0.5) / (double)TAPER;
        }
    }

    private static final int[] NONE = new int[0];

    /** How many texels in from a cut edge the veins taper. */
    static final int TAPER = 4;

    /** Arc length over which a texel dries away. */
    static final float DRYING = 3;

    /** The faces by chunk section key. */
    public final Map<Long, List<Face>> cells = new HashMap<>();

    private final Map<Long, Face> byKey = new HashMap<>();

    public int faces, texels;

    /** The largest arc length of any face. */
    public float far;

    /** Distances from the mouth of the lair, null when no route cell is air. */
    public PathMap mouth;

    private VeinMesh() {
    }

    /** The face on the given side of a block, or null. */
    public Face at(int x, int y, int z, int side) {
        return byKey.get(VeinWeb.key(x, y, z, side));
    }

    /**
     * Merges the bright or dim texels of a face into rectangles, keeping
     * only the shown texels and adding the extra ones when a face is given.
     *
     * @return the rectangles, four ints each
     */
    private static int[] rects(int[] texels, boolean bright, Face cut) {
        var rows = new int[16];
        var out = new int[1024];
        for (int i = 0; i < texels.length; i++) {
            int t = texels[i];
            if (bright(t) == bright && (cut == null || cut.shows(i))) {
                // One row per v with bit u set: 16 rows of 16 bits.
                rows[VeinWeb.v(t)] |= 1 << VeinWeb.u(t);
            }
        }
        // Extra texels are added without checking shows.
        for (int t : cut == null ? NONE : cut.extra) {
            if (bright(t) == bright) rows[VeinWeb.v(t)] |= 1 << VeinWeb.u(t);
        }
        return Arrays.copyOf(out, 4 * SwallowBlots.rects(rows, 0, out));
    }

    /**
     * Builds the faces of a lair, one per solid block face next to an air
     * cell reachable from the heart that has vein texels.
     *
     * @param shape the grown lair
     * @param seed  the lair's seed
     */
    public static VeinMesh build(LairShape shape, long seed) {
        var mesh = new VeinMesh();
        var air = (PathMap.Cells) shape::air;
        int[] at = shape.heartAt;
        // Distances from the heart within the lair's bounds plus one
        var heart = PathMap.walk(air,
                shape.min[0] - 1, shape.min[1] - 1, shape.min[2] - 1,
                shape.max[0] + 1, shape.max[1] + 1, shape.max[2] + 1, at[0], at[1], at[2]);
        // Index 0 of maps is the heart, which the arcs on each face read.
        var maps = List.of(heart);
        // The mouth is the last route point that is air
        for (int i = shape.route.size() - 1; i >= 0 && mesh.mouth == null; i--) {
            double[] p = shape.route.get(i);
            int x = (int) Math.round(p[0]), y = (int) Math.round(p[1]), z = (int) Math.round(p[2]);

            if (shape.air(x, y, z)) {
                mesh.mouth = PathMap.walk(air,
                        shape.min[0] - 1, shape.min[1] - 1, shape.min[2] - 1,
                        shape.max[0] + 1, shape.max[1] + 1, shape.max[2] + 1, x, y, z);
            }
        }

        for (long cellKey : shape.air.keySet()) {
            long cell = cellKey;
            int[] c = LairShape.cell(cell);
            //Skip air cells the heart cannot reach
            if (Double.isNaN(heart.at(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5))) continue;
            for (int k = 0; k < 6; k++) {
                int x = c[0] + VeinWeb.DX[k], y = c[1] + VeinWeb.DY[k], z = c[2] + VeinWeb.DZ[k];
                // Only a neighbour that is not air carries a face.
                if (shape.air(x, y, z)) continue;
                // The solid block's face towards the air cell is side k ^ 1; side 1 is its top
                boolean top = (k ^ 1) == 1;
                var web = VeinWeb.face(air, VeinWeb.key(x, y, z, k ^ 1), maps,
                        top ? LairWeb.floorShare() : 0.5, top ? LairWeb.floorLeast() : LairWeb.wallLeast);
                if (web.texels.length == 0) continue;
                web.ways = VeinWeb.ways(air, maps, c[0], c[1], c[2]);
                var face = new Face(x, y, z, k ^ 1, web);
                // out is measured at the air cell in front of the face.
                face.out = mesh.mouth == null ? Float.NaN
                        : (float) mesh.mouth.at(c[0] + 0.5, c[1] + 0.5, c[2] + 0.5);
                // Keyed by the section of the solid block; >> 4 floors to 16-block sections,
                // negative coordinates too.
                mesh.cells.computeIfAbsent(LairShape.key(x >> 4, y >> 4, z >> 4), w -> new ArrayList<>()).add(face);
                // Each air cell and side name a different block face, so no key is stored twice.
                mesh.byKey.put(VeinWeb.key(x, y, z, k ^ 1), face);
                mesh.faces++;
                mesh.texels += web.texels.length;
                mesh.far = Math.max(mesh.far, face.most);
            }
        }
        return mesh;
    }
}
