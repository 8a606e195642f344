package tremor.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.item.TremorItems;

/**
 * Mounds raised under floating shard items near the camera: each rises when its item shows up,
 * breathes while it stays, and sinks when the item is gone or after a while. They are handed to
 * the renderer as render states, like any other {@linkplain BumpFrame bump}.
 */
public final class ShardMounds {
    /** The mound's height and width, in blocks. */
    private static final double HEIGHT = 1.3;
    private static final double WIDTH = 1.5;

    /**
     * The breath scales the height by up to ±10%, one full swell every BREATH_SECONDS.
     */
    private static final double BREATH = 0.1;
    private static final double BREATH_SECONDS = 0.8;
    /** How long a mound takes to rise. */
    private static final double RISE_SECONDS = 0.6;
    /** How long a mound takes to sink. */
    private static final double SINK_SECONDS = 1.0;
    /** How long a mound stays up even while its item is still there. */
    private static final double HOLD_SECONDS = 3.0;

    /** The mound's shape; its amplitude is set anew each frame. */
    private static final BumpParams SHAPE = new BumpParams(HEIGHT, WIDTH, WIDTH, WIDTH, 0.0, 1.0, 0.0, 0.06);

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** The heading is arbitrary: a mound has no direction of travel. */
    private static final Vec3 FORWARD = new Vec3(1.0, 0.0, 0.0);

    /** One mound, timed in seconds of game time: started when its item was first seen, gone when it
     * was first missed. */
    private static final class Mound {
        final Vec3 at;
        final double start;
        /**
         * NaN until the item is first missed.
         */
        double gone = Double.NaN;

        Mound(Vec3 at, double start) {
            this.at = at;
            this.start = start;
        }

        /**
         * The mound starts sinking at whichever comes first: the item going missing, or
         * HOLD_SECONDS after the start. With start 10.0 and gone 11.5, end() is 11.5; if the item
         * is never missed, it is 13.0.
         */
        double end() {
            return Math.min(Double.isNaN(this.gone) ? Double.POSITIVE_INFINITY : this.gone, this.start + HOLD_SECONDS);
        }
    }

    /** Keyed by the item entity's id. */
    private static final Map<Integer, Mound> MOUNDS = new HashMap<>();

    /**
     * The level the mounds belong to. Entity ids mean nothing in any other level.
     */
    private static ClientLevel boundLevel;

    /** The tick of the last scan, so the items are looked up once a tick however many frames there are. */
    private static long scanned = Long.MIN_VALUE;

    private ShardMounds() {}

    /**
     * The mounds standing now, as render states.
     *
     * @param partialTick the fraction of the current tick, so the mounds move smoothly between ticks
     */
    public static List<ClientTremor.RenderState> states(ClientLevel level, float partialTick) {
        // A change of level, including to none, drops every mound and forces a fresh scan.
        if (level != boundLevel) {
            MOUNDS.clear();
            boundLevel = level;
            scanned = Long.MIN_VALUE;
        }
        if (level == null) return List.of();
        long tick = level.getGameTime();
        if (tick != scanned) {
            scanned = tick;
            // The scan runs on whole-tick time, so start and gone times fall on tick boundaries.
            scan(level, tick / 20.0);
        }
        if (MOUNDS.isEmpty()) return List.of();
        // Twenty ticks a second: tick 200 at partial 0.5 gives 10.025 seconds.
        double now = ((double) tick + partialTick) / 20.0;
        List<ClientTremor.RenderState> states = new ArrayList<>(MOUNDS.size());
        for (var entry : MOUNDS.entrySet()) {
            Mound mound = entry.getValue();
            // The rise factor grows over RISE_SECONDS from the start, the sink factor falls over
            // SINK_SECONDS from end(), and the breath multiplies both.
            double height = HEIGHT
                    * ClientTremor.smoothstep((now - mound.start) / RISE_SECONDS)
                    * (1.0 - ClientTremor.smoothstep((now - mound.end()) / SINK_SECONDS))
                    // a slow breathing swell
                    * (1.0 + BREATH * Math.sin(2.0 * Math.PI * (now - mound.start) / BREATH_SECONDS));
            // A mound with no height is skipped here but stays in the map until the scan drops it.
            if (height > 0.0) {
                // instance ids from Integer.MIN_VALUE up, apart from the real instances
                states.add(new ClientTremor.RenderState(new BumpFrame(mound.at, UP, FORWARD), SHAPE.withAmplitude(height),
                        HEIGHT, now, Integer.MIN_VALUE + entry.getKey(), Stage.HUNTING, Double.NaN, null));
            }
        }
        return states;
    }

    /** Finds the floating shards in range, adds mounds for new ones, marks those no longer seen as
     * gone, and drops them once they have sunk. */
    private static void scan(ClientLevel level, double now) {
        net.minecraft.world.phys.Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The box is twice the deformation distance across, which reaches that distance each way
        // from the camera.
        double across = 2.0 * TremorConfig.CLIENT.deformationDistance();
        Set<Integer> seen = new HashSet<>();
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                AABB.ofSize(camera, across, across, across),
                item -> item.isNoGravity() && item.getItem().is(TremorItems.SHARD.get()))) {
            seen.add(item.getId());
            // The first position and start time are kept, so a mound stays where its item was
            // first seen.
            MOUNDS.computeIfAbsent(item.getId(), id -> new Mound(
                    new Vec3(item.getX(), item.getY(), item.getZ()), now));
        }
        var iterator = MOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Mound mound = entry.getValue();
            // Only mounds whose item is missing from this scan can be marked gone or dropped.
            if (seen.contains(entry.getKey())) continue;
            if (Double.isNaN(mound.gone)) mound.gone = now;
            // Dropped once fully sunk. A mound with end 13.0 goes on the first scan after 14.0.
            if (now > mound.end() + SINK_SECONDS) iterator.remove();
        }
    }
}
