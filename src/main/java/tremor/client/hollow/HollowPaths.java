package tremor.client.hollow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.config.TremorConfig;
import tremor.core.path.PathMap;
import tremor.core.shape.RippleParams;
import tremor.network.TremorHollowStatePayload;

/**
 * Walks a step map from every heart of the hollow the client knows about. The hollow's box is read out of the chunks the
 * client already has loaded, a few layers per tick within a time budget; the finished reading is walked on a background
 * worker. Once a walk is home, the next read waits REWALK_TICKS unless a heart has no map yet.
 */
public final class HollowPaths {
	/** Ticks a finished walk stands before the hollow is read again. */
	static final int REWALK_TICKS = 40;
	/** Wall time to spend reading blocks in one tick - the rest of the tick stays the game's. */
	static final long READ_NANOS = 600_000L;

	static final double SPEED = 5.0;
	static final double DURATION = 24.0;
	static final double WAVELENGTH = 4.0;

	private static ClientLevel owner;
	private static Map<BlockPos, PathMap> maps = Map.of();
	private static int event;
	/** Ticks since the last walk came home; gates the next read. */
	private static int age;
	/** How many walks have finished; every 15th is logged. */
	private static int walks;
	/** The open-cell reading being filled layer by layer - null when no read is under way. */
	@Nullable private static boolean[] reading;
	private static int readLayer;
	private static int minX, minY, minZ, sx, sy, sz;
	/** The hearts of the hollow being read. */
	private static List<BlockPos> readNodes = List.<BlockPos>of();
	/** How long this read spent, summed over ticks - the cost the client tick pays. */
	private static long readNanos;
	/** The costliest single read tick of this read. */
	private static long readMost;
	/** The walk running off the tick - null when none is out. */
	@Nullable private static CompletableFuture<Map<BlockPos, PathMap>> walking;
	/** When the current read started, for the start-to-done time in the log. */
	private static long walkStarted;
	/** When this hollow event showed on the client. */
	private static long knownNanos;
	/** When the first walk finished - what the ripple times its slide-in from. */
	private static long readyNanos;
	/** Bumped whenever the sampled maps change, so anything keyed on them can drop stale results. */
	private static int version;
	/** The reading the maps were walked from, and the box they cover. */
	@Nullable private static PathMap.Cells walkedCells;
	@Nullable private static int[] walkedBox;
	/** The reading, box and caches of the walk that is out, promoted when it comes home. */
	@Nullable private static PathMap.Cells pendingCells;
	@Nullable private static int[] pendingBox;
	private static List<int[]> pendingCaches = List.of();
	/** The rubble caches found in the reading the current maps were walked from. */
	private static List<int[]> caches = List.of();
	/** The caches the current read is collecting, promoted with it. */
	private static final List<int[]> readCaches = new ArrayList<>();
	/** The player's block when the first walk came home. */
	@Nullable private static int[] arrival;

	private HollowPaths() {}

	/** Reads the hollow a slice per tick, hands finished readings to a worker and collects the walked maps. */
	public static void onClientTick(ClientTickEvent.Post tick) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		TremorHollowStatePayload state = ClientHollow.state();
		List<BlockPos> nodes = state == null ? List.<BlockPos>of() : nodes(state);

		// Any change of level or event, no hearts, or signs switched off drops every map and any
		// read or walk under way. This repeats each tick while there are no hearts or signs are
		// off, so knownNanos keeps moving until the hollow is actually usable.
		if (level != owner || nodes.isEmpty() || !on() || state.event() != event) {
			// Readiness is measured from the tick the hollow first showed.
			knownNanos = System.nanoTime();
			owner = level;
			maps = Map.of();
			walkedCells = null;
			walkedBox = null;
			caches = List.of();
			arrival = null;
			reading = null;
			walking = null;
			// When there is no state, event falls back to 0.
			event = state == null ? 0 : state.event();
			// ++age below lifts this to REWALK_TICKS + 1, so the first read starts on this same
			// tick.
			age = REWALK_TICKS; // a fresh hollow is read at once
			// Past this return, nodes is non-empty, so state is non-null for the box read below.
			if (level == null || nodes.isEmpty() || !on()) return;
		}

		// Maps of hearts that left the hollow are dropped at once, without waiting for the next
		// walk.
		if (!nodes.containsAll(maps.keySet())) {
			var kept = new HashMap<>(maps);
			kept.keySet().retainAll(nodes);
			maps = Map.copyOf(kept);
			version++;
		}

		// A walk that is out gets collected once it is done.
		if (walking != null) {
			// While a walk is out, no new read starts.
			if (!walking.isDone()) return;
			try {
				// Keep only the hearts still in play.
				var walked = new HashMap<>(walking.join());
				walked.keySet().retainAll(nodes);
				// Only an empty map set marks the first walk, so readyNanos and arrival are set
				// once per hollow.
				if (maps.isEmpty()) {
					// First maps of this hollow: readiness starts now.
					readyNanos = System.nanoTime();
					arrival = mc.player == null ? null : new int[]{mc.player.getBlockX(), mc.player.getBlockY(), mc.player.getBlockZ()};
					Tremor.LOGGER.info("Hollow paths: first walk done {} ms after the hollow was known",
							String.format(java.util.Locale.ROOT, "%.0f", (readyNanos - knownNanos) / 1e6));
				}
				maps = Map.copyOf(walked);
				// The reading, box and caches change only together with the maps they were walked
				// from. A failed walk leaves all four as they were.
				walkedCells = pendingCells;
				walkedBox = pendingBox;
				caches = pendingCaches;
				version++;
			} catch (RuntimeException e) {
				Tremor.LOGGER.warn("Hollow paths: the walk failed", e);
			}
			// Every 15th walk is logged.
			if (walks++ % 15 == 0)
				Tremor.LOGGER.info("Hollow paths walked from {} heart(s): blocks read in {} ms over ticks (at most {} ms in one), walked on a worker, {} ms from start to done",
						readNodes.size(), String.format(java.util.Locale.ROOT, "%.2f", readNanos / 1e6),
						String.format(java.util.Locale.ROOT, "%.2f", readMost / 1e6),
						String.format(java.util.Locale.ROOT, "%.0f", (System.nanoTime() - walkStarted) / 1e6));
			// Cleared on failure too. The maps then miss hearts, so the read below restarts on the
			// next tick instead of waiting.
			walking = null;
			// Wait REWALK_TICKS before reading again.
			age = 0;
		}

		if (reading == null) {
			// Stand until REWALK_TICKS pass, unless a heart has no map yet.
			if (++age < REWALK_TICKS && maps.keySet().containsAll(nodes)) return;

			// Example: boxRadius 3.2 gives r = 4 and sx = sz = 9. With cy = 64 and below = above =
			// 8, minY = 56 and sy = 17, unless the build limits clip it.
			int r = (int) Math.ceil(state.boxRadius());
			int cx = (int) Math.floor(state.center().x()), cy = (int) Math.floor(state.center().y()), cz = (int) Math.floor(state.center().z());
			int below = TremorConfig.COMMON.hollow.below.get(), above = TremorConfig.COMMON.hollow.above.get();
			minX = cx - r;
			minZ = cz - r;
			minY = Math.max(level.getMinBuildHeight(), cy - below);
			sx = 2 * r + 1;
			sz = 2 * r + 1;
			sy = Math.min(level.getMaxBuildHeight() - 1, cy + above) - minY + 1;
			reading = new boolean[sx * sy * sz];
			readLayer = 0;
			readNanos = 0;
			readMost = 0;
			readNodes = List.copyOf(nodes);
			readCaches.clear();
			walkStarted = System.nanoTime();
		}

		// Block reads stay on the client thread: whole layers until the per-tick budget runs out.
		long started = System.nanoTime();
		var pos = new BlockPos.MutableBlockPos();
		// At least one whole layer is read per tick even when the budget is already spent, so a
		// read always finishes.
		do {
			int y = minY + readLayer;
			// Layout is y-major, then z, then x: index = (layer * sz + z) * sx + x. The Cells
			// lambda below uses the same order.
			int base = readLayer * sx * sz;
			for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
				pos.set(minX + x, y, minZ + z);
				BlockState block = level.getBlockState(pos);
				// An ear is walk-through.
				reading[base + z * sx + x] = block.getCollisionShape(level, pos).isEmpty()
						|| block.is(TremorBlocks.HOLLOW_EAR.get());
				if (block.is(TremorBlocks.RUBBLE_CACHE.get()))
					readCaches.add(new int[]{minX + x, y, minZ + z});
			}
			readLayer++;
		} while (readLayer < sy && System.nanoTime() - started < READ_NANOS);
		long spent = System.nanoTime() - started;
		readNanos += spent;
		readMost = Math.max(readMost, spent);
		// The read is not finished; the next tick carries on from readLayer.
		if (readLayer < sy) return;

		// The reading is whole; the worker gets only local copies of the bounds and the array.
		boolean[] open = reading;
		int x0 = minX, y0 = minY, z0 = minZ, wx = sx, wy = sy, wz = sz;
		List<BlockPos> walkNodes = readNodes;
		reading = null;
		// Cells outside the box count as closed.
		PathMap.Cells cells = (x, y, z) -> x >= x0 && y >= y0 && z >= z0 && x < x0 + wx && y < y0 + wy && z < z0 + wz
				&& open[((y - y0) * wz + (z - z0)) * wx + (x - x0)];
		// The reading, box and caches are promoted together with the maps.
		pendingCells = cells;
		pendingBox = new int[]{x0, y0, z0, wx, wy, wz};
		pendingCaches = List.copyOf(readCaches);
		walking = CompletableFuture.supplyAsync(() -> {
			Map<BlockPos, PathMap> walked = new HashMap<>();
			for (BlockPos node : walkNodes)
				walked.put(node, PathMap.walk(cells, x0, y0, z0, x0 + wx - 1, y0 + wy - 1, z0 + wz - 1,
						node.getX(), node.getY(), node.getZ()));
			return walked;
		}, Util.backgroundExecutor());
	}

	/** The hearts the maps are walked from. */
	static List<BlockPos> nodes(TremorHollowStatePayload state) {
		return state.nodes();
	}

	// ---------- Consumers ----------

	public static boolean on() {
		return TremorConfig.CLIENT.hollowSigns.get();
	}

	/** Whether the wave eases in once the maps are ready. */
	public static boolean wave() {
		return TremorConfig.CLIENT.hollowWave.get();
	}

	/** Bumped whenever the maps change: keys anything that samples them. */
	static int version() {
		return version;
	}

	/** The reading the maps came from - null before the first walk. */
	static PathMap.Cells cells() {
		return walkedCells;
	}

	/**
	 * {x0, y0, z0, wx, wy, wz} of the walked reading; null before the first walk.
	 */
	static int[] box() {
		return walkedBox;
	}

	/** The rubble caches found in the reading the current maps were walked from. */
	static List<int[]> caches() {
		return caches;
	}

	/** The player's block when the first walk came home. */
	@Nullable static int[] arrival() {
		return arrival;
	}

	/** Whether the first walk has landed. */
	public static boolean ready() {
		return !maps.isEmpty();
	}

	/** The ring at the walked tempo and wavelength once the maps are ready, unchanged until then. */
	public static RippleParams ring(RippleParams ring) {
		// Only speed, wavelength and duration are replaced; amplitude, wave count and fade power
		// pass through.
		return ready()
				? new RippleParams(ring.amplitude(), SPEED, WAVELENGTH, ring.waves(), DURATION, ring.fadePower())
				: ring;
	}

	// ---------- Arrival ----------

	/** Seconds the shown fraction takes to ease up to 1 once the maps are ready. */
	static final double COME_IN_SECONDS = 0.4;

	/** 0..1, how much of the wave is shown: 1 when signs are off, 0 until the maps are ready and the wave is on, then
	 *  easing up over COME_IN_SECONDS. */
	public static double shown() {
		if (!on()) return 1;
		if (!ready() || !wave()) return 0;
		// Example: 0.1 s after ready, s = 0.25 and the shown fraction is 0.15625. After 0.2 s it
		// is 0.5, and from 0.4 s on it is 1.
		double s = Math.min(1, (System.nanoTime() - readyNanos) / 1e9 / COME_IN_SECONDS);
		return s * s * (3 - 2 * s); // smoothstep
	}

	/** Seconds since the hollow first showed on the client. */
	static double sinceKnown() {
		return (System.nanoTime() - knownNanos) / 1e9;
	}

	/** The walked map from node, or null if that heart has none. */
	static PathMap map(BlockPos node) {
		return maps.get(node);
	}

	/** Walked distance from the heart at node to a point; NaN where that heart has no walked map. */
	public static double at(tremor.core.math.Vec3 node, double x, double y, double z) {
		// Positions are floored to a block, so node must fall in the same block as a heart's
		// BlockPos key.
		PathMap m = maps.get(BlockPos.containing(node.x(), node.y(), node.z()));
		return m == null ? Double.NaN : m.at(x, y, z);
	}
}
