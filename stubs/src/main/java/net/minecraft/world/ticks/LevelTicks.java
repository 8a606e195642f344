// Stand-in for Minecraft's LevelTicks: a level's scheduled ticks of one kind (blocks or fluids), kept per chunk; each
// game tick the due ones in loaded chunks run in drain order.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks<T> {
    private final LongPredicate tickCheck;
    private final Long2ObjectMap<LevelChunkTicks<T>> chunks = new Long2ObjectOpenHashMap<>();

    /** tickCheck says, by packed chunk position, whether that chunk's ticks may run now (it is loaded). */
    public LevelTicks(LongPredicate tickCheck) {
        this.tickCheck = tickCheck;
    }

    /** The ticks of one chunk, kept whether or not the chunk is loaded. */
    public LevelChunkTicks<T> chunk(ChunkPos pos) {
        return chunks.computeIfAbsent(pos.toLong(), k -> new LevelChunkTicks<>());
    }

    public void schedule(ScheduledTick<T> tick) {
        chunk(new ChunkPos(tick.pos())).schedule(tick);
    }

    /** Drops every tick scheduled inside the box. */
    public void clearArea(BoundingBox box) {
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                LevelChunkTicks<T> c = chunks.get(ChunkPos.asLong(cx, cz));
                if (c != null) {
                    c.removeIf(t -> box.isInside(t.pos()));
                }
            }
        }
    }

    /** Runs up to max ticks due by gameTime in loaded chunks, in drain order; ticks past max wait for the next call. */
    public void tick(long gameTime, int max, BiConsumer<BlockPos, T> ticker) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        for (Long2ObjectMap.Entry<LevelChunkTicks<T>> e : chunks.long2ObjectEntrySet()) {
            if (tickCheck.test(e.getLongKey())) {
                due.addAll(e.getValue().drainDue(gameTime));
            }
        }
        due.sort(ScheduledTick.DRAIN_ORDER);
        for (int i = 0; i < due.size(); i++) {
            ScheduledTick<T> t = due.get(i);
            if (i < max) {
                ticker.accept(t.pos(), t.type());
            } else {
                chunk(new ChunkPos(t.pos())).schedule(t);
            }
        }
    }
}
