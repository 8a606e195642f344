package tremor.depth;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import tremor.Tremor;
import tremor.config.Difficulty;
import tremor.core.chase.ChasePace;
import tremor.core.depth.DepthBends;
import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthChase;
import tremor.core.depth.DepthHunt;
import tremor.core.depth.DepthLampFalter;
import tremor.core.depth.DepthLunge;
import tremor.core.depth.DepthRoute;
import tremor.network.TremorHuntPayload;
import tremor.sound.TrialCues;

public final class Depth {
    /** Distances along the beam, and the light levels set there for the plain lamp and the UV lamp. */
    static final double[] BEAM_AT = {2D, 5D, 8D, 11D};
    /**
     * Each entry matches the BEAM_AT entry at the same index; the UV lamp runs three levels
     * dimmer.
     */
    static final int[] BEAM_LEVEL = {15, 14, 13, 12};
    static final int[] UV_LEVEL = {12, 11, 10, 9};

    /** The view distance the creature's placement and the first leg work from. */
    private static int visibility = 48;
    /** Sent to the client with each hunt update. */
    private static int autopilot;

    /** Lights the water along the lamp's beam, and takes away the lights no longer wanted. */
    private static void beam(Event e, ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Map<BlockPos, Integer> wanted = new HashMap<>();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(BEAM_AT[BEAM_AT.length - 1])),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The beam stops half a block short of the first solid block it meets; on a miss every
        // mark may use its full distance.
        double open = hit.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE : hit.getLocation().distanceTo(eye) - 0.5;
        boolean plain = holdsPlainLamp(player);
        // The lamp falters only for the plain lamp, never the UV one, and only when oilHunt is
        // set.
        e.falter = plain && !e.m.uv && e.oilHunt != null
                ? DepthLampFalter.dim(DepthLampFalter.strength(e.oilHunt.behind()), level.getGameTime(), e.seed)
                : 0.0;
        for (int n = 0; n < BEAM_AT.length && (e.m.uv || plain); n++) {
            // Example: a wall 6 blocks ahead gives open 5.5, so marks land at 2, 5, 5.5 and 5.5,
            // and the last two share a block. The 0.3 floor keeps marks in front of the eye when a
            // wall is closer than 0.8.
            BlockPos pos = BlockPos.containing(eye.add(look.scale(Math.max(0.3, Math.min(BEAM_AT[n], open)))));
            if (!e.keep.contains(pos)) {
                // Where marks share a block, the brighter level wins, so in the example above the
                // plain lamp keeps 13 rather than 12.
                wanted.merge(pos, e.m.uv ? UV_LEVEL[n] : DepthLampFalter.level(BEAM_LEVEL[n], e.falter), Math::max);
            }
        }
        floatingLampLights(e, level, wanted);
        eyeLights(e, player, level, wanted);
        // Old lights must be compared with the new set before the map is cleared, or they would
        // never be taken away.
        for (Map.Entry<BlockPos, Integer> old : e.m.lights.entrySet()) {
            if (!wanted.containsKey(old.getKey())) {
                unlight(e, level, old.getKey());
            }
        }
        e.m.lights.clear();
        for (Map.Entry<BlockPos, Integer> want : wanted.entrySet()) {
            BlockPos pos = want.getKey();
            BlockState here = level.getBlockState(pos);
            // A light this code placed in air stays unwaterlogged when it is set again, so moving
            // the beam never leaves water behind in a dry spot.
            boolean dry = here.isAir() || (e.m.airLights.contains(pos) && here.is(Blocks.LIGHT));
            BlockState light = Blocks.LIGHT.defaultBlockState()
                    .setValue(LightBlock.LEVEL, want.getValue())
                    .setValue(LightBlock.WATERLOGGED, !dry);
            // Block states are shared instances, so identity here means the light already stands
            // with this level and waterlogging, and no block update is sent.
            if (here == light) {
                e.m.lights.put(pos, want.getValue());
                continue;
            }
            // Only touch air, still water source blocks, or our own earlier light.
            if (dry || (here.is(Blocks.WATER) && here.getFluidState().isSource()) || ownLight(here)) {
                // Flag 18 is 2 | 16: send the change to clients but skip neighbour shape updates,
                // so placing or swapping a light does not ripple into the blocks around it.
                level.setBlock(pos, light, 18);
                // Only blocks actually set are recorded, so a spot skipped by the rule above is
                // not treated as lit next time.
                e.m.lights.put(pos, want.getValue());
                if (dry) e.m.airLights.add(pos);
            }
        }
    }

    /** During the opening scene, drops the wanted lights that lie deep inside the creature's body. */
    private static void eyeLights(Event e, ServerPlayer player, ServerLevel level, Map<BlockPos, Integer> wanted) {
        double t = (level.getGameTime() - e.start) / 20D;
        // The scene lasts 77 s of game time (ticks over 20) and stops once the chase has begun.
        if (t < 77D && e.chase < 0) {
            DepthChase.Pose pose = DepthChase.scene(t, e.anchor.x(1.0), e.anchor.y(1.0), e.anchor.z(1.0),
                    visibility, e.up, e.wayX, e.wayZ);
            wanted.keySet().removeIf(p -> {
                double[] b = pose.body(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
                // Only points more than one unit inside the body are dropped; lights near the skin
                // stay.
                return DepthBody.outside(b[0], b[1], b[2]) < -1D;
            });
        }
    }

    /** A world block at creature-local coordinates under a chase pose. */
    private static BlockPos blockAt(DepthChase.Pose pose, double u, double v, double w) {
        double[] f = pose.f();
        double[] up = pose.up();
        double[] side = pose.side();
        // Positive u runs back along the facing from the pose's point, v along its up and w along
        // its side.
        return BlockPos.containing(pose.x() - u * f[0] + v * up[0] + w * side[0],
                pose.y() - u * f[1] + v * up[1] + w * side[1],
                pose.z() - u * f[2] + v * up[2] + w * side[2]);
    }

    /** Picks the way the creature swims up from: 30 degrees off straight behind the player's facing. */
    private static void chooseWay(Event e, ServerPlayer player) {
        // Pitch is taken as zero so that only the yaw shapes the way.
        Vec3 look = Vec3.directionFromRotation(0, player.getYRot());
        double h = Math.hypot(look.x, look.z);
        // With a degenerate facing the previous way is kept, and the way still counts as chosen.
        if (h > 0.001) {
            double lx = look.x / h;
            double lz = look.z / h;
            for (double slant : new double[]{30D, -30D}) {
                double a = Math.toRadians(slant);
                double c = Math.cos(a);
                double s = Math.sin(a);
                double dx = -lx * c + lz * s;
                double dz = -lx * s - lz * c;
                // Take the slant whose horizontal cross product with the facing is positive.
                if (lx * -dz + lz * dx > 0D) {
                    e.wayX = dx;
                    e.wayZ = dz;
                    break;
                }
            }
        }
        e.wayChosen = true;
        sendHunt(e, player);
        Tremor.LOGGER.info("depth: the creature swims up from yaw {}",
                String.format(Locale.ROOT, "%.0f", Math.toDegrees(Math.atan2(e.wayX, -e.wayZ))));
    }

    /** Lays the route from the player's place and queues the shelters, the wall and the tunnels. */
    private static void layRoute(Event e, ServerPlayer player, ServerLevel level) {
        long laid = System.nanoTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        double ax = e.up ? -e.wayX : 0;
        double az = e.up ? -e.wayZ : -1;
        // The route starts at the player, but no farther than 500 blocks from the arrival.
        double off = Math.hypot(c.x - e.arriveX, c.z - e.arriveZ);
        // Example: a player 800 blocks from the arrival gives keep 0.625, so the start lies 500
        // blocks out on the same line. The tiny floor avoids dividing by zero when the player
        // stands at the arrival.
        double keep = Math.min(1D, 500D / Math.max(off, 1e-9));
        e.routeX = e.arriveX + (c.x - e.arriveX) * keep;
        // The start height is held between 85 and 150 whatever the player's height.
        e.routeY = Math.max(85D, Math.min(150D, c.y));
        e.routeZ = e.arriveZ + (c.z - e.arriveZ) * keep;
        if (keep < 1D) {
            Tremor.LOGGER.info("depth: {} blocks from the arrival at the first frame's end, the route laid {} from it",
                    String.format(Locale.ROOT, "%.0f", off),
                    String.format(Locale.ROOT, "%.0f", 500D));
        }
        e.routeYaw = Math.atan2(ax, -az);
        e.routeLegs = Difficulty.current().gameLevel(level.getDifficulty().getId());
        // The first leg's length follows the view distance.
        e.routeFirst = DepthRoute.firstLeg(e.routeLegs, Math.max(20D, visibility - 14D));
        e.lay(DepthRoute.of(e.seed, e.routeX, e.routeY, e.routeZ, e.routeYaw, e.routeFirst, e.routeLegs));
        double dy = e.route.y(1) - c.y;
        double flat = Math.hypot(e.route.x(1) - e.routeX, e.route.z(1) - e.routeZ);
        // Where the first shelter lies farther from the player than the first leg, move the start along
        // the way and lay the route again.
        double back = flat - Math.sqrt(Math.max(0D, e.routeFirst * e.routeFirst - dy * dy));
        if (back > 0.5) {
            e.routeX -= ax * back;
            e.routeZ -= az * back;
            e.lay(DepthRoute.of(e.seed, e.routeX, e.routeY, e.routeZ, e.routeYaw, e.routeFirst, e.routeLegs));
        }
        buildShelter(e, level, 1);
        e.laying.addAll(shelterPieces(e, level, 2));
        e.laying.addAll(wallPieces(e, level));
        e.laying.addAll(tunnelPieces(e, level));
        int chunks = ticket(e, level, e.laying);
        sendHunt(e, player);
        Tremor.LOGGER.info("depth: the route laid in {} ms, {} pieces to come in {} chunks",
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - laid) / 1e6), e.laying.size(), chunks);
        Tremor.LOGGER.info("depth: the route laid from {} {} {} toward yaw {}",
                String.format(Locale.ROOT, "%.1f", e.routeX),
                String.format(Locale.ROOT, "%.1f", e.routeY),
                String.format(Locale.ROOT, "%.1f", e.routeZ),
                String.format(Locale.ROOT, "%.0f", Math.toDegrees(e.routeYaw)));
    }

    /** Steps the bends, and hurts the player at full sickness. */
    private static void bends(Event e, ServerPlayer player, ServerLevel level) {
        double was = e.m.bends.sickness();
        double mid = player.getY() + player.getBbHeight() / 2F;
        e.m.bends.step(mid, DepthBends.top(e.route),
                DepthBends.sheltered(e.route, player.getX(), mid, player.getZ()));
        // Logged only on the step from no sickness to some.
        if (e.m.bends.sickness() > 0D && was == 0D) {
            Tremor.LOGGER.info("depth: the bends at {} ({} over the route's top)",
                    String.format(Locale.ROOT, "%.1f", player.getY()),
                    String.format(Locale.ROOT, "%.1f", player.getY() - DepthBends.top(e.route)));
            status(player, "BENDS");
        }
        // At full sickness, one point of damage each second.
        if (e.m.bends.sickness() >= 1D && level.getGameTime() % 20 == 0 && !player.isCreative()
                && !player.isSpectator()) {
            player.hurt(new DamageSource(level.registryAccess()
                    .registryOrThrow(Registries.DAMAGE_TYPE)
                    .getHolderOrThrow(TrialRules.DEPTH)), 1F);
        }
    }

    /** Out of bounds for too long: the creature lunges from below. */
    private static void bounds(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // Once the lunge has begun this block is skipped and the lunge runs each tick until it is
        // done.
        if (e.lunge < 0) {
            // Four seconds out of bounds in a row, once the route is laid.
            boolean laid = e.routeFirst > 0D;
            // The count drops back to zero on any tick in bounds or before the route is laid, so
            // only an unbroken 80 ticks start the lunge.
            e.outTicks = laid && DepthLunge.out(c.x, c.y, c.z, e.route, e.arriveX, e.arriveZ) ? e.outTicks + 1 : 0;
            if (e.outTicks < 4 * 20) return;
            e.lunge = now;
            e.lungeX = c.x;
            e.lungeZ = c.z;
            Vec3 look = player.getLookAngle();
            // Looking straight up or down keeps the last horizontal look instead of a zero vector.
            if (Math.hypot(look.x, look.z) > 0.001) {
                e.lookX = look.x;
                e.lookZ = look.z;
            }
            Tremor.LOGGER.info("depth: out of bounds at {} {} {}: it comes up from below",
                    String.format(Locale.ROOT, "%.1f", c.x), String.format(Locale.ROOT, "%.1f", c.y),
                    String.format(Locale.ROOT, "%.1f", c.z));
        }
        // The creature tracks the player as it rises.
        double since = (now - e.lunge) / 20D;
        // Per-tick smoothing at a rate of 4 per second over 0.05 s ticks: k = 1 − e^−0.2 ≈ 0.18 of
        // the gap is closed each tick.
        double k = 1D - Math.exp(-4D * 0.05);
        e.lungeX += (c.x - e.lungeX) * k;
        e.lungeZ += (c.z - e.lungeZ) * k;
        sendHunt(e, player);
        if (DepthLunge.done(since)) {
            Tremor.LOGGER.info("depth: swallowed from below");
            report(e, now, "swallowed from below (out of bounds)");
            finish(e, player, level, "The Depth swallowed you", "CAUGHT");
        }
    }

    /** Runs the current phase of the trial. */
    private static void play(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        if (e.inTunnels >= 0) {
            tunnels(e, player, level);
            return;
        }
        if (e.lunge >= 0) return; // the lunge owns everything until it lands
        if (e.chase < 0 && !e.direct) {
            // The hunt starts only after every queued piece is laid, and then either when the
            // player reaches the first shelter or 30 s after the 77 s opening, at 107 s.
            if (e.laying.isEmpty() && (inShelter(e, player, 1) || (now - e.start) / 20D - 77D > 30D)) {
                startHunt(e, player, now, 0D);
            }
            return;
        }
        if (e.direct) breathe(player);
        breakShelters(e, level);
        // The wall is checked before the hunt steps, so crossing it ends the chase on this very
        // tick.
        if (through(e, player)) {
            e.inTunnels = now;
            if (e.chase >= 0) report(e, now, "reached the wall");
            Tremor.LOGGER.info("depth: into the tunnels{}", e.chase < 0 ? ""
                    : String.format(Locale.ROOT, " %.1f s after the creature set off", (now - e.chase) / 20D));
            status(player, "TUNNELS");
            send(e, player);
            return;
        }
        if (e.chase < 0) return;
        hunt(e, player, level);
    }

    /** The creature sets off behind the player. */
    private static void startHunt(Event e, ServerPlayer player, long since, double nearer) {
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // Back along the route, from the second mark toward the first.
        double bx = e.route.x(1) - e.route.x(2);
        double bz = e.route.z(1) - e.route.z(2);
        e.hunt = DepthHunt.behind(c.x, c.y, c.z, bx, bz, visibility, nearer);
        e.chase = since;
        e.lastCentre = c;
        send(e, player);
        Tremor.LOGGER.info("depth: the creature sets off after the player");
    }

    private static void hunt(Event e, ServerPlayer player, ServerLevel level) {
        long now = level.getGameTime();
        Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
        // The player's velocity, smoothed; a jump of five blocks or more is left out.
        if (e.lastCentre != null && c.distanceToSqr(e.lastCentre) < 25D) {
            e.velocity = e.velocity.lerp(c.subtract(e.lastCentre).scale(20D), 0.25);
        }
        e.lastCentre = c;
        ChasePace.Tuning tuning = ChasePace.of(Difficulty.current().gameLevel(level.getDifficulty().getId()));
        // Close behind a player whose eyes are out of the water.
        boolean near = e.hunt.behind(c.x, c.y, c.z) <= 2D * ChasePace.wanted(tuning, 3.92)
                && !player.isEyeInFluid(FluidTags.WATER);
        int in = 0;
        for (int i = 1; i <= 7; i++) {
            // Where several shelters match, the highest index wins.
            if (e.eaten[i] < 0 && inShelter(e, player, i)) {
                in = i;
                e.lastShelter = Math.max(e.lastShelter, i);
                // About 0.05 per tick, so this adds up to the seconds spent hiding while the
                // creature is near.
                if (near) e.m.sheltered[i] += 0.05D;
            }
        }
        // The uneaten shelter the player is under, if any.
        int at = 0;
        for (int i = 1; i <= 7; i++) {
            double[] pocket = pocket(e, i);
            if (e.eaten[i] < 0 && DepthHunt.underShelter(c.x, c.y, c.z, pocket[0], pocket[1], pocket[2])) {
                at = i;
            }
        }
        // It lurks below a shelter by how long the player hid in it while it was near.
        boolean lurking = at > 0 && DepthHunt.lurks(tuning, e.m.sheltered[at]);
        double[] hold = null;
        if (lurking) {
            double[] pocket = pocket(e, at);
            hold = DepthHunt.holdPoint(pocket[0], pocket[1] - 7D, pocket[2],
                    e.route.x(at) - e.route.x(at + 1), e.route.z(at) - e.route.z(at + 1),
                    tuning, 3.92);
        }
        e.hunt.step(0.05, tuning, 3.92,
                c.x, c.y, c.z, e.velocity.x, e.velocity.y, e.velocity.z, hold);
        // A shelter is eaten once the creature's body touches its pocket.
        for (int i = 1; i <= 7; i++) {
            double[] pocket = pocket(e, i);
            if (e.eaten[i] < 0 && e.hunt.touches(pocket[0], pocket[1], pocket[2], 1.5D)) {
                e.eaten[i] = now;
                TrialCues.shelterEaten(level, pocket[0], pocket[1], pocket[2]);
                Tremor.LOGGER.info("depth: the creature eats shelter {} {} s after it set off", i,
                        String.format(Locale.ROOT, "%.1f", (now - e.chase) / 20D));
            }
        }
        double behind = e.hunt.behind(c.x, c.y, c.z);
        // Distance statistics count only ticks spent outside a shelter; with none counted the
        // report prints NaN.
        if (in == 0) {
            e.least = Math.min(e.least, behind);
            e.sumBehind += behind;
            e.swum++;
        }
        // One log line each second of the hunt.
        if ((now - e.chase) % 20 == 0) {
            Tremor.LOGGER.info("depth: hunt {} s, {} blocks behind (wanted {}), {} b/s, the player {}",
                    (now - e.chase) / 20, String.format(Locale.ROOT, "%.1f", behind),
                    String.format(Locale.ROOT, "%.1f", ChasePace.wanted(tuning, 3.92)),
                    String.format(Locale.ROOT, "%.2f", e.hunt.speed()),
                    (in > 0 ? "in shelter " + in : (at > 0 ? "at shelter " + at : "swimming"))
                            + (lurking ? ", it lurks" : "") + String.format(Locale.ROOT,
                            " at %.1f %.1f %.1f, it at %.1f %.1f %.1f",
                            c.x, c.y, c.z, e.hunt.x(), e.hunt.y(), e.hunt.z()));
        }
        sendHunt(e, player);
        if (e.hunt.pose().catches(c.x, c.y, c.z)) {
            Tremor.LOGGER.info("depth: caught {} s after the creature set off, {}",
                    String.format(Locale.ROOT, "%.1f", (now - e.chase) / 20D),
                    in > 0 ? "in shelter " + in : "between shelters" + passed(e));
            report(e, now, "caught" + (in > 0 ? " in shelter " + in : passed(e)));
            finish(e, player, level, "The Depth swallowed you", "CAUGHT");
        }
    }

    private static String passed(Event e) {
        return e.lastShelter > 0 ? " past shelter " + e.lastShelter : "";
    }

    /** Logs how the chase went. */
    private static void report(Event e, long now, String how) {
        Tremor.LOGGER.info("depth: hunt report: {}; least {} mean {} blocks behind; {} s after it set off", how,
                String.format(Locale.ROOT, "%.1f", e.swum == 0 ? Double.NaN : e.least),
                String.format(Locale.ROOT, "%.1f", e.swum == 0 ? Double.NaN : e.sumBehind / e.swum),
                String.format(Locale.ROOT, "%.1f", e.chase < 0 ? 0D : (now - e.chase) / 20D));
    }

    /** The air pocket of shelter {@code i}. */
    private static double[] pocket(Event e, int i) {
        // Example: a mark at 10.7 gives a pocket coordinate of 11.0. inShelter below uses the same
        // point.
        return new double[]{Math.floor(e.route.x(i)) + 1D, Math.floor(e.route.y(i)) + 1D,
                Math.floor(e.route.z(i)) + 1D};
    }

    private static void sendHunt(Event e, ServerPlayer player) {
        DepthChase.Pose p = null;
        if (e.lunge >= 0) {
            Vec3 c = player.position().add(0, player.getBbHeight() / 2F, 0);
            long gts = player.level().getGameTime();
            // During the lunge the creature rises at the player's current height, at the tracked x
            // and z.
            p = DepthLunge.pose((gts - e.lunge) / 20D, e.lungeX, c.y, e.lungeZ, e.lookX, e.lookZ);
        } else if (e.hunt != null) {
            p = e.hunt.pose();
        }
        // Without a pose the payload sends a zero position and a facing of (1, 0, 0). The eaten
        // ticks go as a copy of the array.
        PacketDistributor.sendToPlayer(player, new TremorHuntPayload(
                p != null, p == null ? 0D : p.x(), p == null ? 0D : p.y(), p == null ? 0D : p.z(),
                p == null ? 1F : (float) p.f()[0], p == null ? 0F : (float) p.f()[1],
                p == null ? 0F : (float) p.f()[2], e.eaten.clone(), e.lunge,
                e.routeX, e.routeY, e.routeZ, (float) e.routeYaw, (float) e.routeFirst,
                (float) e.wayX, (float) e.wayZ, e.up ? 1 : 0, autopilot, e.routeLegs));
    }

    private static boolean inShelter(Event e, ServerPlayer player, int i) {
        Vec3 eye = player.getEyePosition();
        double x = Math.floor(e.route.x(i)) + 1D;
        double y = Math.floor(e.route.y(i)) + 1D;
        double z = Math.floor(e.route.z(i)) + 1D;
        // The eye must be within 2 blocks of the pocket (4 is 2 squared).
        return eye.distanceToSqr(x, y, z) < 4D;
    }

}
