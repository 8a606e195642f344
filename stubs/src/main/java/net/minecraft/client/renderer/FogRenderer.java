// Stand-in for Minecraft's FogRenderer: the plain fog for a render distance, set on the render system.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;

public class FogRenderer {
    private FogRenderer() {
    }

    /**
     * Fog as in clear air: the sky fogs from the eye out to the render distance in every direction; terrain fogs over
     * the last tenth of the render distance (4 to 64 blocks of it), horizontally.
     */
    public static void setupFog(Camera camera, FogMode mode, float renderDistance, boolean thickFog, float partialTick) {
        if (mode == FogMode.FOG_SKY) {
            RenderSystem.setShaderFogStart(0.0F);
            RenderSystem.setShaderFogEnd(renderDistance);
            RenderSystem.setShaderFogShape(FogShape.SPHERE);
        } else if (thickFog) {
            RenderSystem.setShaderFogStart(renderDistance * 0.05F);
            RenderSystem.setShaderFogEnd(Math.min(renderDistance, 192.0F) * 0.5F);
            RenderSystem.setShaderFogShape(FogShape.SPHERE);
        } else {
            RenderSystem.setShaderFogStart(renderDistance - Math.max(4.0F, Math.min(64.0F, renderDistance / 10.0F)));
            RenderSystem.setShaderFogEnd(renderDistance);
            RenderSystem.setShaderFogShape(FogShape.CYLINDER);
        }
    }

    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
