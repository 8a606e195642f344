// Stand-in for Mojang's MeshData: what a finished buffer builder holds: its format, mode and vertex and index counts.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder bytes;
    private final DrawState drawState;
    private boolean closed;

    MeshData(ByteBufferBuilder bytes, DrawState drawState) {
        this.bytes = bytes;
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            bytes.release((long) drawState.vertexCount() * drawState.format().getVertexSize());
        }
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
            VertexFormat.IndexType indexType) {
    }
}
