// Stand-in for Minecraft's RenderBuffers: the main batching buffer source, with its own buffer for each chunk layer and sheet.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource;

    /**
     * sectionBufferCount is ignored here, unlike Minecraft, which sizes its pool of
     * section-building buffers with it.
     */
    public RenderBuffers(int sectionBufferCount) {
        SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>();
        for (RenderType layer : RenderType.chunkBufferLayers()) {
            fixed.put(layer, new ByteBufferBuilder(layer.bufferSize()));
        }
        for (RenderType sheet : new RenderType[] {Sheets.solidBlockSheet(), Sheets.cutoutBlockSheet(),
                Sheets.translucentCullBlockSheet(), Sheets.translucentItemSheet()}) {
            fixed.put(sheet, new ByteBufferBuilder(sheet.bufferSize()));
        }
        this.bufferSource = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(RenderType.TRANSIENT_BUFFER_SIZE));
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
