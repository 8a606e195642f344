// Stand-in for Mojang's RenderTarget: a framebuffer's size; binding it for writing is only remembered.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static RenderTarget writing;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {
        writing = this;
    }
}
