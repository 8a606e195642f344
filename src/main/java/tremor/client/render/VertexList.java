package tremor.client.render;

import java.util.Arrays;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Vertices recorded once and replayed many times. It takes vertices as any consumer does (a block
 * model rendered into it, say), in the frame they were given, usually a unit cube from 0 to 1; it
 * gives them back moved, relit, reshaded, grown or turned inside out. Quads are taken four
 * vertices at a time, and a quad lying on a face of the unit cube belongs to that face.
 */
public final class VertexList implements VertexConsumer {

    /** Light and shade per corner, asked with the corner's position as emitted. */
    public interface Corners {
        int light(float x, float y, float z);

        float shade(float x, float y, float z);
    }

    /** How near a corner must lie to a face of the unit cube to count as on it. */
    private static final float ON_FACE = 1.0E-3F;

    /** x, y, z of each vertex. */
    private float[] pos = new float[3 * 64];
    /** u, v of each vertex. */
    private float[] uv = new float[2 * 64];
    /** The normal of each vertex. */
    private float[] normal = new float[3 * 64];
    /** The colour (ARGB), overlay and light of each vertex. */
    private int[] color = new int[64], overlay = new int[64], light = new int[64];
    private int size;
    /** The face of each quad as a Direction ordinal, or -1 for none; null until asked after a change. */
    private byte[] faces;

    public VertexList() {}

    /** The number of vertices recorded. */
    public int size() {
        return size;
    }

    // ---------- Recording ----------

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (size == color.length) grow();
        int i = size++;
        pos[3 * i] = x;
        pos[3 * i + 1] = y;
        pos[3 * i + 2] = z;
        // What a consumer that sets nothing else gets.
        color[i] = -1;
        uv[2 * i] = 0;
        uv[2 * i + 1] = 0;
        overlay[i] = OverlayTexture.NO_OVERLAY;
        light[i] = LightTexture.FULL_BRIGHT;
        normal[3 * i] = 0;
        normal[3 * i + 1] = 0;
        normal[3 * i + 2] = 0;
        faces = null;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (size > 0) color[size - 1] = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (size > 0) {
            uv[2 * (size - 1)] = u;
            uv[2 * (size - 1) + 1] = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (size > 0) overlay[size - 1] = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (size > 0) light[size - 1] = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (size > 0) {
            normal[3 * (size - 1)] = x;
            normal[3 * (size - 1) + 1] = y;
            normal[3 * (size - 1) + 2] = z;
        }
        faces = null;
        return this;
    }

    private void grow() {
        int n = color.length * 2;
        pos = Arrays.copyOf(pos, 3 * n);
        uv = Arrays.copyOf(uv, 2 * n);
        normal = Arrays.copyOf(normal, 3 * n);
        color = Arrays.copyOf(color, n);
        overlay = Arrays.copyOf(overlay, n);
        light = Arrays.copyOf(light, n);
    }

    // ---------- Replaying ----------

    /** Replays every vertex as recorded, moved by {@code (x, y, z)}. */
    public int emit(VertexConsumer out, float x, float y, float z) {
        for (int i = 0; i < size; i++) {
            out.addVertex(x + pos[3 * i], y + pos[3 * i + 1], z + pos[3 * i + 2], color[i], uv[2 * i], uv[2 * i + 1],
                    overlay[i], light[i], normal[3 * i], normal[3 * i + 1], normal[3 * i + 2]);
        }
        return size;
    }

    /**
     * The quads, moved by {@code (x, y, z)}, lit by {@code light} (packed block and sky) and with
     * their colour scaled by {@code shade}; quads on a face whose bit is set in {@code hidden}
     * (bit n for Direction ordinal n) are left out.
     *
     * @return the vertices written
     */
    public int emitLit(VertexConsumer out, float x, float y, float z, int hidden, int light, float shade) {
        return quads(out, x, y, z, hidden, 0, light, shade, null, false);
    }

    /** The quads turned inside out, for an eye inside the block: wound the other way, normals reversed. */
    public int emitInsideLit(VertexConsumer out, float x, float y, float z, int light, float shade) {
        return quads(out, x, y, z, 0, 0, light, shade, null, true);
    }

    /** As {@link #emitLit}, but each corner takes its light and shade from {@code corners}, the shade times {@code dim}. */
    public int emitCorners(VertexConsumer out, float x, float y, float z, int hidden, Corners corners, float dim) {
        return quads(out, x, y, z, hidden, 0, 0, dim, corners, false);
    }

    /** Every quad grown about the unit cube's centre to {@code 1 + 2 * grow} of its size, then lit as {@link #emitLit}. */
    public int emitLitGrown(VertexConsumer out, float x, float y, float z, float grow, int light, float shade) {
        return quads(out, x, y, z, 0, grow, light, shade, null, false);
    }

    /** Every quad grown as {@link #emitLitGrown}, keeping its recorded light, with its colour scaled by {@code shade}. */
    public int emitShaded(VertexConsumer out, float x, float y, float z, float grow, float shade) {
        return quads(out, x, y, z, 0, grow, -1, shade, null, false);
    }

    /**
     * The one replay loop. A {@code light} of -1 keeps each vertex's own; {@code corners}, when set,
     * gives light and shade per corner instead.
     */
    int quads(VertexConsumer out, float x, float y, float z, int hidden, float grow, int light, float shade,
              Corners corners, boolean inside) {
        byte[] f = hidden != 0 ? faces() : null;
        float scale = 1 + 2 * grow;
        int written = 0;
        for (int q = 0; q + 3 < size; q += 4) {
            if (f != null && f[q >> 2] >= 0 && (hidden >> f[q >> 2] & 1) != 0) continue;
            for (int k = 0; k < 4; k++) {
                int i = inside ? q + 3 - k : q + k;
                float px = x + 0.5F + (pos[3 * i] - 0.5F) * scale;
                float py = y + 0.5F + (pos[3 * i + 1] - 0.5F) * scale;
                float pz = z + 0.5F + (pos[3 * i + 2] - 0.5F) * scale;
                int lit = light < 0 ? this.light[i] : light;
                float s = shade;
                if (corners != null) {
                    lit = corners.light(px, py, pz);
                    s = shade * corners.shade(px, py, pz);
                }
                float sign = inside ? -1 : 1;
                out.addVertex(px, py, pz, shaded(color[i], s), uv[2 * i], uv[2 * i + 1], overlay[i], lit,
                        sign * normal[3 * i], sign * normal[3 * i + 1], sign * normal[3 * i + 2]);
            }
            written += 4;
        }
        return written;
    }

    /** The colour with its red, green and blue scaled by {@code shade}, alpha kept. */
    static int shaded(int argb, float shade) {
        if (shade == 1) return argb;
        float s = Math.max(0, shade);
        int r = Math.min(255, Math.round((argb >> 16 & 255) * s));
        int g = Math.min(255, Math.round((argb >> 8 & 255) * s));
        int b = Math.min(255, Math.round((argb & 255) * s));
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** The face of every quad, worked out once after each change. */
    private byte[] faces() {
        if (faces != null) return faces;
        byte[] f = new byte[size / 4];
        for (int q = 0; q + 3 < size; q += 4) f[q >> 2] = (byte) face(q);
        faces = f;
        return f;
    }

    /** The face of the unit cube the quad starting at vertex {@code q} lies on, or -1. */
    private int face(int q) {
        float nx = 0, ny = 0, nz = 0;
        for (int k = 0; k < 4; k++) {
            nx += normal[3 * (q + k)];
            ny += normal[3 * (q + k) + 1];
            nz += normal[3 * (q + k) + 2];
        }
        if (nx == 0 && ny == 0 && nz == 0) {
            // No normals given: the quad's own, from its corners as wound.
            float ax = pos[3 * (q + 1)] - pos[3 * q], ay = pos[3 * (q + 1) + 1] - pos[3 * q + 1], az = pos[3 * (q + 1) + 2] - pos[3 * q + 2];
            float bx = pos[3 * (q + 2)] - pos[3 * q], by = pos[3 * (q + 2) + 1] - pos[3 * q + 1], bz = pos[3 * (q + 2) + 2] - pos[3 * q + 2];
            nx = ay * bz - az * by;
            ny = az * bx - ax * bz;
            nz = ax * by - ay * bx;
        }
        float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
        int axis, face;
        float plane;
        // Direction ordinals: down, up, north, south, west, east.
        if (ay >= ax && ay >= az) {
            axis = 1;
            face = ny < 0 ? 0 : 1;
            plane = ny < 0 ? 0 : 1;
        } else if (az >= ax) {
            axis = 2;
            face = nz < 0 ? 2 : 3;
            plane = nz < 0 ? 0 : 1;
        } else {
            axis = 0;
            face = nx < 0 ? 4 : 5;
            plane = nx < 0 ? 0 : 1;
        }
        if (ax == 0 && ay == 0 && az == 0) return -1;
        for (int k = 0; k < 4; k++) {
            if (Math.abs(pos[3 * (q + k) + axis] - plane) > ON_FACE) return -1;
        }
        return face;
    }
}
