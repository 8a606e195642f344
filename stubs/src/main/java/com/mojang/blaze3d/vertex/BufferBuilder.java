// Stand-in for Mojang's BufferBuilder: counts the vertices written (attribute values are not kept) and builds a mesh of them.
package com.mojang.blaze3d.vertex;

/**
 * The attribute setters check only that building is under way and then drop their values, so a
 * vertex that lacks elements its format requires passes here, whereas the real builder throws.
 */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** The mesh of what was written, or null when nothing was. Ends the building either way. */
    public MeshData build() {
        ensureBuilding();
        building = false;
        if (vertices == 0) {
            return null;
        }
        int indices = mode.indexCount(vertices);
        return new MeshData(buffer, new MeshData.DrawState(format, vertices, indices, mode, VertexFormat.IndexType.least(indices)));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        buffer.reserve(format.getVertexSize());
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        ensureBuilding();
        return this;
    }
}
