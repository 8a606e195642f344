/*
 * Runs the client launcher as a separate Java process for each scenario and feeds it a script of
 * input lines: chat commands that start with "/" and launcher words such as wait, look, walk, use,
 * screen, sounds and draws. It then checks the combined printed output with substring and regex
 * matches. play is the shared driver; ClientScreenJobsTest calls it too. Each test passes its own
 * run directory. The save-and-reload test calls play twice on one directory, so the second start
 * reads what the first one left.
 */
package tremor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's jobs, through the single-player launcher as a person would drive it, in a process of its own. */
class ClientJobsTest {
    /**
     * JUnit fills this field with a new empty directory for each test method, so a world or config
     * written by one test is never seen by another.
     */
    @TempDir
    Path dir;

    /** Runs the launcher with these input lines and returns what it printed. */
    static String play(Path dir, String... lines) throws IOException, InterruptedException {
        // The child runs on the same Java installation as the test JVM.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // The run directory goes in as a system property. Maven Surefire's test class path is used
        // when that property is set; otherwise the JVM's own class path is used, as when run from
        // an IDE. Standard error is merged into standard output so that one read captures both.
        Process p = new ProcessBuilder(java.toString(), "-Dtremor.runDir=" + dir, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "net.minecraft.client.main.Main").redirectErrorStream(true).start();
        // The whole script is written at once, one command per line. A final "quit" makes the
        // launcher end once the script runs out.
        p.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        // Closing standard input tells the child that no more lines will come.
        p.getOutputStream().close();
        // Blocks until the child closes its output. Reading everything before waitFor keeps the
        // child from stalling on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if 120 seconds pass first, and that fails the test.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out;
    }

    /**
     * Two runs on the same directory: the first builds state and quits, which saves it, and the
     * second only reads it back.
     */
    @Test
    void theWorldSavedAtTheStopIsReadBackAtTheNextStart() throws Exception {
        // Makes a lair, fills the belly, sets 3 marks, then places the thumper and powers it with
        // a redstone block beside it. Dirt is dropped and 30 ticks pass before the quit.
        play(dir, "/tremor lair make 7", "/tremor belly fill things", "/tremor marks @s set 3", "/give @s tremor:thumper", "look 0 70",
                "use", "wait 2", "/setblock 1 64 1 redstone_block", "/give @s dirt 2", "drop", "wait 30");
        // Waits 60 ticks so the reloaded chunk and its thumper can run, then prints the queries.
        String out = play(dir, "wait 60", "sounds", "where", "/tremor lair list", "/tremor belly list", "/tremor marks",
                "/tremor worldlair list");
        assertTrue(out.contains("Lair #1 in minecraft:overworld at 1 64 1: a pool"), out);
        assertTrue(out.contains("Belly: 0 mobs, 8 stacks"), out);
        assertTrue(out.contains("You have 3 marks"), out);
        // The thumper and its power came back with their chunk, and it beats on from its saved tick.
        assertTrue(out.contains("looking at tremor:thumper at 0, 64, 1"), out);
        assertTrue(out.contains("tremor:thump block"), out);
        // The lair the world's generation made was read back, not found and adopted again.
        assertTrue(out.contains("Lair #1, mouth at 110 64 34, heart at 87, 15, 122: asleep"), out);
        // If "adopted" is absent, the generated lair was restored from the save and not found
        // again as a new one.
        assertFalse(out.contains("adopted"), out);
    }

    @Test
    void thePinnedProbePanelShowsTheNearestTremorAndTheStepsItHears() throws Exception {
        // A tremor 8 blocks away, the probe panel pinned to the screen, then a turn and three
        // blocks of walking, so that steps reach it.
        String out = play(dir, "/tremor spawn ~8 ~ ~", "/tremor probe pin", "wait 20", "screen", "look -90 0", "walk forward 3",
                "screen");
        assertTrue(out.contains("Tremor #1: dormant"), out);
        assertTrue(out.contains("Target: "), out);
        assertTrue(out.contains("Heard: step"), out);
    }

    @Test
    void aBadValueAnswersItsOwnError() throws Exception {
        String out = play(dir, "/tremor worldlair go cave 9", "/tremor difficulty bogus");
        // 9 is above the argument's limit of 8. "bogus" is not a difficulty, and each mistake
        // prints its own chat error.
        assertTrue(out.contains("[Chat] Integer must not be more than 8, found 9"), out);
        assertTrue(out.contains("[Chat] Incorrect argument for command"), out);
    }

    @Test
    void aVoiceNextToATremorIsHeardAndAFaintOneIsNot() throws Exception {
        // The first, quieter speak must leave it dormant, as the /tremor info line shows. The
        // second, louder one must turn it alert.
        String out = play(dir, "/tremor spawn ~8 ~ ~", "wait 40", "speak -60", "wait 20", "/tremor info", "speak -25", "wait 20");
        assertTrue(out.contains("Tremor #1: dormant"), out);
        assertTrue(out.contains("Tremor #1 turns alert"), out);
    }

    @Test
    void aResonanceArrowDazesThePlayerAndTheSoundsTheyHearAreDetunedOnTheirSources() throws Exception {
        // The redstone block on top powers the dispenser, which fires the arrow at the player
        // standing near it. The walk back makes step sounds while the player is dazed.
        String out = play(dir, "/setblock 0 65 4 dispenser", "/item replace block 0 65 4 container.0 with tremor:resonance_arrow",
                "/setblock 0 66 4 redstone_block", "wait 10", "walk back 3", "sounds");
        assertTrue(out.contains("Resonance: OpenAL EFX ready"), out);
        // a step taken in the daze plays lower than its own pitch, 1
        assertTrue(Pattern.compile("playing minecraft:block\\.grass\\.step source \\d+ pitch 0\\.").matcher(out).find(), out);
        assertFalse(out.contains("Sound channel task failed"), out);
    }

    @Test
    void theTrialSoundChoiceIsSavedInTheRunDirectorysConfig() throws Exception {
        play(dir, "/tremor sound variant plain_calm b");
        // The choice is written under the run directory's config folder, not the working
        // directory.
        assertTrue(Files.readString(dir.resolve("config/tremor-trial-sounds.properties")).contains("plain_calm.variant=b"));
    }

    @Test
    void holdingTheSkipKeySkipsTheDepthScene() throws Exception {
        String out = play(dir, "/tremor depth enter", "wait 65", "key key.tremor.skip 26", "wait 30");
        assertTrue(out.contains("depth: Player skips the first frame"), out);
    }

    @Test
    void aLairRaidRunsToItsEscapeWithItsBarShown() throws Exception {
        // Stands next to the world lair that the launcher's seed places at 110 64 34. The last
        // command skips the raid forward so its escape phase appears.
        String out = play(dir, "/tp 100 65 34", "wait 40", "/tremor worldlair go", "wait 20", "/tremor worldlair raid", "wait 60", "screen",
                "/tremor worldlair skip 3600", "wait 5", "screen");
        assertTrue(out.contains(" Lair"), out);
        assertTrue(out.contains("the heart lets go and the node falls out"), out);
        assertTrue(out.contains("Take the node and get out before the lair closes"), out);
    }

    @Test
    void theHollowIsDrawnAroundItsPlayerWhoWalksItsWaysAndADefeatBringsThemOut() throws Exception {
        // from here the hollow is drawn with a straight run of its ways a few steps from where it is entered
        String out = play(dir, "/tp 300 70 -200", "wait 20", "/tremor hollow enter", "wait 160", "/tremor parts lay",
                "/tremor parts view 0", "wait 3", "sprint on", "walk forward 5", "sprint off", "draws",
                "/tremor hollow outcome defeat", "wait 40", "where");
        assertTrue(out.contains("Now in tremor:hollow"), out);
        assertTrue(out.contains("[Chat] Laid (the plug flesh"), out);
        assertTrue(out.contains("by tremor.client.hollow.HollowWeb"), out);
        assertTrue(out.contains("by tremor.client.hollow.parts.PartsRenderer"), out);
        // sprint held, the hollow is walked: about 0.21 blocks a tick, where a sprint makes 0.26
        Matcher walked = Pattern.compile("Walked (\\S+) blocks in (\\d+) ticks").matcher(out);
        assertTrue(walked.find(), out);
        // Blocks per tick must stay under 0.23. For example, 5 blocks in 24 ticks is about 0.208
        // and passes, while 5 blocks in 20 ticks is 0.25 and fails.
        assertTrue(Double.parseDouble(walked.group(1)) / Integer.parseInt(walked.group(2)) < 0.23, walked.group());
        assertTrue(out.contains("[Chat] The hollow ends: defeat"), out);
        assertTrue(out.contains("Now in minecraft:overworld"), out);
    }
}
