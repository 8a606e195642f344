// Stand-in for Mojang's MainTarget: the window's own framebuffer, with depth.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        resize(width, height, false);
    }
}
