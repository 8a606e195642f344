// Stand-in for Minecraft's FoodProperties: what a food gives when eaten, and whether it is eaten when not hungry.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
