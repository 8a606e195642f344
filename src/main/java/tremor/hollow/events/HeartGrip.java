package tremor.hollow.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * Cords from boils near the end of a way seize the heart and hold it; the heart is free once
 * every cord has let go.
 */
final class HeartGrip extends Placed {
	/** The fewest boils a grip needs. */
	static final int BOILS = 2;

	/** Boils sit within this many steps of the way's end. */
	static final int WITHIN = 9;

	private HollowPart hold;
	private BlockPos heart;

	private HeartGrip() {
		super(EventKind.GRIP);
	}

	/** Whether a heart is held by a grip right now. */
	static boolean held(Level level, BlockPos heart) {
		// A hold part (kind 4, as lay adds it) that is still standing and names this heart.
		return !level.getEntitiesOfClass(HollowPart.class,
				new AABB(heart).inflate(0.5),
				p -> p.kind() == 4 && !p.gone() && p.heart().equals(heart)).isEmpty();
	}

	static HeartGrip lay(Ways ways, int w) {
		List<BlockPos> path = ways.path(w);
		ServerLevel level = ways.level;
		BlockPos heart = ways.hearts.get(w);
		BlockPos end = path.get(path.size() - 1);
		// The way's last steps must still be free.
		if (!ways.free(w, Math.max(0, path.size() - WITHIN), path.size() - 1, true)) {
			ways.miss("its way's end taken");
			return null;
		}
		// The heart's open face nearest the way's end; never the bottom one.
		long front = Long.MIN_VALUE;
		for (Direction dir : Direction.values()) {
			long face = Ways.face(heart, dir);
			if (dir == Direction.DOWN || !SurfacePath.open(ways.rock, face)) {
				continue;
			}
			// Squared distance from the block past each face to the way's end. Ties keep the
			// earlier direction.
			if (front == Long.MIN_VALUE || heart.relative(dir).distSqr(end)
					< heart.relative(Direction.from3DDataValue(SurfacePath.side(front))).distSqr(end)) {
				front = face;
			}
		}
		if (front == Long.MIN_VALUE) {
			ways.miss("the heart's faces shut");
			return null;
		}
		// Two boils are wanted, three in nightmare, but two are enough.
		int want = 2 + (ways.nightmare ? 1 : 0);
		Random rng = new Random(ways.seed ^ heart.asLong());
		List<long[]> cords = new ArrayList<>();          // every boil's cord faces
		List<Long> hosts = new ArrayList<>();            // each one's face
		List<Integer> boilSteps = new ArrayList<>();     // ...and the step it boils out of
		List<long[]> spots = new ArrayList<>();
		// Starts at the next-to-last step because each step needs the one after it for its
		// direction. Step 0 is never used. A 20-step way scans 18 down to 11.
		for (int i = path.size() - 2; i >= Math.max(1, path.size() - WITHIN); i--) {
			BlockPos cell = path.get(i);
			Direction comes = Ways.step(path.get(i), path.get(i + 1));
			// Only level steps.
			if (comes == null || comes.getAxis().isVertical()) {
				continue;
			}
			for (Direction across : Ways.across(comes)) {
				// Wall faces climb at most three blocks and stop at the first block that is not
				// passable.
				for (int up = 0; up <= 2 && HollowParts.passable(level, cell.above(up)); up++) {
					spots.add(new long[] {HollowParts.wall(level, cell.above(up), across), i});
				}
				// A floor beside the way.
				BlockPos beside = cell.relative(across);
				if (!path.contains(beside) && HollowParts.standable(level, beside)) {
					spots.add(new long[] {Ways.face(beside.below(), Direction.UP), i});
				}
			}
			// The first ceiling within three blocks above this cell.
			for (int up = 1; up <= 3; up++) {
				if (HollowParts.solid(level, cell.above(up))) {
					spots.add(new long[] {Ways.face(cell.above(up), Direction.DOWN), i});
					break;
				}
			}
		}
		Collections.shuffle(spots, rng);
		// The first pass keeps each boil at its own height; the second fills up regardless.
		// Boils never sit within two blocks of each other.
		for (int pass = 0; pass < 2 && cords.size() < want; pass++) {
			for (long[] spot : spots) {
				long face = spot[0];
				// In the first pass a boil is skipped if another already sits at its height.
				boolean level0 = pass == 0
						&& hosts.stream().anyMatch(h -> SurfacePath.y(h) == SurfacePath.y(face));
				if (cords.size() >= want || face == Long.MIN_VALUE || level0
						|| hosts.stream().anyMatch(h -> near(h, face))) {
					continue;
				}
				// A cord wandering from the boil to the heart's face, at most 16 faces long.
				long[] loop = wandering(ways, face, front, 10, 16, ways.seed ^ face * 37);
				// A null means no cord could be found. Longer loops are dropped.
				if (loop != null && loop.length <= 16) {
					cords.add(loop);
					hosts.add(face);
					boilSteps.add((int) spot[1]);
				}
			}
		}
		// Fewer than two boils is no grip.
		if (cords.size() < 2) {
			ways.miss("only " + cords.size() + " boils");
			return null;
		}
		HeartGrip event = new HeartGrip();
		event.heart = heart;
		// The hold first: the cords have to know what they hold.
		CompoundTag give = new CompoundTag();
		give.putLong("heart", heart.asLong());
		give.putInt("holds", cords.size());
		// Added before any cord, since each cord stores the hold's id as its target.
		event.hold = event.add(level, 4, 0, give, Vec3.atCenterOf(heart));
		// The open sides of the heart off the front's axis, skipping the bottom.
		List<Integer> over = new ArrayList<>();
		for (int side = 1; side < 6; side++) {
			// side >> 1 pairs opposite sides (down/up, north/south, west/east), so both sides on
			// the front's axis are left out. Starting at 1 skips down.
			if (side >> 1 != SurfacePath.side(front) >> 1
					&& SurfacePath.open(ways.rock, Ways.face(heart, Direction.from3DDataValue(side)))) {
				over.add(side);
			}
		}
		if (over.isEmpty()) {
			// No other open side: the front it is.
			over.add(SurfacePath.side(front));
		}
		// A random start, so which side each cord grips turns from one grip to the next.
		int grasp = rng.nextInt(over.size());
		for (int i = 0; i < cords.size(); i++) {
			long[] cord = cords.get(i);
			long hang = ways.seed ^ cord[0] * 7L;
			// Cords are spread evenly round the front face, each moved up to 0.3 of its share.
			// With three cords that is 0°, 120°, 240°, each plus up to 36°.
			double angle = 2 * Math.PI * (i + 0.3 * rng.nextDouble()) / cords.size();
			// The radius 4.5 about 8 keeps each point between 3.5 and 12.5.
			double rx = 8 + 4.5 * Math.cos(angle), rz = 8 + 4.5 * Math.sin(angle);
			double[] at = SurfacePath.point(front, rx, rz);
			double[] boil = new double[3];
			CompoundTag geom = cord(cord, 6.5 + 3.0 * rng.nextDouble(), 6.5 + 3.0 * rng.nextDouble(), at, hang, boil);
			geom.putInt("target", event.hold.getId());
			geom.putBoolean("tentacle", true);
			geom.putLong("heart", heart.asLong());
			int myOver = (i + grasp) % over.size();
			geom.putInt("over", over.get(myOver));
			// Boils on a floor are soft.
			geom.putBoolean("soft", SurfacePath.side(cord[0]) == 1);
			HollowPart boil0 = event.add(level, 0, 0, geom, new Vec3(boil[0], boil[1], boil[2]));
			boil0.cordFamily(0);
			event.hold(cord);
			if (i == 0) {
				event.sense = boil0.getBoundingBox().getCenter();
			}
			event.points.put("boil" + (i + 1), boil0.getBoundingBox().getCenter());
			event.steps.put("boil" + (i + 1), boilSteps.get(i));
		}
		event.path = path;
		event.senseStep = event.answerStep = path.size() - 1;
		// Answered just off the heart's front face.
		event.answer = Ways.off(front, 0.1);
		event.where = cords.size() + " tentacles on the heart at " + text(heart)
				+ " from boils within its way's last " + WITHIN + " steps";
		// The same span that was checked free at the start.
		ways.take(w, Math.max(0, path.size() - WITHIN), path.size() - 1);
		return event;
	}

	/** Whether two faces lie within two blocks of each other. */
	private static boolean near(long a, long b) {
		return Math.abs(SurfacePath.x(a) - SurfacePath.x(b))
				+ Math.abs(SurfacePath.y(a) - SurfacePath.y(b))
				+ Math.abs(SurfacePath.z(a) - SurfacePath.z(b)) <= 2;
	}

	@Override
	boolean holdsHeart(BlockPos heart) {
		return heart.equals(this.heart) && !hold.gone();
	}

	@Override
	String describe() {
		return super.describe() + String.format(" (%d of %d let go%s)",
				hold.hits(), hold.geom().getInt("holds"), hold.gone() ? ", the heart free" : "");
	}
}
