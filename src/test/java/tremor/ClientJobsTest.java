package tremor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs, through the single-player launcher as a person would drive it, in a process of its own. */
class ClientJobsTest {
    @TempDir
    Path dir;

    /** Runs the launcher with these input lines and returns what it printed. */
    static String play(Path dir, String... lines) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process p = new ProcessBuilder(java.toString(), "-Dtremor.runDir=" + dir, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "net.minecraft.client.main.Main").redirectErrorStream(true).start();
        p.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void thePinnedProbePanelShowsTheNearestTremorAndTheStepsItHears() throws Exception {
        String out = play(dir, "/tremor spawn ~8 ~ ~", "/tremor probe pin", "wait 20", "screen", "look -90 0", "walk forward 3",
                "screen");
        assertTrue(out.contains("Tremor #1: dormant"), out);
        assertTrue(out.contains("Target: "), out);
        assertTrue(out.contains("Heard: step"), out);
    }

    @Test
    void theHollowIsDrawnAroundItsPlayerAndADefeatBringsThemOut() throws Exception {
        String out = play(dir, "/tremor hollow enter", "wait 160", "draws", "/tremor hollow outcome defeat", "wait 40", "where");
        assertTrue(out.contains("Now in tremor:hollow"), out);
        assertTrue(out.contains("by tremor.client.hollow.HollowWeb"), out);
        assertTrue(out.contains("[Chat] The hollow ends: defeat"), out);
        assertTrue(out.contains("Now in minecraft:overworld"), out);
    }
}
