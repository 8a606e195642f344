package tremor.hollow.events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.cut.Membranes;
import tremor.hollow.parts.HollowParts;

/**
 * The seam in the rock: a short tunnel carved through the rock from one step
 * of a way to a later step of the same way, sealed at its near mouth with a
 * membrane.
 *
 * The tunnel is 2-3 high, stepping up or down with the floor so no jump is
 * needed. Everything carved is marked open, so other events read the tunnel
 * as air.
 */
final class Seam extends Placed {

    /** Fewest steps of the way the tunnel must skip. */
    static final int SAVES = 8;
    /** Widest rock a tunnel is carved through. */
    static final int MOST_ROCK = 8;
    /** Thinnest rock a tunnel is carved through. */
    static final int LEAST_ROCK = 1;

    /**
     * Membrane id, or -1 while none is laid; every later use checks for a negative id first.
     */
    private int membrane = -1;

    private Seam() {
        super(EventKind.SEAM);
    }

    /**
     * Lays a seam from way {@code w}: from a candidate step to a later step
     * close enough through the rock, when the cut between them is clean.
     *
     * @return the event, or {@code null} when no short way is found
     */
    static Seam lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, 1, 1, 7)) {
            BlockPos start = path.get(i);
            // The far end is at least SAVES steps on, and j + 1 stays inside the path so the step
            // after the far end can be taken too.
            for (int j = i + SAVES; j + 1 < path.size(); j++) {
                BlockPos end = path.get(j);
                // This is the tunnel length, counting the cells strictly between the ends along an
                // L. An end 4 along x and 1 along z gives 4 + 1 - 1 = 4.
                int gap = Math.abs(end.getX() - start.getX()) + Math.abs(end.getZ() - start.getZ()) - 1;
                // The first tunnel cell stays level, so only gap - 1 cells can climb. With the
                // start at y 64, the end at y 66 and gap 4, the climb of 2 fits and the last cell
                // already stands at y 66.
                if (gap < LEAST_ROCK || gap > MOST_ROCK
                        || Math.abs(end.getY() - start.getY()) > gap - 1 // no more climb than the tunnel has steps
                        || !ways.free(w, j - 1, j + 1, false)) {
                    continue;
                }
                // Both L shapes are tried, x leg first and then z leg first, before this end is
                // given up.
                for (boolean xFirst : new boolean[]{true, false}) {
                    List<BlockPos> tunnel = tunnel(start, end, xFirst);
                    Set<BlockPos> carve = carve(tunnel, end);
                    if (!clean(ways, tunnel, carve, start, end)) {
                        continue;
                    }
                    // Nothing is carved until the whole cut passes clean, so a rejected shape
                    // leaves the rock as it was. Flag 3 updates neighbours and sends the change to
                    // clients.
                    List<BlockState> was = new ArrayList<>();
                    for (BlockPos cell : carve) {
                        was.add(level.getBlockState(cell));
                        level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
                        ways.open.add(cell.asLong());
                    }

                    // the membrane seals the near mouth
                    BlockPos mouth = tunnel.get(0);
                    // The mouth is one horizontal step from the start, so this is the heading into
                    // the tunnel.
                    Direction through = Ways.step(start, mouth);
                    Seam event = new Seam();
                    // A negative id means no membrane was laid; the rock is put back, the labelled
                    // block is then left and the search goes on.
                    event.membrane = Membranes.lay(level, mouth, through, ways.seed ^ mouth.asLong());
                    check:
                    {
                        if (event.membrane < 0) {
                            int k = 0;
                            for (BlockPos cell : carve) {
                                level.setBlock(cell, was.get(k++), 3);
                                ways.open.remove(cell.asLong());
                            }
                            break check;
                        }
                        // keep other events off the tunnel's walls
                        for (BlockPos cell : carve) {
                            for (Direction side : Direction.Plane.HORIZONTAL) {
                                event.held.add(cell.relative(side).asLong());
                            }
                        }

                        event.path = path;
                        event.answerStep = i;
                        event.senseStep = i;

                        // Sense and answer share one point, a block up over the centre of the
                        // mouth cell.
                        event.sense = event.answer = new Vec3(mouth.getX() + 0.5, mouth.getY() + 1, mouth.getZ() + 0.5);
                        // This unit lies across the heading: along x for a z heading, and along z
                        // for an x heading.
                        Vec3 unit = through.getAxis() == Direction.Axis.Z ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
                        event.points.put("left", event.answer.add(unit.scale(-0.4)));
                        event.points.put("right", event.answer.add(unit.scale(0.25)));
                        // This is the second tunnel cell, or the far end for a one-cell tunnel.
                        event.points.put("through", Vec3.atCenterOf(tunnel.size() > 1 ? tunnel.get(1) : end)
                                .add(0, 0.6, 0));

                        event.where = "a short way of " + tunnel.size() + " blocks through the rock from "
                                + text(start) + " (step " + i + ") to " + text(end) + " (step " + j + "), "
                                + (j - i) + " steps of the way, its membrane at " + text(mouth);
                        // The steps around both ends of the way, one either side, are taken for
                        // this event.
                        ways.take(w, i - 1, i + 1);
                        ways.take(w, j - 1, j + 1);
                        return event;
                    }
                }
            }
        }
        ways.miss("no short way");
        return null;
    }

    /**
     * L-shaped tunnel from {@code start} to {@code end} (exclusive), rising or
     * falling a block at a time along the way; each cell is where one stands.
     */
    private static List<BlockPos> tunnel(BlockPos start, BlockPos end, boolean xFirst) {
        List<BlockPos> cells = new ArrayList<>();
        int x = start.getX();
        int y = start.getY();
        int z = start.getZ();
        for (int leg = 0; leg < 2; leg++) {
            // Leg 0 runs along x when xFirst is set, and leg 1 runs along the other axis.
            boolean alongX = (leg == 0) == xFirst;
            int to = alongX ? end.getX() : end.getZ();
            while ((alongX ? x : z) != to) {
                if (alongX) {
                    x += Integer.signum(to - x);
                } else {
                    z += Integer.signum(to - z);
                }
                // The first cell keeps the start's height. clean rejects any tunnel whose first
                // floor is not level with the start.
                if (!cells.isEmpty()) {
                    y += Integer.signum(end.getY() - y);
                }
                cells.add(new BlockPos(x, y, z));
            }
        }
        // Callers pass ends at least two horizontal steps apart, so at least one cell remains.
        cells.remove(cells.size() - 1); // the last cell is the far end itself
        return cells;
    }

    /** Air above each floor, a cell taller where the next floor rises. */
    private static Set<BlockPos> carve(List<BlockPos> tunnel, BlockPos end) {
        // Insertion order keeps the cells running from the near mouth outward.
        Set<BlockPos> carve = new LinkedHashSet<>();
        for (int k = 0; k < tunnel.size(); k++) {
            BlockPos cell = tunnel.get(k);
            BlockPos next = k + 1 < tunnel.size() ? tunnel.get(k + 1) : end;
            // A floor whose next floor is higher gets three cells, so the head clears the step up.
            int high = next.getY() > cell.getY() ? 3 : 2;
            for (int up = 0; up < high; up++) {
                carve.add(cell.above(up));
            }
        }
        return carve;
    }

    /**
     * The cut is clean when every floor under the tunnel is solid and every
     * carved cell is plain rock not yet opened, with rock or the tunnel itself
     * above it and on each side.
     */
    private static boolean clean(Ways ways, List<BlockPos> tunnel, Set<BlockPos> carve, BlockPos start, BlockPos end) {
        if (tunnel.isEmpty() || tunnel.get(0).getY() != start.getY()) { // the first floor is level with the start
            return false;
        }
        // The start and end columns, from the floor below to three above, count as the tunnel's
        // own, so the mouths do not fail the side and roof checks.
        Set<BlockPos> own = new HashSet<>(carve); // the two ends count as the tunnel's own
        for (int up = -1; up <= 3; up++) {
            own.add(start.above(up));
            own.add(end.above(up));
        }
        // Every floor cell must be solid for the tunnel to be walked.
        for (BlockPos cell : tunnel) {
            if (!HollowParts.solid(ways.level, cell.below())) {
                return false;
            }
        }
        for (BlockPos at : carve) {
            // A carved cell must be rock, hold no block entity, not be opened already, and have
            // rock or tunnel over it. Together with the side check, this keeps the tunnel shut off
            // from any other air.
            if (!HollowParts.solid(ways.level, at) || ways.level.getBlockState(at).hasBlockEntity()
                    || ways.open.contains(at.asLong())
                    || !(own.contains(at.above()) || HollowParts.solid(ways.level, at.above()))) {
                return false;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = at.relative(side);
                if (!own.contains(next) && !HollowParts.solid(ways.level, next)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    void end(ServerLevel level) {
        super.end(level);
        if (membrane >= 0) {
            Membranes.remove(membrane); // the tunnel stays
        }
    }

    @Override
    String describe() {
        return super.describe()
                + (membrane >= 0 && Membranes.torn(membrane) ? " (cut open)" : " (whole)");
    }
}
