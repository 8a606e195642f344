// Stand-in for Minecraft's MultiBufferSource: a vertex sink per render type; ending a batch records its vertices per type and calling mod class.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers,
            ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected RenderType lastSharedType;
        /** Per started type, the vertices each calling mod class has put in so far. */
        private final Map<RenderType, Map<String, int[]>> emitted = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder == null) {
                ByteBufferBuilder bytes = fixedBuffers.get(type);
                if (bytes == null) {
                    // The shared buffer holds one type at a time: asking for another ends the one before.
                    endLastBatch();
                    bytes = sharedBuffer;
                    lastSharedType = type;
                }
                builder = new BufferBuilder(bytes, type.mode(), type.format());
                startedBuilders.put(type, builder);
            }
            int[] count = emitted.computeIfAbsent(type, t -> new LinkedHashMap<>())
                    .computeIfAbsent(RenderSystem.caller(), c -> new int[1]);
            return new Counted(builder, count);
        }

        /** Ends the shared type's batch and then every fixed one. */
        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) {
                endBatch(type);
            }
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        /** Builds the type's batch and records it as drawn, each caller's vertices under its own name. */
        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            Map<String, int[]> by = emitted.remove(type);
            if (type == lastSharedType) {
                lastSharedType = null;
            }
            if (builder == null) {
                return;
            }
            MeshData mesh = builder.build();
            if (mesh == null) {
                return;
            }
            type.setupRenderState();
            try (mesh) {
                by.forEach((caller, count) -> RenderSystem.recordDrawn(type.name, caller, count[0]));
            } finally {
                type.clearRenderState();
            }
        }

        /** A builder's sink as one caller got it: counts that caller's vertices on the way through. */
        private record Counted(BufferBuilder to, int[] count) implements VertexConsumer {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                to.addVertex(x, y, z);
                count[0]++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                to.setColor(red, green, blue, alpha);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                to.setUv(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                to.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                to.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                to.setNormal(x, y, z);
                return this;
            }
        }
    }
}
