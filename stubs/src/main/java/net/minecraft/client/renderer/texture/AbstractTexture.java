// Stand-in for Minecraft's AbstractTexture: a texture with an id and filtering; no GPU texture behind it.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) {
            id = IDS.getAndIncrement();
        }
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
        releaseId();
    }
}
