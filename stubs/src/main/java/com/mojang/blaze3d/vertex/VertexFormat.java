// Stand-in for Mojang's VertexFormat: the named attributes of a vertex and its size in bytes; primitive modes and index types.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final String name;
    private final List<String> attributes;
    private final int vertexSize;

    VertexFormat(String name, int vertexSize, String... attributes) {
        this.name = name;
        this.vertexSize = vertexSize;
        this.attributes = List.of(attributes);
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name + attributes;
    }

    public enum Mode {
        LINES(4, 2, 2, false),
        LINE_STRIP(5, 2, 1, true),
        DEBUG_LINES(1, 2, 2, false),
        DEBUG_LINE_STRIP(3, 2, 1, true),
        TRIANGLES(4, 3, 3, false),
        TRIANGLE_STRIP(5, 3, 1, true),
        TRIANGLE_FAN(6, 3, 1, true),
        QUADS(4, 4, 4, false);

        /** The GL primitive drawn; quads and lines go out as triangles. */
        public final int asGLMode;
        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;

        Mode(int asGLMode, int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        /** Indices needed to draw this many vertices: six per quad or line, one per vertex otherwise. */
        public int indexCount(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }

    public enum IndexType {
        SHORT(5123, 2),
        INT(5125, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }

        /** The smallest type that can address this many vertices. */
        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
