// Stand-in for Minecraft's DynamicTexture: a texture drawn from an in-memory image; uploads are counted.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(int width, int height, boolean calloc) {
        this.pixels = new NativeImage(width, height, calloc);
    }

    /**
     * Only counts here; Minecraft's version copies the pixels to its GPU texture.
     */
    public void upload() {
        if (pixels != null) {
            uploads++;
        }
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
