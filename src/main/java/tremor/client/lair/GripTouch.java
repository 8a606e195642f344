package tremor.client.lair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.config.TremorConfig;
import tremor.core.lair.Grip;
import tremor.lair.MiniTremor;

/** What touching a grip does: shoving the player out of its fingers and aiming at its parts. All felt as the body surface, re-derived from the grip so anything asked agrees with what is drawn. */
public final class GripTouch {

    /** How much of a finger is solid: the surface shoving slides off. */
    private static final double SOLID = 0.55;

    /** How much of a finger the eye can strike. */
    private static final double STRUCK = 0.7;

    /** Radius of a live cell's side when aiming. */
    private static final double GASH = 0.3;

    /** How far out the hand is ever asked about, so an empty world costs nothing. */
    private static final double NEAR = 8.0D;

    /** Inset of a root's box from the sides of its cell. */
    private static final double ROOT_IN = 1.0D / 16.0D;

    /** Height of a root's box. */
    private static final double ROOT_HIGH = 0.375D;

    /** Whether attack was held last tick. */
    private static boolean attackDown;
    /** The tick a swing was shown on, so held attack swings the hand once rather than flailing it. */
    private static int strokeTick = -1;
    /** The cut last asked for, so dwelling on one sends one request. */
    private static long struck = Long.MIN_VALUE;

    private GripTouch() {}

    /** What the eye is dwelling on. */
    private record Aim(WorldLairClient.Known known, int finger, double distance, BlockPos cell) {
        /** The finger-and-cell packed into one number, so two looks at one place are one thing. */
        long key() {
            // Adding the finger index keeps the same cell reached from two fingers as two
            // different keys.
            return cell.asLong() * 31L + finger;
        }
    }

    /** Every grip lump as [x, y, z, radius, finger index]. {@code solidFrac} scales the radius: shoving uses the surface, the eye more of the drawn finger. */
    private static List<double[]> lumps(WorldLairClient.Known known, double solidFrac) {
        int[] h = known.shape().heartAt;
        int[] heart = {known.x + h[0], known.y + h[1], known.z + h[2]};
        List<Grip.Finger> fingers = LairGrip.grip(known).fingers;
        boolean petrify = TremorConfig.CLIENT.gripEnding.get() == TremorConfig.GripEnding.PETRIFY;
        List<double[]> out = new ArrayList<>();
        for (int f = 0; f < fingers.size(); f++) {
            boolean gone = Grip.gone(known.gripState, f);
            // A gone finger still counts only under the PETRIFY ending, and only while it has not
            // crumbled.
            if (gone && !(petrify && !Grip.crumbled(known.gripState, f))) {
                continue; // a retracted finger is nothing to meet
            }
            Grip.Finger fd = fingers.get(f);
            // There are always at least 5 lumps, so lumps - 1 is never zero. With 4 points that is
            // 17 lumps, spaced 1/16 apart in t.
            int lumps = 5 + 3 * fd.points().size();
            for (int k = 0; k < lumps; k++) {
                double t = k / (double) (lumps - 1);
                if (gone && t > 0.78D) {
                    break; // a gone finger left standing as stone stops short of its end
                }
                double[] points = fd.at(t, heart);
                // The finger index rides along as a double and is cast back to int when aiming.
                out.add(new double[]{points[0], points[1], points[2], Grip.thickness(t) * solidFrac, f});
            }
        }
        return out;
    }

    /** Whether a point is within {@link #NEAR} of the grip's heart on every axis. */
    private static boolean near(WorldLairClient.Known known, double px, double py, double pz) {
        int[] h = known.shape().heartAt;
        // Across, the distance is measured from the heart cell's centre; vertically, from its
        // floor.
        return Math.abs(px - known.x - h[0] - 0.5D) < NEAR
                && Math.abs(pz - known.z - h[2] - 0.5D) < NEAR
                && Math.abs(py - known.y - h[1]) < NEAR;
    }

    /** Shoves the local player sideways out of any grip lump the body overlaps. */
    static void onPlayerTickPost(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        if (player.isSpectator() || player.noPhysics || WorldLairClient.KNOWN.isEmpty()) return;
        AABB box = player.getBoundingBox();
        double px = player.getX();
        double pz = player.getZ();
        double r = player.getBbWidth() / 2.0D;
        // Push radially out of every lump the body overlaps in height.
        double ox = 0.0D;
        double oz = 0.0D;
        for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
            if (known.level != player.level()) continue;
            if (!near(known, px, player.getY(), pz)) continue;
            int[] h = known.shape().heartAt;
            for (double[] l : lumps(known, SOLID)) {
                double lr = l[3];
                // This is the vertical gap from the lump's centre to the body box, and 0 when the
                // centre lies within the body's height.
                double dy = l[1] < box.minY ? box.minY - l[1] : l[1] > box.maxY ? l[1] - box.maxY : 0.0D;
                if (dy >= lr) continue;
                // This is the reach needed to clear the lump: half the body width plus the radius
                // of the lump's slice at that height. With lr 0.55, dy 0.33 and a 0.6-wide body,
                // that is 0.3 + 0.44 = 0.74.
                double e = r + Math.sqrt(lr * lr - dy * dy);
                // The shove gathered so far is included, so each later lump is measured from where
                // earlier lumps already pushed the body.
                double dx = px + ox - l[0];
                double dz = pz + oz - l[2];
                double d = Math.hypot(dx, dz);
                if (d >= e) continue;
                if (d < 1.0E-4D) { // dead centre: out of the heart, whatever the geometry
                    dx = l[0] - (known.x + h[0] + 0.5D);
                    dz = l[2] - (known.z + h[2] + 0.5D);
                    // The clamp keeps the division defined when the lump sits directly above or
                    // below the heart's centre.
                    d = Math.max(1.0E-4D, Math.hypot(dx, dz));
                    ox += dx / d * e;
                    oz += dz / d * e;
                } else {
                    ox += dx / d * (e - d);
                    oz += dz / d * (e - d);
                }
            }
        }
        if (ox == 0.0D && oz == 0.0D) return;
        // Take the axis the walls allow; if neither is free, do not move at all.
        if (!player.level().noCollision(player, box.move(ox, 0.0D, oz))) {
            if (player.level().noCollision(player, box.move(ox, 0.0D, 0.0D))) oz = 0.0D;
            else if (player.level().noCollision(player, box.move(0.0D, 0.0D, oz))) ox = 0.0D;
            else return;
        }
        // Only x and z change; height is left to vanilla movement.
        player.setPos(px + ox, player.getY(), pz + oz);
        // Keep speed into the lump from building while shoved out of it.
        double d = Math.hypot(ox, oz);
        double nx = ox / d;
        double nz = oz / d;
        Vec3 v = player.getDeltaMovement();
        // This is the velocity along the shove direction, and negative means moving back toward
        // the lump. Only that part is removed, so sliding along the lump and vertical speed are
        // kept.
        double into = v.x * nx + v.z * nz;
        if (into < 0.0D) {
            player.setDeltaMovement(v.x - nx * into, v.y, v.z - nz * into);
        }
    }

    /** The nearest grip part along the eye's ray within reach: a finger lump, a live cell's side or a root. The same whatever the button, so a torch and a fist cannot disagree. */
    private static Aim aim(Minecraft mc, float pt) {
        LocalPlayer player = mc.player;
        if (player == null || WorldLairClient.KNOWN.isEmpty()) return null;
        Vec3 eye = player.getEyePosition(pt);
        Vec3 look = player.getViewVector(pt);
        double reach = player.blockInteractionRange();
        Aim best = null;
        for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
            if (known.level != player.level()) continue;
            if (!near(known, eye.x, eye.y, eye.z)) continue;
            // The nearest finger lump the ray enters.
            int retract = -1;
            double retractDist = Double.MAX_VALUE;
            for (double[] l : lumps(known, STRUCK)) {
                double t = along(eye, look, l[0], l[1], l[2], l[3]);
                if (t >= 0.0D && t <= reach && t < retractDist) {
                    retractDist = t;
                    retract = (int) l[4];
                }
            }
            // Map the hit to the struck finger's nearest cell by sampling along its drawn path.
            LairGrip.Held g = LairGrip.grip(known);
            List<Grip.Finger> fingers = g.fingers;
            int[] h = known.shape().heartAt;
            int[] heart = {known.x + h[0], known.y + h[1], known.z + h[2]};
            // Each part replaces the best hit only when nearer, so the result is the nearest part
            // across every grip in reach.
            if (retract >= 0 && (best == null || retractDist < best.distance)) {
                Grip.Finger fg = fingers.get(retract);
                Vec3 hit = eye.add(look.scale(retractDist));
                double bestT = 0.0D, bestD = Double.MAX_VALUE;
                // The finger path is sampled at 49 evenly spaced t values, from 0 to 1 inclusive.
                for (int i = 0; i <= 48; i++) {
                    double[] p = fg.at(i / 48.0D, heart);
                    double dd = hit.distanceToSqr(p[0], p[1], p[2]);
                    if (dd < bestD) {
                        bestD = dd;
                        bestT = i / 48.0D;
                    }
                }
                int n = fg.points().size();
                // Cells run opposite to t, so t near 0 picks the last cell and t of 1 the first.
                // With 4 cells and bestT 0.3, (0.7 * 4) gives index 2, and bestT 0 gives 4, which
                // is clamped to 3.
                int idx = Math.min(n - 1, (int) ((1.0D - bestT) * n));
                int[] cell = fg.points().get(idx);
                best = new Aim(known, retract, retractDist, new BlockPos(known.x + cell[0], known.y + cell[1], known.z + cell[2]));
            }
            // Then the sides of live cells (look state 2).
            for (int f = 0; f < fingers.size(); f++) {
                Grip.Finger fd = fingers.get(f);
                for (int i = 0; i < fd.points().size(); i++) {
                    if (Grip.gone(known.gripState, f)) break; // a gone finger has no live cells
                    double[] side = fd.side(fd.pointT(i), heart, 0.0D);
                    // Only cells in look state 2 can be aimed at; every other cell yields -1 and
                    // is skipped.
                    double t = Grip.look(known.gripState, f, i) == 2
                            ? along(eye, look, side[0], side[1], side[2], GASH) : -1.0D;
                    if (t < 0.0D || t > reach) continue;
                    if (best == null || t < best.distance) {
                        int[] cell = fd.points().get(i);
                        best = new Aim(known, f, t, new BlockPos(known.x + cell[0], known.y + cell[1], known.z + cell[2]));
                    }
                }
            }
            // Last the roots of every finger still standing.
            boolean petrify = TremorConfig.CLIENT.gripEnding.get() == TremorConfig.GripEnding.PETRIFY;
            for (int f = 0; f < fingers.size(); f++) {
                // This uses the same standing rule as the finger lumps, so roots stay aimable
                // exactly while their finger is felt.
                if (Grip.gone(known.gripState, f) && !(petrify && !Grip.crumbled(known.gripState, f))) continue;
                for (int[] root : fingers.get(f).roots()) {
                    double rx = known.x + root[0], ry = known.y + root[1], rz = known.z + root[2];
                    var rootHit = new AABB(rx + ROOT_IN, ry, rz + ROOT_IN,
                            rx + 1.0D - ROOT_IN, ry + ROOT_HIGH, rz + 1.0D - ROOT_IN)
                            .clip(eye, eye.add(look.scale(reach)));
                    // A missed root gives MAX_VALUE, which always exceeds reach and is skipped.
                    double t = rootHit.isPresent() ? rootHit.get().distanceTo(eye) : Double.MAX_VALUE;
                    if (t > reach) continue;
                    if (best == null || t < best.distance) {
                        best = new Aim(known, f, t, BlockPos.containing(rx, ry, rz));
                    }
                }
            }
        }
        return best;
    }

    /** Distance to a sphere along the ray, negative if missed. */
    private static double along(Vec3 eye, Vec3 look,
                                double cx, double cy, double cz, double radius) {
        double ox = eye.x - cx, oy = eye.y - cy, oz = eye.z - cz;
        // The look vector is unit length, so b is half the linear term of the ray-sphere
        // quadratic.
        double b = ox * look.x + oy * look.y + oz * look.z;
        double c = ox * ox + oy * oy + oz * oz - radius * radius;
        double disc = b * b - c;
        if (disc < 0.0D) return -1.0D;
        double t = -b - Math.sqrt(disc);
        // The near root is used when it lies ahead. Otherwise the eye is inside the sphere and the
        // far root is used, which is negative when the sphere lies wholly behind.
        return t >= 0.0D ? t : -b + Math.sqrt(disc);
    }

    /** Whether the aimed grip part is nearer than the vanilla hit. */
    private static boolean first(Aim aim, HitResult hit, Vec3 eye) {
        // With no vanilla hit, or a miss, any grip part in reach is nearer.
        return aim != null && (hit == null || hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceTo(eye) > aim.distance);
    }

    /** Whether a mini tremor in state 4 or 5 is between the player and the aimed part. */
    private static boolean screened(Minecraft mc, Aim aim) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getViewVector(1.0F).scale(aim.distance));
        // The coarse box is padded by 1 to gather entities near the ray; the exact test is the
        // clip below.
        var box = new AABB(eye, end).inflate(1.0D);
        for (MiniTremor mini : mc.level.getEntitiesOfClass(MiniTremor.class, box,
                m -> m.state() == 4 || m.state() == 5)) {
            if (mini.getBoundingBox().inflate(0.1D).clip(eye, end).isPresent()) return true;
        }
        return false;
    }

    /** Attack and use aimed at the grip are cancelled; attack instead asks the server to break the aimed cell. */
    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isAttack() && !event.isUseItem()) return;
        if (mc.player == null || mc.level == null) return;
        Aim aim = aim(mc, 1.0F);
        if (!first(aim, mc.hitResult, mc.player.getEyePosition())) return;
        // Both attack and use are cancelled, so vanilla never acts on a block hidden behind the
        // grip.
        event.setCanceled(true);
        if (!event.isAttack()) {
            event.setSwingHand(false);
            return;
        }
        // Held attack swings the hand once; a new request goes out on a fresh press or when the aim moves to another cell.
        int tick = mc.player.tickCount;
        // Only a press that follows a released tick counts as new, and at most one counts per
        // tick.
        boolean restruck = !attackDown && strokeTick != tick;
        if (restruck) strokeTick = tick;
        event.setSwingHand(restruck);
        long key = aim.key();
        // A request goes out on a new press or when the aim moves to another part. A screened aim
        // sends nothing, but it is still recorded below, so it does not retry until the aim moves
        // or attack is released.
        if ((restruck || key != struck) && !screened(mc, aim) && mc.getConnection() != null) {
            Vec3 look = mc.player.getViewVector(1.0F);
            mc.getConnection().send(new ServerboundPlayerActionPacket(
                    ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                    aim.cell, Direction.getNearest(-look.x, -look.y, -look.z)));
        }
        struck = key;
    }

    /** Hides the block highlight when a grip part is nearer than the targeted block. */
    static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft mc = Minecraft.getInstance();
        // The partial tick makes the test match the frame being drawn, not the last game tick.
        float pt = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (mc.player == null) return;
        if (first(aim(mc, pt), event.getTarget(), mc.player.getEyePosition(pt))) event.setCanceled(true);
    }

    /** Tracks whether attack is held. */
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        attackDown = mc.options.keyAttack.isDown();
        if (!attackDown) struck = Long.MIN_VALUE; // let go, and the same cell can be struck again
    }
}
