// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid type's textures, tint, and its fog colour and distances while the camera is in it; kept per fluid type by RegisterClientExtensionsEvent.
package net.neoforged.neoforge.client.extensions.common;

import org.joml.Vector3f;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.resources.ResourceLocation;

public interface IClientFluidTypeExtensions {
    /** The still texture; null where the type names none. */
    default ResourceLocation getStillTexture() {
        return null;
    }

    /** The flowing texture; null where the type names none. */
    default ResourceLocation getFlowingTexture() {
        return null;
    }

    /** ARGB tint; opaque white leaves the texture as it is. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    /** The fog colour while the camera is in the fluid; by default the one the game suggests. */
    default Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance,
                                    float darkenWorldAmount, Vector3f fluidFogColor) {
        return fluidFogColor;
    }

    /** Sets the fog distances and shape while the camera is in the fluid; by default leaves them. */
    default void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance, float partialTick,
                                 float nearDistance, float farDistance, FogShape shape) {
    }
}
