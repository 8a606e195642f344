package tremor.client.hollow;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.core.shape.HollowField;
import tremor.core.shape.RippleParams;
import tremor.hollow.HollowDimension;
import tremor.network.TremorHollowStatePayload;

/**
 * The hollow's ground for the frame being drawn: a ripple out of each heart at each of its beats,
 * travelling along the ways walked from that heart once they are known. The deformation renderer
 * builds it first thing each frame; what draws on the ground after it reads the same field.
 */
public final class HollowGround {

    /**
     * The ripple before the ways are walked: one low crest. Once they are, HollowPaths gives it the
     * walked tempo, the same five blocks a second the floor's fronts run at.
     */
    static final RippleParams RING = new RippleParams(0.3, 8.0, 6.0, 1, 6.0, 1.5);

    @Nullable private static HollowField last;

    private HollowGround() {}

    /** The field of the frame being drawn; null outside a hollow or before its first frame. */
    @Nullable
    public static HollowField lastFrame() {
        return last;
    }

    /**
     * Builds this frame's field: null outside the hollow's level, with no state, or with no beat to
     * ripple.
     *
     * @param ticks the level's game time plus the partial tick
     */
    @Nullable
    public static HollowField frame(@Nullable ClientLevel level, double ticks) {
        TremorHollowStatePayload state = ClientHollow.state();
        List<HollowPulse.Beat> pulses = HollowPulse.pulses();
        if (level == null || state == null || !HollowDimension.is(level) || pulses.isEmpty()) {
            last = null;
            return null;
        }
        List<HollowField.Beat> beats = new ArrayList<>(pulses.size());
        for (HollowPulse.Beat beat : pulses) {
            BlockPos node = beat.node();
            beats.add(new HollowField.Beat(new Vec3(node.getX() + 0.5, node.getY() + 0.5, node.getZ() + 0.5),
                    (ticks - beat.time()) / 20.0));
        }
        // With the signs off there are no walked ways; the ripple then runs straight out, shown whole.
        HollowField.Paths paths = HollowPaths.on() ? HollowPaths::at
                : (heart, x, y, z) -> Math.sqrt((x - heart.x()) * (x - heart.x())
                        + (y - heart.y()) * (y - heart.y()) + (z - heart.z()) * (z - heart.z()));
        int height = Math.max(TremorConfig.COMMON.hollow.below.get(), TremorConfig.COMMON.hollow.above.get());
        last = new HollowField(HollowPaths.ring(RING), HollowPaths.shown(), beats, paths,
                state.center(), state.boxRadius(), height);
        return last;
    }
}
