// Stand-in for Minecraft's GraphicsStatus: the graphics option's three settings.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY,
    FABULOUS
}
