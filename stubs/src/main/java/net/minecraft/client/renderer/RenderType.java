// Stand-in for Minecraft's RenderType: a named vertex format, primitive mode and set of state shards, made once per texture.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    public static final int BIG_BUFFER_SIZE = 4194304;
    public static final int SMALL_BUFFER_SIZE = 1536;
    public static final int TRANSIENT_BUFFER_SIZE = 786432;

    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, BIG_BUFFER_SIZE,
            true, false, CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_SOLID_SHADER)
                    .setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            BIG_BUFFER_SIZE, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_CUTOUT_MIPPED_SHADER).setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            TRANSIENT_BUFFER_SIZE, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_CUTOUT_SHADER).setTextureState(BLOCK_SHEET).createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            TRANSIENT_BUFFER_SIZE, true, true, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            TRANSIENT_BUFFER_SIZE, true, true, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_TRIPWIRE_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    /**
     * Lines here are fixed at width 1 and use polygon-offset layering, unlike Minecraft, whose
     * lines have no fixed width, so it scales with the window, and are offset in view space.
     */
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES,
            SMALL_BUFFER_SIZE, false, false, CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER)
                    .setLineState(DEFAULT_LINE).setLayeringState(POLYGON_OFFSET_LAYERING)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setWriteMaskState(COLOR_DEPTH_WRITE).setCullState(NO_CULL)
                    .createCompositeState(false));
    private static final RenderType DEBUG_QUADS = create("debug_quads", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, false, true, CompositeState.builder().setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).createCompositeState(false));
    private static final RenderType LIGHTNING = create("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            SMALL_BUFFER_SIZE, false, true, CompositeState.builder().setShaderState(RENDERTYPE_LIGHTNING_SHADER)
                    .setWriteMaskState(COLOR_DEPTH_WRITE).setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .createCompositeState(false));
    private static final List<RenderType> CHUNK_BUFFER_LAYERS = List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);

    private static final Function<ResourceLocation, RenderType> ENTITY_SOLID = memoize(texture -> create("entity_solid",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, true, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_SOLID_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ENTITY_CUTOUT = memoize(texture -> create("entity_cutout",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, true, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_CUTOUT_SHADER).setTextureState(new TextureStateShard(texture, false, false))
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = memoize(texture -> create(
            "entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, true, true,
            CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> ITEM_ENTITY_TRANSLUCENT_CULL = memoize(texture -> create(
            "item_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, true,
            true, CompositeState.builder().setShaderState(RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    private static final Function<ResourceLocation, RenderType> TEXT = memoize(texture -> create("text",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, SMALL_BUFFER_SIZE, false, false,
            CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER)
                    .setTextureState(new TextureStateShard(texture, false, false)).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP).createCompositeState(false)));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return ENTITY_SOLID.apply(texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_CULL.apply(texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return ITEM_ENTITY_TRANSLUCENT_CULL.apply(texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return TEXT.apply(texture);
    }

    /** The layers a chunk section is built in, in drawing order. */
    public static List<RenderType> chunkBufferLayers() {
        return CHUNK_BUFFER_LAYERS;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static Function<ResourceLocation, RenderType> memoize(Function<ResourceLocation, RenderType> make) {
        Map<ResourceLocation, RenderType> made = new ConcurrentHashMap<>();
        return texture -> made.computeIfAbsent(texture, make);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> states;
        private final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + (outline ? ", outline" : "") + "]";
        }

        public static final class CompositeStateBuilder {
            private RenderStateShard.EmptyTextureStateShard textureState = NO_TEXTURE;
            private RenderStateShard.ShaderStateShard shaderState = NO_SHADER;
            private RenderStateShard.TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private RenderStateShard.DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private RenderStateShard.CullStateShard cullState = CULL;
            private RenderStateShard.LightmapStateShard lightmapState = NO_LIGHTMAP;
            private RenderStateShard.OverlayStateShard overlayState = NO_OVERLAY;
            private RenderStateShard.LayeringStateShard layeringState = NO_LAYERING;
            private RenderStateShard.WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private RenderStateShard.LineStateShard lineState = DEFAULT_LINE;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder setTextureState(RenderStateShard.EmptyTextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder setLightmapState(RenderStateShard.LightmapStateShard state) {
                this.lightmapState = state;
                return this;
            }

            public CompositeStateBuilder setOverlayState(RenderStateShard.OverlayStateShard state) {
                this.overlayState = state;
                return this;
            }

            public CompositeStateBuilder setLayeringState(RenderStateShard.LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder setLineState(RenderStateShard.LineStateShard state) {
                this.lineState = state;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(List.of(textureState, shaderState, transparencyState, depthTestState, cullState,
                        lightmapState, overlayState, layeringState, writeMaskState, lineState), outline);
            }
        }
    }
}
