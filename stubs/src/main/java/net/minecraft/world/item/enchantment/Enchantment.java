// Stand-in for Minecraft's Enchantment: a registered enchantment, known by its key.
package net.minecraft.world.item.enchantment;

public record Enchantment(String name, int maxLevel) {
}
