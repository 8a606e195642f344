package tremor.core.shape;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import tremor.core.VoxelView;
import tremor.core.math.Vec3;
import tremor.core.surface.Surface;
import tremor.core.surface.SurfaceNormals;

class SwallowBlotsTest {

    @Test
    void framesWindOutwardAndStayOnTheFace() {
        int[][] normals = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        for (int f = 0; f < 6; f++) {
            int[] u = SwallowBlots.AXIS_U[f], v = SwallowBlots.AXIS_V[f], o = SwallowBlots.ORIGIN[f];
            // U x V is the outward normal, so quads wound (u0,v0),(u1,v0),(u1,v1),(u0,v1) face out.
            assertArrayEquals(normals[f], new int[] {
                u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]});
            for (int i = 0; i < 3; i++) {
                // Both far corners stay inside the unit block, and the face lies on its outer side.
                assertTrue(o[i] + u[i] >= 0 && o[i] + u[i] <= 1 && o[i] + v[i] >= 0 && o[i] + v[i] <= 1);
                if (normals[f][i] != 0) assertEquals(normals[f][i] > 0 ? 1 : 0, o[i]);
            }
        }
        // Top face: u along z, v along x; side faces: v up.
        assertArrayEquals(new int[] {0, 0, 1}, SwallowBlots.AXIS_U[1]);
        assertArrayEquals(new int[] {1, 0, 0}, SwallowBlots.AXIS_V[1]);
        for (int f = 2; f < 6; f++) assertArrayEquals(new int[] {0, 1, 0}, SwallowBlots.AXIS_V[f]);
    }

    @Test
    void rectsGiveHalfOpenRectangles() {
        int[] rows = new int[32];
        // Columns 2..4 of rows 3..5 in the second block of 16.
        for (int v = 3; v <= 5; v++) rows[16 + v] = 0b11100;
        int[] out = new int[1024];
        assertEquals(1, SwallowBlots.rects(rows, 16, out));
        assertArrayEquals(new int[] {2, 3, 5, 6}, java.util.Arrays.copyOf(out, 4));
        // A full face is one rectangle.
        java.util.Arrays.fill(rows, 0, 16, 0xFFFF);
        assertEquals(1, SwallowBlots.rects(rows, 0, out));
        assertArrayEquals(new int[] {0, 0, 16, 16}, java.util.Arrays.copyOf(out, 4));
    }

    @Test
    void rectsCoverEachTexelOnceAndClearTheRows() {
        Random random = new Random(7);
        int[] out = new int[1024];
        for (int trial = 0; trial < 200; trial++) {
            int[] rows = new int[16];
            int[] want = new int[16];
            for (int v = 0; v < 16; v++) rows[v] = want[v] = random.nextInt(1 << 16);
            int n = SwallowBlots.rects(rows, 0, out);
            assertTrue(n <= 256);
            int[] covered = new int[16];
            for (int k = 0; k < n; k++) {
                for (int v = out[4 * k + 1]; v < out[4 * k + 3]; v++) {
                    for (int u = out[4 * k]; u < out[4 * k + 2]; u++) {
                        // No texel twice: MendVines and LairKnots draw the rectangles with alpha.
                        assertEquals(0, covered[v] >> u & 1);
                        covered[v] |= 1 << u;
                    }
                }
            }
            assertArrayEquals(want, covered);
            // Callers such as HollowVein and LairVeins never reset their masks.
            assertArrayEquals(new int[16], rows);
        }
        // The checkerboard is the worst case: one rectangle per texel.
        int[] board = new int[16];
        for (int v = 0; v < 16; v++) board[v] = (v & 1) == 0 ? 0x5555 : 0xAAAA;
        assertEquals(128, SwallowBlots.rects(board, 0, out));
    }

    /** Solid at and below y = 0, open above. */
    private static final VoxelView FLOOR = new VoxelView() {
        @Override
        public boolean isSolid(int x, int y, int z) {
            return y <= 0;
        }

        @Override
        public float conductivity(int x, int y, int z) {
            return 1;
        }

        @Override
        public boolean isProtected(int x, int y, int z) {
            return false;
        }
    };

    @Test
    void floorSurfaceAndNormal() {
        assertTrue(Surface.isSurface(FLOOR, 3, 0, -2));
        // Buried solid and open air are not surfaces.
        assertFalse(Surface.isSurface(FLOOR, 3, -1, -2));
        assertFalse(Surface.isSurface(FLOOR, 3, 1, -2));
        Vec3 n = SurfaceNormals.smoothNormal(FLOOR, 3, 0, -2);
        assertEquals(0, n.x(), 1e-9);
        assertEquals(1, n.y(), 1e-9);
        assertEquals(0, n.z(), 1e-9);
        // Deep inside there is no open cell to point at.
        assertTrue(SurfaceNormals.smoothNormal(FLOOR, 0, -5, 0).isNearZero());
    }
}
