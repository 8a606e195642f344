package tremor.hollow.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import tremor.Tremor;
import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.HollowParts;

/**
 * The walkthrough: moves a player along one way from its start to its
 * heart, doing what each event on the way asks for, and logs what it
 * found on the way.
 */
final class Walkthrough {
	/** Blocks per tick. */
	private static final double PACE = 0.21;
	/** Ticks between two queued actions. */
	private static final int STROKE_TICKS = 8;
	/** Ticks a shut way is waited on before the walk is given up. */
	private static final int WAIT_MOST = 100;

	private static final Map<UUID, Walkthrough> WALKING = new HashMap<>();

	private final List<BlockPos> path;
	private final List<Placed> events;
	private final BlockPos heart;
	private final int way;

	/** The walker eases down its path instead of snapping to the next
	 * cell. */
	private int step;
	private double along;
	private final List<Runnable> doing = new ArrayList<>();
	private int waited;
	private boolean done;
	/** A holding part: waited on until it lets go. */
	private HollowPart holding;
	private final StringBuilder found = new StringBuilder();

	private Walkthrough(int way, List<BlockPos> path, List<Placed> events, BlockPos heart) {
		this.way = way;
		this.path = path;
		this.events = events;
		this.heart = heart;
	}

	static String start(ServerPlayer player, HollowEvents grid, int way,
			List<BlockPos> path, BlockPos heart) {
		List<Placed> events = new ArrayList<>();
		for (Placed e : grid.placed()) {
			// Compared by identity: only events holding this very path list are walked.
			if (e.path == path) {
				events.add(e);
			}
		}
		Walkthrough run = new Walkthrough(way, path, events, heart);
		BlockPos at = path.get(0);
		// The last argument is the pitch, 10 degrees downward.
		player.teleportTo(player.serverLevel(), at.getX() + 0.5, at.getY(),
				at.getZ() + 0.5, player.getYRot(), 10);
		WALKING.put(player.getUUID(), run);
		Tremor.LOGGER.info("Hollow walkthrough: way {} of {} steps, {} events on it, its heart at {}",
				way, path.size(), events.size(), Placed.text(heart));
		return "Walking way " + way + " (" + path.size() + " steps, "
				+ events.size() + " events)";
	}

	/** Called each tick for the player; drops the walk once it is over. */
	static void tick(ServerLevel level, ServerPlayer player) {
		Walkthrough run = WALKING.get(player.getUUID());
		if (run != null && run.tick1(level, player)) {
			WALKING.remove(player.getUUID());
		}
	}

	/** One tick; true when the walk is over. */
	private boolean tick1(ServerLevel level, ServerPlayer player) {
		if (done) {
			return true;
		}
		if (!doing.isEmpty()) { // one queued action every STROKE_TICKS ticks
			// waited is 0 when a queue starts, so the first action runs at once and each next one
			// follows STROKE_TICKS later.
			if ((waited++ % STROKE_TICKS) == 0) {
				doing.remove(0).run();
			}
			return false;
		}
		if (holding != null) { // wait for the hold to let go
			// A hold is waited on for up to 400 ticks. After that the walk goes on and notes it
			// was still held.
			if (!holding.gone() && ++waited < 400) {
				return false;
			}
			note(holding.gone() ? "the heart let go"
					: "the heart still held after " + waited + " ticks");
			holding = null;
			waited = 0;
		}
		for (Placed e : events) {
			if (stepOf(e) == step && !e.walked) {
				// Marked before planning so each event is met once. Other events at this step are
				// taken on later ticks, once the queue empties.
				e.walked = true;
				plan(level, player, e);
				if (!doing.isEmpty() || holding != null) {
					waited = 0;
					return false;
				}
			}
		}
		if (step + 1 >= path.size()) {
			finish(level, player);
			return true;
		}
		BlockPos to = path.get(step + 1);
		String shut = shut(level, to);
		if (shut != null) {
			// After WAIT_MOST ticks, about 5 seconds, the walk is dropped without finish().
			if (++waited > WAIT_MOST) {
				note("way " + way + " shut at step " + (step + 1) + " ("
						+ Placed.text(to) + "): " + shut);
				Tremor.LOGGER.info("Hollow walkthrough: {}", found);
				return true;
			}
			return false;
		}
		waited = 0;
		along += PACE;
		Vec3 a = Vec3.atBottomCenterOf(path.get(step));
		Vec3 b = Vec3.atBottomCenterOf(to);
		// The floor avoids division by zero when two path cells coincide.
		double len = Math.max(1e-6, a.distanceTo(b));
		// Leftover distance carries into the next segment, keeping the pace at 0.21 blocks a tick,
		// about 4.2 a second.
		if (along >= len) {
			along -= len;
			step++;
			a = b;
		}
		Vec3 at = a.add(b.subtract(a).scale(Math.min(1, along / len)));
		BlockPos lookTo = path.get(Math.min(path.size() - 1, step + 2));
		double ldx = lookTo.getX() + 0.5 - at.x, ldz = lookTo.getZ() + 0.5 - at.z;
		// Yaw 0 faces +Z and 90 faces -X, hence atan2(-dx, dz). The current yaw is kept when the
		// look cell lies straight above or below.
		float yaw = ldx * ldx + ldz * ldz < 1e-6
				? player.getYRot() : (float) Math.toDegrees(Math.atan2(-ldx, ldz));
		// Turn at most 10 degrees a tick.
		float turn = Mth.wrapDegrees(yaw - player.getYRot());
		player.teleportTo(level, at.x, at.y, at.z,
				player.getYRot() + Math.max(-10, Math.min(10, turn)), 10);
		return false;
	}

	/** The step an event is met at: the last one for events at the heart,
	 * else its sense step. */
	private int stepOf(Placed e) {
		return e.kind.atHeart ? path.size() - 1 : e.senseStep;
	}

	private void plan(ServerLevel level, ServerPlayer player, Placed e) {
		for (HollowPart p : e.parts) {
			if (p.kind() == 0 && p.isPickable()) {
				for (int i = 0; i < 3; i++) {
					doing.add(() -> {
						face(player, p.getBoundingBox().getCenter());
						p.skipAttackInteraction(player);
					});
				}
			} else if (p.kind() == 3) {
				doing.add(() -> {
					ItemStack one = take(player);
					if (!one.isEmpty()) {
						Vec3 at = p.position();
						level.addFreshEntity(new ItemEntity(
								level, at.x, at.y + 0.4, at.z, one));
					}
				});
			} else if (p.kind() == 4) {
				holding = p;
			}
		}
		if (!doing.isEmpty()) {
			// The empty action keeps the walker still for STROKE_TICKS more after the last real
			// one.
			doing.add(() -> {}); // a pause after the last action
		}
		note(e.kind.id() + " met at step " + stepOf(e)
				+ (doing.isEmpty() ? " (nothing to do)" : ""));
	}

	private void finish(ServerLevel level, ServerPlayer player) {
		face(player, Vec3.atCenterOf(heart));
		boolean held = HeartGrip.held(level, heart);
		// A held heart is not struck at all.
		boolean broke = !held && player.gameMode.destroyBlock(heart);
		note("way " + way + " walked; its heart "
				+ (held ? "still held" : broke ? "broken" : "not broken"));
		for (Placed e : events) {
			if (e instanceof Twins && e.answer != null) {
				BlockPos twin = BlockPos.containing(e.answer);
				// The twin is broken right after the heart, well within its count.
				note("its twin " + (player.gameMode.destroyBlock(twin)
						? "broken at once" : "not broken"));
			}
		}
		Tremor.LOGGER.info("Hollow walkthrough: {}", found);
		done = true;
	}

	/** Why the walker can't step into the cell, or null when it can: a
	 * block too high or no headroom, or a solid part in the way. */
	private static String shut(ServerLevel level, BlockPos to) {
		VoxelShape shape = level.getBlockState(to).getCollisionShape(level, to);
		// The top of the collision shape. Above 0.6 the walker can't step up onto it.
		double edge = shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y);
		BlockPos body = edge > 0.6 ? to
				: HollowParts.passable(level, to.above()) ? to.above(2) : to.above();
		// A floor raised past 0.2 lifts the body into the second cell above, so that cell must be
		// passable too.
		if (edge > 0.6 || !HollowParts.passable(level, to.above())
				|| (edge > 0.2 && !HollowParts.passable(level, to.above(2)))) {
			return "a block, " + String.valueOf(level.getBlockState(body).getBlock());
		}
		// The box is two cells tall and narrowed by 0.2 on each side to 0.6 wide.
		AABB chest = new AABB(to).expandTowards(0, 1, 0).deflate(0.2, 0, 0.2);
		for (HollowPart p : level.getEntitiesOfClass(HollowPart.class, chest.inflate(0.5))) {
			if (p.canBeCollidedWith() && p.getBoundingBox().intersects(chest)) {
				return "a part of kind " + p.kind();
			}
		}
		return null;
	}

	private static void face(ServerPlayer player, Vec3 at) {
		Vec3 eye = player.getEyePosition();
		double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
		player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(),
				(float) Math.toDegrees(Math.atan2(-dx, dz)),
				(float) Math.toDegrees(-Math.atan2(dy, Math.hypot(dx, dz))));
	}

	/** Takes one item from the last filled slot of the inventory. */
	private static ItemStack take(ServerPlayer player) {
		for (int i = player.getInventory().items.size() - 1; i >= 0; i--) {
			ItemStack s = player.getInventory().getItem(i);
			if (!s.isEmpty()) {
				// split(1) takes one item off the stack in the slot, shrinking it there.
				return s.split(1);
			}
		}
		return ItemStack.EMPTY;
	}

	private void note(String what) {
		found.append(found.isEmpty() ? "" : "; ").append(what);
	}
}
