// Stand-in for Minecraft's SimpleTexture: a texture known by its location; no image is read.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation location;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "SimpleTexture[" + location + "]";
    }
}
