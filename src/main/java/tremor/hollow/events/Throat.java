package tremor.hollow.events;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * The throat: an ear on the floor of a way and a throat across the tunnel
 * {@link #BACK} steps further on, joined by a cord. A noise heard at the
 * throat, or passed on by the ear, shuts the throat in front of a player
 * still short of it; it opens again after {@link ThroatRules#QUIET_TICKS}
 * ticks without a noise near either end.
 */
final class Throat extends Placed {

    /** Steps the ear lies short of the throat. */
    static final int BACK = 6;

    private Ear ear;
    private HollowPart throat;
    private BlockPos cell;
    private Direction heading;
    private boolean pending; // a noise reached the throat and waits for the next tick
    private boolean closed;
    /**
     * Times the throat has shut; opened counts the reopenings.
     */
    private int shut;
    private int opened;
    /**
     * Long.MIN_VALUE until the first noise is heard near either end.
     */
    private long quietSince = Long.MIN_VALUE;

    private Throat() {
        super(EventKind.THROAT);
    }

    /** Lays an ear and its throat on way {@code w}. */
    static Throat lay(Ways ways, int w) {
        List<BlockPos> path = ways.path(w);
        ServerLevel level = ways.level;
        for (int i : ways.candidates(w, BACK + 1, 2, 3)) {
            Direction heading = Ways.straight(path, i);
            BlockPos cell = path.get(i);
            // The way must run straight through both step i and the step before it. section gives
            // the tunnel's cross-section as x, y, z triples, or null.
            int[] cells = heading != null && Ways.straight(path, i - 1) == heading
                    ? HollowParts.section(level, cell, heading) : null;
            // The ear goes BACK steps short of the throat.
            BlockPos at = cells == null ? null : Ear.spot(ways, path, i - BACK, heading);
            if (at == null) {
                ways.miss(cells == null ? "bent or no tunnel" : "no floor for the ear in sight");
                continue;
            }

            long floor = Ways.face(at.below(), Direction.UP);
            // Each side across the heading is tried for a rim, the wall spot the cord runs to.
            for (Direction aside : Ways.across(heading)) {
                long rim = HollowParts.wall(level, cell.above(), aside);
                long seed = ways.seed ^ cell.asLong() * 17L;
                long[] toRim = rim == Long.MIN_VALUE ? null
                        : wandering(ways, floor, rim, 10, 24, ways.seed ^ cell.asLong() * 19L);
                // Cords over 24 faces are refused.
                if (toRim == null || toRim.length > 24) {
                    ways.miss(rim == Long.MIN_VALUE ? "no rim" : "no cord");
                    continue;
                }

                Throat event = new Throat();
                event.throat = event.plug(level, cells, heading, seed);
                // The plug's geometry is copied and marked as a throat before being set back on
                // it.
                CompoundTag squeeze = event.throat.geom().copy();
                squeeze.putBoolean("throat", true);
                event.throat.set(1, 1, squeeze, event.throat.position());
                event.throat.opened();

                event.ear = Ear.set(level, at);
                CompoundTag heard = cord(toRim, 8, 8, SurfacePath.middle(rim), seed + 1, null);
                // The target ties the ear's cord to this throat by id.
                heard.putInt("target", event.throat.getId());
                event.ear.cord = event.add(level, 2, 0, heard, Vec3.atBottomCenterOf(at));
                event.ear.cord.cordFamily(0);
                event.hold(toRim);
                keepOpen(ways, cells);

                event.cell = cell;
                event.heading = heading;
                event.path = path;
                // The sense step is the ear's, and the answer step is the throat's.
                event.senseStep = i - BACK;
                event.answerStep = i;
                event.points.put("past", Vec3.atBottomCenterOf(path.get(Math.min(path.size() - 1, i + 3))).add(0, 1.4, 0));
                event.sense = Vec3.atCenterOf(at);
                event.where = "the ear at " + text(at) + ", the throat " + BACK + " steps on at " + text(cell)
                        + " across " + heading.getName() + " (" + cells.length / 3 + " cells), a cord over " + toRim.length + " faces";
                ways.take(w, i - BACK - 1, i + 1);
                return event;
            }
        }
        return null;
    }

    /**
     * A heard noise: any noise heard near either end restarts the quiet
     * clock, the ear hears it too, and one heard at the throat itself is
     * kept for the next {@link #tick}.
     */
    @Override
    void noise(ServerLevel level, Vec3 at, double loudness, long now) {
        // Once the ear is dead, the event hears nothing more and the quiet clock no longer resets.
        if (!ear.alive(level)) {
            return;
        }
        boolean atThroat = ThroatRules.hears(loudness, at.distanceTo(Vec3.atCenterOf(cell)));
        if (atThroat || ThroatRules.hears(loudness, at.distanceTo(Vec3.atCenterOf(ear.block)))) {
            quietSince = now; // any noise near either end resets the clock, not just the throat's
        }
        ear.hear(level, at, loudness, now);
        // Pending is only ever raised here; tick clears it.
        pending |= atThroat;
    }

    @Override
    void tick(ServerLevel level, ServerPlayer player, long now) {
        // A noise passed on by the ear counts the same as one heard at the throat.
        pending |= ear.tick(level, now);
        if (pending) {
            // only a player still short of the throat, along the heading, is shut out
            Vec3 off = player.position().subtract(Vec3.atCenterOf(cell));
            // The offset along the heading is negative while the player is still short of the
            // throat. From 0.4 short onward, or with the throat already shut, the noise is
            // dropped. Heading north, a player 2 blocks south gives -2 and can be shut out.
            if (closed || off.x * heading.getStepX() + off.z * heading.getStepZ() > -0.4) {
                pending = false;
            } else if (!player.getBoundingBox().intersects(throat.getBoundingBox().inflate(0.2))) {
                pending = false;
                closed = true;
                // shutting restarts the quiet clock, so the throat does not open on the same tick
                quietSince = Math.max(quietSince, now);
                throat.shut();
                shut++;
                Tremor.LOGGER.info("Hollow events: the throat at {} shuts", text(cell));
            }
        }
        if (ThroatRules.opens(closed, quietSince, now)) {
            closed = false;
            throat.open();
            opened++;
            Tremor.LOGGER.info("Hollow events: the throat at {} opens again after {} quiet ticks",
                    text(cell), ThroatRules.QUIET_TICKS);
        }
    }

    @Override
    void end(ServerLevel level) {
        super.end(level);
        ear.end(level);
    }

    @Override
    String describe() {
        return super.describe() + String.format(" (the ear %s, shut %d times, opened again %d, %s now)",
                ear.cord.gone() ? "dead" : "alive", shut, opened, closed ? "shut" : "open");
    }
}
