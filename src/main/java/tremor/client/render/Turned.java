/*
 * Rewrites each vertex's position and normal before passing it on to a wrapped consumer. set
 * stores that consumer and a basis, and shrink stores a centre point and a factor. Both return the
 * same instance, so calls can be chained. Positions are first pulled toward the centre and then
 * turned by the basis. Colour, UV, overlay and light values pass through unchanged.
 */
package tremor.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Turns every vertex and normal by a 3x3 basis, after optionally shrinking positions toward a point. */
final class Turned implements VertexConsumer {
    private VertexConsumer to;
    private float ax, ay, az, bx, by, bz, cx, cy, cz;
    private float mx, my, mz;
    /**
     * A factor of 1 skips the shrink. set does not reset it, so a shrink stays in place until
     * shrink is called again with 1.
     */
    private float s = 1;

    /**
     * The arrays are where the x, y and z axes land, so the output is x*a + y*b + z*c. Each array
     * needs at least three entries.
     */
    Turned set(VertexConsumer to, double[] a, double[] b, double[] c) {
        this.to = to;
        ax = (float) a[0];
        ay = (float) a[1];
        az = (float) a[2];
        bx = (float) b[0];
        by = (float) b[1];
        bz = (float) b[2];
        cx = (float) c[0];
        cy = (float) c[1];
        cz = (float) c[2];
        return this;
    }

    Turned shrink(double px, double py, double pz, double factor) {
        mx = (float) px;
        my = (float) py;
        mz = (float) pz;
        s = (float) factor;
        return this;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        // With centre (0,0,0) and factor 0.5, x = 2 becomes 0 + 0.5*(2-0) = 1.
        if (s != 1) {
            x = mx + s * (x - mx);
            y = my + s * (y - my);
            z = mz + s * (z - mz);
        }
        // Normals get the same basis but are never shrunk, since they are directions and not
        // points.
        to.addVertex(x * ax + y * bx + z * cx, x * ay + y * by + z * cy, x * az + y * bz + z * cz, color, u, v,
                overlay, light, nx * ax + ny * bx + nz * cx, nx * ay + ny * by + nz * cy, nx * az + ny * bz + nz * cz);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (s != 1) {
            x = mx + s * (x - mx);
            y = my + s * (y - my);
            z = mz + s * (z - mz);
        }
        to.addVertex(x * ax + y * bx + z * cx, x * ay + y * by + z * cy, x * az + y * bz + z * cz);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        to.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float x, float y) {
        to.setUv(x, y);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int x, int y) {
        to.setUv1(x, y);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int x, int y) {
        to.setUv2(x, y);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        to.setNormal(x * ax + y * bx + z * cx, x * ay + y * by + z * cy, x * az + y * bz + z * cz);
        return this;
    }
}
