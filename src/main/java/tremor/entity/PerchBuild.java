package tremor.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import tremor.config.TremorConfig;
import tremor.world.TremorTags;

public final class PerchBuild {
	// cadence
	static final int MIN_INTERVAL = 1;
	static final int MAX_INTERVAL = 3;
	static final int RAGGED = 2;
	static final double CORE_FIRST = 0.6;
	// the heap
	static final int HEAP_RING = 3;
	static final double SPIKE_CHANCE = 0.15;
	static final double LEAN_CHANCE = 0.45;
	static final int LEAN_MAX = 2;
	static final double HEAP_SHARE = 0.6;
	static final double HOLE_CHANCE = 0.12;
	static final double SHELL_CHANCE = 0.45;
	static final double CORE_SHELL_CHANCE = 0.35;
	static final double STICK_CHANCE = 0.55;
	static final double BRANCH_CHANCE = 0.35;
	static final int CELLS_PER_BLOCK = 80;
	// tempo
	static final int SPEED_UP_TICKS = 200;
	static final int MAX_AT_ONCE = 8;
	// hanging
	static final double HANG_CHANCE = 0.55;
	static final double OVER_CHANCE = 0.30;
	static final double SIDE_UNDER_CHANCE = 0.45;
	static final double SIDE_OVER_CHANCE = 0.30;
	static final double SIDE_FAR_CHANCE = 0.40;
	static final double DEEP_CHANCE = 0.40;
	// walking
	static final int DIP = 3;
	static final int LEG = 2;
	static final int MAX_STRIDE = 32;
	// sources
	static final double SOURCE_SKEW = 1.6;
	static final double DIG_DEEPER = 0.5;
	static final int DIG_SOON = 8;
	static final double SOURCE_WIDEN = 8.0;
	static final double SOURCE_FAR = 32.0;
	static final int SLIDE_TICKS = 6;
	static final int MIN_SLIDE_TICKS = 3;
	static final double SOURCE_MIN = 4.5;
	static final double SOURCE_MAX = 14.0;
	static final int SOURCE_HEIGHT = 3;
	static final int SOURCE_DEPTH = 48;
	private static final float DOWN = -0.98f;

	private final ServerLevel level;
	double fury = 1.0;
	boolean frenzy;
	// a frenzied perch builds this many layers above its lowest ready cell
	static final int FRENZY_RAGGED = 4;
	// extra supports a frenzied perch may hold on: diagonal neighbours below and beside
	private static final int[][] DIAGONAL = { { 1, -1, 0 }, { -1, -1, 0 }, { 0, -1, 1 }, { 0, -1, -1 },
			{ 1, -1, 1 }, { -1, -1, -1 }, { 1, -1, -1 }, { -1, -1, 1 }, { 1, 0, 1 }, { -1, 0, -1 },
			{ 1, 0, -1 }, { -1, 0, 1 } };
	private int x;
	private int z;
	private int footY;
	private int topY;
	private int heapHeight;
	private long seed;
	private final List<Move> moves = new ArrayList<>();
	private final Set<BlockPos> pending = new HashSet<>();
	private final Set<BlockPos> built;
	private List<BlockPos> plan;
	// the heap's core cells
	private final Set<BlockPos> core = new HashSet<>();
	private final Random random;
	private List<BlockPos> sources;
	private double reach = SOURCE_MAX;
	// the vessel's stride: where it means to stand, the laid course to get there
	private final List<BlockPos[]> legs = new ArrayList<>();
	private List<BlockPos> walk = List.of();
	private final Map<BlockPos, BlockPos> sides = new HashMap<>();
	private long nextAt;
	private long startedAt = Long.MIN_VALUE;
	private boolean done;
	private boolean stopped;
	private int placed;

	private static final class Move {
		final BlockState state;
		final BlockPos from;
		final BlockPos to;
		final BlockPos support;
		// ticks to slide here, fixed when the move starts
		final int slide;
		int ticks;
		boolean landed;
		Display.BlockDisplay shown;

		Move(BlockState state, BlockPos from, BlockPos to, BlockPos support, int slide) {
			this.state = state;
			this.from = from;
			this.to = to;
			this.support = support;
			this.slide = slide;
		}
	}

	// a perch, from the fall's settled height up to its top
	PerchBuild(ServerLevel level, int x, int z, int footY, int topY, Set<BlockPos> built) {
		this.level = level;
		this.built = built;
		this.x = x;
		this.z = z;
		this.footY = footY;
		this.topY = topY;
		// Foot 64, top 74 gives round(10 * 0.6) = 6. This is set once; raise and cut change topY
		// but not heapHeight.
		this.heapHeight = (int) Math.round((topY - footY) * HEAP_SHARE);
		// all of the perch's randomness comes off one seed
		this.seed = BlockPos.asLong(x, footY, z);
		this.random = new Random(seed);
	}

	int x() {
		return x;
	}

	int z() {
		return z;
	}

	int placed() {
		return placed;
	}

	boolean idle() {
		return done && moves.isEmpty();
	}

	/**
	 * False until the first plan and while the core is empty.
	 */
	boolean coreFilled() {
		return plan != null && !core.isEmpty()
				&& core.stream().noneMatch(p -> open(level.getBlockState(p)));
	}

	// the vessel means to stand here: lay its stride from where it stands, and name its standing place
	BlockPos walkTo(BlockPos target) {
		// Before the first leg the top is cut back to the filled layers, so the stride starts from
		// what stands.
		if (legs.isEmpty() && !coreFilled()) cut();
		BlockPos from = nearest(target);
		// no stride to a place already close enough
		if (Math.max(Math.abs(target.getX() - from.getX()), Math.abs(target.getZ() - from.getZ())) <= 2
				&& Math.abs(target.getY() - from.getY()) <= 2) return null;
		legs.add(new BlockPos[] { from, target });
		// lay the whole stride at once, every leg again
		Set<BlockPos> on = new HashSet<>();
		// The body's top counts as floor, so no neighbour or hanging is laid into it.
		on.add(new BlockPos(x, topY, z));
		List<List<BlockPos>> ways = new ArrayList<>();
		for (BlockPos[] l : legs) {
			List<BlockPos> cells = new ArrayList<>();
			leg(l[0], l[1], cells);
			on.addAll(cells);
			ways.add(cells);
		}
		List<BlockPos> order = new ArrayList<>();
		// laid skips a cell shared by legs, but before still moves on, so each cell's side is the
		// one laid just before it.
		Set<BlockPos> laid = new HashSet<>();
		for (int i = 0; i < legs.size(); i++) {
			BlockPos before = legs.get(i)[0];
			for (BlockPos w : ways.get(i)) {
				if (laid.add(w)) lay(w, before, on, order);
				before = w;
			}
		}
		walk = order;
		reopen();
		return from;
	}

	// lay one floor space and push its hangings; each cell belongs to the side it grew from
	private void lay(BlockPos w, BlockPos before, Set<BlockPos> on, List<BlockPos> order) {
		boolean pillar = w.getY() != before.getY();
		// The first cell to claim a place keeps it.
		sides.putIfAbsent(w, before);
		order.add(w);
		if (hang(w, w.below(), HANG_CHANCE, on, order))
			hang(w.below(), w.below(2), DEEP_CHANCE, on, order);
		hang(w, w.above(), OVER_CHANCE, on, order);
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos n = w.relative(d);
			if (!on.contains(n)) {
				sides.putIfAbsent(n, w);
				// Only the owner lays a neighbour, so two floor cells never both lay it.
				if (w.equals(sides.get(n))) {
					order.add(n);
					if (hang(n, n.below(), SIDE_UNDER_CHANCE, on, order))
						hang(n.below(), n.below(2), DEEP_CHANCE, on, order);
					hang(n, n.above(), SIDE_OVER_CHANCE, on, order);
					BlockPos far = n.relative(d);
					if (hang(n, far, SIDE_FAR_CHANCE, on, order))
						hang(far, far.below(), SIDE_UNDER_CHANCE, on, order);
				}
			}
			// a step that changes height also lays the diagonal corners around it
			BlockPos corner = n.relative(d.getClockWise());
			if (pillar && !on.contains(corner)) {
				sides.putIfAbsent(corner, w);
				if (w.equals(sides.get(corner))) order.add(corner);
			}
		}
	}

	// a cell hanging off another at the given chance; the draw is fixed by the seed
	private boolean hang(BlockPos from, BlockPos cell, double chance, Set<BlockPos> on, List<BlockPos> order) {
		// The draw comes from position and seed, so relaying every leg gives the same hangings.
		if (on.contains(cell) || draw(cell) >= chance) return false;
		sides.putIfAbsent(cell, from);
		if (!from.equals(sides.get(cell))) return false;
		order.add(cell);
		return true;
	}

	// a leg's cells from a to b, fixed by the seed
	private void leg(BlockPos a, BlockPos b, List<BlockPos> out) {
		List<Long> cells = new ArrayList<>();
		PerchRules.leg(a.asLong(), b.asLong(), seed, cells);
		for (long c : cells) out.add(BlockPos.of(c));
	}

	// a stepped line from a to b, one axis at a time, climbing in single blocks
	private static void line(BlockPos a, BlockPos b, List<BlockPos> out) {
		int dx = b.getX() - a.getX();
		int dz = b.getZ() - a.getZ();
		int steps = Math.abs(dx) + Math.abs(dz);
		int cx = a.getX();
		int cz = a.getZ();
		int cy = a.getY();
		if (steps == 0) {
			while (cy != b.getY()) {
				cy += Integer.signum(b.getY() - cy);
				add(new BlockPos(cx, cy, cz), out);
			}
			return;
		}
		for (int k = 1; k <= steps; k++) {
			int y = a.getY() + (int) Math.round((double) (b.getY() - a.getY()) * k / steps);
			// fill the column where the height jumps by more than one
			while (Math.abs(y - cy) > 1) {
				cy += Integer.signum(y - cy);
				add(new BlockPos(cx, cy, cz), out);
			}
			boolean xBehind = (long) Math.abs(cx - a.getX()) * Math.abs(dz)
					<= (long) Math.abs(cz - a.getZ()) * Math.abs(dx);
			if (cx == b.getX() || (!xBehind && cz != b.getZ())) cz += Integer.signum(dz);
			else cx += Integer.signum(dx);
			cy = y;
			add(new BlockPos(cx, y, cz), out);
		}
	}

	private static void add(BlockPos p, List<BlockPos> out) {
		if (!out.contains(p)) out.add(p);
	}

	// raise the top and plan the body again
	void raise(int top) {
		if (top <= topY) return;
		topY = top;
		plan = null;
		reopen();
	}

	// lower the top to what PerchRules allows from the filled layers, and plan again if it moved
	private void cut() {
		if (plan == null) plan();
		int top = PerchRules.cutTop(footY, topY, this::layerFilled);
		if (top < topY) {
			topY = top;
			plan = null;
		}
	}

	// whether every core cell on this layer is filled
	private boolean layerFilled(int y) {
		return core.stream().noneMatch(p -> p.getY() == y && open(level.getBlockState(p)));
	}

	// the standing place closest to a goal: the body's top, the walked floor or a built block still standing
	private BlockPos nearest(BlockPos p) {
		// Strict < keeps the body's top on ties; built blocks count only while standing.
		BlockPos best = new BlockPos(x, topY, z);
		for (BlockPos c : walk) if (c.distSqr(p) < best.distSqr(p)) best = c;
		for (BlockPos c : built)
			if (c.distSqr(p) < best.distSqr(p) && !open(level.getBlockState(c))) best = c;
		return best;
	}

	private void reopen() {
		// Does not undo finish; only resume does.
		if (!stopped) done = false;
	}

	// stop laying; moves in flight still finish
	void finish() {
		done = true;
		stopped = true;
	}

	// start laying again
	void resume() {
		done = false;
		stopped = false;
	}

	// whether the nearest standing place is within a stride of this spot
	boolean near(int x, int top, int z) {
		BlockPos n = nearest(new BlockPos(x, top, z));
		// Within 32 blocks both across (the larger of the x and z gaps) and in height.
		return Math.max(Math.abs(x - n.getX()), Math.abs(z - n.getZ())) <= MAX_STRIDE
				&& Math.abs(top - n.getY()) <= MAX_STRIDE;
	}

	boolean tick(long now) {
		Iterator<Move> it = moves.iterator();
		while (it.hasNext()) {
			if (step(it.next())) it.remove();
		}
		if (!done && now >= nextAt) {
			// fury brings more cells a moment and shorter quiets between
			nextAt = now + Math.max(MIN_INTERVAL, (int) Math.round((MIN_INTERVAL + random.nextInt(MAX_INTERVAL - MIN_INTERVAL + 1)) / fury));
			if (startedAt == Long.MIN_VALUE) startedAt = now;
			// Plan of 400 cells, 300 ticks in, fury 1: 1 + 5 + 1 = 7, under the cap of 8. At fury
			// 1.5: 10.5 against 12, so 10. Before the first plan the plan term is 0.
			int atOnce = (int) Math.min(MAX_AT_ONCE * fury,
							(1 + (plan == null ? 0 : plan.size() / CELLS_PER_BLOCK)
									+ (int) ((now - startedAt) / SPEED_UP_TICKS)) * fury);
			for (int k = atOnce; k > 0 && !done; k--) {
				BlockPos to = nextCell();
				if (to == null) {
					done = true;
					break;
				}
				if (to == WAIT) break;
				BlockPos from = nextSource();
				if (from == null) done = true;
				else start(from, to, now);
			}
		}
		// True only after finish or discard, once the last move is done.
		if (stopped && moves.isEmpty()) return true;
		return false;
	}

	// end now: set unlanded blocks at their target, else put them back at their source
	void discard() {
		for (Move m : moves) {
			if (m.shown != null) m.shown.discard();
			// Same rule as a landing: the target first, the source only if it is still air; packed
			// form in both.
			if (!m.landed) {
				if (fillable(m.to)) level.setBlock(m.to, m.state, Block.UPDATE_ALL);
				else if (level.getBlockState(m.from).isAir()) level.setBlock(m.from, m.state, Block.UPDATE_ALL);
			}
		}
		moves.clear();
		pending.clear();
		done = true;
		stopped = true;
	}

	/**
	 * nextCell hands back this one instance when no cell is ready but moves are still in flight,
	 * and tick tests it by identity and waits instead of finishing, since a block that lands can
	 * become the holder a cell needs.
	 */
	private static final BlockPos WAIT = new BlockPos(0, Integer.MIN_VALUE, 0);

	private BlockPos nextCell() {
		if (plan == null) plan();
		// once the core is filled, the walk is laid in its order
		if (!walk.isEmpty() && coreFilled()) {
			for (BlockPos p : walk) {
				// lay and hang record a side before adding a cell, so every walk cell has one; it
				// waits until that side stands and is not in flight.
				BlockPos from = sides.get(p);
				if (!pending.contains(p) && !pending.contains(from)
						&& !open(level.getBlockState(from)) && fillable(p)) return p;
			}
		}
		List<BlockPos> ready = new ArrayList<>();
		int lowest = Integer.MAX_VALUE;
		for (BlockPos p : plan) {
			if (pending.contains(p) || !fillable(p) || holder(p) == null) continue;
			ready.add(p);
			lowest = Math.min(lowest, p.getY());
		}
		// null only when nothing is ready and nothing is in flight.
		if (ready.isEmpty()) return pending.isEmpty() ? null : WAIT;
		// only cells within a few layers of the lowest ready one
		int reach = lowest + (frenzy ? FRENZY_RAGGED : RAGGED);
		ready.removeIf(p -> p.getY() > reach);
		if (random.nextDouble() < CORE_FIRST) {
			List<BlockPos> cores = ready.stream().filter(core::contains).toList();
			if (!cores.isEmpty()) return cores.get(random.nextInt(cores.size()));
		}
		return ready.get(random.nextInt(ready.size()));
	}

	// the perch's shape: a heap around the foot and a leaning body up to the top, all from the seed
	private void plan() {
		// A fresh Random from the seed, apart from the cadence random, so every replan draws the
		// same numbers in the same order; only fury's thresholds and blocks already in the level
		// change the shape.
		Random r = new Random(seed);
		// fury raises the chances, up to a limit
		double wild = Math.min(1.0, (fury - 1.0) / 2.0);
		double leanChance = LEAN_CHANCE + 0.275 * wild;
		double spikeChance = SPIKE_CHANCE * (1.0 + 2.0 * wild);
		double stickChance = STICK_CHANCE + 0.26999999999999996 * wild;
		double branchChance = BRANCH_CHANCE * (1.0 + wild);
		int leanMax = LEAN_MAX + (int) Math.round(wild);
		int height = topY - footY;
		Set<BlockPos> cells = new HashSet<>();
		// the ground: a heap rising around the impact, its skirt slanted and broken
		for (int dz = -HEAP_RING; dz <= HEAP_RING; dz++) {
			for (int dx = -HEAP_RING; dx <= HEAP_RING; dx++) {
				// both draws are taken for every column so the sequence stays the same
				double spike = r.nextDouble();
				double share = r.nextDouble();
				int ring = Math.max(Math.abs(dx), Math.abs(dz));
				if (ring <= 1) continue;
				// Ring 2 allows two thirds of heapHeight, ring 3 one third. With heapHeight 6:
				// ring 2 gives h in 0..4, ring 3 in 0..2, a ring 2 spike 5 or 4; all capped at the
				// body's height.
				double most = heapHeight * (1.0 - (ring - 1) / (double) HEAP_RING);
				int h = Math.min(height, ring == 2 && spike < spikeChance
						? heapHeight - 1 - (int) (share * 2)
						: (int) Math.floor(share * (most + 1)));
				// the column starts up to a few blocks lower where the ground under it is open
				int base = footY + 1;
				while (base > footY + 1 - DIP
						&& open(level.getBlockState(new BlockPos(x + dx, base - 1, z + dz)))) base--;
				for (int y = base; y <= footY + h; y++)
					cells.add(new BlockPos(x + dx, y, z + dz));
			}
		}
		// the body: a 3x3 column that leans at random as it climbs
		core.clear();
		int ox = 0;
		int oz = 0;
		for (int h = 1; h <= height; h++) {
			double lean = r.nextDouble();
			int way = r.nextInt(4);
			if (lean < leanChance) {
				ox = Math.max(-leanMax, Math.min(leanMax, ox + (way == 0 ? 1 : way == 1 ? -1 : 0)));
				oz = Math.max(-leanMax, Math.min(leanMax, oz + (way == 2 ? 1 : way == 3 ? -1 : 0)));
			}
			// the top two layers are always whole
			boolean solid = h >= height - 1;
			int y = footY + h;
			for (int dz = -1; dz <= 1; dz++)
				for (int dx = -1; dx <= 1; dx++) {
					// Drawn for every cell, solid layer or not, for the same reason.
					double leanHole = r.nextDouble();
					// the core cell, and on the first layer down through open ground for a few blocks
					for (int cy = y; cy == y || (h == 1 && cy > footY - DIP
							&& open(level.getBlockState(new BlockPos(x + dx, cy, z + dz)))); cy--) {
						BlockPos p = new BlockPos(x + dx, cy, z + dz);
						cells.add(p);
						core.add(p);
					}
					// the leaning cell, with an occasional hole
					if (solid || leanHole >= HOLE_CHANCE) cells.add(new BlockPos(x + ox + dx, y, z + oz + dz));
				}
			// wrap and coreShell read the level and draw() but take nothing from r, so blocks
			// found in the shaft change the cells, not the sequence.
			wrap(y, cells);
			if (!solid) coreShell(y, cells);
			// a ragged ring two out from the leaning body, except on the top layers
			for (int dz = -2; dz <= 2; dz++)
				for (int dx = -2; dx <= 2; dx++) {
					// The shell draw is taken for every ring cell, on solid layers too, because &&
					// reaches it before !solid; that keeps r's sequence per layer the same when
					// the top is raised or cut.
					if (Math.max(Math.abs(dx), Math.abs(dz)) == 2 && r.nextDouble() < SHELL_CHANCE && !solid)
						cells.add(new BlockPos(x + ox + dx, y, z + oz + dz));
				}
			// a stick poking out on one side, sometimes one cell longer
			double stick = r.nextDouble();
			double branch = r.nextDouble();
			int side = r.nextInt(4);
			int along = r.nextInt(3) - 1;
			if (stick < stickChance) {
				// Side 0 with along -1 puts the stick at (+2, -1) off the leaning centre and the
				// branch at (+3, -1); only the axis at distance 2 is lengthened.
				int sx = side == 0 ? 2 : side == 1 ? -2 : along;
				int sz = side == 2 ? 2 : side == 3 ? -2 : along;
				cells.add(new BlockPos(x + ox + sx, y, z + oz + sz));
				if (branch < branchChance)
					cells.add(new BlockPos(x + ox + sx + Integer.signum(sx) * (Math.abs(sx) == 2 ? 1 : 0),
							y, z + oz + sz + Integer.signum(sz) * (Math.abs(sz) == 2 ? 1 : 0)));
			}
		}
		plan = new ArrayList<>(cells);
	}

	// each solid block in the 3x3 shaft that this perch did not build is wrapped in core cells
	private void wrap(int y, Set<BlockPos> cells) {
		for (int dz = -1; dz <= 1; dz++)
			for (int dx = -1; dx <= 1; dx++) {
				BlockPos p = new BlockPos(x + dx, y, z + dz);
				if (open(level.getBlockState(p)) || built.contains(p)) continue;
				for (int ez = -1; ez <= 1; ez++)
					for (int ex = -1; ex <= 1; ex++) {
						BlockPos n = p.offset(ex, 0, ez);
						cells.add(n);
						core.add(n);
					}
			}
	}

	// a cell's fixed draw in [0, 1), from its position and the seed
	private double draw(BlockPos cell) {
		return PerchRules.draw(cell.asLong(), seed);
	}

	// a ragged ring around this layer's core cells
	private void coreShell(int y, Set<BlockPos> cells) {
		List<BlockPos> outline = new ArrayList<>();
		for (BlockPos c : core) if (c.getY() == y) outline.add(c);
		for (BlockPos c : outline)
			for (int ez = -1; ez <= 1; ez++)
				for (int ex = -1; ex <= 1; ex++) {
					BlockPos n = c.offset(ex, 0, ez);
					if (core.contains(n)) continue;
					if (draw(n) < CORE_SHELL_CHANCE) cells.add(n);
				}
	}

	// a cell may only set where something holds it: a solid block below, a built neighbour
	// beside, or in a frenzy one of the diagonal supports, starting from a seeded pick
	private BlockPos holder(BlockPos p) {
		BlockPos below = p.below();
		// A cell still in flight never holds another.
		if (!pending.contains(below) && !open(level.getBlockState(below))) return below;
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos n = p.relative(d);
			if (built.contains(n) && !pending.contains(n) && !open(level.getBlockState(n))) return n;
		}
		if (frenzy) {
			// draw is below 1, so first is 0..11; a draw of 0.5 starts at entry 6 and wraps
			// around.
			int first = (int) (draw(p) * DIAGONAL.length);
			for (int k = 0; k < DIAGONAL.length; k++) {
				int[] o = DIAGONAL[(first + k) % DIAGONAL.length];
				BlockPos n = p.offset(o[0], o[1], o[2]);
				// A diagonal at or below the foot holds even if this perch never built it.
				if ((built.contains(n) || n.getY() <= footY)
						&& !pending.contains(n) && !open(level.getBlockState(n))) return n;
			}
		}
		return null;
	}

	// a place that may hold a standing block: open or a thin replaceable free of water, and
	// no living being standing in it
	private boolean fillable(BlockPos p) {
		// The same test as open, plus no living being other than a spectator inside the cell.
		BlockState state = level.getBlockState(p);
		return (state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty()))
				&& level.getEntitiesOfClass(LivingEntity.class,
					new AABB(p), e -> !e.isSpectator()).isEmpty();
	}

	private BlockPos nextSource() {
		while (true) {
			// The second pass rescans at the same reach, so blocks exposed by digging can still
			// turn up before the reach widens.
			for (int pass = 0; pass < 2; pass++) {
				if (sources == null || sources.isEmpty()) sources = findSources();
				while (!sources.isEmpty()) {
					// the pick is skewed toward the front of the list, the near blocks
					BlockPos p = sources.remove((int) (sources.size() * Math.pow(random.nextDouble(), SOURCE_SKEW)));
					if (takeable(p)) {
						// half the time the block under it goes back in near the front
						if (random.nextDouble() < DIG_DEEPER)
							sources.add(random.nextInt(Math.min(sources.size(), DIG_SOON) + 1), p.below());
						return p;
					}
				}
			}
			// nothing left here: widen the reach up to its limit
			if (reach >= SOURCE_FAR) return null;
			reach = Math.min(SOURCE_FAR, reach + SOURCE_WIDEN);
			sources = null;
		}
	}

	// the topmost solid block of each column between SOURCE_MIN and the reach, if takeable
	private List<BlockPos> findSources() {
		List<BlockPos> found = new ArrayList<>();
		int r = (int) Math.ceil(reach);
		for (int dz = -r; dz <= r; dz++)
			for (int dx = -r; dx <= r; dx++) {
				double d = Math.hypot(dx, dz);
				if (d < SOURCE_MIN || d > reach) continue;
				// From footY + 3 down to footY - 48; if the topmost solid block is not takeable,
				// the column gives nothing.
				for (int y = footY + SOURCE_HEIGHT; y >= footY - SOURCE_DEPTH; y--) {
					BlockPos p = new BlockPos(x + dx, y, z + dz);
					if (!open(level.getBlockState(p))) {
						if (takeable(p)) found.add(p);
						break;
					}
				}
			}
		// ordered near to far, then around the perch, so the skewed draw favours near blocks
		found.sort(Comparator.<BlockPos>comparingDouble(p -> Math.hypot(p.getX() - x, p.getZ() - z))
				.thenComparingDouble(p -> Math.atan2(p.getZ() - z, p.getX() - x)));
		return found;
	}

	// a full cube, by collision or by render
	private boolean whole(BlockState state, BlockPos p) {
		return state.isCollisionShapeFullBlock(level, p) || state.isSolidRender(level, p);
	}

	private static boolean open(BlockState state) {
		return state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty());
	}

	/**
	 * The checks that read no block come before the chunk test and the block reads.
	 */
	private boolean takeable(BlockPos p) {
		if (level.isOutsideBuildHeight(p.getY())) return false;
		if (!level.getWorldBorder().isWithinBounds(p)) return false;
		if (spawnProtected(p)) return false;
		// never load a chunk just to read it
		if (level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) return false;
		BlockState state = level.getBlockState(p);
		if (built.contains(p) || state.hasBlockEntity() || state.is(TremorTags.PROTECTED)
				|| state.getDestroySpeed(level, p) < 0) return false;
		// magma and leaves are never taken
		if (state.is(Blocks.MAGMA_BLOCK)
				|| state.is(BlockTags.LEAVES)) return false;
		if (!state.getFluidState().isEmpty()) return false;
		if (packed(state) == null || !whole(state, p)) return false;
		// open above, a full block below, and no fluid beside or above
		if (!open(level.getBlockState(p.above())) || !whole(level.getBlockState(p.below()), p.below())) return false;
		for (Direction d : Direction.Plane.HORIZONTAL)
			if (!level.getFluidState(p.relative(d)).isEmpty()) return false;
		return level.getFluidState(p.above()).isEmpty();
	}

	// falling blocks are packed into their solid form: gravel to cobblestone, sand to sandstone,
	// concrete powder to concrete; any other falling block gives null
	static BlockState packed(BlockState state) {
		if (!(state.getBlock() instanceof Fallable)) return state;
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		String path = id.getPath();
		// red_sand gives red_sandstone, white_concrete_powder gives white_concrete, in the same
		// namespace. An unregistered name reads as air and gives null, and takeable refuses such
		// blocks.
		String to = path.equals("gravel") ? "cobblestone"
				: path.endsWith("sand") ? path + "stone"
				: path.endsWith("_concrete_powder") ? path.substring(0, path.length() - "_powder".length())
				: null;
		if (to == null) return null;
		Block block = BuiltInRegistries.BLOCK
				.get(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), to));
		return block == Blocks.AIR ? null : block.defaultBlockState();
	}

	private boolean spawnProtected(BlockPos p) {
		int radius = TremorConfig.spawnProtection(level);
		BlockPos spawn = level.getSharedSpawnPos();
		return radius > 0 && Math.max(Math.abs(p.getX() - spawn.getX()),
				Math.abs(p.getZ() - spawn.getZ())) <= radius;
	}

	private void start(BlockPos from, BlockPos to, long now) {
		BlockState state = level.getBlockState(from);
		// clear whatever sits on top of the taken block
		if (!level.getBlockState(from.above()).isAir())
			level.removeBlock(from.above(), false);
		level.setBlock(from, Blocks.AIR.defaultBlockState(),
				Block.UPDATE_ALL);
		level.playSound(null, from, state.getSoundType().getBreakSound(), SoundSource.BLOCKS, 0.8f, 0.6f);
		// Walk cells slide in from the side they grew from; others from their holder, or from
		// below when there is none.
		BlockPos holder = sides.containsKey(to) ? sides.get(to) : holder(to);
		// Fury 1 starts at 6 ticks, loses one per 200 ticks, floors at 3; fury 2 starts at 3;
		// never under 2.
		int slide = Math.max(2,
				(int) Math.round(Math.max(MIN_SLIDE_TICKS, SLIDE_TICKS - (int) ((now - startedAt) / SPEED_UP_TICKS))
						/ fury));
		BlockState placed = packed(state);
		Move m = new Move(placed, from, to, holder != null ? holder : to.below(), slide);
		m.shown = display(level, placed, from, 0, 0, 0);
		// Pending keeps the target from being picked again or holding a neighbour until it lands.
		pending.add(to);
		moves.add(m);
	}

	// one move: sink out of the source, reappear at the support, slide into place, then set the
	// block if its place is still free, else put it back at the source
	private boolean step(Move m) {
		// With slide 6: tick 1 sinks out of the source, tick 7 swaps to the target display, tick 8
		// slides in, tick 14 sets the block, tick 15 removes the display and the move.
		m.ticks++;
		if (m.ticks == 1) {
			slide(m.shown, 0, DOWN, 0, m.slide);
		} else if (m.ticks == m.slide + 1) {
			m.shown.discard();
			// The new display sits at the target, offset 0.98 of the way back toward its support,
			// so it appears at the support and slides into place.
			m.shown = display(level, m.state, m.to, 0.98f * (m.support.getX() - m.to.getX()),
					0.98f * (m.support.getY() - m.to.getY()), 0.98f * (m.support.getZ() - m.to.getZ()));
		} else if (m.ticks == m.slide + 2) {
			slide(m.shown, 0, 0, 0, m.slide);
			level.playSound(null, m.to, m.state.getSoundType().getPlaceSound(), SoundSource.BLOCKS, 0.8f, 0.7f);
		} else if (m.ticks == 2 * m.slide + 2) {
			m.landed = true;
			pending.remove(m.to);
			if (fillable(m.to)) {
				level.setBlock(m.to, m.state, Block.UPDATE_ALL);
				built.add(m.to);
				placed++;
			} else if (level.getBlockState(m.from).isAir()) {
				// the target was taken meanwhile: put the block back where it came from
				level.setBlock(m.from, m.state, Block.UPDATE_ALL);
			}
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, m.state),
					m.to.getX() + 0.5, m.to.getY() + 0.1, m.to.getZ() + 0.5, 8, 0.4, 0.05, 0.4, 0.0);
		} else if (m.ticks > 2 * m.slide + 2) {
			m.shown.discard();
			m.shown = null;
			return true;
		}
		return false;
	}

	// a block display made and added to the level
	public static Display.BlockDisplay display(ServerLevel level, BlockState state, BlockPos at, float dx, float dy, float dz) {
		return join(made(level, state, at, dx, dy, dz));
	}

	public static Display.BlockDisplay made(ServerLevel level, BlockState state, BlockPos at, float dx, float dy, float dz) {
		Display.BlockDisplay shown = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
		shown.setPos(at.getX(), at.getY(), at.getZ());
		CompoundTag tag = shown.saveWithoutId(new CompoundTag());
		tag.put("block_state", NbtUtils.writeBlockState(state));
		tag.put("transformation", transformation(dx, dy, dz));
		shown.load(tag);
		return shown;
	}

	public static Display.BlockDisplay join(Display.BlockDisplay shown) {
		shown.level().addFreshEntity(shown);
		shown.addTag("tremor_devoured");
		return shown;
	}

	private static void slide(Display.BlockDisplay shown, float dx, float dy, float dz, int ticks) {
		move(shown, dx, dy, dz, 1, 0, 0, 1, ticks);
	}

	// turn the block by the angle about the axis (ax, 0, az) and scale it, both about its centre,
	// offset by (dx, dy, dz), interpolated over the given ticks
	public static void move(Display.BlockDisplay shown, float dx, float dy, float dz,
			float ax, float az, float angle, float scale, int ticks) {
		// the block's centre rotated about the axis
		double c = Math.cos(angle);
		double sn = Math.sin(angle);
		// The axis (ax, 0, az) must be unit length for the quaternion and this rotated centre to
		// agree. slide passes (1, 0), angle 0, scale 1, giving r = (0.5, 0.5, 0.5) and a
		// translation of exactly (dx, dy, dz).
		double dot = 0.5 * (ax + az);
		double rx = 0.5 * c - 0.5 * az * sn + ax * dot * (1 - c);
		double ry = 0.5 * c + 0.5 * (az - ax) * sn;
		double rz = 0.5 * c + 0.5 * ax * sn + az * dot * (1 - c);
		CompoundTag tag = shown.saveWithoutId(new CompoundTag());
		float h = (float) Math.sin(angle / 2);
		// 0.5 + d - scale * r keeps the block's centre in place, shifted by d.
		tag.put("transformation", transformation((float) (0.5 + dx - scale * rx),
				(float) (0.5 + dy - scale * ry),
				(float) (0.5 + dz - scale * rz),
				ax * h, 0, az * h, (float) Math.cos(angle / 2), scale));
		tag.putInt("interpolation_duration", ticks);
		tag.putInt("start_interpolation", 0);
		shown.load(tag);
	}

	// a plain translation
	private static CompoundTag transformation(float dx, float dy, float dz) {
		return transformation(dx, dy, dz, 0, 0, 0, 1, 1);
	}

	// a translation, a left rotation quaternion and a uniform scale
	private static CompoundTag transformation(float dx, float dy, float dz,
			float qx, float qy, float qz, float qw, float scale) {
		CompoundTag t = new CompoundTag();
		t.put("translation", floats(dx, dy, dz));
		t.put("left_rotation", floats(qx, qy, qz, qw));
		t.put("right_rotation", floats(0, 0, 0, 1));
		t.put("scale", floats(scale, scale, scale));
		return t;
	}

	private static ListTag floats(float... values) {
		ListTag list = new ListTag();
		for (float v : values) list.add(FloatTag.valueOf(v));
		return list;
	}

}
