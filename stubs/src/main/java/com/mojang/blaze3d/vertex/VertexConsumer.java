// Stand-in for Mojang's VertexConsumer: the six per-vertex setters, with the matrix, packed-colour and baked-quad helpers built on them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Vec3i;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** One whole vertex: position, ARGB colour, texture, overlay, packed light and normal. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(normalX, normalY, normalZ);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** An ARGB colour. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    /** Block light in the low half, sky light in the high half. */
    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    /** The quad's four corners, moved by the pose, each tinted by the colour given. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue, alpha,
                new int[] {packedLight, packedLight, packedLight, packedLight}, packedOverlay, false);
    }

    /**
     * The quad's four corners, each with its own brightness and light; with {@code readExistingColor} the colour
     * baked into the quad is multiplied in.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
            float blue, float alpha, int[] lights, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        Vec3i facing = quad.getDirection().getNormal();
        Vector3f normal = pose.transformNormal(facing.getX(), facing.getY(), facing.getZ(), new Vector3f());
        int stride = data.length / 4;
        Vector3f at = new Vector3f();
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            float r = red * brightness[i];
            float g = green * brightness[i];
            float b = blue * brightness[i];
            float a = alpha;
            if (readExistingColor) {
                // The baked colour, stored ABGR, follows the three position floats.
                int c = data[o + 3];
                r *= (c & 255) / 255.0F;
                g *= (c >> 8 & 255) / 255.0F;
                b *= (c >> 16 & 255) / 255.0F;
                a *= (c >>> 24) / 255.0F;
            }
            int argb = clamp(a) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            pose.pose().transformPosition(Float.intBitsToFloat(data[o]), Float.intBitsToFloat(data[o + 1]),
                    Float.intBitsToFloat(data[o + 2]), at);
            // Then u and v.
            addVertex(at.x(), at.y(), at.z(), argb, Float.intBitsToFloat(data[o + 4]),
                    Float.intBitsToFloat(data[o + 5]), packedOverlay, lights[i],
                    normal.x(), normal.y(), normal.z());
        }
    }

    private static int clamp(float channel) {
        return Math.max(0, Math.min(255, (int) (channel * 255.0F)));
    }
}
