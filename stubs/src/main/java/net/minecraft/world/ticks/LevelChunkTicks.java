// Stand-in for Minecraft's LevelChunkTicks: the scheduled ticks of one chunk, at most one per position and type.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;

/**
 * Keeps one chunk's ticks in a list beside a set of position and type keys, so scheduling the same
 * position and type again is dropped; removal clears the key too, and drainDue takes out ticks due
 * by the given time.
 */
public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();
    private final Set<Key> keys = new HashSet<>();

    private record Key(BlockPos pos, Object type) {
    }

    @Override
    public void schedule(ScheduledTick<T> tick) {
        BlockPos pos = tick.pos().immutable();
        if (keys.add(new Key(pos, tick.type()))) {
            ticks.add(pos == tick.pos() ? tick
                    : new ScheduledTick<>(tick.type(), pos, tick.triggerTick(), tick.priority(), tick.subTickOrder()));
        }
    }

    public Stream<ScheduledTick<T>> getAll() {
        return List.copyOf(ticks).stream();
    }

    public void removeIf(Predicate<ScheduledTick<T>> test) {
        ticks.removeIf(t -> {
            if (test.test(t)) {
                keys.remove(new Key(t.pos(), t.type()));
                return true;
            }
            return false;
        });
    }

    /** Takes out and returns the ticks due by the given game tick. */
    List<ScheduledTick<T>> drainDue(long gameTime) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        removeIf(t -> {
            if (t.triggerTick() <= gameTime) {
                due.add(t);
                return true;
            }
            return false;
        });
        return due;
    }
}
