// Stand-in for Minecraft's Packet: a message to the other side; the stand-in delivers it in process.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
