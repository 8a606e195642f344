// Stand-in for Minecraft's ShaderInstance: a named program whose uniforms keep what is set; applying it is counted.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Nothing is compiled or bound: apply only uploads all eight uniforms and counts the call, and
 * every uniform always exists, where Minecraft's is null if the program lacks it.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private int applied;

    public final Uniform MODEL_VIEW_MATRIX;
    public final Uniform PROJECTION_MATRIX;
    public final Uniform COLOR_MODULATOR;
    public final Uniform FOG_START;
    public final Uniform FOG_END;
    public final Uniform FOG_COLOR;
    public final Uniform FOG_SHAPE;
    public final Uniform SCREEN_SIZE;

    public ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
        MODEL_VIEW_MATRIX = add("ModelViewMat", 16);
        PROJECTION_MATRIX = add("ProjMat", 16);
        COLOR_MODULATOR = add("ColorModulator", 4);
        FOG_START = add("FogStart", 1);
        FOG_END = add("FogEnd", 1);
        FOG_COLOR = add("FogColor", 4);
        FOG_SHAPE = add("FogShape", 1);
        SCREEN_SIZE = add("ScreenSize", 2);
    }

    private Uniform add(String uniform, int count) {
        Uniform u = new Uniform(uniform, count);
        uniforms.put(uniform, u);
        return u;
    }

    /** The matrices given, and the colour and fog the render system holds now. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        MODEL_VIEW_MATRIX.set(modelView);
        PROJECTION_MATRIX.set(projection);
        COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        FOG_START.set(RenderSystem.getShaderFogStart());
        FOG_END.set(RenderSystem.getShaderFogEnd());
        FOG_COLOR.set(RenderSystem.getShaderFogColor());
        FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        if (window != null) {
            SCREEN_SIZE.set(window.getWidth(), window.getHeight());
        }
    }

    public void apply() {
        uniforms.values().forEach(Uniform::upload);
        applied++;
    }

    /**
     * Minecraft's clear unbinds the program; this one does nothing.
     */
    public void clear() {
    }

    @Override
    public void close() {
    }
}
