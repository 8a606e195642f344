/*
 * Draws translucent fog spheres around the camera when a shader pack is active and the camera is
 * in the wasteland, in oil, where the hollow's way out shows, or under water with the config
 * option on. The AFTER_WEATHER stage decides this and copies the fog start, end and color from
 * RenderSystem into static fields. The AFTER_LEVEL stage reads those fields, so both stages must
 * run in that order within a frame. One unit sphere mesh is built once and then scaled to each
 * shell radius that FogShells returns.
 */
package tremor.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

import tremor.client.OilClient;
import tremor.client.depth.DepthClient;
import tremor.client.hollow.HollowFog;
import tremor.config.TremorConfig;
import tremor.wasteland.Wasteland;

/**
 * Paints fog shells over the level while a shader pack is in use: in the
 * wasteland, in oil, while the hollow's way out shows, and under water
 * when enabled in the config.
 */
public final class PackFog {

    private PackFog() {}

    /**
     * Latitude bands and longitude segments of the sphere mesh, giving 16 × 32 = 512 quads.
     */
    private static final int STACKS = 16;
    private static final int SLICES = 32;
    private static VertexBuffer sphere;

    /**
     * Set at AFTER_WEATHER and cleared just before drawing, so each capture leads to at most one
     * draw.
     */
    private static boolean wanted;

    //Under water the shells span only part of the fog range, from
    //WATER_CLEAR to WATER_FULL of the fog end.
    static final float WATER_CLEAR = 0.45F;
    static final float WATER_FULL = 0.85F;
    private static boolean water;
    private static float start;
    private static float end;
    private static final float[] color = new float[3];

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            //Capture the fog state bound at this stage; the shells are
            //drawn once the level has finished.
            Camera camera = event.getCamera();
            water = DepthClient.underWater(camera);
            // Under water, only the config option decides; the oil, hollow and wasteland checks
            // apply only above water.
            wanted = ShaderPack.active() && (water
                    ? TremorConfig.CLIENT.packWaterFog.get()
                    : OilClient.cameraInOil(camera) || HollowFog.wayOutShows()
                            || camera.getEntity().level().dimension() == Wasteland.KEY);
            if (wanted) {
                start = RenderSystem.getShaderFogStart();
                end = RenderSystem.getShaderFogEnd();
                System.arraycopy(RenderSystem.getShaderFogColor(), 0, color, 0, 3);
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && wanted) {
            wanted = false;
            draw(event.getModelViewMatrix(), event.getProjectionMatrix());
        }
    }

    private static void draw(Matrix4f view, Matrix4f projection) {
        // Built lazily on the first draw and kept for every later frame.
        if (sphere == null) {
            sphere = new VertexBuffer(VertexBuffer.Usage.STATIC);
            sphere.bind();
            sphere.upload(unitSphere());
        }
        // Passing false binds the main target without changing the viewport.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Shells do not write depth, so one shell cannot hide the others, while nearer level
        // geometry still hides them.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The camera sits inside each sphere, so the inward-facing side must be drawn.
        RenderSystem.disableCull();
        sphere.bind();
        // Under water the band narrows. For example, start 10 and end 100 give shells(max(10, 45),
        // 85), which is shells(45, 85).
        float[] shells = water
                ? FogShells.shells(Math.max(start, WATER_CLEAR * end), WATER_FULL * end)
                : FogShells.shells(start, end);
        // The array holds pairs: a radius at even indices and the alpha for that shell after it.
        for (int i = 0; i < shells.length; i += 2) {
            RenderSystem.setShaderColor(color[0], color[1], color[2], shells[i + 1]);
            // The view matrix is copied so that scaling one shell does not carry into the next.
            sphere.drawWithShader(new Matrix4f(view).scale(shells[i]), projection,
                    GameRenderer.getPositionShader());
        }
        VertexBuffer.unbind();
        // Restores the shared render state changed above for the renderers that follow.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    private static MeshData unitSphere() {
        var builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
        for (int i = 0; i < STACKS; i++) {
            // Latitude runs from -π/2 at i = 0 to +π/2 at i = STACKS, pole to pole.
            double a0 = Math.PI * i / STACKS - Math.PI / 2;
            double a1 = Math.PI * (i + 1) / STACKS - Math.PI / 2;
            for (int j = 0; j < SLICES; j++) {
                double b0 = Math.PI * 2 * j / SLICES;
                double b1 = Math.PI * 2 * (j + 1) / SLICES;
                corner(builder, a0, b0); corner(builder, a0, b1);
                corner(builder, a1, b1); corner(builder, a1, b0);
            }
        }
        return builder.buildOrThrow();
    }

    private static void corner(BufferBuilder b,
                               double lat, double lon) {
        // Maps latitude and longitude to a point of radius 1 with y as the vertical axis.
        b.addVertex((float) (Math.cos(lat) * Math.cos(lon)),
                (float) Math.sin(lat), (float) (Math.cos(lat) * Math.sin(lon)));
    }
}
