package tremor.client.lair;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * The lair's own render type. It extends RenderType only to reach the shards it is built from.
 */
public final class LairType extends RenderType {

    /**
     * Block-atlas quads in the block format, lit by the lightmap, that blend over what was drawn
     * before them by their alpha: with the oil's dark sprite and the face's shade as the grey, a
     * soaked or wet tone darkens the ground under it. Depth-tested, writing no depth, so the
     * darkening passes never hide each other.
     */
    public static final RenderType DARKENING = create("tremor_darkening", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 262144, false, false,
            CompositeState.builder()
                    .setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                    .setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false));

    private LairType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                     boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
