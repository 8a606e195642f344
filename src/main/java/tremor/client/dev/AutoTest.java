package tremor.client.dev;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import tremor.Tremor;
import tremor.client.ProbeTool;

/**
 * Dev runs only. Started with {@code -Dtremor.autotest=<script>}: once the player is in a world,
 * the script's steps run one after the other, each answer going to the log and to
 * {@code tremor-autotest/autotest.log}. The script is a file, or else the property's own text
 * with steps split by {@code ;}. A step is one of:
 * <ul>
 *   <li>{@code wait <ticks>}: lets that many client ticks pass;</li>
 *   <li>{@code /<command>}: sends a command, as typed in chat;</li>
 *   <li>{@code ticks [<count>]}: how long the server's last ticks took (default 200);</li>
 *   <li>{@code quit}: closes the game;</li>
 *   <li>anything else: a switch of the probe's Dev tab ({@link ProbeTool#dev}).</li>
 * </ul>
 * Blank lines and lines starting with {@code #} are skipped.
 */
public final class AutoTest {

    /** The system property naming the script. */
    static final String PROPERTY = "tremor.autotest";

    /** Where the answers are written. */
    static final Path DIR = FMLPaths.GAMEDIR.get().resolve("tremor-autotest");

    /** Server ticks read by a bare {@code ticks}. */
    static final int TICKS = 200;

    private static final List<String> STEPS = new ArrayList<>();
    private static int next;
    private static int waiting;

    private AutoTest() {}

    public static boolean isEnabled() {
        return !System.getProperty(PROPERTY, "").isBlank();
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(AutoTest::onClientSetup);
        // The integrated server posts its ticks on the same game bus.
        NeoForge.EVENT_BUS.addListener(ServerTicks::onStart);
        NeoForge.EVENT_BUS.addListener(ServerTicks::onEnd);
        NeoForge.EVENT_BUS.addListener(AutoTest::onClientTick);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        String script = System.getProperty(PROPERTY, "").trim();
        List<String> lines;
        try {
            Path file = Path.of(script);
            lines = Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8)
                    : List.of(script.split(";"));
        } catch (IOException | RuntimeException e) {
            lines = List.of(script.split(";"));
        }
        for (String line : lines) {
            String step = line.trim();
            if (!step.isEmpty() && !step.startsWith("#")) STEPS.add(step);
        }
        answer(String.format(Locale.ROOT, "%d steps from %s", STEPS.size(), script));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || next >= STEPS.size()) return;
        if (waiting > 0) {
            waiting--;
            return;
        }
        while (next < STEPS.size() && waiting == 0) {
            String step = STEPS.get(next++);
            try {
                run(mc, step);
            } catch (RuntimeException e) {
                answer(step + ": failed, " + e);
            }
        }
    }

    private static void run(Minecraft mc, String step) {
        String[] words = step.split("\\s+");
        if (words[0].equals("wait")) {
            waiting = words.length > 1 ? Math.max(0, Integer.parseInt(words[1])) : 1;
        } else if (step.startsWith("/")) {
            mc.player.connection.sendCommand(step.substring(1));
            answer("sent " + step);
        } else if (words[0].equals("ticks")) {
            answer(ticks(words.length > 1 ? Integer.parseInt(words[1]) : TICKS));
        } else if (step.equals("quit")) {
            answer("quit");
            mc.stop();
        } else {
            answer(ProbeTool.dev(step));
        }
    }

    /** The mean and the longest of the server's last {@code count} ticks. */
    static String ticks(int count) {
        int ended = ServerTicks.ended();
        int n = Math.min(Math.min(count, ended), ServerTicks.KEPT);
        if (n <= 0) return "server ticks: none yet";
        long sum = 0;
        long most = 0;
        for (int i = ended - n; i < ended; i++) {
            long took = ServerTicks.took(i);
            sum += took;
            most = Math.max(most, took);
        }
        return String.format(Locale.ROOT, "server ticks, the last %d: mean %.2f ms, longest %.2f ms", n,
                sum / 1e6 / n, most / 1e6);
    }

    /** To the log and to the answers' file. */
    private static void answer(String line) {
        Tremor.LOGGER.info("autotest: {}", line);
        try {
            Files.createDirectories(DIR);
            Files.writeString(DIR.resolve("autotest.log"), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Tremor.LOGGER.warn("autotest: cannot write {} ({})", DIR, e.toString());
        }
    }
}
