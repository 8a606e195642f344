/*
 * Catalogues the trial's sound cues, each fixing its variant letters, fallback variant, play mode,
 * mix category, volume, range and dark flag. Constant arguments go through loop() or shot(), which
 * pack a mode flag and a count; the constructor splits these into loop, takes and fade. event()
 * builds a sound event name from a cue and a requested variant letter, and byId() maps a lowercase
 * id back to its cue.
 */
package tremor.sound;

import java.util.Locale;
import java.util.Map;

/**
 * Sound cues of the trial. Each cue is either a one-shot with a number of
 * {@link #takes}, or a loop with a {@link #fade} length.
 */
public enum TrialCue {
    /**
     * Arguments are variants, pick, kind, mix, volume, range and an optional dark flag; range is
     * At.OWN, At.FREE or a plain number such as 16 or 96.
     */
    PLAIN_CALM("abcdef", 'd', loop(20), Mix.AMBIENT, 1.0F, 0),
    DEPTH_BED("abc", 'b', loop(20), Mix.AMBIENT, 0.8F, 0),
    TUNNEL_BED("a", 'a', loop(20), Mix.AMBIENT, 0.9F, 0),
    AIR_BED("a", 'a', loop(12), Mix.AMBIENT, 1.0F, 0),
    WAVE_FAR("abc", 'b', loop(6), Mix.HOSTILE, 1.0F, At.FREE),
    WAVE_NEAR("abc", 'a', loop(6), Mix.HOSTILE, 1.0F, At.FREE),
    CHAOS_FLOOR("abc", 'c', loop(6), Mix.HOSTILE, 0.65F, At.OWN),
    ABYSS_LIGHT("abc", 'b', loop(12), Mix.AMBIENT, 1.0F, At.FREE),
    OIL_STEP("abcdef", 'e', shot(4), Mix.PLAYERS, 1.0F, 16),
    OIL_PLUNGE("abcdef", 'f', shot(1), Mix.PLAYERS, 0.75F, At.OWN),
    OIL_SINK("abc", 'b', shot(1), Mix.PLAYERS, 0.8F, At.OWN, At.DARK),
    OIL_SURFACE("adef", 'd', shot(1), Mix.PLAYERS, 0.9F, At.OWN),
    WAVE_TAKE("adef", 'f', shot(1), Mix.HOSTILE, 1.0F, At.OWN, At.DARK),
    RITUAL_SHARD("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 32),
    RITUAL_HUSH("adef", 'e', shot(1), Mix.HOSTILE, 0.9F, At.OWN),
    RITUAL_CALL("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 96),
    RITUAL_JOIN("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 64),
    RITUAL_ROAR("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 96),
    OIL_GRIP("a", 'a', shot(1), Mix.HOSTILE, 0.8F, 24),
    BELLY_KEEP("abc", 'a', shot(1), Mix.HOSTILE, 1.0F, 32, At.DARK),
    LAMP_TAKE("a", 'a', shot(1), Mix.PLAYERS, 0.9F, At.OWN),
    LAMP_CLICK("a", 'a', shot(1), Mix.PLAYERS, 0.9F, At.OWN),
    UV_ON("adef", 'e', shot(1), Mix.PLAYERS, 0.9F, At.OWN),
    UV_BEAM("abdef", 'd', loop(3), Mix.PLAYERS, 0.9F, At.OWN),
    UV_DEAD("a", 'a', shot(1), Mix.PLAYERS, 1.0F, At.OWN),
    UV_EMPTY("a", 'a', shot(1), Mix.PLAYERS, 0.9F, At.OWN),
    UV_FULL("a", 'a', shot(1), Mix.PLAYERS, 0.8F, At.OWN),
    CRANK("adefghi", 'h', loop(5), Mix.PLAYERS, 0.8F, At.OWN),
    BREATH("a", 'a', shot(3), Mix.PLAYERS, 1.0F, At.OWN),
    HEART("a", 'a', shot(1), Mix.PLAYERS, 1.0F, At.OWN),
    LEVIATHAN_MOAN("abcd", 'd', shot(1), Mix.HOSTILE, 1.0F, At.FREE),
    LEVIATHAN_PASS("abc", 'a', loop(10), Mix.HOSTILE, 1.0F, At.FREE),
    EYE_OPEN("abcdef", 'd', shot(1), Mix.HOSTILE, 1.0F, At.FREE),
    LEVIATHAN_NEAR("a", 'a', loop(20), Mix.HOSTILE, 1.0F, At.FREE),
    SHELTER_EATEN("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 96),
    LUNGE_WARN("a", 'a', shot(1), Mix.HOSTILE, 1.0F, At.FREE),
    MAW_SHUT("a", 'a', shot(1), Mix.HOSTILE, 1.0F, At.OWN, At.DARK),
    WALL_BLOW("ab", 'a', shot(1), Mix.HOSTILE, 1.0F, 64),
    HOLE_SHUT("a", 'a', shot(1), Mix.BLOCKS, 1.0F, 32),
    INK_CREEP("adef", 'd', loop(16), Mix.HOSTILE, 0.7F, At.FREE),
    OIL_NEAR("abcdef", 'd', loop(16), Mix.HOSTILE, 1.0F, At.FREE),
    OIL_GULP("a", 'a', shot(3), Mix.HOSTILE, 0.9F, 40),
    OIL_SEAR("a", 'a', loop(4), Mix.HOSTILE, 1.0F, At.FREE),
    OIL_RECOIL("adefghjklm", 'm', shot(1), Mix.HOSTILE, 1.0F, 40),
    OIL_POUR("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 64),
    BAR_WELL("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 48),
    OIL_TAKE("a", 'a', shot(1), Mix.HOSTILE, 1.0F, At.OWN, At.DARK),
    CAVE_COLLAPSE("a", 'a', shot(1), Mix.BLOCKS, 0.7F, 64),
    OIL_RISE("a", 'a', shot(1), Mix.BLOCKS, 0.9F, 24),
    OIL_SWALLOW("adef", 'e', shot(1), Mix.BLOCKS, 0.9F, 24),
    CACHE_OPEN("a", 'a', shot(1), Mix.BLOCKS, 1.0F, 24),
    LIGHT_ENTER("a", 'a', shot(1), Mix.AMBIENT, 1.0F, At.OWN, At.DARK),
    STAIN_SPREAD("adef", 'f', shot(1), Mix.BLOCKS, 0.9F, 32),
    STAIN_RECEDE("adef", 'd', shot(1), Mix.BLOCKS, 0.9F, 32),
    LAIR_BREATH("ab", 'b', loop(20), Mix.HOSTILE, 1.0F, At.FREE),
    LAIR_GROW("a", 'a', shot(1), Mix.HOSTILE, 1.0F, 80),
    CHASE_BED("a", 'a', loop(40), Mix.AMBIENT, 1.0F, At.OWN),
    LAMP_FALTER("a", 'a', loop(4), Mix.PLAYERS, 0.9F, At.OWN),
    HUNT_BED("a", 'a', loop(60), Mix.AMBIENT, 0.8F, At.OWN),
    EAR_RING("a", 'a', loop(10), Mix.PLAYERS, 0.5F, At.OWN);

    /**
     * The single entry keys OIL_RECOIL's id plus its 'm' variant to three other letters taken from
     * that cue's variant list.
     */
    public static final Map<String, String> MIXES = Map.of("oil_recoil.m", "jkl");

    /** Named values for the constructor's range and dark arguments. */
    private static final class At {
        static final int OWN = 0;
        static final int FREE = -1;
        static final boolean DARK = true;
    }

    public enum Mix {
        AMBIENT, HOSTILE, PLAYERS, BLOCKS
    }

    /**
     * Lowercased constant name, so OIL_STEP gives oil_step; both event and byId depend on it.
     */
    public final String id;
    /**
     * Each character is one variant letter; every cue's pick appears among them, so event always
     * names a listed variant.
     */
    public final String variants;
    /** The variant used when the requested one is not among {@link #variants}. */
    public final char pick;
    /**
     * Always 1 for loops; for one-shots, the count passed to shot().
     */
    public final int takes;
    public final boolean loop;
    /**
     * Zero for one-shots; for loops, the count passed to loop().
     */
    public final int fade;
    public final Mix mix;
    public final float volume;
    public final int range;
    public final boolean dark;

    /**
     * Cues that pass no At.DARK argument come through here and get dark set to false.
     */
    TrialCue(String variants, char pick, int[] kind, Mix mix, float volume, int range) {
        this(variants, pick, kind, mix, volume, range, false);
    }

    TrialCue(String variants, char pick, int[] kind, Mix mix, float volume, int range, boolean dark) {
        this.id = name().toLowerCase(Locale.ROOT);
        this.variants = variants;
        this.pick = pick;
        // kind is {1, fade} from loop() or {0, takes} from shot(). For example, AIR_BED's loop(12)
        // gives loop true, takes 1 and fade 12, while OIL_STEP's shot(4) gives loop false, takes 4
        // and fade 0. loop must be assigned first because the next two lines read it.
        this.loop = kind[0] == 1;
        this.takes = loop ? 1 : kind[1];
        this.fade = loop ? kind[1] : 0;
        this.mix = mix;
        this.volume = volume;
        this.range = range;
        this.dark = dark;
    }

    private static int[] loop(int fade) {
        return new int[] { 1, fade };
    }

    private static int[] shot(int takes) {
        return new int[] { 0, takes };
    }

    /** Sound event name for the given variant, falling back to {@link #pick}. */
    public String event(char variant) {
        // indexOf tests membership: OIL_STEP.event('b') gives trial.oil_step.b, while event('z')
        // finds no 'z' in abcdef and falls back to pick, giving trial.oil_step.e.
        return "trial." + id + "." + (variants.indexOf(variant) >= 0 ? variant : pick);
    }

    public static TrialCue byId(String id) {
        // The scan over values() compares case-sensitively, so only lowercase ids match; an
        // unknown or null id falls through and returns null.
        for (TrialCue cue : values()) {
            if (cue.id.equals(id)) {
                return cue;
            }
        }
        return null;
    }
}
