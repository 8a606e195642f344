package tremor.client.sound;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import tremor.Tremor;
import tremor.network.TremorCuePayload;
import tremor.sound.TrialCue;

/**
 * Client side of the trial's sound cues: plays the cues the server sends, and keeps this player's chosen variant and volume for each cue in a config file.
 */
public final class TrialSounds
{
    /** Ticks a non-looping sound takes to fade. */
    static final int FADE = 8;
    /** The variant this player chose for each cue. */
    private static final Map<TrialCue, Character> PICKS = new EnumMap<>(TrialCue.class);
    /** This player's volume factor for each cue, 0..2. */
    private static final Map<TrialCue, Float> TRIMS = new EnumMap<>(TrialCue.class);

    private static boolean loaded;

    /** Sounds started by {@code /tremor sound try}; ended by the next try or by stop. */
    private static final List<TrialSound> TRIED = new ArrayList<>();

    /** Factor applied to every cue not marked dark; set through {@link #place(float)}. */
    private static float place = 1.0f;

    /** The cue log, opened only when the environment variable TREMOR_CUE_LOG names a file. */
    private static PrintWriter log;
    private static boolean logAsked;
    private static long logStart;

    private TrialSounds()
    {
    }

    /** Act on a cue packet from the server. */
    public static void accept(TremorCuePayload p)
    {
        // An out-of-range cue index is clamped to the first or last cue rather than throwing.
        TrialCue cue = TrialCue.values()[Mth.clamp(p.cue(), 0, TrialCue.values().length - 1)];

        switch (p.op())
        {
            // play at a place
            case TremorCuePayload.AT ->
            {
                at(cue, new Vec3(p.x(), p.y(), p.z()), p.volume(), p.pitch());
            }
            // play on the player
            case TremorCuePayload.OWN ->
            {
                own(cue, p.volume(), p.pitch(), p.arg());
            }
            // choose a variant
            case TremorCuePayload.PICK ->
            {
                // An out-of-range argument picks the first or last variant.
                PICKS.put(cue, cue.variants.charAt(Mth.clamp(p.arg(), 0, cue.variants.length() - 1)));
                save();
                say(cue.id + ": variant " + pick(cue) + " of " + cue.variants);
            }
            // set a volume
            case TremorCuePayload.TRIM ->
            {
                TRIMS.put(cue, Mth.clamp(p.volume(), 0.0f, 2.0f));
                save();
                say(cue.id + ": " + Math.round(trim(cue) * 100.0f) + "% of its loudness");
            }
            // try a cue
            case TremorCuePayload.TRY ->
            {
                // A negative argument tries the player's current pick.
                char variant = p.arg() < 0 ? pick(cue) : cue.variants.charAt(Mth.clamp(p.arg(), 0, cue.variants.length() - 1));
                // Earlier tries fade out before the new one starts, so TRIED holds at most the one
                // sound started here.
                TRIED.forEach(TrialSound::end);
                TRIED.clear();
                TrialSound tried = start(new TrialSound(cue, variant, cue.loop, null, 1.0f, 1.0f, 0), "try", 1.0f, 1.0f);
                // Without this a tried loop keeps aim 0 and stops on its first tick.
                tried.aim(1.0, 1.0);
                TRIED.add(tried);
                say(cue.id + " " + variant + (cue.loop ? " (a loop: /tremor sound stop ends it)" : ""));
            }
            // stop what was tried
            case TremorCuePayload.HUSH ->
            {
                TRIED.forEach(TrialSound::end);
                TRIED.clear();
            }
            case TremorCuePayload.LIST -> list();
            default ->
            {
            }
        }
    }

    /**
     * Play a cue at a position. A cue with a range is skipped when the camera is out of that range.
     */
    public static TrialSound at(TrialCue cue, Vec3 at, float volume, float pitch)
    {
        // A sound at or beyond range would play at level zero, so it is not started. Callers get
        // null in that case.
        if (cue.range > 0 && Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(at) >= cue.range)
        {
            log("skip", cue.id + "." + pick(cue) + " out of hearing");
            return null;
        }
        return start(new TrialSound(cue, pick(cue), false, at, volume, pitch, 0), "play", volume, pitch);
    }

    /** Play a cue relative to the listener. */
    public static TrialSound own(TrialCue cue, float volume, float pitch)
    {
        return own(cue, volume, pitch, 0);
    }

    static TrialSound own(TrialCue cue, float volume, float pitch, int life)
    {
        return start(new TrialSound(cue, pick(cue), false, null, volume, pitch, life), "play", volume, pitch);
    }

    /** Start a looping cue at a position; it stays silent until aimed. */
    static TrialSound loop(TrialCue cue, Vec3 at)
    {
        TrialSound sound = new TrialSound(cue, pick(cue), true, at, 1.0f, 1.0f, 0);
        // Unlike start(), this plays without a cue-log line.
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /** Log a built sound and play it. */
    private static TrialSound start(TrialSound sound, String how, float volume, float pitch)
    {
        log(how, String.format(Locale.ROOT, "%s.%c %s vol %.2f pitch %.2f", sound.cue.id, sound.variant,
                sound.isRelative() ? "own" : String.format(Locale.ROOT, "at %.1f %.1f %.1f", sound.getX(), sound.getY(), sound.getZ()),
                sound.cue.volume * volume * trim(sound.cue), pitch));
        Minecraft.getInstance().getSoundManager().play(sound);
        return sound;
    }

    /** The variant this player chose for the cue, else the cue's default pick. */
    static char pick(TrialCue cue)
    {
        load();

        Character picked = PICKS.get(cue);
        // A stored pick that is no longer among the cue's variants falls back to cue.pick.
        return picked != null && cue.variants.indexOf(picked) >= 0 ? picked : cue.pick;
    }

    /** This player's volume factor for the cue, 1 unless changed. */
    static float trim(TrialCue cue)
    {
        load();
        return TRIMS.getOrDefault(cue, 1.0f);
    }

    static float place()
    {
        return place;
    }

    static void place(float left)
    {
        place = left;
    }

    private static Path file()
    {
        return FMLPaths.CONFIGDIR.get().resolve("tremor-trial-sounds.properties");
    }

    private static void load()
    {
        if (loaded)
        {
            return;
        }
        // Set before reading, so an unreadable file is tried once and the cues keep their
        // defaults.
        loaded = true;

        Properties kept = new Properties();
        if (Files.isReadable(file()))
        {
            try (Reader in = Files.newBufferedReader(file()))
            {
                kept.load(in);
            }
            catch (IOException | IllegalArgumentException e) // Properties rejects a malformed \\u escape with IllegalArgumentException
            {
                Tremor.LOGGER.warn("Trial sounds: cannot read {} ({}); the cues play as they come", file(), e.toString());
            }
        }

        for (TrialCue cue : TrialCue.values())
        {
            String variant = kept.getProperty(cue.id + ".variant", "");
            if (variant.length() == 1 && cue.variants.indexOf(variant.charAt(0)) >= 0)
            {
                PICKS.put(cue, variant.charAt(0));
            }
            try
            {
                // An unparsable volume leaves no entry, so trim() gives 1 for that cue.
                TRIMS.put(cue, Mth.clamp(Float.parseFloat(kept.getProperty(cue.id + ".volume", "1")), 0.0f, 2.0f));
            }
            catch (NumberFormatException ignored)
            {
            }
        }
    }

    /** Write this player's choices to the config file. */
    private static void save()
    {
        Properties kept = new Properties();

        // Only choices that differ from the defaults are stored.
        for (TrialCue cue : TrialCue.values())
        {
            // pick() and trim() load the file first if it was not read yet.
            if (pick(cue) != cue.pick)
            {
                kept.setProperty(cue.id + ".variant", String.valueOf(pick(cue)));
            }
            if (trim(cue) != 1.0f)
            {
                kept.setProperty(cue.id + ".volume", String.valueOf(trim(cue)));
            }
        }
        // The file is rewritten whole, so an entry whose value is back at its default disappears.
        try (Writer out = Files.newBufferedWriter(file()))
        {
            kept.store(out, "Tremor: the trial's sounds as this player chose them (/tremor sound variant|volume)");
        }
        catch (IOException e)
        {
            Tremor.LOGGER.warn("Trial sounds: cannot write {} ({})", file(), e.toString());
        }
    }

    private static void list()
    {
        int plain = 0;
        for (TrialCue cue : TrialCue.values())
        {
            // Cues with one variant at their own loudness are only counted, not listed.
            if (cue.variants.length() == 1 && trim(cue) == 1.0f)
            {
                plain++;
            }
            else
            {
                say(cue.id + ": " + pick(cue) + (cue.variants.length() > 1 ? " of " + cue.variants : "")
                        + (pick(cue) != cue.pick ? " (as built: " + cue.pick + ")" : "")
                        + (trim(cue) != 1.0f ? ", " + Math.round(trim(cue) * 100.0f) + "%" : ""));
            }
        }
        say(plain + " more cues have one variant and their own loudness");
    }

    private static void say(String text)
    {
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal(text));
    }

    /** One line of the cue log: game tick, seconds since the log opened, what, and the text. */
    static void log(String what, String text)
    {
        if (logging())
        {
            Minecraft mc = Minecraft.getInstance();
            log.println(String.format(Locale.ROOT, "%d\t%.2f\t%s\t%s",
                    mc.level == null ? -1L : mc.level.getGameTime(), (System.nanoTime() - logStart) / 1e9, what, text));
        }
    }

    static boolean logging()
    {
        if (!logAsked)
        {
            logAsked = true; // one read of the environment for the client's life, not one per sound
            String path = System.getenv("TREMOR_CUE_LOG");
            if (path != null && !path.isBlank())
            {
                try
                {
                    // Autoflush writes each println through, so the log holds every line even if
                    // the client exits abruptly.
                    log = new PrintWriter(Files.newBufferedWriter(Path.of(path)), true);
                    logStart = System.nanoTime();
                }
                catch (IOException | RuntimeException e)
                {
                    // log stays null and logAsked is already set, so a failed open is not retried.
                    Tremor.LOGGER.warn("Trial sounds: cannot write the cue log {} ({})", path, e.toString());
                }
            }
        }
        return log != null;
    }

}
