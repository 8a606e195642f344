package tremor.client.hollow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import tremor.client.ClientTremor;
import tremor.config.TremorConfig;
import tremor.core.behavior.Stage;
import tremor.core.math.Vec3;
import tremor.core.shape.BumpFrame;
import tremor.core.shape.BumpParams;
import tremor.hollow.HollowDimension;
import tremor.hollow.HollowEntities;
import tremor.hollow.WallSleeper;

/** The client half of the wall sleeper: in {@link HollowDimension}, each sleeper near the camera
 * becomes a bump render state, and a cap box is kept per render instance for the current frame. */
public final class WallSleepers {

    /** Bump amplitude per unit of {@code out}, resting and at full swell. */
    static final double OVER_ASLEEP = 3.5, OVER_SWOLLEN = 6.0;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final BumpParams SHAPE =
            new BumpParams(0.34, 0.85, 0.85, 1.05, 0.0, 1.0, 0.0, 0.10, 0.35);

    /** Sleepers near the camera, gathered once per level tick. */
    private static final List<WallSleeper> SEEN = new ArrayList<>();

    /** Cap boxes of the current frame, by render instance. */
    private static final Map<Integer, double[]> CAPS = new HashMap<>();

    /**
     * Game time never equals Long.MIN_VALUE, so the first call always scans.
     */
    private static long scanned = Long.MIN_VALUE;

    /**
     * Compared by identity, so a new level forces a rescan even at the same game time.
     */
    private static ClientLevel scannedLevel;

    private WallSleepers() {}

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // the sleeper is shown only through the wall deformation
        event.registerEntityRenderer(HollowEntities.WALL_SLEEPER.get(), NoopRenderer::new);
    }

    public static void forget() {
        SEEN.clear();
        CAPS.clear();
        scannedLevel = null; // drop the reference to the old level
    }

    public static List<ClientTremor.RenderState> states(ClientLevel level, float pt) {
        // Cleared on every call, even outside the dimension, so cap(id) only answers for the
        // latest frame.
        CAPS.clear();
        if (level == null || !level.dimension().equals(HollowDimension.KEY)) return List.of();
        long tick = level.getGameTime();
        // rescan around the camera once per tick (or after a level change)
        if (tick != scanned || level != scannedLevel) {
            scanned = tick;
            scannedLevel = level;
            SEEN.clear();
            net.minecraft.world.phys.Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // AABB.ofSize takes full edge lengths centred on the camera, so doubling gives a reach
            // of deformationDistance each way.
            double near = 2 * TremorConfig.CLIENT.deformationDistance();
            SEEN.addAll(level.getEntitiesOfClass(WallSleeper.class,
                    AABB.ofSize(camera, near, near, near)));
        }
        if (SEEN.isEmpty()) return List.of();
        // The partial tick lets out and swell move between ticks, with 20 ticks to a second.
        double at = tick + pt;
        double now = at / 20.0; // seconds
        List<ClientTremor.RenderState> states = new ArrayList<>(SEEN.size());
        for (WallSleeper s : SEEN) {
            // SEEN is held for a whole tick, so sleepers removed meanwhile are skipped here.
            if (s.isRemoved()) continue;
            double out = s.out(at);
            net.minecraft.world.phys.Vec3 m = s.middle();
            Vec3 facing = new Vec3(s.facing().getStepX(), 0, s.facing().getStepZ());
            int id = -536_870_912 + s.getId(); // sleeper instances get their own id range
            // Keyed by the same id as the render state, so cap(id) finds this box.
            CAPS.put(id, cap(s.getX(), s.getY(), s.getZ(), s.facing().getStepX(), s.facing().getStepZ(), out));
            states.add(new ClientTremor.RenderState(
                    new BumpFrame(new Vec3(m.x, m.y, m.z), facing, UP),
                    shape(out, s.swell(at)),
                    s.reach() + 0.3, now, id, Stage.HUNTING, Double.NaN, null));
        }
        return states;
    }

    /** The bump shape: amplitude grows from the resting to the swollen factor as swell reaches 1/3. */
    public static BumpParams shape(double out, double swell) {
        // Swell 0 gives 3.5, swell 1/6 gives 4.75, and swell 1/3 or more gives 6.0. With out = 0.5
        // and swell 0.1 the amplitude is 0.5 times 4.25, or 2.125.
        double over = OVER_ASLEEP + (OVER_SWOLLEN - OVER_ASLEEP) * Math.min(1.0, swell * 3.0);
        return SHAPE.withAmplitude(out * over);
    }

    /** A two-block-high box half a block behind the sleeper, 2.5 wide along the wall and 0.5 deep,
     * followed by {@code reference}. */
    public static double[] cap(double x, double y, double z, int dx, int dz, double reference) {
        double side = 1.25;
        // For dx = 1, dz = 0, x spans x - 0.75 to x - 0.25 and z spans z - 1.25 to z + 1.25. This
        // expects a cardinal facing with a single step of 1 or -1.
        double cx = x - .5 * dx, cz = z - .5 * dz;
        double ex = Math.abs(dz) * side + Math.abs(dx) * .25;
        double ez = Math.abs(dx) * side + Math.abs(dz) * .25;
        return new double[]{cx - ex, y, cz - ez, cx + ex, y + 2, cz + ez, reference};
    }

    public static double[] cap(int id) {
        // Returns null when the id had no sleeper in the latest states call.
        return CAPS.get(id);
    }
}
