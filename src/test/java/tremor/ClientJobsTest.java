package tremor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    void thePinnedProbePanelShowsTheNearestTremor() throws Exception {
        String out = play(dir, "/tremor spawn ~8 ~ ~", "/tremor probe pin", "wait 20", "screen");
        assertTrue(out.contains("Tremor #1: dormant"), out);
        assertTrue(out.contains("Target: "), out);
    }

    @Test
    void aBadValueAnswersItsOwnError() throws Exception {
        String out = play(dir, "/tremor worldlair go cave 9", "/tremor difficulty bogus");
        assertTrue(out.contains("[Chat] Integer must not be more than 8, found 9"), out);
        assertTrue(out.contains("[Chat] Incorrect argument for command"), out);
    }

    @Test
    void aVoiceNextToATremorIsHeardAndAFaintOneIsNot() throws Exception {
        String out = play(dir, "/tremor spawn ~8 ~ ~", "wait 40", "speak -60", "wait 20", "/tremor info", "speak -25", "wait 20");
        assertTrue(out.contains("Tremor #1: dormant"), out);
        assertTrue(out.contains("Tremor #1 turns alert"), out);
    }

    @Test
    void theTrialSoundChoiceIsSavedInTheRunDirectorysConfig() throws Exception {
        play(dir, "/tremor sound variant plain_calm b");
        assertTrue(Files.readString(dir.resolve("config/tremor-trial-sounds.properties")).contains("plain_calm.variant=b"));
    }

    @Test
    void holdingTheSkipKeySkipsTheDepthScene() throws Exception {
        String out = play(dir, "/tremor depth enter", "wait 65", "key key.tremor.skip 26", "wait 30");
        assertTrue(out.contains("depth: Player skips the first frame"), out);
    }

    @Test
    void aLairRaidRunsToItsEscapeWithItsBarShown() throws Exception {
        String out = play(dir, "/tp 100 65 34", "wait 40", "/tremor worldlair go", "wait 20", "/tremor worldlair raid", "wait 60", "screen",
                "/tremor worldlair skip 3600", "wait 5", "screen");
        assertTrue(out.contains("tremor.lair.bar"), out);
        assertTrue(out.contains("the heart lets go and the node falls out"), out);
        assertTrue(out.contains("tremor.hint.escape"), out);
        assertFalse(out.contains("StackOverflowError"), out);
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
