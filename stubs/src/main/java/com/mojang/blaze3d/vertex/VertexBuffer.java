// Stand-in for Mojang's VertexBuffer: keeps the counts of the mesh uploaded into it; drawing records those vertices.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * No OpenGL objects exist here: the bound buffer is one static field, and a draw adds the uploaded
 * vertex count to RenderSystem's tally instead of issuing an indexed draw.
 */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;

    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertexCount;
    private int indexCount;
    private VertexFormat.IndexType indexType;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        if (closed) {
            throw new IllegalStateException("Vertex buffer is closed");
        }
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /** The buffer last bound, or null. */
    public static VertexBuffer bound() {
        return bound;
    }

    /** Takes the mesh's counts and closes the mesh, as an upload to the GPU would. */
    public void upload(MeshData mesh) {
        if (bound != this) {
            throw new IllegalStateException("Vertex buffer is not bound");
        }
        try (mesh) {
            MeshData.DrawState state = mesh.drawState();
            this.format = state.format();
            this.mode = state.mode();
            this.vertexCount = state.vertexCount();
            this.indexCount = state.indexCount();
            this.indexType = state.indexType();
            if (mode == VertexFormat.Mode.QUADS || mode == VertexFormat.Mode.LINES) {
                RenderSystem.getSequentialBuffer(mode).ensureStorage(indexCount);
                this.indexType = RenderSystem.getSequentialBuffer(mode).type();
            }
            RenderSystem.recordDrawn("vertex buffer upload", RenderSystem.caller(), vertexCount);
        }
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // Passes null where the real buffer passes the game window, and uses QUADS when nothing
        // has been uploaded yet.
        shader.setDefaultUniforms(mode == null ? VertexFormat.Mode.QUADS : mode, modelView, projection, null);
        shader.apply();
        draw();
        shader.clear();
    }

    /** Records the uploaded vertices as drawn. */
    public void draw() {
        if (bound != this) {
            throw new IllegalStateException("Vertex buffer is not bound");
        }
        if (vertexCount > 0) {
            RenderSystem.recordDrawn("vertex buffer", RenderSystem.caller(), vertexCount);
        }
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public void close() {
        closed = true;
        vertexCount = 0;
        indexCount = 0;
        if (bound == this) {
            bound = null;
        }
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
