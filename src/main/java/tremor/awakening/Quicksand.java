package tremor.awakening;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import tremor.Tremor;
import tremor.block.QuicksandBlockEntity;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.math.Vec3;
import tremor.entity.Devour;
import tremor.entity.TremorSavedData;
import tremor.hollow.level.SinkTracker;

// Turns the ground around an ambush into quicksand that pulls its victims down, and puts the ground back afterwards.
// Every softened block is also written to the save, so mud left behind by a stopped server is restored on the next tick of its dimension.
public final class Quicksand {
	// Mud layers under the surface, and how deep the sand gets: at the start, at the end, at the edge, and at most.
	static final int LAYERS = 3;
	static final double FIRST_DEPTH = 0.2;
	static final double LAST_DEPTH = 2.4;
	static final double EDGE_DEPTH = 0.15;
	static final double MAX_DEPTH = 2.96875;

	// The hole starts this far past the given radius, and widens by this much once the escape point is passed.
	static final double MARGIN = 0.5;
	static final double SPREAD = 1.5;

	// How far from the focus a player on solid ground must be to count as out.
	static final double MOVED = 0.4;

	// Share of the circle's columns that must take mud for the hole to fit, and the least collision height of a column's top block.
	static final double MIN_FIT = 0.6;
	static final double MIN_TOP = 0.9;

	// Ticks after the release before settling moves anyone still standing in the mud out of the way.
	static final int SETTLE_LIMIT_TICKS = 600;

	/**
	 * Integer.MIN_VALUE cannot be a real block Y, so it marks a column that can't take mud.
	 */
	static final int NONE = Integer.MIN_VALUE;

	/**
	 * 2 sends the change to clients and 16 skips shape updates of the neighbours. Bit 1 is not
	 * set, so no neighbour updates are made.
	 */
	private static final int FLAGS = 18;

	private static final double EPSILON = 0.001;

	// Dimensions whose saved leftovers were already put back since the last stop.
	private static final Set<ResourceKey<Level>> CHECKED = new HashSet<>();

	// Every hold that still has mud.
	private static final List<Quicksand> ALL = new ArrayList<>();

	private final ServerLevel level;
	private final Vec3 center;
	private final double startRadius;

	private enum Hold {
		// Still being pulled down: nothing settles while anyone is.
		PULLING,

		// Taken: the mud may settle, except where they are.
		SWALLOWED
	}

	// A softened block: what it was, and the Y of the surface above its column.
	private static final class Cell {
		final BlockState original;
		final int surface;

		// The highest softness given to it so far; it only ever rises.
		int softness;

		Cell(BlockState original, int surface) {
			this.original = original;
			this.surface = surface;
		}
	}

	// The softened blocks, by position.
	private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

	// When set, settling shows no particles.
	boolean quiet;

	boolean owns(BlockPos pos) {
		return cells.containsKey(pos.asLong());
	}

	// Column -> its top block's Y from top(), or NONE where nothing can be softened. Each column is read once.
	private final Long2IntOpenHashMap tops = new Long2IntOpenHashMap();

	// The victims in this hold, and whether they are still being pulled.
	private final Map<Awakening, Hold> victims = new IdentityHashMap<>();

	// Game time when the last victim left, or -1 while anyone is held.
	private long releasedAt = -1L;

	Quicksand(ServerLevel level, Vec3 center, double radius) {
		this.level = level;
		this.center = center;
		this.startRadius = radius + MARGIN;
	}

	// Whether the center column and at least MIN_FIT of the columns in the circle can take mud.
	public static boolean fits(ServerLevel level, Vec3 center, double radius) {
		// EPSILON makes a focus exactly on a block's top face floor to that block: y 64.0 gives
		// 63.
		int nearY = Mth.floor(center.y() - EPSILON);
		int cx = Mth.floor(center.x());
		int cz = Mth.floor(center.z());

		if (top(level, cx, cz, nearY) == NONE) {
			return false;
		}

		int r = (int) Math.ceil(radius);
		int all = 0;
		int fit = 0;

		for (int z = cz - r; z <= cz + r; z++) {
			for (int x = cx - r; x <= cx + r; x++) {
				if (Math.hypot(x + 0.5 - center.x(), z + 0.5 - center.z()) <= radius) {
					all++;

					if (top(level, x, z, nearY) != NONE) {
						fit++;
					}
				}
			}
		}

		// Example: 20 columns in the circle need at least 12 that can take mud.
		return fit >= MIN_FIT * all;
	}

	// The Y of the top solid block near nearY, if it has two free blocks above it, LAYERS softenable full blocks from it down and solid ground under those; otherwise NONE.
	static int top(ServerLevel level, int x, int z, int nearY) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		// Four candidate tops are checked, from one above nearY down to two below it.
		for (int y = nearY + 1; y >= nearY - 2; y--) {
			if (height(level, pos.set(x, y, z)) <= 0.0) {
				continue;
			}

			if (height(level, pos.set(x, y + 1, z)) > 0.0 || height(level, pos.set(x, y + 2, z)) > 0.0) {
				return NONE;
			}

			for (int layer = 0; layer < LAYERS; layer++) {
				pos.set(x, y - layer, z);
				double height = height(level, pos);

				// A collision shape taller than one block, or a top block lower than MIN_TOP,
				// rules out the column.
				if (!softenable(level, pos, level.getBlockState(pos)) || height > 1.0 || (layer == 0 && height < MIN_TOP)) {
					return NONE;
				}
			}

			// The layers must rest on solid ground.
			return height(level, pos.set(x, y - LAYERS, z)) > 0.0 ? y : NONE;
		}

		return NONE;
	}

	// Only plain breakable blocks with a collision shape: no block entities, no fluids, and not the mod's own quicksand, mire or Heart Node.
	static boolean softenable(ServerLevel level, BlockPos pos, BlockState state) {
		return !state.hasBlockEntity()
				&& state.getFluidState().isEmpty()
				&& state.getDestroySpeed(level, pos) >= 0.0f
				&& !state.getCollisionShape(level, pos).isEmpty()
				&& !state.is(TremorBlocks.QUICKSAND.get())
				&& !state.is(TremorBlocks.MIRE.get())
				&& !state.is(TremorBlocks.HEART_NODE.get());
	}

	private static double height(ServerLevel level, BlockPos pos) {
		VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);

		return shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
	}

	// The radius at this progress: the start radius up to the escape point, then widening by up to SPREAD as the progress reaches 1.
	static double radius(double startRadius, double progress, double escape) {
		// The escape >= 1 check avoids dividing by zero. For example, start 3.5, escape 0.5 and
		// progress 0.75 give after 0.5, so the radius is 4.25.
		double after = progress <= escape || escape >= 1.0 ? 0.0 : (progress - escape) / (1.0 - escape);

		return startRadius + SPREAD * Math.min(1.0, after);
	}

	// The deepest the sand gets at this progress, from FIRST_DEPTH to LAST_DEPTH along a curve.
	static double deepest(double progress) {
		double p = Math.max(0.0, Math.min(1.0, progress));

		// Example: progress 0.5 gives 0.5^1.6 ≈ 0.33, so the depth is 0.2 + 2.2 × 0.33 ≈ 0.93.
		return FIRST_DEPTH + (LAST_DEPTH - FIRST_DEPTH) * Math.pow(p, 1.6);
	}

	// The depth at this distance from the center: EDGE_DEPTH plus a parabola that falls to nothing at the radius, capped at MAX_DEPTH, and nothing outside.
	static double depth(double distance, double radius, double deepest) {
		double s = distance / radius;

		// Example: radius 4 and deepest 2.4 give 2.55 at the center and 0.15 + 2.4 × 0.75 = 1.95
		// at distance 2. At the radius the depth drops from 0.15 straight to 0.
		return s >= 1.0 ? 0.0 : Math.min(MAX_DEPTH, EDGE_DEPTH + deepest * (1.0 - s * s));
	}

	// Pull one victim down: soften every column within the current radius, then take the mobs standing in the sand.
	void pull(Awakening victim, ServerPlayer player, double progress, double escape, boolean held) {
		// putIfAbsent keeps a SWALLOWED victim from going back to PULLING.
		victims.putIfAbsent(victim, Hold.PULLING);
		// Stops tick() from settling while a pull is going on.
		releasedAt = -1L;

		double radius = radius(startRadius, progress, escape);
		double deepest = deepest(progress);
		int nearY = Mth.floor(center.y() - EPSILON);
		AABB body = player.getBoundingBox();
		// One column past the radius, so columns under a held player just outside the circle are
		// still covered by the override below.
		int r = (int) Math.ceil(radius) + 1;
		int cx = Mth.floor(center.x());
		int cz = Mth.floor(center.z());

		for (int z = cz - r; z <= cz + r; z++) {
			for (int x = cx - r; x <= cx + r; x++) {
				double depth = depth(Math.hypot(x + 0.5 - center.x(), z + 0.5 - center.z()), radius, deepest);

				// Under a held player the sand is as deep as at the center, whatever the distance.
				if (held && body.minX < x + 1.0 && body.maxX > x && body.minZ < z + 1.0 && body.maxZ > z) {
					depth = Math.min(MAX_DEPTH, EDGE_DEPTH + deepest);
				}

				if (depth > 0.0) {
					soften(x, z, nearY, depth);
				}
			}
		}

		devour(radius);
	}

	// Keep the columns under the player soft to the given depth.
	void hold(ServerPlayer player, double depth) {
		releasedAt = -1L;
		int nearY = Mth.floor(center.y() - EPSILON);
		AABB body = player.getBoundingBox();

		// The box is shrunk by EPSILON so an edge lying exactly on a block boundary does not take
		// in the next column: maxX 5.0 gives column 4.
		for (int z = Mth.floor(body.minZ + EPSILON); z <= Mth.floor(body.maxZ - EPSILON); z++) {
			for (int x = Mth.floor(body.minX + EPSILON); x <= Mth.floor(body.maxX - EPSILON); x++) {
				soften(x, z, nearY, Math.min(MAX_DEPTH, depth));
			}
		}
	}

	// Start settling the mud.
	void close() {
		// This sets the release time even if victims are still listed.
		releasedAt = level.getGameTime();
		settle(false);
	}

	// Whether the top of the player's head is below the focus.
	static boolean headUnder(ServerPlayer player, Vec3 focus) {
		return player.getY() + player.getBbHeight() <= focus.y() - 0.05;
	}

	// How far the player has sunk below the focus.
	static double sink(ServerPlayer player, Vec3 focus) {
		return SinkTracker.sink(focus.y(), player.getY(), player.getEyeHeight(Pose.STANDING));
	}

	// Whether the player stands on ground other than quicksand, far enough from the focus.
	boolean out(ServerPlayer player, Vec3 focus) {
		if (!player.onGround()) {
			return false;
		}

		// Looks 0.2 below the feet for the block stood on.
		BlockPos under = BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ());

		return !level.getBlockState(under).is(TremorBlocks.QUICKSAND.get())
				&& Math.hypot(player.getX() - focus.x(), player.getZ() - focus.z()) >= MOVED;
	}

	void swallowed(Awakening victim) {
		victims.put(victim, Hold.SWALLOWED);
		settle(false);
	}

	// Let a victim go, and settle what can be settled.
	void release(Awakening victim, ServerPlayer player, Vec3 focus) {
		// An unknown victim changes nothing: no lift and no settling.
		if (victims.remove(victim) == null) {
			return;
		}

		// A player still sunk in the hole is lifted back up to the focus.
		if (player != null && player.level() == level && player.getY() < focus.y() - 0.5 && player.getY() > focus.y() - LAYERS - 2.0 && Math.hypot(player.getX() - center.x(), player.getZ() - center.z()) < startRadius + SPREAD + 1.0) {
			player.teleportTo(player.getX(), focus.y(), player.getZ());
		}

		if (victims.isEmpty()) {
			// The settle timer starts only when the last victim has gone.
			releasedAt = level.getGameTime();
		}

		settle(false);
	}

	// Put back every softened block whose column holds no victim and no living entity. With force, entities in the way are moved up to the surface first. Nothing settles while anyone is still being pulled.
	private void settle(boolean force) {
		// While anyone is PULLING, nothing is put back, not even with force.
		if (victims.containsValue(Hold.PULLING)) {
			return;
		}

		List<AABB> kept = new ArrayList<>();

		for (Awakening victim : victims.keySet()) {
			ServerPlayer player = victim.player();

			if (player != null && player.level() == level) {
				kept.add(player.getBoundingBox());
			}
		}

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int restored = 0;

		for (var iterator = cells.long2ObjectEntrySet().fastIterator(); iterator.hasNext(); ) {
			var entry = iterator.next();
			Cell cell = entry.getValue();

			pos.set(entry.getLongKey());

			// The box runs from the cell up to two blocks above the surface, which is the free
			// space top() asked for.
			AABB column = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, cell.surface + 2, pos.getZ() + 1);

			if (kept.stream().anyMatch(column::intersects)) {
				continue;
			}

			List<LivingEntity> in = level.getEntitiesOfClass(LivingEntity.class, column);

			if (!in.isEmpty()) {
				if (!force) {
					continue;
				}

				// Move whoever is in the column up onto the surface before the block comes back.
				for (LivingEntity entity : in) {
					entity.teleportTo(entity.getX(), cell.surface, entity.getZ());
				}
			}

			// Only blocks that are still quicksand are put back; anything else has replaced the mud since.
			if (level.getBlockState(pos).is(TremorBlocks.QUICKSAND.get())) {
				level.setBlock(pos, cell.original, FLAGS);

				// Only the top layer gives off particles.
				if (pos.getY() == cell.surface - 1 && !quiet) {
					level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cell.original), pos.getX() + 0.5, cell.surface + 0.1, pos.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0.0);
				}
			}

			TremorSavedData.get(level).quicksandRestored(entry.getLongKey());
			// The iterator's own remove() is needed here, because removing from cells directly
			// would break the loop.
			iterator.remove();
			restored++;
		}

		if (restored > 0) {
			Tremor.LOGGER.info("Quicksand in {}: {} blocks back as they were, {} still mud", level.dimension().location(), restored, cells.size());
		}

		if (cells.isEmpty()) {
			// A hold with no cells leaves ALL. soften() adds it again if it makes new mud.
			ALL.remove(this);
		}
	}

	// Turn the top layers of a column into quicksand as far down as the depth reaches, remembering and saving each block it replaces.
	private void soften(int x, int z, int nearY, double depth) {
		long column = BlockPos.asLong(x, 0, z);
		// A column is read by top() only once, and a NONE result is kept too, so a column that
		// failed is never tried again in this hold.
		int top = tops.containsKey(column) ? tops.get(column) : NONE;

		if (!tops.containsKey(column)) {
			top = top(level, x, z, nearY);
			tops.put(column, top);
		}

		if (top == NONE) {
			return;
		}

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int layer = 0; layer < LAYERS; layer++) {
			int softness = SinkTracker.softness(depth, layer);

			// Stops at the first layer that gets no softness, and the layers below it are left as
			// they are.
			if (softness <= 0) {
				break;
			}

			pos.set(x, top - layer, z);

			long key = pos.asLong();
			Cell cell = cells.get(key);
			BlockState now = level.getBlockState(pos);

			// A new cell keeps the block as it stands now, not as it was when the column was read.
			if (cell == null) {
				// The block changed since the column was read: leave it and what lies below it.
				if (!softenable(level, pos, now)) {
					// Returning here leaves every layer below this block untouched, so mud never
					// sits under a block that stayed solid.
					return;
				}

				// The surface is one above the column's top block, and every layer of the column
				// shares it.
				cell = new Cell(now, top + 1);
				cells.put(key, cell);
				// The save lists the block before the mud is placed, so every mud block this puts
				// down is listed.
				TremorSavedData.get(level).quicksandChanged(key, now);

				if (!ALL.contains(this)) {
					ALL.add(this);
				}

				level.setBlock(pos, TremorBlocks.QUICKSAND.get().defaultBlockState(), FLAGS);
			} else if (!now.is(TremorBlocks.QUICKSAND.get())) {
				// Something else replaced the mud: give up this block and the rest of the column.
				cells.remove(key);
				TremorSavedData.get(level).quicksandRestored(key);

				return;
			}

			// The block entity is only written when the softness rises, so a shallower pass never
			// softens a block less.
			if (softness > cell.softness && level.getBlockEntity(pos) instanceof QuicksandBlockEntity entity) {
				cell.softness = softness;
				entity.set(cell.original, softness);
			}
		}
	}

	// Take the mobs in the sand that Devour allows, if the config lets it.
	private void devour(double radius) {
		if (!TremorConfig.COMMON.devourMobs.get()) {
			return;
		}

		AABB box = new AABB(center.x() - radius, center.y() - LAYERS - 1.0, center.z() - radius, center.x() + radius, center.y() + 1.0, center.z() + radius);

		for (Mob mob : level.getEntitiesOfClass(Mob.class, box, m -> Devour.takeable(level, m))) {
			// Only mobs standing on or in quicksand.
			BlockPos under = BlockPos.containing(mob.getX(), mob.getY() - 0.2, mob.getZ());

			if (level.getBlockState(under).is(TremorBlocks.QUICKSAND.get()) || level.getBlockState(under.above()).is(TremorBlocks.QUICKSAND.get())) {
				Devour.take(level, mob);
			}
		}
	}

	// On the first tick of a dimension, put back the mud left in its save. Then settle the released holds, forcing it once SETTLE_LIMIT_TICKS have passed.
	static void tick(ServerLevel level) {
		// add() is true only once per dimension, until stopAll() clears the set.
		if (CHECKED.add(level.dimension())) {
			leftovers(level);
		}

		long now = level.getGameTime();

		// This iterates over a copy because settle() can remove holds from ALL during the loop.
		for (Quicksand quicksand : List.copyOf(ALL)) {
			if (quicksand.level == level && quicksand.releasedAt >= 0) {
				quicksand.settle(now - quicksand.releasedAt >= SETTLE_LIMIT_TICKS);
			}
		}
	}

	// Put all mud back and forget every hold.
	static void stopAll() {
		for (Quicksand quicksand : List.copyOf(ALL)) {
			// Clearing the victims first lets a forced settle go ahead, since no PULLING entry is
			// left and no player box is kept.
			quicksand.victims.clear();
			quicksand.settle(true);
		}

		ALL.clear();
		CHECKED.clear();
	}

	// Put back the mud the save still lists. A block that is no longer mud was replaced in the meantime and is left as it is.
	private static void leftovers(ServerLevel level) {
		TremorSavedData data = TremorSavedData.get(level);
		Map<Long, BlockState> left = data.quicksandLeft();

		if (left.isEmpty()) {
			return;
		}

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int restored = 0;

		for (var iterator = left.entrySet().iterator(); iterator.hasNext(); ) {
			var entry = iterator.next();

			pos.set(entry.getKey());

			BlockState now = level.getBlockState(pos);

			// Mire counts as mud too.
			if (now.is(TremorBlocks.QUICKSAND.get()) || now.is(TremorBlocks.MIRE.get())) {
				level.setBlock(pos, entry.getValue(), FLAGS);
				restored++;
			}

			// Every entry is taken out of the save, even one that was not put back.
			data.quicksandRestored(entry.getKey());
		}

		Tremor.LOGGER.info("Quicksand in {}: {} blocks left as mud (the server stopped during an ambush) put back", level.dimension().location(), restored);
	}
}
