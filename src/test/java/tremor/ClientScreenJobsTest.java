package tremor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the client shows on the screen and draws in the world for the probe, the hollow's end, the depth, the
 * wasteland and the lairs, through the single-player launcher in a process of its own.
 */
class ClientScreenJobsTest {
    @TempDir
    Path dir;

    @Test
    void sneakingWithTheProbeOpensItsScreenWhoseButtonsRunCommands() throws Exception {
        // the "info" button of the first tab sits at 281,82
        String out = ClientJobsTest.play(dir, "/give @s tremor:debug_probe", "wait 2", "tooltip", "sneak on", "use", "wait 2", "screen",
                "click 288 88", "wait 2", "screen", "close", "wait 10", "key key.tremor.probe_add 3", "use", "wait 3");
        assertTrue(out.contains("  Debug Probe\n  Use it on a block to send"), out);
        assertTrue(out.contains("(ProbeScreen)"), out);
        assertTrue(out.contains("Probe — Tremor"), out);
        assertTrue(out.contains("Target: nearest"), out);
        assertTrue(out.contains("[Chat] No tremor here"), out);
        // with the add key held, a use copies the report
        assertTrue(out.contains("mod tremor 1.0,"), out);
    }

    @Test
    void theHollowShowsItsTimeBarAndAVictoryRollsTheMarksCounter() throws Exception {
        String out = ClientJobsTest.play(dir, "/tremor hollow enter", "wait 20", "screen", "/tremor hollow outcome victory", "wait 30", "screen",
                "/tremor marks @s set 3", "wait 30", "screen");
        // the time bar: its back, the time left, and one pip for the one heart
        assertTrue(out.contains("Now in tremor:hollow"), out);
        assertTrue(out.contains("(in game), 3 fills"), out);
        assertTrue(out.contains("[Chat] The hollow ends: victory"), out);
        assertTrue(Pattern.compile("Marks\\R\\s+\\d+,\\d+ #\\w{8} 1\\R").matcher(out).find(), out);
        // the counter follows the command too
        assertTrue(Pattern.compile("Marks\\R\\s+\\d+,\\d+ #\\w{8} 3\\R").matcher(out).find(), out);
    }

    @Test
    void theDepthShowsItsSkipButtonThenDrawsTheCreatureAndTheRoute() throws Exception {
        // the creature swims up past the player near 68 s; the route shows from 77 s
        String out = ClientJobsTest.play(dir, "/tremor depth enter", "wait 65", "screen", "/tremor depth at 62", "wait 120", "draws",
                "/tremor depth at 77", "wait 20", "draws", "/tp 0.5 135 0.5", "wait 20", "screen");
        assertTrue(out.contains("Now in tremor:depth"), out);
        assertTrue(out.contains("#FFA0A0A0 Skip"), out);
        // far over the route the bends set in, and their vignette covers the screen
        assertTrue(out.contains("texture minecraft:dynamic/tremor_bends"), out);
        assertTrue(out.contains("solid by tremor.client.render.DepthRenderer"), out);
        assertTrue(out.contains("solid by tremor.client.render.DepthTailRenderer"), out);
        assertTrue(out.contains("cutout by tremor.client.render.DepthRenderer"), out);
        assertTrue(out.contains("lines by tremor.client.render.DepthRenderer"), out);
    }

    @Test
    void theWastelandComesOutOfTheDarkAndItsWaveMovesTheGroundUnderTheAbyssLight() throws Exception {
        // 40 blocks from the arrival point the wave starts at once
        String out = ClientJobsTest.play(dir, "/tremor wasteland enter", "wait 10", "screen", "wait 30", "/tp 45 66 0", "wait 80", "draws", "screen",
                "f3", "wait 1", "screen");
        assertTrue(out.contains("(in game), 1 fills"), out);
        assertTrue(out.contains("Now in tremor:wasteland"), out);
        assertTrue(out.contains("cutout by tremor.client.render.DeformationRenderer"), out);
        assertTrue(out.contains("by tremor.client.wasteland.AbyssLight"), out);
        assertTrue(out.contains("(in game), 0 fills"), out);
        // F3 there hides the vanilla lines
        assertTrue(out.contains("§ktremor:wasteland FC: "), out);
        assertTrue(out.contains("Chunk: §k"), out);
    }

    @Test
    void nearTheWorldsLairItsStainBlotsAndVeinsAreDrawnAndInsideItsKnots() throws Exception {
        // the launcher's seed puts a world lair at 110 64 34
        String out = ClientJobsTest.play(dir, "/tp 100 65 34", "wait 120", "draws", "/tremor worldlair go sleeper", "wait 60", "draws");
        assertTrue(out.contains("solid by tremor.client.lair.LairPaint"), out);
        assertTrue(out.contains("by tremor.client.lair.LairBlots"), out);
        assertTrue(out.contains("by tremor.client.lair.LairVeins"), out);
        // the knots grow on the client's own copies of the sleepers
        assertTrue(out.contains("Lair knot: sleeper"), out);
        assertTrue(out.contains("solid by tremor.client.lair.LairKnots"), out);
    }
}
