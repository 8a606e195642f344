package tremor.spawn;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of what delays spawning: when each kind of pause happened and where (position
 * NaN meaning the whole world).
 */
public final class SpawnPauses {
    /** The most pauses kept; the oldest is dropped beyond this. */
    static final int MAX = 64;

    public enum Kind {
        LEFT,
        AWAKENING
    }

    /** One recorded pause: where, when, and of what kind. Position NaN: the whole world. */
    public record Pause(Kind kind, double x, double z, long gameTime) {
        public boolean everywhere() {
            return Double.isNaN(x) || Double.isNaN(z);
        }
    }

    private final List<Pause> pauses = new ArrayList<>();

    public List<Pause> all() {
        return java.util.Collections.unmodifiableList(pauses);
    }

    public void add(Pause pause) {
        // The oldest sits at index 0, so the 65th add drops the first one recorded.
        pauses.add(pause);
        if (pauses.size() > MAX)
            pauses.remove(0);
    }

    /** The longest wait left, over the pauses of this kind that lie within {@code reach}
     *  or cover the whole world, each lasting {@code length} ticks. 0 means nothing is
     *  delaying it. */
    public long left(Kind kind, double x, double z, double reach, long now, long length) {
        long left = 0;
        // Distance is horizontal only, over x and z; a pause exactly at reach still counts.
        for (Pause pause : pauses)
            if (pause.kind() == kind && (pause.everywhere() || Math.hypot(pause.x() - x, pause.z() - z) <= reach))
                left = Math.max(left, Cooldown.remaining(now, pause.gameTime(), length));
        return left;
    }

    /** Forgets the pauses of this kind whose {@code length} has run out; true if any were
     *  forgotten. */
    public boolean forgetOver(Kind kind, long now, long length) {
        // A stamp in the future also gives 0 remaining, so the gameTime check keeps such pauses
        // until their window can begin.
        return pauses.removeIf(pause -> pause.kind() == kind && Cooldown.remaining(now, pause.gameTime(), length) == 0 && pause.gameTime() <= now);
    }
}
