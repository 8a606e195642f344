// Stand-in for Minecraft's TickContainerAccess: somewhere ticks can be scheduled and asked about.
package net.minecraft.world.ticks;

public interface TickContainerAccess<T> {
    void schedule(ScheduledTick<T> tick);
}
