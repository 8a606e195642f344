// Stand-in for Minecraft's ItemPropertyFunction: an item model property worked out from the stack.
package net.minecraft.client.renderer.item;

public interface ItemPropertyFunction {
}
