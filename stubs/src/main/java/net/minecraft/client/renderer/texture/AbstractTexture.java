// Stand-in for Minecraft's AbstractTexture: a texture with an id and filtering; no GPU texture behind it.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
        releaseId();
    }
}
