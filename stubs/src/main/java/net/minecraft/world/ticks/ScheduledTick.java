// Stand-in for Minecraft's ScheduledTick: a block or fluid tick asked for at a position, due at a game tick, with its
// priority and the order it was asked in.
package net.minecraft.world.ticks;

import java.util.Comparator;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
    /** The order due ticks run in: earliest due, then highest priority, then first asked. */
    public static final Comparator<ScheduledTick<?>> DRAIN_ORDER = Comparator.<ScheduledTick<?>>comparingLong(ScheduledTick::triggerTick)
            .thenComparingInt(t -> t.priority().getValue()).thenComparingLong(ScheduledTick::subTickOrder);
}
