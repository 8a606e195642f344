// Stand-in for Mojang's RenderSystem: keeps the render state set on it so it reads back, and tallies the vertices recorded instead of drawn.
package com.mojang.blaze3d.systems;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * No thread checks or deferred calls exist here: every setter takes effect at once on the calling
 * thread, whereas the real class queues calls made off the render thread and passes state on to
 * OpenGL.
 */
public final class RenderSystem {
    /**
     * What was drawn since the launcher last cleared it: vertices per "what by caller", where what is a render type's
     * name or a vertex buffer, and caller the mod class that emitted them ("host" when none did).
     */
    public static final Map<String, Long> DRAWN = new ConcurrentSkipListMap<>();

    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    private static Supplier<ShaderInstance> shader = () -> null;
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static float shaderLineWidth = 1.0F;

    private static boolean blend;
    private static GlStateManager.SourceFactor blendSrcRgb = GlStateManager.SourceFactor.ONE;
    private static GlStateManager.DestFactor blendDstRgb = GlStateManager.DestFactor.ZERO;
    private static GlStateManager.SourceFactor blendSrcAlpha = GlStateManager.SourceFactor.ONE;
    private static GlStateManager.DestFactor blendDstAlpha = GlStateManager.DestFactor.ZERO;
    private static boolean depthTest;
    private static int depthFunc = 513;
    private static boolean depthMask = true;
    private static boolean cull = true;
    private static boolean polygonOffset;
    private static float polygonOffsetFactor;
    private static float polygonOffsetUnits;
    private static boolean colorRed = true;
    private static boolean colorGreen = true;
    private static boolean colorBlue = true;
    private static boolean colorAlpha = true;

    private static final AutoStorageIndexBuffer SEQUENTIAL_QUADS = new AutoStorageIndexBuffer();
    private static final AutoStorageIndexBuffer SEQUENTIAL_LINES = new AutoStorageIndexBuffer();
    private static final AutoStorageIndexBuffer SEQUENTIAL_OTHER = new AutoStorageIndexBuffer();

    private RenderSystem() {
    }

    // ---- the tally ----

    /** Adds vertices to the tally under "what by caller". */
    public static void recordDrawn(String what, String caller, long vertices) {
        if (vertices != 0) {
            DRAWN.merge(what + " by " + caller, vertices, Long::sum);
        }
    }

    /** The mod class nearest the top of the stack, without its nested part, or "host" when the mod is not on it. */
    public static String caller() {
        String name = StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
                .filter(c -> c.startsWith("tremor.")).findFirst()).orElse("host");
        int nested = name.indexOf('$');
        return nested < 0 ? name : name.substring(0, nested);
    }

    // ---- matrices ----

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Makes the model-view stack's top the matrix shaders get. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW_MATRIX.set(MODEL_VIEW_STACK);
    }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(projection);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    // ---- shader ----

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // Keeps the supplier and calls it again on every getShader, whereas the real class calls
        // it once here and stores the resulting shader.
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        // Stores the location itself with no bounds check, so a unit outside 0 to 11 throws; the
        // real class ignores such a unit and stores the texture manager's id for the location.
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    public static void setShaderFogColor(float red, float green, float blue) {
        setShaderFogColor(red, green, blue, 1.0F);
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void lineWidth(float width) {
        shaderLineWidth = width;
    }

    // ---- fixed-function state ----

    public static void enableBlend() {
        // Only the flag changes here and in the other fixed-function setters below; the real class
        // also sets the matching OpenGL state.
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
        blendFuncSeparate(source, dest, source, dest);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceRgb, GlStateManager.DestFactor destRgb,
            GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
        blendSrcRgb = sourceRgb;
        blendDstRgb = destRgb;
        blendSrcAlpha = sourceAlpha;
        blendDstAlpha = destAlpha;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void depthMask(boolean write) {
        depthMask = write;
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        colorRed = red;
        colorGreen = green;
        colorBlue = blue;
        colorAlpha = alpha;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    public static void enablePolygonOffset() {
        polygonOffset = true;
    }

    public static void disablePolygonOffset() {
        polygonOffset = false;
    }

    public static void polygonOffset(float factor, float units) {
        polygonOffsetFactor = factor;
        polygonOffsetUnits = units;
    }

    // ---- index buffers ----

    /** The shared index buffer for a mode drawn through indices. */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return switch (mode) {
            case QUADS -> SEQUENTIAL_QUADS;
            case LINES -> SEQUENTIAL_LINES;
            default -> SEQUENTIAL_OTHER;
        };
    }

    /** A sequential index buffer grown to the largest mesh drawn through it; its index type follows its size. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;

        /**
         * Grows to exactly the count asked for and writes no indices, unlike the real buffer,
         * which rounds up and uploads an OpenGL index buffer.
         */
        public void ensureStorage(int needed) {
            if (needed > indexCount) {
                indexCount = needed;
                type = VertexFormat.IndexType.least(needed);
            }
        }

        public VertexFormat.IndexType type() {
            return type;
        }
    }
}
