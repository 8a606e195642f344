package tremor.hollow.events;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.block.HeartNodeBlock;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;
import tremor.hollow.parts.SurfacePath;

/**
 * The twins event: the way's heart and a twin heart in a round dug off
 * the way near its end, joined by a cord.  Once one is broken the other
 * must fall within the given seconds, or the first grows back as soon as
 * the player stands clear of it.
 */
final class Twins extends Placed {
	/** The farthest back from the way's end a mouth is tried. */
	static final int MOUTH_BACK = 16;

	/** The cord between the twins. */
	private HollowPart cord;

	private BlockPos one;
	private BlockPos two;
	private int seconds;
	/** The twin broken and not yet answered, and when. */
	private BlockPos first;
	private long since;
	/** Times a twin grew back, for the telling. */
	private int grown;

	private Twins() {
		super(EventKind.TWINS);
	}

	static Twins lay(Ways w, int way, Consumer<BlockPos> addHeart) {
		List<BlockPos> path = w.path(way);
		BlockPos heart = w.hearts.get(way);
		BlockPos end = path.get(path.size() - 1);
		// The way's last steps must still be free.
		if (!w.free(way, Math.max(0, path.size() - 4), path.size() - 1, true)) {
			w.miss("its way's end taken");
			return null;
		}
		// Long.MIN_VALUE marks that no face has been found yet. The downward face is never chosen.
		long front = Long.MIN_VALUE; // the heart's open face nearest the way's end
		for (Direction d : Direction.values()) {
			long f = Ways.face(heart, d);
			if (d != Direction.DOWN && SurfacePath.open(w.rock, f) && (front == Long.MIN_VALUE
					|| heart.relative(d).distSqr(end) < heart.relative(
							Direction.from3DDataValue(SurfacePath.side(front))).distSqr(end))) {
				front = f;
			}
		}
		// The seed mixes the world seed with the heart's position (the product is taken before the
		// xor), so a world lays the same round each time.
		Twins twins = front == Long.MIN_VALUE ? null
				: round(w, way, heart, front,
						new Random(w.seed ^ heart.asLong() * 0x29L), addHeart);
		if (twins == null) {
			w.miss("no rock for the twins round an obstacle");
		}
		return twins;
	}

	/** Solid rock that is no heart, holds no block entity and isn't dug open. */
	private static boolean rock(Ways w, BlockPos p) {
		return HollowParts.solid(w.level, p) && !w.level.getBlockState(p).hasBlockEntity()
				&& !w.hearts.contains(p) && !w.open.contains(p.asLong());
	}

	private static Twins round(Ways w, int way, BlockPos heart, long front,
			Random rng, Consumer<BlockPos> addHeart) {
		List<BlockPos> path = w.path(way);
		TwinWays.Plan plan = TwinWays.plan();
		boolean left = rng.nextBoolean();
		int taken = 0;
		int cordless = 0;
		// Indexed by whole()'s result, 1 to box[0]. It is kept for the log only.
		int[] ends = new int[plan.box()[0] + 1];
		// Keeping back below path.size() - 2 leaves at no lower than 2, so at - 1 is still on the
		// path.
		for (int back = 2; back <= MOUTH_BACK && back < path.size() - 2; back++) {
			int at = path.size() - 1 - back;
			BlockPos mouth = path.get(at);
			if (!w.free(way, at - 1, path.size() - 1, true)
					|| !HollowParts.standable(w.level, mouth)) {
				taken++;
				continue;
			}
			for (Direction forward : Direction.Plane.HORIZONTAL) {
				for (int s = 0; s < 2; s++) {
					Direction side = (s == 0) == left
							? forward.getClockWise() : forward.getCounterClockWise();
					int end = whole(w, mouth, forward, side, plan);
					if (end > 0) {
						ends[end]++;
						continue;
					}
					// Counts orientations whose box was all rock but got no cord. A success
					// returns before the log.
					cordless++;
					Map<BlockPos, BlockState> set = new LinkedHashMap<>();
					plan.dug().forEach(c -> set.put(cell(mouth, forward, side, c),
							Blocks.AIR.defaultBlockState()));
					BlockPos twin = cell(mouth, forward, side, plan.twin());
					Twins t = twin(w, way, heart, twin, front,
							Ways.face(twin, forward.getOpposite()), back,
							back + plan.steps(), set,
							"round an obstacle, " + plan.steps()
									+ " steps off the way " + back + " steps from", addHeart);
					if (t != null) {
						t.points.put("mouth", Vec3.atBottomCenterOf(mouth).add(0, 1.4, 0));
						// The walker's own line through the round.
						t.walk = plan.walk().stream()
								.map(c -> Vec3.atBottomCenterOf(cell(mouth, forward, side, c)))
								.toList();
						t.points.put("face", Ways.off(Ways.face(twin, forward.getOpposite()), 0.05));
						return t;
					}
				}
			}
		}
		Tremor.LOGGER.info("Hollow events: no rock for the twins round an obstacle:"
				+ " {} mouths not free, the rock ended so many cells in {},"
				+ " {} with no cord", taken, Arrays.toString(ends), cordless);
		return null;
	}

	private static BlockPos cell(BlockPos mouth, Direction forward, Direction side, int[] box) {
		return mouth.relative(forward, box[0]).relative(side, box[1]).above(box[2]);
	}

	/** The first forward step at which the round's box stops being rock,
	 * or 0 when all of it is rock. */
	private static int whole(Ways w, BlockPos mouth, Direction forward, Direction side,
			TwinWays.Plan plan) {
		int[] box = plan.box();
		for (int f = 1; f <= box[0]; f++) {
			for (int s = box[1]; s <= box[2]; s++) {
				// Checks one cell beyond the dug cells on every side (forward 1..9, aside -1..3,
				// up -1..2), so the round is closed in rock.
				for (int up = -1; up <= 2; up++) {
					if (!rock(w, cell(mouth, forward, side, new int[]{f, s, up}))) {
						return f;
					}
				}
			}
		}
		return 0;
	}

	private static Twins twin(Ways w, int way, BlockPos heart, BlockPos at, long cordFrom,
			long cordTo, int backSteps, int walkerSteps, Map<BlockPos, BlockState> set,
			String how, Consumer<BlockPos> addHeart) {
		ServerLevel level = w.level;
		List<BlockPos> path = w.path(way);
		// Dig the round and set the twin, remembering what was there so
		// it can be restored when no cord fits.
		Map<BlockPos, BlockState> was = new LinkedHashMap<>();
		// The twin's cell is recorded first, then every dug cell, so the restore puts back
		// everything this method changed.
		was.put(at, level.getBlockState(at));
		set.keySet().forEach(p -> was.put(p, level.getBlockState(p)));
		set.forEach((p, s) -> level.setBlock(p, s, 3));
		level.setBlock(at, TremorBlocks.HEART_NODE.get().defaultBlockState(), 3);
		long[] faces = SurfacePath.open(w.rock, cordFrom) && SurfacePath.open(w.rock, cordTo)
				? wandering(w, cordFrom, cordTo, walkerSteps + 8,
						4 * walkerSteps + 12, w.seed ^ at.asLong() * 3L) : null;
		// The bound given to wandering is checked again here. With 13 walker steps, at most 64
		// faces are allowed.
		if (faces == null || faces.length > 4 * walkerSteps + 12) {
			was.forEach((p, s) -> level.setBlock(p, s, 3));
			return null;
		}
		Twins t = new Twins();
		// The twin is registered and the dug air marked open only once a cord fits, so a failed
		// try leaves w unchanged.
		addHeart.accept(at);
		set.forEach((p, s) -> {
			if (s.isAir()) {
				w.open.add(p.asLong());
			}
		});
		t.one = heart;
		t.two = at;
		// For a mouth 2 steps back: 13 steps, ceil(13 / 4.3 + 6.25) = 10, plus 6 gives 16 s.
		t.seconds = TwinWays.seconds(walkerSteps) + 6;
		long cordSeed = w.seed ^ at.asLong() * 5L;
		CompoundTag geom = cord(faces, 8, 6, SurfacePath.point(cordTo, 8, 6), cordSeed, null);
		geom.putLong("a", heart.asLong());
		geom.putLong("b", at.asLong());
		geom.putDouble("seconds", t.seconds);
		t.cord = t.add(level, 5, 0, geom, Vec3.atCenterOf(heart));
		t.cord.cordFamily(0);
		t.hold(faces);
		t.path = path;
		t.senseStep = path.size() - 1;
		t.answerStep = path.size() - 1 - backSteps;
		t.sense = Vec3.atCenterOf(heart);
		t.answer = Vec3.atCenterOf(at);
		t.points.put("middle", t.sense.add(t.answer).scale(0.5));
		t.where = "a twin heart at " + text(at) + " " + how + " the heart at " + text(heart)
				+ ", " + t.seconds + " s for the other, a cord over " + faces.length + " faces";
		// Keep the way's end for this event.
		w.take(way, Math.max(0, path.size() - 1 - Math.max(4, backSteps + 1)), path.size() - 1);
		return t;
	}

	@Override
	boolean heartBroken(ServerLevel level, BlockPos at, long tick) {
		// Breaks of any other block, and any break after both twins fell, are ignored.
		if ((!at.equals(one) && !at.equals(two)) || cord.gone()) {
			return false;
		}
		if (first == null) {
			first = at;
			since = tick;
			// 1 when the way's heart fell, 2 when the twin fell. 0 is passed after a regrowth.
			cord.countdown(at.equals(one) ? 1 : 2);
			Tremor.LOGGER.info("Hollow events: one of the twins at {} broken, the other within {} s",
					text(at), seconds);
			// Only the break that starts the count returns true.
			return true;
		}
		// Breaking the same twin again changes nothing. The other twin ends the cord and the
		// count.
		if (!at.equals(first)) {
			cord.end();
			first = null;
			Tremor.LOGGER.info("Hollow events: both twins broken in time");
		}
		return false;
	}

	/** Counts down, and grows the first twin back once the time is up. */
	@Override
	void tick(ServerLevel level, ServerPlayer player, long tick) {
		countBeat(level, tick);
		if (first != null && tick - since >= (long) seconds * 20) {
			// Only once the player stands clear of the twin's cell.
			if (!player.getBoundingBox().intersects(new AABB(first))) {
				level.setBlock(first, TremorBlocks.HEART_NODE.get().defaultBlockState(), 3);
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
						TremorBlocks.LAIR_VEIN.get().defaultBlockState()),
						first.getX() + 0.5, first.getY() + 0.5, first.getZ() + 0.5,
						30, 0.35, 0.35, 0.35, 0.05);
				level.playSound(null, first, SoundEvents.SCULK_BLOCK_SPREAD,
						SoundSource.HOSTILE, 1.2f, 0.5f);
				revive.accept(first);
				Tremor.LOGGER.info("Hollow events: the twin at {} grew back", text(first));
				first = null;
				grown++;
				cord.countdown(0);
			}
			return;
		}
	}

	/** While counting, the standing twin beats, faster late in the count. */
	private void countBeat(ServerLevel level, long tick) {
		if (first == null || cord.gone()) {
			return;
		}
		// Late means past two thirds of the time. With 16 s, after about 10.7 s the beat goes from
		// every 18 ticks to every 9. The beat follows the world tick, so the first beat can come
		// sooner than a full interval.
		boolean late = (tick - since) / 20.0 / (double) seconds > 0.66;
		if (tick % (late ? 9 : 18) == 0) {
			BlockPos survivor = first.equals(one) ? two : one;
			level.playSound(null, survivor, SoundEvents.SCULK_CATALYST_STEP,
					SoundSource.HOSTILE, 1.0f, late ? 1.0f : 0.8f);
		}
	}

	/** Called with the twin's position when it grows back. */
	private Consumer<BlockPos> revive = pos -> {};

	void revive(Consumer<BlockPos> revive) {
		this.revive = revive;
	}

	@Override
	String describe() {
		return super.describe() + (cord.gone() ? " (both broken)"
				: first != null ? " (one broken, counting)"
				: " (both standing" + (grown > 0 ? ", grown back " + grown + " times)" : ")"));
	}

}
