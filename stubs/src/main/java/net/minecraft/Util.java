// Stand-in for Minecraft's Util: a background executor, the clock, shuffling.
package net.minecraft;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.util.RandomSource;

public final class Util {
    /**
     * A fixed pool whose threads all share one name, where Minecraft's fork-join pool numbers
     * them.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), r -> {
                Thread t = new Thread(r, "Worker-Main");
                t.setDaemon(true);
                return t;
            });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
