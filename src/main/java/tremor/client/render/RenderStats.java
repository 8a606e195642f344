package tremor.client.render;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tremor.Tremor;

/**
 * What drawing the depth creature costs: frame time, copies and vertices, and the time of each named
 * part of the frame, summed and logged as averages every {@link #LOG_FRAMES} frames.
 */
final class RenderStats {

    /** Frames summed per log line. */
    static final int LOG_FRAMES = 600;

    private static long nanos, most, copies, vertices;
    private static int frames;
    /** Nanoseconds per part, in the order the parts first came. */
    private static final Map<String, Long> PARTS = new LinkedHashMap<>();

    private RenderStats() {}

    /** Charges {@code nanos} to the named part of the frame being drawn. */
    static void part(String name, long nanos) {
        PARTS.merge(name, nanos, Long::sum);
    }

    /** Ends a frame: its whole time and what it drew. */
    static void record(long frameNanos, int frameCopies, int frameVertices) {
        nanos += frameNanos;
        most = Math.max(most, frameNanos);
        copies += frameCopies;
        vertices += frameVertices;
        if (++frames < LOG_FRAMES) return;
        StringBuilder parts = new StringBuilder();
        for (var e : PARTS.entrySet()) {
            parts.append(parts.length() == 0 ? "" : ", ").append(e.getKey()).append(' ')
                    .append(String.format(Locale.ROOT, "%.3f", e.getValue() / 1e6 / frames));
        }
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "depth creature: %d copies, %d vertices, %.2f ms a frame (at most %.2f); parts in ms: %s",
                copies / frames, vertices / frames, nanos / 1e6 / frames, most / 1e6, parts));
        nanos = 0;
        most = 0;
        copies = 0;
        vertices = 0;
        frames = 0;
        PARTS.clear();
    }
}
