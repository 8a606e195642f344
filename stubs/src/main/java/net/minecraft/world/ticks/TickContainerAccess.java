// Stand-in for Minecraft's TickContainerAccess: somewhere ticks can be scheduled and asked about.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface TickContainerAccess<T> {
    void schedule(ScheduledTick<T> tick);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
