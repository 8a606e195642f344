package tremor.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import tremor.Tremor;
import tremor.client.awakening.ClientAwakening;
import tremor.depth.Depth;
import tremor.hollow.HollowDimension;
import tremor.wasteland.Wasteland;

/**
 * Scrambles the F3 debug text inside the mod's dimensions, or while the awakening targets the
 * player, and now and then lets a glimpse form on one of the scrambled lines before it dissolves.
 */
public final class DebugScramble {

    /** Debug lines whose values get obfuscated. */
    private static final String[] LABELS = { "XYZ:", "Block:", "Chunk:", "Facing:", "Biome:", "Targeted Block:", "Targeted Fluid:" };
    /** Lines a glimpse without a line of its own may land on. */
    private static final String[] ANY = { "XYZ:", "Block:", "Chunk:", "Biome:" };

    /**
     * Glimpses: the line each lands on (null for one of {@link #ANY}) and its text, which is a
     * translation key, "@name" for the player's name, or literal text.
     */
    static final String[][] GLIMPSES = {
            { "XYZ:", "@name" },
            { null, "tremor.glimpse.quiet" },
            { null, "tremor.glimpse.deeper" },
            { null, "tremor.glimpse.hear" },
            { "XYZ:", "tremor.glimpse.here" },
            { "Facing:", "tremor.glimpse.down" },
            { "XYZ:", "0.000 / 0.00000 / 0.000" },
            { null, "~^~^~^~^~^~^~^~" },
            { null, "VVVVVVVVVVVVVVVV" },
            { null, "__/\\___/\\_____/\\__" },
            { null, ":)" },
            { null, "o_o" },
            { null, "=)" },
    };

    /** Milliseconds between glimpses. */
    static final long LEAST_GAP = 15_000;
    static final long MOST_GAP = 40_000;
    /** A glimpse's timing in milliseconds: forming, holding, dissolving. */
    static final long FORM = 1_000;
    static final long HOLD = 400;
    static final long DISSOLVE = 1_000;
    static final long SHOWN = FORM + HOLD + DISSOLVE;

    /** Replacement glyphs grouped by advance width. */
    private static Map<Integer, char[]> byWidth;

    private static long nextAt = -1;
    private static long until;
    private static long since;

    /** Seed for the current glimpse's per-character animation. */
    private static int seed;
    private static int shown = -1;
    /** The glimpse shown last: the next one is never the same. */
    private static int last = -1;
    private static String line;

    private DebugScramble() {}

    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft mc = Minecraft.getInstance();
        // Outside these cases the lines are left alone and the glimpse timer does not advance.
        if (mc.level == null || !(HollowDimension.is(mc.level) || Wasteland.is(mc.level) || Depth.is(mc.level) || ClientAwakening.isTarget())) return;

        long now = Util.getMillis();
        // At most one branch runs per frame. An ending glimpse schedules the next gap, the first
        // call schedules a gap, and otherwise a glimpse starts once it is due. The gap is at least
        // 15 s and under 40 s.
        if (shown >= 0 && now >= until) {
            shown = -1;
            nextAt = now + ThreadLocalRandom.current().nextLong(LEAST_GAP, MOST_GAP);
        } else if (nextAt < 0) {
            nextAt = now + ThreadLocalRandom.current().nextLong(LEAST_GAP, MOST_GAP);
        } else if (shown < 0 && now >= nextAt) {
            // After a glimpse, the pick is drawn from one fewer than the glimpse count and moved up
            // past last. That way the previous glimpse is skipped and the rest stay equally likely.
            int n = ThreadLocalRandom.current().nextInt(last >= 0 ? GLIMPSES.length - 1 : GLIMPSES.length);
            show(last >= 0 && n >= last ? n + 1 : n, now);
        }

        scramble(event.getLeft());
        scramble(event.getRight());
    }

    private static void show(int n, long now) {
        last = n;
        shown = n;
        since = now;
        // One seed for the whole glimpse
        seed = ThreadLocalRandom.current().nextInt();
        until = now + SHOWN;
        line = GLIMPSES[n][0] != null ? GLIMPSES[n][0] : ANY[ThreadLocalRandom.current().nextInt(ANY.length)];
        Tremor.LOGGER.info("debug screen: glimpse {} ({}) on {}", n, GLIMPSES[n][1], line);
    }

    /** Shows glimpse n at once, for at least ms milliseconds and never shorter than a full glimpse. */
    public static void force(int n, long ms) {
        show(n, Util.getMillis());
        // This overrides the until that show set. Taking at least SHOWN keeps room for the full
        // forming and dissolving.
        until = Util.getMillis() + Math.max(ms, SHOWN);
    }

    private static String text(int n) {
        String what = GLIMPSES[n][1];
        Minecraft mc = Minecraft.getInstance();
        return what.equals("@name") ? mc.player != null ? mc.player.getGameProfile().getName() : ""
                : what.startsWith("tremor.") ? I18n.get(what) : what;
    }

    /**
     * The glimpse text at time t of a glimpse lasting length: its characters settle one by one out of
     * same-width replacement glyphs, then break up again at the end. Whatever of the real value runs
     * past the glimpse stays obfuscated.
     */
    static String resolve(String word, String value, long t, long length) {
        double form = ease(t / (double) FORM);
        // Dissolving is timed from the end, so a longer forced glimpse only holds longer. With
        // length 2400 and t 1900, (1900 - 1400) / 1000 = 0.5, which eases to 0.5.
        double loose = ease((t - (length - DISSOLVE)) / (double) DISSOLVE);
        StringBuilder out = new StringBuilder(ChatFormatting.RESET.toString());
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // Each character gets its own thresholds for settling and leaving. These are fixed for
            // the whole glimpse because the seed is.
            double settle = unit(i, 1);
            double leave = unit(i, 2);
            // far runs from 0 (settled) to 1 (fully scrambled). While dissolving, a character is
            // fully scrambled 0.25 after loose passes its threshold.
            double far = loose > leave ? Math.min(1, (loose - leave) * 4) : form >= settle ? 0
                    : Math.min(1, (settle - form) * 3);
            // A few letters hold one fixed wrong glyph just before they settle
            boolean wrong = unit(i, 3) < 0.2 && form < settle && settle - form < 0.12 && loose <= leave;
            // Up to two settled letters flicker now and then
            boolean tremble = far == 0
                    && (i == (seed & 0xff) % word.length() || i == (seed >>> 8 & 0xff) % word.length())
                    && unit(i, (int) (t / 90) + 7) < 0.35;
            if (far == 0 && !tremble) {
                out.append(c);
            } else {
                // A replacement glyph lasts 30 ms when fully scrambled and up to 250 ms near
                // settling. The huge value keeps a wrong glyph fixed for the whole glimpse.
                long stay = wrong ? 1_000_000 : tremble ? 90 : (long) (30 + 220 * (1 - far));
                out.append(glyph(c, i, (int) (t / stay) + (wrong ? 5 : 0)));
            }
        }
        if (value.length() > word.length()) {
            out.append(ChatFormatting.OBFUSCATED).append(value.substring(word.length()));
        }
        return out.toString();
    }

    /** Smoothstep. */
    private static double ease(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** A random in [0, 1) keyed by the seed, the position and a salt. */
    private static double unit(int i, int salt) {
        // The int seed is widened to long before mixing. The top 53 bits divided by 2^53 give a
        // value in [0, 1).
        long h = seed * -7046029254386353131L ^ i * -4417276706812531889L ^ salt * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        return (h >>> 11) / (double) (1L << 53);
    }

    /** A different glyph of the same width, so the line never shifts. */
    private static char glyph(char c, int i, int k) {
        Font font = Minecraft.getInstance().font;
        // The pools are built once, from the font's widths at first use.
        if (byWidth == null) {
            Map<Integer, StringBuilder> pools = new HashMap<>();
            String from = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]^_`abcdefghijklmnopqrstuvwxyz{|}~АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";
            for (char g : from.toCharArray()) {
                pools.computeIfAbsent(font.width(String.valueOf(g)), w -> new StringBuilder()).append(g);
            }
            Map<Integer, char[]> ready = new HashMap<>();
            pools.forEach((w, b) -> ready.put(w, b.toString().toCharArray()));
            byWidth = ready;
        }
        char[] pool = byWidth.get(font.width(String.valueOf(c)));
        // If a width has no other glyph, or the character's width is not in the table, the
        // character is returned unchanged.
        if (pool == null || pool.length < 2) return c;
        char g = pool[(int) (unit(i, k * 31 + 11) * pool.length)];
        // The replacement is never the original letter
        return g == c ? pool[(Arrays.binarySearch(pool, c) + 1 + pool.length) % pool.length] : g;
    }

    private static void scramble(List<String> lines) {
        String hollow = HollowDimension.KEY.location().toString();
        String wasteland = Wasteland.KEY.location().toString();
        String depth = Depth.KEY.location().toString();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String plain = line == null ? null : ChatFormatting.stripFormatting(line);
            // Lines naming one of the mod's dimensions are obfuscated whole
            if (plain != null && (plain.contains(hollow) || plain.startsWith(wasteland + " ") || plain.startsWith(depth + " "))) {
                lines.set(i, ChatFormatting.OBFUSCATED + plain);
                continue;
            }
            for (String label : LABELS) {
                if (plain != null && plain.startsWith(label)) {
                    String value = plain.substring(label.length()).trim();
                    // Only the line the glimpse landed on shows it. It is driven by the age since
                    // the start and by the full length, including any forced length.
                    String word = shown >= 0 && label.equals(DebugScramble.line)
                            ? resolve(text(shown), value, Util.getMillis() - since, until - since)
                            : ChatFormatting.OBFUSCATED + value;
                    lines.set(i, label + " " + word);
                    break;
                }
            }
        }
    }
}
