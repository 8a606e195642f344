package tremor.hollow.events;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * The knot: a knot in the roof over the way, out of reach, tied by a cord to a plug shut across the
 * tunnel {@link #BACK} steps further on. It cannot be struck; it hears. A loud act within
 * {@link #HEAR} blocks of it - a block broken, a thing struck - makes it let go: what it held drops
 * to the floor under it, and once the slack has run down its cord the plug opens. Steps do not
 * loosen it.
 */
final class Knot extends Placed {

    /** Steps the knot lies short of its plug. */
    static final int BACK = 4;
    /** How far off a loud act loosens it. */
    static final double HEAR = 5.0;
    /** The least loudness that counts: a loud act, not a step. */
    static final double LOUD = 1.0;
    /** The highest roof over the way a knot is set in. */
    static final int ROOF = 4;

    private HollowPart knot;
    private HollowPart plug;
    private BlockPos under;

    private Knot() {
        super(EventKind.KNOT);
    }

    /** Lays a knot and its plug on way {@code w}; null when no step takes them. */
    static Knot lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, BACK + 1, 2, 4)) {
            Direction heading = Ways.straight(path, i);
            BlockPos cell = path.get(i);
            int[] cells = heading != null && Ways.straight(path, i - 1) == heading
                    ? HollowParts.section(level, cell, heading) : null;
            if (cells == null) {
                ways.miss("bent or no tunnel");
                continue;
            }
            // The roof over the knot's step: the first solid block within ROOF above it.
            BlockPos under = path.get(i - BACK);
            BlockPos over = null;
            for (int up = 2; up <= ROOF && HollowParts.passable(level, under.above(up - 1)); up++) {
                if (HollowParts.solid(level, under.above(up))) {
                    over = under.above(up);
                    break;
                }
            }
            if (over == null || level.getBlockState(over).hasBlockEntity()) {
                ways.miss("no roof for the knot");
                continue;
            }
            long roof = Ways.face(over, Direction.DOWN);
            for (Direction aside : Ways.across(heading)) {
                long rim = HollowParts.wall(level, cell.above(), aside);
                long seed = ways.seed ^ under.asLong() * 47L;
                long[] faces = rim == HollowParts.NONE ? null
                        : wandering(ways, roof, rim, 10, 20, seed);
                if (faces == null) {
                    ways.miss(rim == HollowParts.NONE ? "no rim" : "no cord");
                    continue;
                }
                Knot event = new Knot();
                event.plug = event.plug(level, cells, heading, seed + 1);
                double[] at = new double[3];
                CompoundTag geom = cord(faces, 8, 8, SurfacePath.middle(rim), seed, at);
                geom.putInt("target", event.plug.getId());
                // Out of reach of a blade, and loosened by one loud act.
                geom.putBoolean("self", true);
                geom.putInt("hits", 1);
                geom.putLong("under", under.asLong());
                event.knot = event.add(level, HollowPart.BUD, 0, geom, new Vec3(at[0], at[1], at[2]));
                event.knot.cordFamily(0);
                event.hold(faces);
                keepOpen(ways, cells);
                event.under = under;
                event.path = path;
                event.senseStep = i - BACK;
                event.answerStep = i;
                event.sense = event.knot.position();
                event.answer = HollowParts.middle(cells);
                event.points.put("under", Vec3.atBottomCenterOf(under));
                event.points.put("past", Vec3.atBottomCenterOf(path.get(Math.min(path.size() - 1, i + 3))).add(0, 1.4, 0));
                event.steps.put("under", i - BACK);
                event.where = "a knot in the roof over " + text(under) + ", its plug " + BACK + " steps on at "
                        + text(cell) + " across " + heading.getName() + ", a cord over " + faces.length + " faces";
                ways.take(w, i - BACK - 1, i + 1);
                return event;
            }
        }
        return null;
    }

    /** A loud act near the knot loosens it. */
    @Override
    void noise(ServerLevel level, Vec3 at, double loudness, long now) {
        if (knot.gone() || knot.isRemoved() || loudness < LOUD || at.distanceTo(knot.position()) > HEAR) {
            return;
        }
        // The one stroke it takes: it lets go, and its own tick opens the plug once the slack is out.
        knot.strike();
        Tremor.LOGGER.info("Hollow events: the knot over {} let go at a loud act {} blocks off", text(under),
                String.format(Locale.ROOT, "%.1f", at.distanceTo(knot.position())));
    }

    @Override
    String describe() {
        return super.describe() + (knot.gone() ? " (let go, the plug "
                + (plug.openTicks(plug.level().getGameTime()) < 0 ? "still shut)" : "open)") : " (holding)");
    }
}
