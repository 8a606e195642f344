// Stand-in for Mojang's DefaultVertexFormat: the vertex layouts the render types use.
package com.mojang.blaze3d.vertex;

/**
 * Only a few of the real formats exist here, each reduced to a name, a byte size and element
 * names.
 */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32, "Position", "Color", "UV0", "UV2", "Normal");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36, "Position", "Color", "UV0", "UV1", "UV2",
            "Normal");
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12, "Position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16, "Position", "Color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("POSITION_COLOR_NORMAL", 20, "Position", "Color",
            "Normal");
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", 28, "Position", "UV0", "Color", "UV2");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("POSITION_COLOR_TEX_LIGHTMAP", 28,
            "Position", "Color", "UV0", "UV2");

    private DefaultVertexFormat() {
    }
}
