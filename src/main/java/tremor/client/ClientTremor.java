package tremor.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import tremor.core.behavior.Ambush;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.network.TremorShapePayload;
import tremor.network.TremorStatePayload;

/**
 * The bumps the server tells this client about: tremors, and the minor bumps (listeners,
 * pulses, hills) that share their payloads. Each comes as a shape once and as a state every few
 * ticks; between two states it is blended, drawn one sample gap behind the newest so there is
 * always a pair to blend. The deformation renderer, the rustle and the probe read them through
 * {@link #lastStates()}.
 */
public final class ClientTremor {

    /**
     * One bump as it stands in a frame.
     *
     * @param frame            where it stands and which way it faces
     * @param params           its shape, at the height it has now
     * @param fullAmplitude    the greatest height it reaches
     * @param time             the frame's time, in seconds of game time
     * @param instance         its id; tremors are positive, minor bumps negative
     * @param stage            what the tremor is doing
     * @param rippleAgeSeconds the age of its running ripple, NaN for none
     * @param rippleOrigin     where that ripple spreads from; null for the bump's own centre
     */
    public record RenderState(BumpFrame frame, BumpParams params, double fullAmplitude, double time, int instance,
            Stage stage, double rippleAgeSeconds, @Nullable Vec3 rippleOrigin) {}

    /** No ripple running, in the payload's rippleTicks. */
    private static final int NO_RIPPLE = 0xFFFF;

    /** The widest gap between two states that is blended over; wider ones are taken as this. */
    private static final long MAX_GAP = 20;

    /** A bump not heard of for this many ticks (or three gaps, if longer) has left this client's range. */
    private static final long STALE_TICKS = 60;

    /** Shapes kept past this many are pruned to the bumps still tracked. */
    private static final int MAX_SHAPES = 4096;

    /** The last two states of each bump, by instance. */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /**
     * The shapes, by instance. Kept when a bump goes absent: the server sends a shape only once to
     * a player in range, and a bump may come back under the same instance.
     */
    private static final Map<Integer, BumpParams> SHAPES = new HashMap<>();

    /** The level the tracks belong to; a new level drops them. */
    private static ClientLevel level;

    /** The states of the last frame asked about, nearest first. */
    private static List<RenderState> last = List.of();
    private static long lastTick = Long.MIN_VALUE;
    private static float lastPartial = Float.NaN;
    /** A payload came since {@link #last} was made. */
    private static boolean changed;

    private ClientTremor() {}

    /** The two newest states of one bump. */
    private static final class Track {
        TremorStatePayload prev;
        TremorStatePayload cur;
        /** The client's game time when cur came. */
        long heardAt;
    }

    /** A state from the server: present ones are kept, an absent one drops its bump. */
    public static void accept(TremorStatePayload payload) {
        ClientLevel now = Minecraft.getInstance().level;
        bind(now);
        changed = true;
        if (!payload.present()) {
            TRACKS.remove(payload.instance());
            return;
        }
        Track track = TRACKS.computeIfAbsent(payload.instance(), i -> new Track());
        // A state older than the newest one (out of order) is dropped.
        if (track.cur != null && payload.gameTime() < track.cur.gameTime()) return;
        if (track.cur == null || payload.gameTime() > track.cur.gameTime()) track.prev = track.cur;
        track.cur = payload;
        track.heardAt = now == null ? 0 : now.getGameTime();
    }

    /** The shape of a bump, sent once before its states and again whenever it changes. */
    public static void acceptShape(TremorShapePayload payload) {
        bind(Minecraft.getInstance().level);
        changed = true;
        if (SHAPES.size() >= MAX_SHAPES) SHAPES.keySet().retainAll(TRACKS.keySet());
        SHAPES.put(payload.instance(), payload.shape());
    }

    /** The bumps in this frame, nearest the camera first. Empty without a level. */
    public static List<RenderState> lastStates() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel now = mc.level;
        bind(now);
        if (now == null) return List.of();
        long tick = now.getGameTime();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        if (!changed && tick == lastTick && partial == lastPartial) return last;
        changed = false;
        lastTick = tick;
        lastPartial = partial;
        last = states(tick, partial, mc);
        return last;
    }

    /** The nearest tremor (not a minor bump) this client knows of, or null when none is near. */
    @Nullable
    public static RenderState presence() {
        for (RenderState state : lastStates()) {
            if (state.instance() > 0) return state;
        }
        return null;
    }

    /** 3t² - 2t³ of {@code t} clamped to 0..1: 0 at and below 0, 1 at and above 1, flat at both ends. */
    public static double smoothstep(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3 - 2 * c);
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        TRACKS.clear();
        SHAPES.clear();
        level = null;
        last = List.of();
        lastTick = Long.MIN_VALUE;
        changed = true;
    }

    /** Another level (or none) drops the bumps of the old one; the shapes stay. */
    private static void bind(ClientLevel now) {
        if (now == level) return;
        level = now;
        TRACKS.clear();
        last = List.of();
        changed = true;
    }

    private static List<RenderState> states(long tick, float partial, Minecraft mc) {
        if (TRACKS.isEmpty()) return List.of();
        double t = tick + partial;
        List<RenderState> out = new ArrayList<>(TRACKS.size());
        for (Iterator<Map.Entry<Integer, Track>> it = TRACKS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Track> entry = it.next();
            Track track = entry.getValue();
            long gap = gap(track);
            // Out of range: the server stops sending without saying so.
            if (tick - track.heardAt > Math.max(STALE_TICKS, 3 * gap)) {
                it.remove();
                continue;
            }
            out.add(state(entry.getKey(), track, t - gap));
        }
        net.minecraft.world.phys.Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        out.sort(Comparator.comparingDouble(s -> {
            Vec3 c = s.frame().center();
            double dx = c.x() - eye.x, dy = c.y() - eye.y, dz = c.z() - eye.z;
            return dx * dx + dy * dy + dz * dz;
        }));
        return List.copyOf(out);
    }

    /** Ticks between the two newest states, within 1..MAX_GAP; 0 with only one. */
    private static long gap(Track track) {
        if (track.prev == null) return 0;
        return Math.max(1, Math.min(MAX_GAP, track.cur.gameTime() - track.prev.gameTime()));
    }

    /** The bump at game time {@code at} (ticks), blended between its two newest states. */
    private static RenderState state(int instance, Track track, double at) {
        TremorStatePayload a = track.prev == null ? track.cur : track.prev;
        TremorStatePayload b = track.cur;
        double span = b.gameTime() - a.gameTime();
        // Before the older state it stands there; past the newer one it runs on along its
        // velocity (blocks a second), for at most one gap.
        double s = span <= 0 ? 1 : Math.max(0, Math.min(1, (at - a.gameTime()) / span));
        double ahead = span <= 0 ? 0 : Math.max(0, Math.min(span, at - b.gameTime())) / 20.0;
        Vec3 center = a.position().lerp(b.position(), s).add(s >= 1 ? b.velocity().scale(ahead) : Vec3.ZERO);
        Vec3 normal = blend(a.normal(), b.normal(), s);
        Vec3 forward = blend(a.forward(), b.forward(), s);
        double amplitude = lerp(a.amplitude(), b.amplitude(), s);
        double lurk = lerp(a.lurk(), b.lurk(), s);

        BumpParams shape = SHAPES.getOrDefault(instance, BumpParams.defaults());
        double seconds = at / 20.0;
        BumpParams params = shape.withAmplitude(amplitude);
        if (lurk > 0) {
            // Lying in wait it sinks to a low breathing mound of the carapace.
            double share = Math.min(1.0, lurk);
            double mound = Ambush.HEIGHT * Ambush.breath(seconds, share);
            params = new BumpParams(lerp(amplitude, mound, share),
                    lerp(shape.sigmaFront(), Ambush.SPREAD, share), lerp(shape.sigmaBack(), Ambush.SPREAD, share),
                    lerp(shape.sigmaSide(), Ambush.SPREAD, share), shape.trailLag(), shape.trailSigma(),
                    shape.trailDepth() * (1 - share), shape.jitter(), shape.ragged());
        }
        return new RenderState(new BumpFrame(center, normal, forward), params,
                Math.max(shape.amplitude(), amplitude), seconds, instance, b.stage(), rippleAge(a, b, at),
                b.rippleOrigin());
    }

    /** The age in seconds of the ripple running at {@code at}, from the newest state that has one; NaN for none. */
    private static double rippleAge(TremorStatePayload a, TremorStatePayload b, double at) {
        if (b.rippleTicks() != NO_RIPPLE) {
            double age = b.rippleTicks() + (at - b.gameTime());
            if (age >= 0) return age / 20.0;
        }
        if (a != b && a.rippleTicks() != NO_RIPPLE) {
            double age = a.rippleTicks() + (at - a.gameTime());
            if (age >= 0) return age / 20.0;
        }
        return Double.NaN;
    }

    /** Two unit directions blended and made unit again; the newer one where they cancel out. */
    private static Vec3 blend(Vec3 a, Vec3 b, double s) {
        Vec3 mixed = a.lerp(b, s);
        return mixed.isNearZero() ? b : mixed.normalize();
    }

    private static double lerp(double a, double b, double s) {
        return a + (b - a) * s;
    }
}
