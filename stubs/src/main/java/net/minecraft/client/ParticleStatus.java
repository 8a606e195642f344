// Stand-in for Minecraft's ParticleStatus: the particles option's three settings.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
