package tremor.client.depth;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SuspendedParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import tremor.client.Subject;
import tremor.client.render.ShaderPack;
import tremor.config.TremorConfig;
import tremor.core.depth.DepthAnchor;
import tremor.core.depth.DepthBends;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthFilm;
import tremor.core.depth.DepthLunge;
import tremor.core.depth.DepthRoute;
import tremor.core.depth.DepthSpine;
import tremor.core.depth.DepthTunnels;
import tremor.core.depth.DepthWall;
import tremor.depth.Depth;
import tremor.item.TremorItems;
import tremor.item.UvLampItem;
import tremor.network.TremorDepthPayload;
import tremor.network.TremorHuntPayload;
import tremor.network.TremorOilPayload;
import tremor.network.TremorUvPayload;

/**
 * Client side of the depth dimension: fog and fog colour, the sky, particles, camera shake and
 * movement tweaks.
 */
public final class DepthClient {
    public static final ResourceLocation EFFECTS = ResourceLocation.fromNamespaceAndPath("tremor", "depth");

    // Fog colours when looking down, level and up.
    private static final float[] DOWN = { 0.0f, 0.002f, 0.006f };
    private static final float[] LEVEL = { 0.010f, 0.030f, 0.055f };
    private static final float[] UP = { 0.075f, 0.165f, 0.250f };
    /** The fog colour near the surface, blended in as the camera rises. */
    private static final float[] SHALLOW = { 0.200f, 0.380f, 0.520f };
    /** Time constant, in seconds, of the fog colour easing toward the camera pitch. */
    private static final double COLOUR_EASE = 0.6;

    /** Radius and count of the snow spawned around the camera each tick. */
    private static final double SNOW_RADIUS = 16.0;
    private static final int SNOW_PER_TICK = 2;

    // Snow fades in between these distances from the camera.
    private static final double SNOW_NEAR = 5.0;
    private static final double SNOW_FULL = 9.0;
    /** Base drift of the snow per tick. */
    private static final double[] CURRENT = { 0.0042, -0.0018, 0.0026 };
    /** Radius of the snow around dropped lamps. */
    private static final double HALO = 2.5;
    /** Distance from the body at which the player starts to be pushed away. */
    private static final double PUSH_FROM = 3.5;
    private static final double RISE_SLOWS = 35.0;
    private static final double RISE_NEVER = 15.0;
    private static final double SINK_SLOWS = 70.0;
    private static final double SINK_NEVER = 50.0;
    private static double pull;
    /** The current stream's velocity per tick, speed and thickness. */
    private static double streamX;
    private static double streamY;
    private static double streamZ;
    private static double streamSpeed;
    private static double streamThick;
    /** Unit vectors perpendicular to the stream. */
    private static final double[] streamA = new double[3];
    private static final double[] streamB = new double[3];
    private static long streamTick = Long.MIN_VALUE;

    /** Snow spawned per tick at full stream thickness. */
    private static final int STREAM_SNOW = 20;
    /** Distance range ahead of the eye where stream snow spawns. */
    private static final double STREAM_NEAR = 3.0;
    private static final double STREAM_REACH = 19.0;
    /** Sideways scatter of stream snow. */
    private static final double STREAM_WIDE = 5.5;
    /** How far upstream stream snow is placed. */
    private static final double STREAM_UP = 12.0;

    /** Decompression sickness from rising along the route. */
    private static final DepthBends BENDS = new DepthBends();

    private static TremorDepthPayload state = TremorDepthPayload.INACTIVE;
    /** Eased camera pitch used for the fog colour. */
    private static double look = 0.0;
    private static long lookAt = -1L;
    private static TremorOilPayload oil = TremorOilPayload.NONE;
    private static TremorOilPayload oilBefore = oil;
    private static double uvTint;
    private static DepthRoute route; private static long routeSeed;
    private static float routeFirst; private static double routeX;
    private static DepthAnchor anchor = new DepthAnchor(0.0, 0.0, 0.0);
    private static TremorHuntPayload hunt = TremorHuntPayload.NONE;
    private static TremorHuntPayload huntBefore = hunt;
    // Bend offsets along the body, refreshed every frame.
    private static final DepthSpine SPINE = new DepthSpine();
    /**
     * Sized to match the u range of 0 to 800 that the push checks.
     */
    private static final double[] BEND_V = new double[800];
    private static final double[] BEND_W = new double[800];
    private static DepthTunnels tunnels;
    private static long tunnelsSeed;
    // Tunnels generated in the background as soon as the seed is known.
    private static CompletableFuture<DepthTunnels> tunnelsAhead;
    private static long aheadSeed;
    /** Springs within this distance of the camera bubble with this chance per tick. */
    private static final double BUBBLES_NEAR =24.0;
    private static final double BUBBLE_CHANCE = 0.06;

    private static boolean uvHeld;

    private static final float CRANK_PACE = 0.6F;

    static final double BLOW_SHAKE = 1.8;

    /**
     * volatile so readers on other threads see the latest count.
     */
    private static volatile int bakes;

    private DepthClient() {}

    /**
     * Starts a stream with the given velocity per tick and thickness, and works out two unit vectors
     * perpendicular to it for the snow's wobble.
     */
    public static void stream(double x, double y, double z, double thick) {
        ClientLevel level = Minecraft.getInstance().level;

        double speed = Math.sqrt(x * x + y * y + z * z);
        // A near-zero velocity leaves the previous stream untouched. Letting it through would
        // divide by the speed here and in the upstream offset of the stream snow.
        if (level == null || speed < 1.0e-6) {
            return;
        }

        streamX = x;
        streamY = y;
        streamZ = z;
        streamSpeed = speed;
        streamThick = thick;
        streamTick = level.getGameTime();

        double flat = Math.hypot(x, z);
        // A vertical stream has no horizontal direction to turn, so streamA falls back to the x
        // axis, which is still perpendicular to it.
        streamA[0] = flat < 1.0e-6 ? 1.0 : -z / flat;
        streamA[1] = 0.0;
        streamA[2] = flat < 1.0e-6 ? 0.0 : x / flat;
        // streamB is the stream direction crossed with streamA, divided by the speed. Both factors
        // are unit length and perpendicular, so the result is a unit vector too. For velocity (1,
        // 0, 0), streamA is (0, 0, 1) and streamB is (0, -1, 0).
        streamB[0] = (y * streamA[2] - z * streamA[1]) / speed;
        streamB[1] = (z * streamA[0] - x * streamA[2]) / speed;
        streamB[2] = (x * streamA[1] - y * streamA[0]) / speed;
    }

    /** A stream lasts two ticks past its last update. */
    private static boolean streaming(ClientLevel level) {
        // At most 2 means the update tick and the two after it.
        return level.getGameTime() - streamTick <= 2;
    }

    public static void accept(TremorDepthPayload payload) {
        // The anchor is reset only on the switch from inactive to active, not on every update.
        if (payload.active() && !state.active()) {
            anchor = new DepthAnchor(payload.x(), payload.y(), payload.z());
        }
        // Start generating the tunnels off-thread as soon as the seed arrives.
        if (payload.active() && payload.play() && (tunnelsAhead == null || aheadSeed != payload.seed())) {
            long s = payload.seed();
            aheadSeed = s;
            tunnelsAhead = CompletableFuture.supplyAsync(() -> DepthTunnels.of(s));
        }
        state = payload;
        if (!payload.active()) {
            huntBefore = hunt = TremorHuntPayload.NONE;
            BENDS.reset();
        }
        // Oil is cleared whenever the tunnels are not open, not only when the depth ends.
        if (!payload.active() || payload.tunnels() < 0L) {
            oilBefore = oil = TremorOilPayload.NONE;
        }
    }

    public static TremorDepthPayload state() {
        return state;
    }

    /** Current bends sickness, zero outside the depth. */
    public static double bends() {
        return state.active() && here() ? BENDS.sickness() : 0.0;
    }

    public static void acceptOil(TremorOilPayload payload) {
        // A payload marked same takes its parts from the current oil.
        if (payload.same()) {
            payload = payload.withPartsOf(oil);
        }
        // oilBefore keeps the previous oil only if it was on; otherwise it equals the new payload.
        oilBefore = oil.on() ? oil : payload;
        oil = payload;
    }

    public static TremorOilPayload oil() {
        return oil;
    }

    public static TremorOilPayload oilBefore() {
        return oilBefore;
    }

    /** Seconds since the chase began, or {@code NaN}. */
    public static double chaseTime(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        // The chase start comes from the depth state. Without one, an active hunt's lunge tick
        // stands in. Ticks become seconds at 20 per second.
        long since = state.chase() >= 0L ? state.chase() : hunt.on() ? hunt.lunge() : -1L;
        if (!state.active() || since < 0L || !here()) {
            return Double.NaN;
        }
        return ((double) level.getGameTime() + partialTick - since) / 20.0;
    }

    /** Seconds since the lunge began, or {@code NaN}. */
    public static double lungeTime(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!state.active() || !hunt.on() || hunt.lunge() < 0L || !here()) {
            return Double.NaN;
        }
        return ((double) level.getGameTime() + partialTick - hunt.lunge()) / 20.0;
    }

    public static double lungeMaw(float partialTick) {
        double since = lungeTime(partialTick);
        // NaN fails this test, so with no lunge the result is -1.
        return since >= 0.0 ? DepthLunge.maw(since) : -1.0;
    }

    /** The creature's pose: interpolated from the hunt while the server drives it, otherwise the scripted scene. */
    public static DepthChase.Pose pose(double t, float partialTick) {
        if (hunt.on() && here()) {
            // With no previous hunt on, the current one is used for both ends, so the first update
            // does not blend from an empty state.
            TremorHuntPayload a = huntBefore.on() ? huntBefore : hunt;
            TremorHuntPayload b = hunt;
            double k = partialTick;
            double fx = a.fx() + (b.fx() - a.fx()) * k;
            double fy = a.fy() + (b.fy() - a.fy()) * k;
            double fz = a.fz() + (b.fz() - a.fz()) * k;
            // The floor avoids dividing by zero when the two facings cancel out.
            double l = Math.max(1.0e-9, Math.sqrt(fx * fx + fy * fy + fz * fz));
            return DepthChase.Pose.facing(
                    a.x() + (b.x() - a.x()) * k,
                    a.y() + (b.y() - a.y()) * k,
                    a.z() + (b.z() - a.z()) * k,
                    new double[] { fx / l, fy / l, fz / l });
        }
        return DepthChase.scene(
                t, anchor.x(partialTick), anchor.y(partialTick), anchor.z(partialTick),
                state.visibility(), hunt.opening() == 1, hunt.wx(), hunt.wz());
    }
    /** The scripted pose, without partial-tick interpolation. */
    public static DepthChase.Pose scene(double t) {
        return DepthChase.scene(
                t, anchor.x(0.0), anchor.y(0.0), anchor.z(0.0),
                state.visibility(), hunt.opening() == 1, hunt.wx(), hunt.wz());
    }

    /** Records the pose on the spine and updates the bend offsets. */
    public static void bend(DepthChase.Pose pose, double t) {
        SPINE.record(pose.x(), pose.y(), pose.z());
        SPINE.offsets(pose, t, BEND_V, BEND_W);
    }

    /** Bend offsets along the body, written by {@code bend}. */
    public static double[] bendV() {
        return BEND_V;
    }

    public static double[] bendW() {
        return BEND_W;
    }

    /** The last hunt state from the server. */
    public static TremorHuntPayload hunt() {
        return hunt;
    }

    public static void acceptHunt(TremorHuntPayload payload) {
        huntBefore = hunt;
        hunt = payload;
    }

    /** The furthest route position whose shelter has been eaten. */
    public static double eatenTo(float partialTick) {
        DepthRoute r = route();
        double to = Double.NEGATIVE_INFINITY;
        // The loop starts at 1, so shelter 0 never counts. With no route or no eaten shelter the
        // result is negative infinity.
        for (int i = 1; r != null && i < hunt.eaten().length; i++) {
            if (hunt.eaten()[i] >= 0L) {
                to = Math.max(to, r.s(i));
            }
        }
        return to;
    }

    /**
     * How much of shelter {@code i} remains: fades out over one second once it is eaten.
     */
    public static double shelterLeft(int i, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || i >= hunt.eaten().length || hunt.eaten()[i] < 0L) {
            return 1.0;
        }
        double since = ((double) level.getGameTime() + partialTick - hunt.eaten()[i]) / 20.0;
        // A shelter eaten at tick 100 is half gone at tick 110. Out-of-range or uneaten shelters
        // stay whole.
        return Math.max(0.0, Math.min(1.0, 1.0 - since / 1.0));
    }

    static int legs() {
        return hunt.legs();
    }

    /** The route for the current seed, or {@code null} when not playing. */
    public static DepthRoute route() {
        if (!state.play()) {
            return null;
        }
        // Rebuild when the seed or the laid route changes.
        if (route == null || routeSeed != state.seed() || routeFirst != hunt.first() || routeX != hunt.rx()) {
            route = hunt.laid()
                    ? DepthRoute.of(state.seed(), hunt.rx(), hunt.ry(), hunt.rz(), hunt.yaw(),
                    hunt.first(), hunt.legs())
                    : DepthRoute.of(state.seed(), state.x(), state.y(), state.z());
            routeSeed = state.seed();
            routeFirst = hunt.first();
            routeX = hunt.rx();
        }
        return route;
    }

    /** Whether the route has been laid out. */
    public static boolean routeShown() {
        // Zero means the hunt has not laid a route yet.
        return hunt.first() != 0.0F;
    }

    /**
     * The tunnels for the current seed, taken from the background generation when it matches.
     */
    public static DepthTunnels tunnels() {
        if (route() == null) {
            return null;
        }
        // Cached per seed. A seed without a matching background task is generated here, on the
        // calling thread.
        if (tunnels == null || tunnelsSeed != state.seed()) {
            long seed = state.seed();
            tunnels = tunnelsAhead != null && aheadSeed == seed
                    ? tunnelsAhead.join()
                    : DepthTunnels.of(seed);
            tunnelsSeed = seed;
        }
        return tunnels;
    }

    /** The world position of a point in tunnel space, relative to the route's hole. */
    public static double[] tunnelPoint(double a, double b, double k) {
        DepthRoute r = route();
        if (r == null) {
            return null;
        }
        int[] facing = DepthWall.facing(r);
        int h = r.hole();
        double[] w = DepthTunnels.worldPoint(facing, a, b, k);
        // The hole's position is floored so that tunnel space lines up with the block grid.
        return new double[] {
            Math.floor(r.x(h)) + w[0],
            Math.floor(r.y(h)) + w[1],
            Math.floor(r.z(h)) + w[2]
        };
    }

    /** The inverse of {@code tunnelPoint}: a world position in tunnel space. */
    public static double[] cellOf(double x, double y, double z) {
        DepthRoute r = route();
        int[] facing = DepthWall.facing(r);
        int h = r.hole();
        return DepthTunnels.cellPoint(facing, x - Math.floor(r.x(h)), y - Math.floor(r.y(h)), z - Math.floor(r.z(h)));
    }

    public static double[] shaftTop() {
        DepthTunnels t = tunnels();
        if (t == null) {
            return null;
        }
        int[] top = t.way().get(t.way().size() - 1);
        // The last cell of the way is the top; adding 0.5 aims at the cell's centre.
        return tunnelPoint(top[0] + 0.5, top[1] + 0.5, top[2] + 0.5);
    }

    /** Vanilla's underwater particles are suppressed in the depth. */
    public static void onRegisterParticles(RegisterParticleProvidersEvent event) {
        event.<SimpleParticleType>registerSpriteSet(ParticleTypes.UNDERWATER, sprites -> {
            ParticleProvider<SimpleParticleType> game = new SuspendedParticle.UnderwaterProvider(sprites);
            return (type, level, x, y, z, dx, dy, dz) ->
                    level.dimension() == Depth.KEY ? null : game.createParticle(type, level, x, y, z, dx, dy, dz);
        });
    }

    /** Whether the client is in the depth dimension. */
    public static boolean here() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.dimension() == Depth.KEY;
    }

    /**
     * Seconds since the depth began, on the game clock. {@code NaN} while it isn't running.
     */
    public static double time(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (!state.active() || !here()) {
            return Double.NaN;
        }
        return ((double) level.getGameTime() + partialTick - state.start()) / 20.0;
    }

    public static void onRegisterDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        event.register(EFFECTS, new Sky());
    }

    /**
     * Whether the camera counts as under water: in water, or in no fluid at all while the depth is active
     * outside the tunnels.
     */
    public static boolean underWater(Camera camera) {
        return here()
                && (camera.getFluidInCamera() == FogType.WATER
                || camera.getFluidInCamera() == FogType.NONE && state.active() && state.tunnels() < 0L);
    }

    /** The fog distance: the configured film distance, or else the depth's visibility. */
    public static double fog() {
        int film = TremorConfig.CLIENT.filmFogDistance.get();
        // A config value of zero or less defers to the depth's visibility.
        return film > 0 ? film : state.visibility();
    }

    /**
     * Whether an active shader pack draws the water fog instead.
     */
    public static boolean packFog() {
        return ShaderPack.active() && !TremorConfig.CLIENT.packWaterFog.get();
    }

    /** How far creatures render: the configured distance, or the fog distance, doubled under pack fog. */
    public static double creatureReach() {
        int set = TremorConfig.CLIENT.depthCreatureDistance.get();
        return set > 0 ? set : fog() * (packFog() ? 2 : 1);
    }

    /** How far ropes render: a little past the fog, or the configured distance if greater. */
    public static double ropeReach() {
        return Math.max(fog() + 4.0, TremorConfig.CLIENT.filmRopeDistance.get());
    }

    /** Spherical fog at the depth's fog distance while under water. */
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!underWater(event.getCamera())) {
            return;
        }
        float far = (float) fog();
        // The near plane is 5 percent of the far one: 2 blocks for fog at 40.
        event.setNearPlaneDistance(far * 0.05F);
        event.setFarPlaneDistance(far);
        event.setFogShape(FogShape.SPHERE);
        // Cancelling the event is what makes the changed distances and shape take effect.
        event.setCanceled(true);
    }

    /** The fog colour follows the eased camera pitch and lightens toward the surface. */
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!underWater(event.getCamera())) {
            // Leaving the water resets the clock, so the next underwater frame snaps straight to
            // the current pitch.
            lookAt = -1L;
            return;
        }

        // Pitch is negative when looking up, so looking up gives a positive target. 75 degrees or
        // more saturates it; a pitch of -37.5 gives 0.5.
        double target = Math.max(-1.0, Math.min(1.0, -event.getCamera().getXRot() / 75.0));
        long now = System.nanoTime();
        if (lookAt < 0L) {
            look = target;
        } else {
            // Real elapsed time, not ticks, so the easing runs at the same speed at any frame
            // rate. The 0.5 s cap keeps a stall from snapping the colour. At 20 fps each frame
            // closes about 8 percent of the gap.
            double dt = Math.min(0.5, (now - lookAt) / 1.0e9);
            look += (target - look) * (1.0 - Math.exp(-dt / COLOUR_EASE));
        }
        lookAt = now;

        float[] to = look >= 0.0 ? UP : DOWN;
        double t = Math.abs(look);
        t = t * t * (3.0 - 2.0 * t);   // smoothstep
        // Lightens from y 160 to y 200.
        double shallow = Math.max(0.0, Math.min(1.0, (event.getCamera().getPosition().y - 160.0) / 40.0));
        shallow *= shallow;
        for (int c = 0; c < 3; c++) {
            // LEVEL is blended toward UP or DOWN by how far the eased pitch is from level.
            double deep = LEVEL[c] + (to[c] - LEVEL[c]) * t;
            float v = (float) (deep + (SHALLOW[c] - deep) * shallow);
            if (c == 0) {
                event.setRed(v);
            } else if (c == 1) {
                event.setGreen(v);
            } else {
                event.setBlue(v);
            }
        }
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) {
            return;
        }

        // Runs in every dimension, after the pause and null checks but before the depth check.
        DepthFilmCamera.tick(mc);

        if (!here()) {
            return;
        }

        double scene = time(0.0F);

        // NaN, returned while the depth isn't running, fails this test as well. The last argument
        // turns true from 36 seconds in.
        if (state.play() && scene < 77.0) {
            Player who = Subject.of(mc);
            Vec3 at = who.position().add(0.0, who.getBbHeight() / 2.0F, 0.0);
            anchor.step(at.x, at.y, at.z, hunt.wx(), hunt.wz(), scene >= 36.0);
        }
        Vec3 c = mc.gameRenderer.getMainCamera().getPosition();
        RandomSource random = mc.level.random;
        // Snow in a shell around the camera, only where there is water.
        for (int n = 0; n < (DepthFilm.snow ? SNOW_PER_TICK : 0); n++) {
            double x, y, z;
            do {
                x = random.nextDouble() * 2.0 - 1.0;
                y = random.nextDouble() * 2.0 - 1.0;
                z = random.nextDouble() * 2.0 - 1.0;
            } while (x * x + y * y + z * z > 1.0 || x * x + y * y + z * z < SNOW_NEAR * SNOW_NEAR / (SNOW_RADIUS * SNOW_RADIUS));
            double px = c.x + x * SNOW_RADIUS;
            double py = c.y + y * SNOW_RADIUS;
            double pz = c.z + z * SNOW_RADIUS;

            // Any fluid accepts a flake, not only water. A flake that lands in a dry block is
            // dropped and not retried.
            if (mc.level.getFluidState(BlockPos.containing(px, py, pz)).isEmpty()) {
                continue;
            }
            mc.particleEngine.add(new Snow(mc.level, px, py, pz, random, false, false));
        }


        // Snow carried by the current stream, spawned upstream ahead of the eye.
        if (streaming(mc.level) && DepthFilm.snow) {
            Player who = Subject.of(mc);
            Vec3 eye = who != null ? who.getEyePosition() : c;
            Vec3 look = who != null ? who.getViewVector(1.0F) : new Vec3(mc.gameRenderer.getMainCamera().getLookVector());

            // Adding a random fraction before truncating makes the count average exactly thick ×
            // 20. At thickness 0.37 it spawns 7 flakes, or 8 with a 40 percent chance.
            for (int n = (int) (streamThick * STREAM_SNOW + random.nextDouble()); n > 0; n--) {
                double reach = STREAM_NEAR + (STREAM_REACH - STREAM_NEAR) * random.nextDouble();
                // up is measured in ticks. The stream covers at most STREAM_UP blocks in that
                // time, so flakes start up to 12 blocks upstream of their aim point and drift into
                // view.
                double up = random.nextDouble() * STREAM_UP / streamSpeed;

                double px = eye.x + look.x * reach + (random.nextDouble() * 2.0 - 1.0) * STREAM_WIDE - streamX * up;
                double py = eye.y + look.y * reach + (random.nextDouble() * 2.0 - 1.0) * STREAM_WIDE - streamY * up;
                double pz = eye.z + look.z * reach + (random.nextDouble() * 2.0 - 1.0) * STREAM_WIDE - streamZ * up;
                if (mc.level.getFluidState(BlockPos.containing(px, py, pz)).isEmpty()) {
                    continue;
                }
                mc.particleEngine.add(new Snow(mc.level, px, py, pz, random, false, true));
            }
        }

        // A halo of snow around dropped lamps.
        if (mc.player.tickCount % 3 == 0 && DepthFilm.snow) {
            // Checked every third tick, for lamps within 32 blocks of the camera on each axis.
            for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(c, c).inflate(SNOW_RADIUS * 2), i -> i.getItem().is(TremorItems.LAMP.get()))) {
                double x, y, z;
                do {
                    x = random.nextDouble() * 2.0 - 1.0;
                    y = random.nextDouble() * 2.0 - 1.0;
                    z = random.nextDouble() * 2.0 - 1.0;
                } while (x * x + y * y + z * z > 1.0);
                // The halo's centre sits 0.25 above the item.
                Vec3 p = item.position().add(x * HALO, 0.25 + y * HALO, z * HALO);
                if (mc.level.getFluidState(BlockPos.containing(p)).isEmpty()) {
                    continue;
                }
                mc.particleEngine.add(new Snow(mc.level, p.x, p.y, p.z, random, true, false));
            }
        }


        pocketBubbles(mc, c);

        // The lunge's dread pulls the snow down.
        double lunge = lungeTime(0.0F);
        pull = lunge >= 0.0 ? DepthLunge.dread(lunge) : 0.0;

        uvMotes(mc);

        // Moves 45 percent of the way each tick: from 0 it reaches 0.45, then about 0.70.
        uvTint += ((oil.uv() ? 1 : 0) - uvTint) * 0.45;

        // Under the replay camera the pilots and the lamp state are left alone.
        if (Subject.replayCamera(mc.player)) {
            return;
        }
        DepthPilot.tick(mc);
        DepthRoutePilot.tick(mc);

        // The held state is only sent when it changes.
        boolean held = mc.screen == null && Depth.lampInHand(mc.player) && mc.options.keyAttack.isDown();
        if (held != uvHeld) {
            uvHeld = held;
            PacketDistributor.sendToServer(new TremorUvPayload(held));
        }
    }

    /** Bubbles rising from the springs of the tunnel pockets near the camera. */
    private static void pocketBubbles(Minecraft mc, Vec3 camera) {
        // Bubbles appear only while the tunnels are open.
        DepthTunnels t = state.tunnels() >= 0L ? tunnels() : null;
        if (t == null) {
            return;
        }
        for (int i = 0; i < t.pockets().length; i++) {
            for (double[] cell : t.springs(i, state.seed())) {
                double[] w = tunnelPoint(cell[0], cell[1], cell[2]);
                if (camera.distanceToSqr(w[0], w[1], w[2]) > BUBBLES_NEAR * BUBBLES_NEAR) {
                    continue;
                }
                if (mc.level.random.nextDouble() < BUBBLE_CHANCE) {
                    mc.particleEngine.add(new Bubble(mc.level, w[0], w[1], w[2], mc.level.random));
                }
            }
        }
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // With a lamp in hand in the depth, attacking is cancelled and the hand doesn't swing.
        Minecraft mc = Minecraft.getInstance();
        if (event.isAttack() && mc.player != null && here() && Depth.lampInHand(mc.player)) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * Motes along the line of sight while the UV light is on, in a narrow cone, skipping solid blocks.
     */
    private static void uvMotes(Minecraft mc) {
        if (!oil.uv()) {
            return;
        }
        Player who = Subject.of(mc);
        Vec3 eye = who.getEyePosition();
        Vec3 look = who.getLookAngle();
        RandomSource random = mc.level.random;
        for (int n = 0; n < 4; n++) {
            double along = 1.2 + random.nextDouble() * 9.0;
            // The cone widens 0.08 per block, so it is 0.8 blocks across at 10 blocks out.
            double spread = 0.08 * along;
            double x = eye.x + look.x * along + (random.nextDouble() - 0.5) * spread;
            double y = eye.y + look.y * along + (random.nextDouble() - 0.5) * spread;
            double z = eye.z + look.z * along + (random.nextDouble() - 0.5) * spread;

            if (!mc.level.getBlockState(BlockPos.containing(x, y, z)).isSolid()) {
                mc.particleEngine.add(new Mote(mc.level, x, y, z, random));
            }
        }
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            ItemProperties.register(TremorItems.UV_LAMP.get(),
                    ResourceLocation.fromNamespaceAndPath("tremor", "charge"),
                    (stack, level, entity, seed) -> UvLampItem.charge(stack));
            // Crank animation frame while the lamp is being used.
            ItemProperties.register(TremorItems.UV_LAMP.get(),
                    ResourceLocation.fromNamespaceAndPath("tremor", "crank"),
                    (stack, level, entity, seed) -> entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? entity.getTicksUsingItem() / 2 % 4 / 4.0F : 0.0F);
            ItemProperties.register(TremorItems.LAMP.get(),
                    ResourceLocation.fromNamespaceAndPath("tremor", "falter"),
                    (stack, level, entity, seed) -> here() ? oil.falter() : 0.0F);
        });
    }

    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (Subject.replayCamera(event.getEntity())) {
            return;
        }
        // Cranking the lamp offsets the slowdown of using an item.
        if (event.getEntity() instanceof LocalPlayer player && here() && Depth.cranking(player)) {
            event.getInput().forwardImpulse *= 3.0F;
            event.getInput().leftImpulse *= 3.0F;
        }
        // Both multipliers can apply together, giving 3 × 0.6 = 1.8.
        if (event.getEntity() instanceof LocalPlayer && here() && oil.pilot() && oil.slow()) {
            event.getInput().forwardImpulse *= 0.6F;
            event.getInput().leftImpulse *= 0.6F;
        }
    }

    /** Camera shake when the tunnels open and when something collapses, whichever is stronger. */
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (Subject.replayCamera(Minecraft.getInstance().player)) {
            return;
        }
        DepthFilmCamera.onCameraAngles(event);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !here()) {
            return;
        }
        double now = level.getGameTime() + event.getPartialTick();
        double amp = 0.0;
        double since = 0.0;
        if (state().tunnels() >= 0L) {
            since = (now - state().tunnels()) / 20.0;
            double left = 1.0 - since / BLOW_SHAKE;
            // Tunnels opening: 2.2 degrees at the start, falling off quadratically to nothing
            // after 1.8 seconds. At 0.9 s it is 2.2 × 0.25 = 0.55.
            amp = since >= 0.0 && left > 0.0 ? 2.2 * left * left : 0.0;
        }
        if (oil.collapse() >= 0L) {
            double fall = (now - oil.collapse()) / 20.0;
            // Collapse: ramps up to 0.7 over the first 0.2 s, then fades linearly to zero at 3.4
            // s. At 1.7 s it is 0.35.
            double a = 0.7 * Math.max(0.0, 1.0 - fall / 3.4) * Math.min(1.0, fall / 0.2);
            if (a > amp) {
                amp = a;
                // The phase follows whichever source is stronger, so the sines jump when the
                // collapse takes over.
                since = fall;
            }
        }
        if (amp <= 0.0) {
            return;
        }
        // A different frequency per axis keeps yaw, pitch and roll out of step; roll gets half the
        // amplitude.
        event.setYaw(event.getYaw() + (float) (amp * Math.sin(since * 37.0)));
        event.setPitch(event.getPitch() + (float) (amp * Math.sin(since * 29.0 + 1.0)));
        event.setRoll(event.getRoll() + (float) (0.5 * amp * Math.sin(since * 43.0 + 2.0)));
    }

    public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        if (!Subject.replayCamera(Minecraft.getInstance().player)) {
            DepthFilmCamera.onCameraDistance(event);
        }
    }

    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player) || player.isSpectator() || Subject.replayCamera(player)) {
            return;
        }
        if (!here()) {
            return;
        }
        // The bends only build up in open water along a route, outside creative.
        DepthRoute way = route();
        // Every other case clears the sickness each tick, so none of it survives creative or the
        // tunnels.
        if (way != null && state.tunnels() < 0L && !player.isCreative()) {
            double mid = player.getY() + player.getBbHeight() / 2.0F;
            BENDS.step(mid, DepthBends.top(way), DepthBends.sheltered(way, player.getX(), mid, player.getZ()));
        } else {
            BENDS.reset();
        }
        // Sprinting in water while the sprint key is held.
        if (player.isInWater() && !player.isSprinting() && Minecraft.getInstance().options.keySprint.isDown()
                && player.input.hasForwardImpulse()) {
            player.setSprinting(true);
        }
        // Idle in water: vertical motion is damped toward a slight rise.
        if (player.isInWater() && !player.getAbilities().flying && !player.input.jumping
                && !player.input.shiftKeyDown && !player.isSwimming()) {
            Vec3 m = player.getDeltaMovement();
            // Repeated each tick, this settles at a rise of 0.01 per tick, since 0.01 × 0.5 +
            // 0.005 = 0.01.
            player.setDeltaMovement(m.x, m.y * 0.5 + 0.005, m.z);
        }
        // Above y 165 rising is capped, turning into sinking by y 185.
        double top = 165.0;
        if (player.isInWater() && player.getY() > top) {
            double k = Math.max(0.0, 1.0 - (player.getY() - top) / 20.0);
            // Only upward speed is limited. At y 175, k is 0.5 and the cap is 0.2 × 0.25 - 0.05 =
            // 0. From there up the player is made to sink, at -0.1 per tick from y 185.
            double most = 0.2 * k * k - 0.1 * (1.0 - k);
            Vec3 m = player.getDeltaMovement();
            if (m.y > most) {
                player.setDeltaMovement(m.x, most, m.z);
            }
        }
        // Below y 70 outside the tunnels sinking is capped, turning into rising by y 50.
        if (player.isInWater() && state().tunnels() < 0L && player.getY() < SINK_SLOWS) {
            double k = Math.max(0.0, 1.0 - (SINK_SLOWS - player.getY()) / 20.0);
            // Mirror of the cap above. At y 60 the floor is 0, and from y 50 down the player rises
            // at least 0.1 per tick.
            double least = -0.2 * k * k + 0.1 * (1.0 - k);
            Vec3 m = player.getDeltaMovement();
            if (m.y < least) {
                player.setDeltaMovement(m.x, least, m.z);
            }
        }
        double t = time(0.0F);
        // Written as a negated test so that NaN, returned outside a running depth, also stops
        // here.
        if (!(t >= 0.0)) {
            return;
        }
        // Push the player out of the creature's body.
        DepthChase.Pose pose = pose(t, 0.0F);
        Vec3 p = player.position().add(0.0, player.getBbHeight() / 2.0F, 0.0);
        double[] b = pose.body(p.x, p.y, p.z);
        double u = b[0];
        double v = b[1];
        double w = b[2];
        // BEND_V and BEND_W hold one entry per whole unit of u, 800 in all, so only u in [0, 800)
        // has a bend to remove.
        if (u >= 0.0 && u < 800.0) {
            v -= BEND_V[(int) u];
            w -= BEND_W[(int) u];
        }
        // While a chase runs, the first 70 units of u are ignored and do not push.
        double from = chaseTime(0.0F) >= 0.0 ? 70.0 : 0.0;
        if (u < from || u > 800.0) {
            return;
        }
        double out = DepthBody.outside(u, v, w);
        if (out >= PUSH_FROM) {
            return;
        }
        double dw = w - DepthBody.centerW(u);
        // The floor keeps the direction defined when the player sits on the body's centre line.
        double r = Math.max(1.0e-6, Math.hypot(v, dw));
        // out drops below zero inside the body, so the factor can exceed one; it is capped at 3.
        // At out 0 the push is 0.04 per tick, and at out -7 or deeper it is 0.12.
        double push = 0.04 * Math.min(3.0, (PUSH_FROM - out) / PUSH_FROM);
        double[] up = pose.up();
        double[] side = pose.side();
        double py = v / r * push;
        double pz = dw / r * push;
        // The push points away from the centre line within the body's cross-section and reaches
        // the world through the pose's up and side vectors.
        player.setDeltaMovement(player.getDeltaMovement()
                .add(up[0] * py + side[0] * pz, up[1] * py + side[1] * pz, up[2] * py + side[2] * pz));
    }

    /** A short-lived violet glow along the UV beam. */
    private static final class Mote extends TextureSheetParticle {

        private final float peak;

        Mote(ClientLevel level, double x, double y, double z, RandomSource random) {
            super(level, x, y, z);
            TextureAtlasSprite sprite = ((TextureAtlas) Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_PARTICLES))
                    .getSprite(ResourceLocation.withDefaultNamespace("generic_0"));
            setSprite(sprite);
            lifetime = 10 + random.nextInt(14);
            quadSize = 0.020F + random.nextFloat() * 0.030F;
            setColor(0.62F + random.nextFloat() * 0.10F, 0.30F + random.nextFloat() * 0.10F, 1.0F);
            peak = 0.35F + random.nextFloat() * 0.35F;
            alpha = 0.0F;
            xd = (random.nextDouble() - 0.5) * 0.010;
            yd = (random.nextDouble() - 0.5) * 0.010;
            zd = (random.nextDouble() - 0.5) * 0.010;
            friction = 1.0F;
            gravity = 0.0F;
            hasPhysics = false;
        }

        @Override
        public void tick() {
            super.tick();
            // Fade in fast, fade out fast.
            alpha = peak * Math.min(1.0F, Math.min(age / 4.0F, (lifetime - age) / 6.0F));
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Full brightness.
            return 0xF000F0;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    /** A bubble rising from a spring, removed once it leaves the water. */
    private static final class Bubble extends TextureSheetParticle {
        private final float full;

        Bubble(ClientLevel level, double x, double y, double z, RandomSource random) {
            super(level, x, y, z);
            TextureAtlasSprite sprite = ((TextureAtlas) Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_PARTICLES))
                    .getSprite(ResourceLocation.withDefaultNamespace("bubble"));
            setSprite(sprite);
            setSize(0.02F, 0.02F);
            // quadSize here is the value set by the base constructor, scaled to 20 to 80 percent
            // of it.
            full = quadSize * (0.20F + random.nextFloat() * 0.60F);
            gravity = -0.125F; // rises
            friction = 0.85F;
            xd = (random.nextDouble() * 2.0 - 1.0) * 0.02;
            yd = (random.nextDouble() * 2.0 - 1.0) * 0.02;
            zd = (random.nextDouble() * 2.0 - 1.0) * 0.02;
            lifetime = 200;
        }

        @Override
        public void tick() {
            super.tick();
            // Only water keeps a bubble; any other block, fluid or not, removes it. Otherwise the
            // lifetime ends it after 10 seconds.
            if (!removed && !level.getFluidState(BlockPos.containing(x, y, z)).is(FluidTags.WATER)) {
                remove();
            }
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Grows to full size over the first half second.
            return full * Math.min(1.0F, (age + partialTick) / 10.0F);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
        }
    }

    /** Drifting snow in the water; halo snow sits around lamps, brought snow is carried by a stream. */
    private static final class Snow extends TextureSheetParticle {
        private final float peak;
        private final float size;
        private final boolean halo;
        private final float comes;

        Snow(ClientLevel level, double x, double y, double z, RandomSource random, boolean halo, boolean brought) {
            super(level, x, y, z);
            this.halo = halo;
            // Ticks to fade in: 8 for stream snow, 40 for the rest. Fading out takes 10 ticks
            // longer.
            this.comes = brought ? 8.0F : 40.0F;
            // Per-flake weight on the stream's velocity, between 0.72 and 1.28; it does not affect
            // lighting.
            this.light = 0.72 + random.nextDouble() * 0.56;
            TextureAtlasSprite sprite = ((TextureAtlas) Minecraft.getInstance().getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_PARTICLES))
                    .getSprite(ResourceLocation.withDefaultNamespace("generic_0"));
            setSprite(sprite);
            // Stream snow is short-lived.
            lifetime = brought ? 40 + random.nextInt(30) : 160 + random.nextInt(200);
            // Stream snow is larger.
            size = quadSize = (brought ? 3.2F : 1.0F) * (0.025F + random.nextFloat() * 0.040F);
            // Grey with a slight blue tint.
            float g = 0.80F + random.nextFloat() * 0.15F;
            setColor(g, g + 0.03F, g + 0.06F);
            peak = (halo || brought ? 2.2F : 1.0F) * (0.18F + random.nextFloat() * 0.13F);
            alpha = 0.0F;
            // Drift with the current, with a little variation per flake.
            xd = driftX = CURRENT[0] + (random.nextDouble() - 0.5) * 0.0015;
            yd = driftY = CURRENT[1] + (random.nextDouble() - 0.5) * 0.0015;
            zd = driftZ = CURRENT[2] + (random.nextDouble() - 0.5) * 0.0015;
            friction = 1.0F;
            gravity = 0.0F;
            hasPhysics = false;
        }

        private double driftX, driftY, driftZ;

        @Override
        public void tick() {
            // The lunge's pull makes the snow sink faster and faster.
            driftY -= 0.006 * pull;
            // Velocity is rebuilt from the stored drift every tick, so the stream's push never
            // accumulates. Only the pull's change to driftY does, and it stays after the pull
            // ends.
            xd = driftX; yd = driftY; zd = driftZ;
            // A stream carries the snow along, weighted per flake, with a wobble across it.
            if (streaming(level)) {
                double time = level.getGameTime();
                double a = Math.sin(0.45 * (x * streamB[0] + y * streamB[1] + z * streamB[2]) + 0.07 * time);
                double b = Math.sin(0.33 * (x * streamA[0] + y * streamA[1] + z * streamA[2]) + 0.11 * time + 1.7);
                // The wobble scales with stream speed and varies along both perpendicular axes and
                // over time, so neighbouring flakes bend differently.
                double bend = 0.24 * streamSpeed;
                xd += streamX * light + bend * (streamA[0] * a + streamB[0] * b);
                yd += streamY * light + bend * (streamA[1] * a + streamB[1] * b);
                zd += streamZ * light + bend * (streamA[2] * a + streamB[2] * b);
            }
            super.tick();
            Vec3 c = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double d = Math.sqrt(c.distanceToSqr(x, y, z));
            // Fades in away from the camera and shrinks close to it.
            double from = halo ? HALO * 0.6 : SNOW_NEAR, full = halo ? HALO * 1.2 : SNOW_FULL;
            double near = Math.max(0.0, Math.min(1.0, (d - from) / (full - from)));
            // The distance factor is smoothstepped between from and full.
            alpha = (float) (peak * Math.min(1.0F, Math.min(age / comes, (lifetime - age) / (comes + 10.0F))) * near * near * (3.0 - 2.0 * near));
            // Flakes shrink linearly inside 12 blocks of the camera, 4 for halo snow. At 6 blocks
            // an ordinary flake is half size.
            quadSize = (float) (size * Math.min(1.0, d / (halo ? 4 : 12)));
        }

        private final double light;

        @Override
        protected int getLightColor(float partialTick) {
            // At least a little block light, so the snow never goes fully black.
            int light = super.getLightColor(partialTick);
            // Block light is raised to at least 2; sky light is kept as it is.
            return LightTexture.pack(Math.max(2, LightTexture.block(light)), LightTexture.sky(light));
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    // No sky, clouds or weather.
    private static final class Sky extends DimensionSpecialEffects {
        Sky() {
            super(Float.NaN, false, SkyType.NONE, false, false);
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix,
                                 Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            // Returning true tells the game the sky is handled, so it draws none. The clouds,
            // weather and rain-tick overrides below do the same.
            return true;
        }

        @Override
        public float[] getSunriseColor(float timeOfDay, float partialTicks) {
            return null;
        }

        @Override
        public float getCloudHeight() {
            // Only shader packs get a cloud height.
            return ShaderPack.active() ? 329.0F : Float.NaN;
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
            // The floor keeps fog from going black at zero brightness: it becomes 6 percent of the
            // colour, 9 percent in blue.
            return fogColor.multiply(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F, brightness * 0.91F + 0.09F);
        }

        @Override
        public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                         float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
            // Tints the lightmap violet while the UV light is on, except the first and last block light columns.
            if (uvTint < 0.01 || pixelX == 0 || pixelX == 15) {
                return;
            }
            float lum = Math.max(colors.x, Math.max(colors.y, colors.z));
            float t = (float) uvTint;
            // The target keeps the brightest channel's level but shifts the hue. lum 1 gives
            // (0.72, 0.46, 1.0).
            colors.lerp(new org.joml.Vector3f(lum * 0.72F, lum * 0.46F, Math.min(1.0F, lum * 1.08F)), t);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }

        @Override
        public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                    double camX, double camY, double camZ, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            return true;
        }

        @Override
        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            return true;
        }

        @Override
        public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
            return true;
        }
    }

    /** The number of completed model bakes. */
    public static int bakes() {
        return bakes;
    }

    public static void onModelBakingCompleted(ModelEvent.BakingCompleted event) {
        bakes++;
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the server-driven state and the lamp state on logout.
        state = TremorDepthPayload.INACTIVE;
        huntBefore = hunt = TremorHuntPayload.NONE;
        pull = 0.0;
        oilBefore = oil = TremorOilPayload.NONE;
        BENDS.reset();
        uvHeld = false;
        uvTint = 0.0;
    }
}
