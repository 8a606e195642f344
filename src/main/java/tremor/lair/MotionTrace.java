package tremor.lair;

import java.io.PrintWriter;

/**
 * Writes mini tremor positions to a CSV file under tremor-autotest when
 * the tremor.autotest.minitrace system property is set.
 */
public final class MotionTrace {
    private MotionTrace() {
    }

    /**
     * Read once when the class loads. Only the value "true", in any case, turns it on.
     */
    public static final boolean ON = Boolean.getBoolean("tremor.autotest.minitrace");

    private static PrintWriter out;
    private static int lines;

    private static synchronized void flush() {
        if (out != null) {
            out.flush();
        }
    }

    /** Appends one row: kind, nano time, game time, partial tick, id, state, position and extra text. */
    public static synchronized void line(String kind, MiniTremor mini, double pt,
            double x, double y, double z, String more) {
        // Opened on the first row. If opening fails, out stays null and the next call tries again.
        if (out == null) {
            try {
                java.nio.file.Path file = java.nio.file.Path.of("tremor-autotest",
                        "minitrace-" + System.currentTimeMillis() + ".csv");
                java.nio.file.Files.createDirectories(file.getParent());
                out = new PrintWriter(java.nio.file.Files.newBufferedWriter(file));
                out.println("kind,nanos,gameTime,pt,id,state,x,y,z,more");
                // Rows are flushed only every 2000 lines, so the hook writes out the rest at exit.
                Runtime.getRuntime().addShutdownHook(new Thread(MotionTrace::flush));
            } catch (java.io.IOException e) {
                return;
            }
        }
        // Locale.ROOT keeps decimal points as dots, so numbers don't break the commas. The more
        // text is written unquoted.
        out.printf(java.util.Locale.ROOT, "%s,%d,%d,%.4f,%d,%d,%.5f,%.5f,%.5f,%s%n",
                kind, System.nanoTime(), mini.level().getGameTime(), pt,
                mini.getId(), mini.state(), x, y, z, more);
        if (++lines % 2000 == 0) {
            out.flush();
        }
    }
}
