package tremor.client.lair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import tremor.Tremor;
import tremor.core.lair.Avalanche;
import tremor.core.lair.LairShape;
import tremor.sound.TremorSounds;

/**
 * The avalanche on the client: rumble layers at the nearest front, swelling in
 * as it comes and fading as it stops, dust and fine rubble falling off the
 * ceiling, and camera shake scaled by the game's screen effect setting.
 */
public final class AvalancheClient {

    /**
     * How many ticks a front may go without news before it is ignored.
     */
    static final int STALE = 10;

    /**
     * Peak camera shake in degrees.
     */
    static final double SHAKE_DEGREES = 1.4;

    /**
     * Seconds shaking takes to settle, so it eases off instead of stopping dead.
     */
    static final double SHAKE_SETTLE = 0.15;

    /** At the front, falling dust, on an average tick, before swell. */
    static final double DUST = 7;

    /** At the front, loose rubble rolling off the ceiling, on an average tick. */
    static final double CRUMBS = 0.6;

    /**
     * How far across the route loose rubble falls, in blocks.
     */
    static final double ACROSS = 1.6;

    /**
     * How far across dust hangs around you in the dark, in blocks.
     */
    static final double CAVE_ACROSS = 6;

    /**
     * How much further ahead, in blocks, of the front that a fall may drop.
     */
    static final double CRUMBS_AHEAD = 3;

    // how far the roar has swelled, and where the nearest front is
    private static double swell;
    /**
     * Last known front position. It is only updated while a front is found, so a fading roar keeps
     * sounding from where the front stopped.
     */
    private static double frontX;
    private static double frontY;
    private static double frontZ;

    /**
     * aimShake is set once a tick and shownShake eases toward it every frame. A lastFrame of 0
     * means no frame has been seen yet.
     */
    private static double aimShake;
    private static double shownShake;
    private static long lastFrame;

    private static final List<Layer> LAYERS = new ArrayList<>();

    /** Ticks until each layer of the roar speaks next. See {@link Avalanche.Layer#gap}. */
    private static final int[] NEXT = new int[Avalanche.Layer.values().length];

    /**
     * Layers started since the last report, comma separated; emptied by log().
     */
    private static final StringBuilder STARTED = new StringBuilder();

    // counted since the last report; ticks and the all- totals since it began
    private static int ticks;
    private static int dust;
    private static int crumbs;
    private static int layers;

    private static int allDust;
    private static int allCrumbs;
    private static int allLayers;

    private static long nanos;
    private static long worst;
    private static long allNanos;
    private static long allWorst;

    private AvalancheClient() {}

    static void onClientTick(final ClientTickEvent.Post event)
    {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused())
        {
            return;
        }

        final long began = System.nanoTime();
        final long now = level.getGameTime();

        // The front nearest you, skipping ones not moving or not heard from lately.
        WorldLairClient.Known front = null;
        double near = Double.MAX_VALUE;
        final Vec3 eye = mc.player.getEyePosition();

        for (final WorldLairClient.Known known : WorldLairClient.KNOWN.values())
        {
            // Only fronts in this level, moving (front > 0) and told of within STALE ticks; a
            // front last told at tick 100 is dropped from tick 111.
            if (known.level != level || known.front <= 0 || now - known.toldAt > STALE)
            {
                continue;
            }
            final double[] spot = frontAt(known);
            final double d = eye.distanceTo(new Vec3(spot[0], spot[1], spot[2]));
            if (d < near)
            {
                near = d;
                front = known;
                frontX = spot[0];
                frontY = spot[1];
                frontZ = spot[2];
            }
        }

        // Nothing to do once no front is left and the roar has fully faded.
        if (front == null && swell <= 0)
        {
            return;
        }
        // Swell at or below zero means the roar is starting fresh. RUMBLE at 0 plays this very
        // tick; the others wait half a gap.
        if (swell <= 0)
        {
            // Stagger them, so no two break on the same tick.
            for (final Avalanche.Layer layer : Avalanche.Layer.values())
            {
                NEXT[layer.ordinal()] = layer == Avalanche.Layer.RUMBLE
                        ? 0 : layer.gap(level.random.nextDouble()) / 2;
            }
        }
        // Swells toward 1 while a front is heard and fades toward 0 once none is.
        swell = Avalanche.ease(swell, front != null ? 1 : 0, 0.05);
        final double loud = Avalanche.smooth(swell);

        // Measured to the last known front, which may already have stopped.
        final double away = eye.distanceTo(new Vec3(frontX, frontY, frontZ));
        // No shake while the front is still short of the route's foot; once the
        // lair has been taken, the quake can shake harder than distance alone.
        aimShake = front != null && front.front < front.shape().foot
                ? 0 : loud * Avalanche.shake(away);
        if (front != null && front.takenAt != Long.MIN_VALUE)
        {
            // takenAt is Long.MIN_VALUE until the lair is taken; the difference is turned into
            // seconds at 20 ticks each.
            aimShake = Math.max(aimShake, Avalanche.quake((now - front.takenAt) / 20.0));
        }
        rumble(mc, level, front != null);
        if (front != null)
        {
            dust(mc, level, front, loud);
        }

        final long took = System.nanoTime() - began;
        nanos += took;
        worst = Math.max(worst, took);

        // Reports every 20 ticks, plus a last report on the tick the roar dies, before quiet()
        // clears the counts.
        if (++ticks % 20 == 0 || swell <= 0)
        {
            log(mc, front, away);
        }

        // Stops and resets everything, so the next front begins with a fresh stagger.
        if (swell <= 0)
        {
            quiet();
        }
    }

    /**
     * The front's world position, interpolated between the route points it lies
     * between so it moves smoothly.
     */
    static double[] frontAt(final WorldLairClient.Known known)
    {
        final List<double[]> route = known.shape().route;
        // Clamped to [foot, last route point]. A front at 4.25 lies a quarter of the way from
        // point 4 to point 5.
        final double step = Math.min(Math.max(known.front, known.shape().foot), route.size() - 1);
        final int at = (int) step;
        final double[] here = route.get(at);
        // At the last point this is the same point, so there is no step beyond the route.
        final double[] next = route.get(Math.min(route.size() - 1, at + 1));
        final double t = step - at;

        // Route points are offsets from the lair origin. Adding 0.5 centres the spot in the block,
        // and adding 1 raises it one block above the point.
        return new double[]{
                known.x + here[0] + (next[0] - here[0]) * t + 0.5,
                known.y + here[1] + (next[1] - here[1]) * t + 1.0,
                known.z + here[2] + (next[2] - here[2]) * t + 0.5
        };
    }

    /** Starts each layer of the roar at the front when its gap runs out. */
    private static void rumble(final Minecraft mc, final ClientLevel level, final boolean on)
    {
        // Done even when off, so finished layers leave the list as they end.
        LAYERS.removeIf(dead -> dead.isStopped() || !mc.getSoundManager().isActive(dead));
        if (!on)
        {
            return;
        }

        final RandomSource random = level.random;
        for (final Avalanche.Layer kind : Avalanche.Layer.values())
        {
            // Decrement before the test, so a NEXT of 0 plays on this tick.
            if (--NEXT[kind.ordinal()] > 0)
            {
                continue;
            }
            NEXT[kind.ordinal()] = kind.gap(random.nextDouble());

            final Layer layer = new Layer(level, kind, random);
            mc.getSoundManager().play(layer);
            LAYERS.add(layer);
            layers++;
            STARTED.append(String.format(Locale.ROOT, "%s%s pitch %.2f volume %.2f at %.1f",
                    STARTED.isEmpty() ? "" : ", ", kind.name().toLowerCase(Locale.ROOT),
                    layer.tone(), layer.loud(), layer.heardFrom()));
        }
    }

    /** Dust at the front, and fine rubble falling off the ceiling just ahead. */
    private static void dust(
            final Minecraft mc, final ClientLevel level, final WorldLairClient.Known known, final double loud)
    {
        final ParticleStatus setting = mc.options.particles().get();
        // All gives full dust, Decreased gives half, and anything else gives none.
        final double share = setting == ParticleStatus.ALL ? 1
                : setting == ParticleStatus.DECREASED ? 0.5 : 0;
        if (share <= 0)
        {
            return;
        }

        final LairShape shape = known.shape();
        final RandomSource random = level.random;

        // Where the player is along the route; -1 means off it, in the cave,
        // where the dust gathers around the player instead.
        final int ahead = shape.chased(mc.player.getX() - known.x, mc.player.getY() - known.y,
                mc.player.getZ() - known.z, CAVE_ACROSS);
        // Off the route, the falls are spread by the front instead of by where the player stands.
        final double surface = ahead == -1 ? known.front : ahead;
        final boolean cave = ahead == -1;

        // Random rounding keeps the mean. For example, 7 × 0.5 loud × 1 = 3.5 gives 3 or 4 falls,
        // 3.5 on average.
        final int falls = (int) Math.floor(DUST * loud * share + random.nextDouble());
        // At most one crumb a tick. It is counted after the dust, so the indices from falls up are
        // crumbs.
        final int all = falls + (random.nextDouble() < CRUMBS * loud * share ? 1 : 0);

        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < all; k++)
        {
            final boolean crumb = k >= falls;
            // Crumbs drop no further than CRUMBS_AHEAD past the front.
            final double point = Avalanche.dust(known.front,
                    crumb ? Math.min(surface, known.front + CRUMBS_AHEAD) : surface, random.nextDouble());
            // Cave dust centres on the player. Subtracting 0.5 offsets the +0.5 added below, so it
            // lands on the player's own x and z.
            final double[] spot = cave && !crumb
                    ? new double[]{mc.player.getX() - known.x - 0.5, mc.player.getY() - known.y,
                            mc.player.getZ() - known.z - 0.5}
                    : shape.route.get((int) Math.min(shape.route.size() - 1, Math.round(point)));

            // Rubble falls tight to the route; dust in the cave spreads wide
            // around the player.
            final double across = cave && !crumb ? CAVE_ACROSS : ACROSS;
            final int cx = (int) Math.floor(spot[0] + 0.5
                    + (random.nextDouble() * 2 - 1) * across);
            final int cz = (int) Math.floor(spot[2] + 0.5
                    + (random.nextDouble() * 2 - 1) * across);
            final int roof = shape.roofNear(cx, (int) Math.floor(spot[1]), cz);
            // No roof found near this column.
            if (roof == Integer.MIN_VALUE)
            {
                continue;
            }
            pos.set(known.x + cx, known.y + roof, known.z + cz);

            final BlockState ceiling = level.getBlockState(pos);
            // Only a full solid ceiling block with air right under it, so the particle appears in
            // open air.
            if (!ceiling.isCollisionShapeFullBlock(level, pos)
                    || !level.getBlockState(pos.below()).isAir())
            {
                continue;
            }

            // Kept within the inner 0.8 of the block's underside, just below it.
            final double x = pos.getX() + 0.1 + 0.8 * random.nextDouble();
            final double y = pos.getY() - 0.02;
            final double z = pos.getZ() + 0.1 + 0.8 * random.nextDouble();

            final Particle particle = mc.particleEngine.createParticle(
                    new BlockParticleOption(
                            crumb ? ParticleTypes.BLOCK : ParticleTypes.FALLING_DUST, ceiling),
                    x, y, z, 0, 0, 0);
            // Nothing is counted when no particle was made.
            if (particle == null)
            {
                continue;
            }

            if (crumb)
            {
                // Dropped from rest; the particle's own gravity takes it down.
                particle.setParticleSpeed(0, 0, 0);
                particle.setLifetime(30 + random.nextInt(30));
                crumbs++;
            }
            else
            {
                // Dust drifts down at 0.03 to 0.09 a tick.
                particle.setParticleSpeed(0, -0.03 - 0.06 * random.nextDouble(), 0);
                particle.scale(0.75f);
                dust++;
            }
        }
    }

    static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event)
    {
        final long now = System.nanoTime();
        // Capped at 0.1 seconds so a long stall does not snap the shake. The first frame moves
        // nothing.
        final double dt = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) / 1.0E9);
        lastFrame = now;

        // Eases by dt / SHAKE_SETTLE of the gap. At 60 frames a second that is about 11% a frame.
        shownShake += (aimShake - shownShake) * Math.min(1, dt / SHAKE_SETTLE);

        final Minecraft mc = Minecraft.getInstance();
        if (shownShake < 1.0E-4 || mc.isPaused())
        {
            return;
        }

        // Sines at mismatched frequencies, so the shake reads as noise rather
        // than a circle.
        final double scale = SHAKE_DEGREES * shownShake
                * mc.options.screenEffectScale().get();
        // Peaks: yaw 0.7 × scale, pitch 1 × scale, roll 0.5 × scale. At full shake and full screen
        // effect, scale is 1.4°.
        final double t = now / 1.0E9;

        event.setYaw(event.getYaw() + (float) (scale * 0.7
                * (Math.sin(t * 31) * 0.6 + Math.sin(t * 47 + 1.3) * 0.4)));
        event.setPitch(event.getPitch() + (float) (scale
                * (Math.sin(t * 37 + 0.4) * 0.6 + Math.sin(t * 53 + 2.1) * 0.4)));
        event.setRoll(event.getRoll() + (float) (scale * 0.5 * Math.sin(t * 23 + 0.9)));
    }

    private static void log(final Minecraft mc, final WorldLairClient.Known front, final double away)
    {
        final StringBuilder sounding = new StringBuilder();
        for (final Layer layer : LAYERS)
        {
            sounding.append(sounding.isEmpty() ? "" : "/")
                    .append(String.format(Locale.ROOT, "%.2f", layer.loud()));
        }

        final IntegratedServer server = mc.getSingleplayerServer();
        // The final report may cover part of a window. At ticks = 47, the last 7 ticks are
        // averaged.
        final int period = ticks % 20 == 0 ? 20 : ticks % 20;

        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Avalanche: %.1f blocks to the front%s, swell %.2f, shake %.2f deg;"
                        + " started [%s]; sounding %d [%s]; %d dust, %d crumbs;"
                        + " %.3f ms a tick (worst %.3f)%s",
                away, front == null ? " (stopped)"
                        : String.format(Locale.ROOT, " (point %.1f)", front.front), swell,
                SHAKE_DEGREES * aimShake * mc.options.screenEffectScale().get(), STARTED,
                LAYERS.size(), sounding, dust, crumbs, nanos / 1.0E6 / period, worst / 1.0E6,
                server == null ? "" : String.format(Locale.ROOT, "; the server %.2f ms a tick",
                        ((MinecraftServer) server).getAverageTickTimeNanos() / 1.0E6)));

        // Folds this window into the totals and clears it; ticks keeps running.
        allDust += dust;
        allCrumbs += crumbs;
        allLayers += layers;
        allNanos += nanos;
        allWorst = Math.max(allWorst, worst);
        STARTED.setLength(0);
        layers = 0;
        crumbs = 0;
        dust = 0;
        worst = 0;
        nanos = 0;
    }

    /** Put every sound down and reset all state. */
    static void forget()
    {
        for (final Layer layer : LAYERS)
        {
            Minecraft.getInstance().getSoundManager().stop(layer);
        }
        LAYERS.clear();

        shownShake = 0;
        aimShake = 0;
        swell = 0;
        // Zero makes the stagger start over on the next roar.
        Arrays.fill(NEXT, 0);
        STARTED.setLength(0);
        allLayers = 0;
        allCrumbs = 0;
        allDust = 0;
        layers = 0;
        crumbs = 0;
        dust = 0;
        ticks = 0;
        allWorst = 0;
        allNanos = 0;
        worst = 0;
        nanos = 0;
    }

    private static void quiet()
    {
        for (final Layer layer : LAYERS)
        {
            Minecraft.getInstance().getSoundManager().stop(layer);
        }
        LAYERS.clear();

        // Math.max keeps the average defined when ticks is 0.
        Tremor.LOGGER.info(String.format(Locale.ROOT,
                "Avalanche: quiet after %d ticks; %d clips, %d dust, %d crumbs;"
                        + " %.3f ms a tick (worst %.3f)",
                ticks, allLayers, allDust, allCrumbs, allNanos / 1.0E6 / Math.max(1, ticks),
                allWorst / 1.0E6));
        forget();
    }

    /** One layer of the roar, positioned and followed. */
    private static final class Layer extends AbstractTickableSoundInstance
    {

        private final ClientLevel level;
        private final Avalanche.Layer kind;

        private final double offX;
        private final double offY;
        private final double offZ;

        private double heard;

        Layer(final ClientLevel level, final Avalanche.Layer kind, final RandomSource random)
        {
            // Played in the hostile category, so the hostile volume slider scales it.
            super(sound(kind), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());

            this.level = level;
            this.kind = kind;

            // Placed at the front, offset a little so the layers are not all one
            // point; heard without falloff, its loudness is set in follow().
            this.pitch = kind.pitch(random.nextDouble());
            // No falloff, so the volume set in follow() is all that fades it with distance.
            this.attenuation = Attenuation.NONE;
            this.relative = false;

            // Up to ±1.5 blocks across and ±0.75 up or down from the front.
            this.offX = (random.nextDouble() - 0.5) * 3.0;
            this.offY = (random.nextDouble() - 0.5) * 1.5;
            this.offZ = (random.nextDouble() - 0.5) * 3.0;

            // Places the sound and sets its volume before it is first played.
            follow();
        }

        private static SoundEvent sound(final Avalanche.Layer kind)
        {
            // A switch expression over the enum, so every Avalanche.Layer needs a case here.
            return switch (kind)
            {
                case RUMBLE -> TremorSounds.RUMBLE.get();
                case CRACK -> TremorSounds.CRACK.get();
            };
        }

        private void follow()
        {
            this.x = AvalancheClient.frontX + offX;
            this.y = AvalancheClient.frontY + offY;
            this.z = AvalancheClient.frontZ + offZ;

            this.heard = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                    .distanceTo(new Vec3(x, y, z));

            this.volume = (float) (kind.volume * Avalanche.smooth(AvalancheClient.swell)
                    * Avalanche.loudness(heard));
        }

        /** How far off this is coming from, for the log. */
        double heardFrom()
        {
            return heard;
        }

        /** How loud this is sounding right now, for the log. */
        float loud()
        {
            return volume;
        }

        /** What pitch this is roaring at, for the log. */
        float tone()
        {
            return pitch;
        }

        @Override
        public boolean canStartSilent()
        {
            return true; // it may start at no volume and swell in
        }

        @Override
        public void tick()
        {
            // Stops once the player has left the level it was started in.
            if (Minecraft.getInstance().level != level)
            {
                stop();
                return;
            }
            follow();
        }
    }
}
