/*
 * Registers the client-side look of the oil fluid type: its still and flowing textures, a tint
 * that changes only while a shader pack is active, and a near-black colour with very short
 * spherical fog for a camera inside it. The anonymous extension object is handed to the
 * registration event once and then answers the renderer's queries from the constants here.
 * cameraInOil separately tests whether the camera's eye is actually under the oil surface.
 */
package tremor.client;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidType;

import org.joml.Vector3f;

import tremor.client.render.ShaderPack;
import tremor.fluid.TremorFluids;

/**
 * Client glue for the oil: its textures, its tint under a shader pack and the fog inside it.
 */
public final class OilClient {

    private static final ResourceLocation STILL =
            ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_still");
    private static final ResourceLocation FLOW =
            ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_flow");

    public static final float FOG_RED = 0.010F;
    public static final float FOG_GREEN = 0.010F;
    public static final float FOG_BLUE = 0.012F;
    public static final float FOG_START = -0.5F;
    public static final float FOG_END = 1.0F;

    private static final int PACK_TINT = 0xFF8C8CB3;

    private OilClient() {
    }

    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return FLOW;
            }

            @Override
            public int getTintColor() {
                // Opaque white leaves the textures untinted; the tint is chosen on each call, so
                // it follows a shader pack being switched on or off without registering again.
                return ShaderPack.active() ? PACK_TINT : 0xFFFFFFFF;
            }

            @Override
            public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                           int renderDistance, float darkenWorldAmount,
                                           Vector3f fluidFogColor) {
                // Ignores the incoming colour and returns a fresh vector on every call, so a
                // caller that changes the result cannot alter the constants.
                return new Vector3f(FOG_RED, FOG_GREEN, FOG_BLUE);
            }

            @Override
            public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                        float partialTick, float nearDistance, float farDistance,
                                        FogShape shape) {
                // The fog starts below zero and ends one block from the eye, so anything beyond
                // about a block is fully fogged; the shape argument is ignored in favour of a
                // sphere.
                RenderSystem.setShaderFogStart(FOG_START);
                RenderSystem.setShaderFogEnd(FOG_END);
                RenderSystem.setShaderFogShape(FogShape.SPHERE);
            }
        }, new FluidType[]{TremorFluids.OIL_TYPE.get()});
    }

    /**
     * True when the camera's eye is below the oil surface in its block, not merely inside a
     * block that holds some oil.
     */
    public static boolean cameraInOil(Camera camera) {
        Level level = camera.getEntity().level();
        BlockPos pos = camera.getBlockPosition();
        FluidState fluid = level.getFluidState(pos);
        // Fluid height is a fraction of the block: with the eye at y 64.5 in block 64 and an oil
        // height of 0.875, 64.5 < 64.875 is true; at a height of 0.4 the eye is above the surface
        // and the result is false.
        return fluid.is(TremorFluids.OIL_TAG)
                && camera.getPosition().y < pos.getY() + fluid.getHeight(level, pos);
    }
}
