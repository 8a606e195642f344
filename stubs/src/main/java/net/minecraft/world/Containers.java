// Stand-in for Minecraft's Containers: spilling stacks into the world.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // One fixed spot, no motion; Minecraft scatters and throws each piece.
            ItemEntity item = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.split(10 + level.random.nextInt(21)));
            level.addFreshEntity(item);
        }
    }
}
