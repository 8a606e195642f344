package tremor.client.wasteland;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.client.depth.DepthClient;
import tremor.core.shape.WaveHills;
import tremor.network.TremorWastelandPayload;

/**
 * Drives the local player through a wave for the hunt's pilot modes: holds the movement, sprint
 * and jump keys and turns the view towards the hole, or around or into the hills.
 */
public final class WastelandPilot {

    private WastelandPilot() {}

    /**
     * True only while the pilot holds keys, so keys are released once on stopping and the player's
     * own keys are left alone otherwise.
     */
    private static boolean driving;

    // Pilot ids from DepthClient.hunt() for the hill modes.
    private static final int DODGE = 8, GRAZE = 9, FLINCH = 10;
    private static final int BUMP = 11, BRUSH = 12;

    /** Extra clearance kept around a hill when steering past it, in metres. */
    private static final double CLEAR = 1.5;
    /** How far a grazing route cuts into a hill's reach, in metres. */
    private static final double GRAZE_IN = 3.0;

    /**
     * Where to walk, as a {@code {dx, dz}} from the player, to get past the nearest sleeping hill
     * ahead with {@code pad} metres beyond its reach. With {@code report}, a waking hill close by
     * makes the player step sideways away from it instead.
     */
    private static double[] dodge(double px, double pz, double dx, double dz, double pad, boolean report) {
        WaveHills.Frame hills = WastelandGround.hillsNow();
        double plen = Math.hypot(dx, dz);
        // With no hills, or the hole under a metre away, walk straight at it.
        if (hills == null || plen < 1.0) return new double[] { dx, dz };

        double ux = dx / plen, uz = dz / plen;
        double nearest = Double.MAX_VALUE;
        double bx = dx, bz = dz;
        // Hill indices 0 to 5 are visited.
        for (int i = 0; i < 6; i++) {
            double x = hills.x(i) - px, z = hills.z(i) - pz;
            // Distance along the route to the hole, and the signed offset across it.
            double ahead = x * ux + z * uz;
            double side = -x * uz + z * ux;
            // Gap is the hill's reach plus the pad; GRAZE passes a negative pad, so its route cuts
            // 3 metres into the reach.
            double gap = hills.wakeReach(i) + pad;
            // A hill with too little cover is ignored.
            if (hills.cover(i) < 0.5) continue;
            if (!hills.asleep(i)) {
                // Near a waking hill: step mostly sideways, away from the side it is on.
                if (report && Math.hypot(x, z) < gap + 6.0) {
                    double turn = side > 0.0 ? -1.0 : 1.0;
                    // Roughly 70 degrees off the route (0.34² + 0.94² ≈ 1), turned to the side
                    // away from the hill.
                    return new double[] { ux * 0.34 - uz * turn * 0.94, uz * 0.34 + ux * turn * 0.94 };
                }
                continue;
            }
            // Only hills from 2 metres behind to 70 metres ahead count.
            if (ahead <= -2.0 || ahead >= 70.0) continue;
            // A hill whose reach does not cross the route needs no detour.
            if (Math.abs(side) >= gap) continue;
            if (ahead < nearest) {
                nearest = ahead;
                double turn = side > 0.0 ? -1.0 : 1.0;
                // Aims at a point beside the nearest such hill, 1.15 gaps out from its centre, on
                // the far side of the route from it.
                bx = x - uz * turn * gap * 1.15;
                bz = z + ux * turn * gap * 1.15;
            }
        }
        return new double[] { bx, bz };
    }

    /**
     * Where to walk, as a {@code {dx, dz}} from the player, to walk into the nearest sleeping hill
     * ahead within 25 metres of the line to the hole.
     */
    private static double[] bump(double px, double pz, double dx, double dz) {
        WaveHills.Frame hills = WastelandGround.hillsNow();
        double plen = Math.hypot(dx, dz);
        double nearest = Double.MAX_VALUE;
        double bx = dx, bz = dz;
        if (hills == null || plen < 1.0) return new double[] { bx, bz };

        double ux = dx / plen, uz = dz / plen;
        for (int i = 0; i < 6; i++) {
            double x = hills.x(i) - px, z = hills.z(i) - pz;
            double a = x * ux + z * uz;
            if (!hills.asleep(i) || hills.cover(i) < 0.5) continue;
            // Hills behind the player are skipped; of the rest, the nearest along the route wins.
            if (a <= 0.0 || a >= nearest) continue;
            if (Math.abs(-x * uz + z * ux) >= 25.0) continue;
            nearest = a;
            bx = x;
            bz = z;
        }
        return new double[] { bx, bz };
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;

        int mode = DepthClient.hunt().pilot();
        TremorWastelandPayload s = WastelandGround.state();

        // Pilot modes 3 to 6 and the hill modes 8 to 12.
        boolean on = p != null && !mc.isPaused()
                && ((mode >= 3 && mode <= 6)
                        || (mode >= DODGE && mode <= BRUSH))
                // Only while the front is waving (phase 2) or forming (phase 1).
                && (s.phase() == 2 || s.phase() == 1);

        if (!on) {
            if (driving) {
                mc.options.keyUp.setDown(false);
                mc.options.keyDown.setDown(false);
                mc.options.keySprint.setDown(false);
                mc.options.keyJump.setDown(false);
                driving = false;
            }
            return;
        }
        driving = true;

        // Mode 5 walks backwards while the wave is running.
        boolean away = mode == 5 && s.phase() == 2;
        mc.options.keyUp.setDown(!away);
        mc.options.keyDown.setDown(away);

        boolean hills = mode >= DODGE && mode <= BRUSH;

        boolean sprint = mode == 3 || mode == 6 || hills;
        mc.options.keySprint.setDown(sprint);

        mc.options.keyJump.setDown((mode == 6 || hills) && s.phase() == 2);

        // Keys only while forming; no steering.
        if (s.phase() == 1) return;

        double dx = s.holeX() - p.getX();
        double dz = s.holeZ() - p.getZ();

        // The hill modes steer into a hill or around it instead of straight at the hole.
        if (hills) {
            // BRUSH walks into a hill until a touch has been recorded, then steers round with
            // clearance. GRAZE never sidesteps waking hills.
            double[] way = mode == BUMP || (mode == BRUSH && s.touched() < 0L)
                    ? bump(p.getX(), p.getZ(), dx, dz)
                    : dodge(p.getX(), p.getZ(), dx, dz,
                            mode == DODGE || mode == BRUSH ? CLEAR : -GRAZE_IN, mode != GRAZE);
            dx = way[0];
            dz = way[1];
        }

        // Walking backwards faces away from the target.
        float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz)) + (away ? 180f : 0f);

        // Wrapped to -180..180 so the turn goes the short way round.
        float delta = Mth.wrapDegrees(yaw - p.getYRot());
        // Turn at most 16 degrees a tick.
        p.setYRot(p.getYRot() + Math.max(-16.0f, Math.min(16.0f, delta)));
        // Level the view gradually.
        p.setXRot(p.getXRot() * 0.8f);

        // Releasing the key does not stop sprinting already under way, so it is stopped here.
        if (!sprint && p.isSprinting()) p.setSprinting(false);
    }
}
