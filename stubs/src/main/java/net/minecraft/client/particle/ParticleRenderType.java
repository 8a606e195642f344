// Stand-in for Minecraft's ParticleRenderType: how a group of particles is drawn; each begins a quad buffer for them.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.texture.TextureManager;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = new Named("PARTICLE_SHEET_OPAQUE", false);
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new Named("PARTICLE_SHEET_TRANSLUCENT", true);
    ParticleRenderType NO_RENDER = new Named("NO_RENDER", false);

    BufferBuilder begin(Tesselator tesselator, TextureManager textureManager);

    /** The host's own types: a quad buffer in the particle format, named for the log. */
    final class Named implements ParticleRenderType {
        private final String name;
        private final boolean translucent;

        Named(String name, boolean translucent) {
            this.name = name;
            this.translucent = translucent;
        }

        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            return name.equals("NO_RENDER") || name.equals("CUSTOM") ? null
                    : tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
