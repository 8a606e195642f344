package tremor.hollow.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * The overgrown way: a plug of flesh shut across the tunnel, held by two to four boils on the walls a
 * few steps before it, each tied to it by a cord. A boil struck until it bursts lets go once the slack
 * has run down its cord; the plug opens when the last of them has let go.
 */
final class Overgrown extends Placed {

    /** The boils the next plugs are held by, set by the command for testing; null draws them. */
    static Integer forcedBoils;

    /** Boils sit from this many steps before the plug... */
    static final int FAR = 8;
    /** ...up to this many. */
    static final int NEAR = 2;
    /** The fewest boils a plug is held by, and the most. */
    static final int FEWEST = 2;
    static final int MOST = 4;
    /** The longest cord from a boil to the plug, in faces. */
    static final int CORD = 22;

    private HollowPart plug;
    private final List<HollowPart> boils = new ArrayList<>();

    private Overgrown() {
        super(EventKind.OVERGROWN);
    }

    /** Lays a plug and its boils on way {@code w}; null when no step takes them. */
    static Overgrown lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, FAR + 1, 2, 1)) {
            Direction heading = Ways.straight(path, i);
            BlockPos cell = path.get(i);
            // The way runs straight through the plug's step and the one before it.
            int[] cells = heading != null && Ways.straight(path, i - 1) == heading
                    ? HollowParts.section(level, cell, heading) : null;
            if (cells == null) {
                ways.miss("bent or no tunnel");
                continue;
            }
            Random rng = new Random(ways.seed ^ cell.asLong() * 13L);
            // Two or three, four at nightmare, unless the command forced a count.
            int want = forcedBoils != null ? forcedBoils
                    : ways.nightmare ? MOST : FEWEST + rng.nextInt(2);
            // The plug's rim on either side, where the cords end.
            List<Long> rims = new ArrayList<>();
            for (Direction aside : Ways.across(heading)) {
                long rim = HollowParts.wall(level, cell.above(), aside);
                if (rim != HollowParts.NONE) {
                    rims.add(rim);
                }
            }
            if (rims.isEmpty()) {
                ways.miss("no rim");
                continue;
            }
            // Wall faces beside the steps before the plug, up to three high, each with its step.
            List<long[]> spots = new ArrayList<>();
            for (int k = i - FAR; k <= i - NEAR; k++) {
                BlockPos at = path.get(k);
                for (Direction across : Ways.across(heading)) {
                    for (int up = 0; up <= 2 && HollowParts.passable(level, at.above(up)); up++) {
                        long face = HollowParts.wall(level, at.above(up), across);
                        if (face != HollowParts.NONE) {
                            spots.add(new long[] {face, k});
                        }
                    }
                }
            }
            Collections.shuffle(spots, rng);
            List<long[]> cords = new ArrayList<>();
            List<long[]> hosts = new ArrayList<>(); // each boil's spot, in the order of its cord
            for (long[] spot : spots) {
                if (cords.size() >= want) {
                    break;
                }
                long face = spot[0];
                // Boils keep two blocks apart.
                if (hosts.stream().anyMatch(h -> near(h[0], face))) {
                    continue;
                }
                long rim = rims.get(SurfacePath.side(face) == SurfacePath.side(rims.get(0)) || rims.size() == 1 ? 0 : 1);
                long[] faces = wandering(ways, face, rim, 10, CORD, ways.seed ^ face * 41L);
                if (faces != null) {
                    cords.add(faces);
                    hosts.add(spot);
                }
            }
            if (cords.size() < Math.min(want, FEWEST)) {
                ways.miss("only " + cords.size() + " boils");
                continue;
            }

            Overgrown event = new Overgrown();
            long seed = ways.seed ^ cell.asLong() * 43L;
            event.plug = event.plug(level, cells, heading, seed);
            // The plug gives only once every boil has let go of it.
            CompoundTag held = event.plug.geom().copy();
            held.putInt("holds", cords.size());
            event.plug.set(HollowPart.PLUG, 1, held, event.plug.position());
            int first = i;
            for (int b = 0; b < cords.size(); b++) {
                long[] faces = cords.get(b);
                long rim = faces[faces.length - 1];
                double[] boil = new double[3];
                CompoundTag geom = cord(faces, 6.5 + 3.0 * rng.nextDouble(), 6.5 + 3.0 * rng.nextDouble(),
                        SurfacePath.middle(rim), seed + b + 1, boil);
                geom.putInt("target", event.plug.getId());
                HollowPart bud = event.add(level, HollowPart.BUD, 0, geom, new Vec3(boil[0], boil[1], boil[2]));
                bud.cordFamily(0);
                event.hold(faces);
                event.boils.add(bud);
                int step = (int) hosts.get(b)[1];
                first = Math.min(first, step);
                event.points.put("boil" + (b + 1), bud.getBoundingBox().getCenter());
                event.steps.put("boil" + (b + 1), step);
                if (b == 0) {
                    event.sense = bud.getBoundingBox().getCenter();
                }
            }
            keepOpen(ways, cells);
            event.path = path;
            event.senseStep = (int) hosts.get(0)[1];
            event.answerStep = i;
            event.answer = HollowParts.middle(cells);
            event.points.put("past", Vec3.atBottomCenterOf(path.get(Math.min(path.size() - 1, i + 3))).add(0, 1.4, 0));
            event.where = "a plug at " + text(cell) + " across " + heading.getName() + " (" + cells.length / 3
                    + " cells) held by " + cords.size() + " boils from " + (i - first) + " steps before it";
            ways.take(w, first - 1, i + 1);
            return event;
        }
        return null;
    }

    /** Whether two faces lie within two blocks of each other. */
    private static boolean near(long a, long b) {
        return Math.abs(SurfacePath.x(a) - SurfacePath.x(b))
                + Math.abs(SurfacePath.y(a) - SurfacePath.y(b))
                + Math.abs(SurfacePath.z(a) - SurfacePath.z(b)) <= 2;
    }

    @Override
    String describe() {
        long burst = boils.stream().filter(HollowPart::gone).count();
        return super.describe() + String.format(" (%d of %d boils burst, the plug %s)", burst, boils.size(),
                plug.openTicks(plug.level().getGameTime()) < 0 ? "shut" : "open");
    }
}
