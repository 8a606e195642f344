package tremor.client.wasteland;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

import tremor.client.OilClient;
import tremor.wasteland.Wasteland;

/**
 * The wasteland's sky and its calm haze: the day sky without clouds or weather, and a far, soft
 * fog over the flat ground. The dread and the oil veil ({@link WaveDread}) draw over this haze.
 */
public final class WastelandSky {

    /** The effects the wasteland's dimension type names. */
    public static final ResourceLocation EFFECTS = ResourceLocation.fromNamespaceAndPath("tremor", "wasteland");

    /** The calm haze, the same the dread starts from. */
    static final float HAZE_NEAR = WaveDread.HAZE_NEAR_CALM, HAZE_FAR = WaveDread.HAZE_FAR_CALM;

    private WastelandSky() {}

    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECTS, new Sky());
    }

    /** The calm haze over the terrain; the fog of a fluid or the oil stands. */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        if (mc.level == null || mc.level.dimension() != Wasteland.KEY
                || camera.getFluidInCamera() != FogType.NONE || OilClient.cameraInOil(camera)
                || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }
        // Never past the render distance, where the ground ends; the near plane keeps its share.
        float far = Math.min(HAZE_FAR, event.getFarPlaneDistance());
        event.setNearPlaneDistance(far * HAZE_NEAR / HAZE_FAR);
        event.setFarPlaneDistance(far);
        // Changed distances only take effect on a cancelled event.
        event.setCanceled(true);
    }

    private static final class Sky extends DimensionSpecialEffects {
        Sky() {
            super(Float.NaN, true, SkyType.NORMAL, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            // As over the overworld: darker with the light, never quite black.
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                    double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            // No clouds over the wasteland.
            return true;
        }

        @Override
        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            return true;
        }

        @Override
        public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
            return true;
        }
    }
}
