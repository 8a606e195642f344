package tremor.hollow.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import tremor.Tremor;
import tremor.hollow.HollowEntities;
import tremor.hollow.SleeperEar;
import tremor.hollow.WallSleeper;
import tremor.sound.TremorSounds;

/** The wall-sleepers and what they had to tell us. */
final class LevelSleepers {
    /**
     * Filled in the same loop as approaches and placed, so index n in sleepers matches index n in
     * approaches.
     */
    private final List<WallSleeper> sleepers = new ArrayList<>();
    private final List<String> placed = new ArrayList<>();
    /** Per sleeper, the cells of the way leading to it, the last one being the sleeper's own cell. */
    private final List<List<BlockPos>> approaches = new ArrayList<>();
    private int woken;
    private int flinched;
    /** Per sleeper, where the player is in the passing test. */
    private final Map<WallSleeper, Integer> passing = new HashMap<>();

    /** A spot on a path, in open air, next to a wall. */
    private record Spot(BlockPos cell, Direction out, int reach, int way, int index, boolean straight) {}

    /**
     * Set up to count sleepers against the walls beside the paths, away from the start and the
     * hearts, and at least APART blocks from each other.
     */
    void place(ServerLevel hollow, List<List<Long>> paths, BlockPos start, List<BlockPos> hearts, int count, long seed) {
        // A count of zero or less sets nothing; describe() then reports no sleepers set.
        if (count <= 0) {
            return;
        }
        List<Spot> spots = new ArrayList<>();
        for (int w = 0; w < paths.size(); w++) {
            List<Long> path = paths.get(w);
            // Starts at 1 and stops one short of the end because spot() needs a cell before and
            // after to find the way's direction.
            for (int i = 1; i + 1 < path.size(); i++) {
                Spot spot = spot(hollow, path, i, w, start, hearts);
                if (spot != null) {
                    spots.add(spot);
                }
            }
        }
        // Seeded, so the same seed and the same spot list give the same choice.
        Random random = new Random(seed);
        List<Spot> chosen = new ArrayList<>();
        // the first comes from a straight stretch, on the first way if it has one
        List<Spot> straight = spots.stream().filter(Spot::straight).toList();
        List<Spot> first = straight.stream().filter(s -> s.way() == 0).toList();
        List<Spot> from = first.isEmpty() ? (straight.isEmpty() ? spots : straight) : first;
        if (!from.isEmpty()) {
            chosen.add(from.get(random.nextInt(from.size())));
        }
        // Draws may repeat a spot; a repeat is at distance 0, so the APART check rejects it. After
        // 200 draws fewer than count may be set.
        for (int tries = 0; chosen.size() < count && tries < 200 && !spots.isEmpty(); tries++) {
            Spot next = spots.get(random.nextInt(spots.size()));
            if (chosen.stream().allMatch(s -> Math.sqrt(s.cell().distSqr(next.cell())) >= APART)) {
                chosen.add(next);
            }
        }
        for (Spot spot : chosen) {
            WallSleeper sleeper = HollowEntities.WALL_SLEEPER.get().create(hollow);
            if (sleeper == null) {
                continue;
            }
            Direction out = spot.out();
            // Moved half a block back toward the wall, onto the wall's face. For a cell at x 10
            // facing east, x is 10.5 - 0.5 = 10.0.
            sleeper.place(spot.cell().getX() + 0.5 - out.getStepX() * 0.5, spot.cell().getY(),
                    spot.cell().getZ() + 0.5 - out.getStepZ() * 0.5, out, spot.reach());
            hollow.addFreshEntity(sleeper);
            sleepers.add(sleeper);
            // up to twelve cells of the way before the sleeper, and its own cell
            List<Long> path = paths.get(spot.way());
            // subList's end is exclusive, hence index + 1. For index 5 this keeps cells 0 to 5;
            // for index 20, cells 8 to 20.
            approaches.add(path.subList(Math.max(0, spot.index() - 12), spot.index() + 1).stream()
                    .map(BlockPos::of).toList());
            placed.add(String.format(Locale.ROOT, "%d %d %d facing %s over a way %d wide (way %d, cell %d%s)",
                    spot.cell().getX(), spot.cell().getY(), spot.cell().getZ(), out.getName(), spot.reach(),
                    spot.way(), spot.index(), spot.straight() ? ", a straight stretch before it" : ""));
        }
    }

    static final double FROM_START = 10;
    static final double FROM_HEART = 6;
    static final double APART = 8;

    /** The spot at this cell of the path, or null when no sleeper can be set there. */
    private static Spot spot(ServerLevel hollow, List<Long> path, int i, int way, BlockPos start,
            List<BlockPos> hearts) {
        BlockPos cell = BlockPos.of(path.get(i));
        // The cell needs two open cells of headroom and a floor below it.
        if (Math.sqrt(cell.distSqr(start)) < FROM_START
                || hearts.stream().anyMatch(h -> Math.sqrt(cell.distSqr(h)) < FROM_HEART)
                || !open(hollow, cell) || !open(hollow, cell.above()) || open(hollow, cell.below())) {
            return null;
        }
        BlockPos before = BlockPos.of(path.get(i - 1));
        BlockPos after = BlockPos.of(path.get(i + 1));
        int ax = after.getX() - before.getX();
        int az = after.getZ() - before.getZ();
        for (Direction out : Direction.Plane.HORIZONTAL) {
            // Only directions square to the way from before to after pass. A way along x (ax 2, az
            // 0) leaves north and south. On a corner (ax 1, az 1) every direction fails, so no
            // spot is found.
            if (Math.abs(ax * out.getStepX() + az * out.getStepZ()) > 0) {
                continue;
            }
            BlockPos wall = cell.relative(out.getOpposite());
            // The wall behind must be two full blocks high with no block entity.
            if (!(full(hollow, wall) && full(hollow, wall.above()))) {
                continue;
            }
            // how many cells the way stays open out from the wall, up to three
            int reach = 1;
            while (reach < 3 && open(hollow, cell.relative(out, reach))
                    && open(hollow, cell.relative(out, reach).above())) {
                reach++;
            }
            // The first side that passes wins, in Direction.Plane.HORIZONTAL order.
            return new Spot(cell, out, reach, way, i, Stretch.straight(path, i));
        }
        return null;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        // Anything without collision counts as open, fluids included.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** A full collision block without a block entity. */
    private static boolean full(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isCollisionShapeFullBlock(level, pos) && !state.hasBlockEntity();
    }

    static final double HEAR = 7;

    /** Let every near sleeper hear this, and say what came of it. */
    void heard(ServerLevel hollow, Vec3 source, boolean steady) {
        long now = hollow.getGameTime();
        for (WallSleeper sleeper : sleepers) {
            Vec3 m = sleeper.middle();
            // HEAR is a straight-line distance in three dimensions from the sleeper's middle.
            if (sleeper.isRemoved() || m.distanceTo(source) > HEAR) {
                continue;
            }
            SleeperEar.Answer answer = sleeper.hear(now, source, steady);
            if (answer == SleeperEar.Answer.NONE) {
                continue;
            }
            boolean wake = answer == SleeperEar.Answer.WAKE;
            if (wake) {
                woken++;
                hollow.playSound(null, m.x, m.y, m.z, TremorSounds.CRAWLER_GRIND.get(), SoundSource.HOSTILE,
                        1.0F, 0.6F);
            } else {
                flinched++;
            }
            Tremor.LOGGER.info("Hollow level: a sleeper at {} heard {} {} blocks away at game time {}: {}",
                    BlockPos.containing(m).toShortString(), steady ? "a loud act" : "a step",
                    String.format(Locale.ROOT, "%.2f", m.distanceTo(source)), now,
                    wake ? "woke" : "flinched");
        }
    }

    private static final int PAST_NEAR = 4;
    private static final double PAST_PAST = 4;
    private static final double PAST_FAR = 6;

    /** Log when the player comes near a sleeper, is by it, and has gone past it. */
    void watch(ServerPlayer player, long now) {
        for (WallSleeper sleeper : sleepers) {
            Vec3 m = sleeper.middle();
            double flat = Math.hypot(player.getX() - m.x, player.getZ() - m.z);
            // 0 waiting, 1 near, 2 by, 3 past
            int stage = passing.getOrDefault(sleeper, 0);
            String what = null;
            // Stages only move forward one step per call. Near is under 4 blocks flat, by is
            // within 1.5, and past is 4 or more after being by.
            if (stage == 0 && flat < PAST_NEAR) {
                what = "comes into the inner ring of";
            } else if (stage == 1 && flat <= 1.5) {
                what = "is by";
            } else if (stage == 2 && flat >= PAST_PAST) {
                // The text holds the value of PAST_PAST.
                what = "is 4 blocks past";
            } else if (stage == 1 && flat >= PAST_PAST || stage == 3 && flat > PAST_FAR) {
                // turned back before reaching it, or long gone: start over
                passing.put(sleeper, 0);
            }
            if (what != null) {
                passing.put(sleeper, stage + 1);
                Tremor.LOGGER.info("Hollow level: the player {} the sleeper at {} at game time {} (swollen {}, out {} of the way's {})",
                        what, BlockPos.containing(m).toShortString(), now,
                        String.format(Locale.ROOT, "%.2f", sleeper.swell(now)),
                        String.format(Locale.ROOT, "%.2f", sleeper.out(now)), (int) sleeper.reach());
            }
        }
    }

    /**
     * The first cell on the way to sleeper n that is within the given blocks of it and has a clear
     * line to it, and the sleeper's own cell. Null when there is no such sleeper.
     */
    BlockPos[] approach(ServerLevel hollow, int n, double slack) {
        if (n < 0 || n >= approaches.size()) {
            return null;
        }
        List<BlockPos> cells = approaches.get(n);
        BlockPos to = cells.get(cells.size() - 1);
        Vec3 middle = sleepers.get(n).middle();
        for (BlockPos cell : cells) {
            Vec3 eye = Vec3.atBottomCenterOf(cell).add(0, 1.62, 0);
            // The 0.5 allows for the eye being measured from the cell's centre.
            if (eye.distanceTo(middle) > slack + 0.5) {
                continue;
            }
            // The target sits 0.4 out from the middle along the facing. A cell is taken only when
            // the clip reaches the target without hitting a block.
            boolean seen = hollow.clip(new ClipContext(eye, middle.add(Vec3.atLowerCornerOf(sleepers.get(n).facing().getNormal()).scale(0.4)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty())).getType() != HitResult.Type.MISS;
            if (!seen) {
                return new BlockPos[] {cell, to};
            }
        }
        // no such cell: take the one just short of the sleeper
        return new BlockPos[] {cells.get(Math.max(0, cells.size() - 2)), to};
    }

    /**
     * Put the player at sleeper n, along the wall and out from it by the given amounts, looking
     * toward it. Returns what was done, or null if there is no such sleeper.
     */
    String stand(ServerLevel hollow, ServerPlayer player, int n, double along, double out, String shove) {
        if (n < 0 || n >= sleepers.size()) {
            return null;
        }
        WallSleeper s = sleepers.get(n);
        Direction o = s.facing();
        List<BlockPos> cells = approaches.get(n);
        BlockPos at = cells.get(cells.size() - 1);
        BlockPos before = cells.size() > 1 ? cells.get(cells.size() - 2) : at.relative(o.getClockWise());
        // Forward along the wall points from the sleeper's cell toward the cell before it. The
        // part across the wall is zeroed. Facing east (step x 1, z 0), fx is always 0 and fz is
        // the sign of the z difference.
        int fx = Integer.signum((before.getX() - at.getX()) * Math.abs(o.getStepZ()));
        int fz = Integer.signum((before.getZ() - at.getZ()) * Math.abs(o.getStepX()));
        // The cell before lies straight out from the wall, so clockwise is used as forward.
        if (fx == 0 && fz == 0) {
            fx = o.getClockWise().getStepX();
            fz = o.getClockWise().getStepZ();
        }
        // the sleeper is back against the wall, the way runs forward along it, out is toward the middle
        double x = s.getX() + fx * along + o.getStepX() * out;
        double z = s.getZ() + fz * along + o.getStepZ() * out;
        Vec3 m = s.middle();
        // Offsets under 0.05 along the wall count as standing in front of it.
        boolean side = Math.abs(along) > 0.05;
        double dx = side ? -fx * Math.signum(along) : -o.getStepX(); // along the wall toward it, or straight at the wall
        double dz = side ? -fz * Math.signum(along) : -o.getStepZ();
        // Minecraft yaw: 0 faces +z. dx 0, dz 1 gives 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Positive pitch looks down, from eye height toward the middle over the distance along the
        // wall.
        float pitch = side ? (float) Math.toDegrees(Math.atan2(s.getY() + 1.62 - m.y, Math.abs(along))) : 0;
        if (shove.equals("straight")) {
            // clear the way for ten cells to either side of the sleeper
            for (int a = -10; a <= 10; a++) {
                for (int w = 0; w < s.reach(); w++) {
                    BlockPos cell = at.offset(fx * a + o.getStepX() * w, 0, fz * a + o.getStepZ() * w);
                    hollow.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
                    hollow.setBlock(cell.above(), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        player.teleportTo(hollow, x, s.getY(), z, yaw, pitch);
        if (shove.equals("wake")) {
            // a loud act right at the sleeper
            s.hear(hollow.getGameTime(), s.middle(), true);
        }
        return String.format(Locale.ROOT, "%.2f along the wall and %.2f out from sleeper %d (a way %.0f wide)%s",
                along, out, n, s.reach(), shove.isEmpty() ? "" : ", " + shove);
    }

    /**
     * Throws for an index outside the sleepers.
     */
    Vec3 middle(int n) {
        return sleepers.get(n).middle();
    }

    void remove() {
        sleepers.forEach(s -> s.discard());
        sleepers.clear();
        approaches.clear();
        placed.clear();
    }

    String describe(int wanted) {
        if (wanted == 0) {
            return "no sleepers";
        }
        // The flinched and woken counts add up every hear since this object was made.
        return String.format(Locale.ROOT, "sleepers: %d wanted, %d set%s, flinched %d times, woken %d times",
                wanted, sleepers.size(), placed.isEmpty() ? "" : ": " + String.join("; ", placed), flinched, woken);
    }
}
