package tremor.client.hollow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.render.DeformationRenderer;
import tremor.config.TremorConfig;
import tremor.core.path.PathMap;
import tremor.core.shape.HollowField;
import tremor.core.shape.SwallowBlots;
import tremor.network.TremorHollowStatePayload;

/**
 * Paints the heartbeat pulse over the floor and the walls beside it: each beat's front
 * runs out along its path map, and the faces it passes are drawn again, slightly lifted,
 * as coloured texel rectangles with a fading band behind the front.
 */
public final class HollowPulseFloor {
	private static final ResourceLocation HEART = ResourceLocation.fromNamespaceAndPath("tremor", "block/heart_node");

	/** Deepest the lit band behind a front may be, in blocks. */
	static final double TAIL_MOST = 3.5;
	static final double TAIL_SHARE = 0.55;

	/** How far past either end of the band a face may still be touched. */
	static final double LEAD = 0.3;
	/** Rows of a wall face that can be painted. */
	static final int WALL_ROWS = 5;

	/** The tones, darkest first, indexed by shade level minus one. */
	private static final float[][] COLOURS = {
			{ 0.42f, 0.17f, 0.27f }, { 0.51f, 0.21f, 0.33f }, { 0.65f, 0.29f, 0.44f },
			{ 0.81f, 0.38f, 0.57f }, { 0.90f, 0.75f, 0.80f }, { 1.00f, 1.00f, 1.00f },
	};

	/**
	 * 7.5/16 and 8.5/16, texel centres near the sprite's middle, so the sample never falls on a
	 * texel edge.
	 */
	private static final float CORE_U = 0.46875f, CORE_V = 0.53125f;

	private static final int[] ARGB = new int[COLOURS.length];

	static {
		for (int i = 0; i < COLOURS.length; i++) {
			float[] c = COLOURS[i];
			// Opaque alpha over rounded channels. For example, 0.42 * 255 = 107.1 rounds to 107.
			ARGB[i] = 0xff000000
					| Math.round(255 * c[0]) << 16
					| Math.round(255 * c[1]) << 8
					| Math.round(255 * c[2]);
		}
	}

	/** How far the painted quads float off the face, before growing with distance. */
	private static final float LIFT = 0.002f;
	/** Blocks of distance over which the lift doubles. */
	private static final float LIFT_DISTANCE = 16.0f;

	/** Ticks the floor may stand before being looked at again. */
	private static final int RESCAN_TICKS = 10;
	private static final int DOWN = 3, UP = 2;
	private static final double SIGHT_MARGIN = 1.5;

	/** How much farther than the fog the floor is scanned and drawn. */
	static final float LIGHT_REACH = 1.3f;

	/** The floor, flattened: one long per walkable top, a wall mask beside it. */
	private static final LongArrayList cells = new LongArrayList();
	private static final IntArrayList walls = new IntArrayList();
	private static ClientLevel owner;
	private static BlockPos scannedAt;
	private static int scannedRadius;
	private static int scanAge;

	/** Sixteen row masks per tone, one bit per texel of the face being drawn. */
	private static final int[][] rows = new int[COLOURS.length][16];

	/** Scratch for a tile's rectangles in texel units. */
	private static final int[] rects = new int[1024];

	/** Scratch for each texel's tone on the face being painted. */
	private static final byte[] lit = new byte[16 * 16];

	/**
	 * What one face keeps about its texels: {@link #STRIDE} floats each, and the order of
	 * the paintable texels, brightest first. Built once per face and kept.
	 */
	private record Face(
			float[] numbers,
			short[] order) {
	}

	/** One beat's front this frame. */
	private record Band(PathMap map, double front, double strength) {
	}

	private HollowPulseFloor() {
	}

	public static void onClientTick(ClientTickEvent.Post tick) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		LocalPlayer player = mc.player;
		// Anything scanned or built belongs to the old level, or is stale while the pulse is off,
		// so it is cleared. The owner is updated so the next tick scans.
		if (level != owner || player == null || !HollowPaths.ready() || !on()) {
			owner = level;
			cells.clear();
			walls.clear();
			faces.clear();
			scannedAt = null;
			warmAt = 0;
			return;
		}
		BlockPos feet = player.blockPosition();
		/* scan as far as the fog reaches, widened while the sight is open */
		double fog = HollowSight.open() > 0.02
				? Math.max(HollowFog.far(), HollowFog.widest())
				: HollowFog.far();
		int r = (int) Math.ceil(fog * LIGHT_REACH) + 1;
		// Rescans when the player changes block, every RESCAN_TICKS ticks, or when the fog reach
		// grows. A shrinking reach keeps the wider scan.
		if (feet.equals(scannedAt) && ++scanAge < RESCAN_TICKS && r <= scannedRadius)
			return;
		scannedAt = feet;
		scanAge = 0;
		scannedRadius = r;

		cells.clear();
		walls.clear();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++)
			for (int dz = -r; dz <= r; dz++) {
				// Keeps the scan to a disc of radius r rather than the square.
				if (dx * dx + dz * dz > r * r)
					continue;
				int x = feet.getX() + dx, z = feet.getZ() + dz;
				/* from two above the feet down to three below */
				for (int y = feet.getY() + 2; y >= feet.getY() - 3; y--) {
					/* an open cell over a sturdy floor */
					if (open(level, pos.set(x, y, z))
							&& !open(level, pos.set(x, y - 1, z))
							&& level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP)) {
						/* which horizontal neighbours are solid walls */
						int mask = 0;
						for (Direction dir : Direction.Plane.HORIZONTAL) {
							pos.set(x + dir.getStepX(), y, z + dir.getStepZ());
							if (level.getBlockState(pos).isSolidRender(level, pos))
								mask |= 1 << dir.get2DDataValue();
						}
						cells.add(BlockPos.asLong(x, y, z));
						walls.add(mask);
					}
				}
			}

		/* past the cap, keep only the faces of the cells just scanned */
		warmAt = 0;
		if (faces.size() > FACES_KEPT) {
			Long2ObjectOpenHashMap<Face> kept = new Long2ObjectOpenHashMap<>();
			for (int i = 0, n = cells.size(); i < n; i++) {
				long cell = cells.getLong(i);
				int x = BlockPos.getX(cell), y = BlockPos.getY(cell), z = BlockPos.getZ(cell);
				int mask = walls.getInt(i);
				// f = 0 is the floor below the cell, seen from above. f = 1 to 4 are the walls
				// flagged in the mask. The keys are the same ones warm and paint use.
				for (int f = 0; f < 5; f++) {
					Direction d = f == 0 ? Direction.DOWN : Direction.from2DDataValue(f - 1);
					if (f == 0 || (mask >> d.get2DDataValue() & 1) != 0) {
						long key = key(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ(), d.getOpposite());
						Face face = faces.get(key);
						if (face != null)
							kept.put(key, face);
					}
				}
			}
			// Faces of cells no longer scanned are dropped here and rebuilt if they come back into
			// range.
			faces = kept;
		}
	}

	private static long key(int bx, int by, int bz, Direction d) {
		// Folds the face's direction ordinal, 0 to 5, into the top three bits of the packed
		// position.
		return BlockPos.asLong(bx, by, bz) ^ (long) d.ordinal() << 61;
	}

	/** How far along the cells the faces have already been built ahead of painting. */
	private static int warmAt;

	/** Builds the faces of the scanned cells in order, as far as this frame's budget allows. */
	private static void warm() {
		int n = cells.size();
		// A face that cannot be built ends the pass without advancing warmAt, so the next frame
		// resumes at that cell. Faces already built are found in the map and cost no budget.
		while (budget > 0 && warmAt < n) {
			long cell = cells.getLong(warmAt);
			int x = BlockPos.getX(cell), y = BlockPos.getY(cell), z = BlockPos.getZ(cell);
			int mask = walls.getInt(warmAt);
			if (face(x, y - 1, z, Direction.UP, x, z) == null)
				return;
			for (Direction d : Direction.Plane.HORIZONTAL)
				if ((mask >> d.get2DDataValue() & 1) != 0
						&& face(x + d.getStepX(), y, z + d.getStepZ(), d.getOpposite(), x, z) == null)
					return;
			warmAt++;
		}
	}

	private static boolean open(ClientLevel level, BlockPos pos) {
		return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
	}

	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || cells.isEmpty()
				|| mc.level == null || mc.player == null || !HollowPaths.on() || !on())
			return;
		TremorHollowStatePayload state = ClientHollow.state();
		if (state == null || state.beatTicks() <= 0)
			return;
		long started = System.nanoTime();
		// One budget per frame. Painting gets first claim and warming takes what is left.
		budget = NEW_FACES;

		double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		List<Band> bands = bands(state, now, mc.player.position());
		if (bands.isEmpty()) {
			// Even with no front in sight, faces keep being built so they are ready when a beat
			// arrives.
			warm();
			long spent = System.nanoTime() - started;
			frameNanos += spent;
			frameMost = Math.max(frameMost, spent);
			frameCount++;
			return;
		}
		// beatTicks in seconds times 2.75 blocks, capped. For example, 20 ticks gives 2.75 and 40
		// ticks gives 5.5, capped to 3.5.
		double tail = Math.min(TAIL_MOST, 2.75 * state.beatTicks() / 20.0);

		TextureAtlasSprite sprite = mc.getModelManager()
				.getAtlas(TextureAtlas.LOCATION_BLOCKS)
				.getSprite(HEART);
		Vec3 cam = event.getCamera().getPosition();
		Frustum frustum = event.getFrustum();
		HollowField field = HollowGround.lastFrame();
		/* push the fog out while the pulse is drawn, restored afterwards */
		float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
		RenderSystem.setShaderFogStart(fogStart * LIGHT_REACH);
		RenderSystem.setShaderFogEnd(fogEnd * LIGHT_REACH);
		/* cells beyond most of the widened fog are skipped */
		double shown = fogEnd * LIGHT_REACH * 0.92 + 0.9;
		double shownSq = shown * shown;
		/* draw with the event's model-view matrix */
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.set(event.getModelViewMatrix());
		RenderSystem.applyModelViewMatrix();

		MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
		VertexConsumer out = buffers.getBuffer(RenderType.solid());

		for (int i = 0, n = cells.size(); i < n; i++) {
			long cell = cells.getLong(i);
			int x = BlockPos.getX(cell), y = BlockPos.getY(cell), z = BlockPos.getZ(cell);
			int mask = walls.getInt(i);

			double cx = x + 0.5 - cam.x, cy = y + 0.5 - cam.y, cz = z + 0.5 - cam.z;
			if (cx * cx + cy * cy + cz * cz > shownSq)
				continue;

			/* the cell's box grown by a block and a half on every side */
			if (!frustum.isVisible(new AABB(x - SIGHT_MARGIN, y - SIGHT_MARGIN, z - SIGHT_MARGIN,
					x + 1 + SIGHT_MARGIN, y + 1 + SIGHT_MARGIN, z + 1 + SIGHT_MARGIN)))
				continue;

			if (!near(bands, tail, x, y, z))
				continue;

			// paint fills the shared rows scratch and emit reads it. Each emit must follow its own
			// paint before the next face is painted.
			if (paint(bands, tail, x, y, z, mask, x, y - 1, z, Direction.UP)) {
				long e0 = System.nanoTime();
				emit(out, sprite, cam, field, x, y - 1, z, Direction.UP);
				emitNanos += System.nanoTime() - e0;
			}
			for (Direction d : Direction.Plane.HORIZONTAL)
				if ((mask >> d.get2DDataValue() & 1) != 0
						&& paint(bands, tail, x, y, z, mask, x + d.getStepX(), y, z + d.getStepZ(), d.getOpposite())) {
					long e0 = System.nanoTime();
					emit(out, sprite, cam, field, x + d.getStepX(), y, z + d.getStepZ(), d.getOpposite());
					emitNanos += System.nanoTime() - e0;
				}
		}

		// Flushes while the widened fog and the event's matrix are still in place. Restoring them
		// first would draw with the normal fog.
		buffers.endBatch(RenderType.solid());
		RenderSystem.setShaderFogStart(fogStart);
		RenderSystem.setShaderFogEnd(fogEnd);
		view.popMatrix();
		warm();
		// Popping the stack does not reach the shader on its own. Re-applying uploads the restored
		// matrix.
		RenderSystem.applyModelViewMatrix();

		long spent = System.nanoTime() - started;
		frameNanos += spent;
		frameMost = Math.max(frameMost, spent);
		if (++frameCount >= LOG_FRAMES) {
			Tremor.LOGGER.info("Hollow pulse floor: {} ms a frame on average, {} ms at most, emit {} ms, {} new faces ({} ms a frame), {} floor cells, {} hearts, at {}",
					ms(frameNanos / frameCount), ms(frameMost), ms(emitNanos / frameCount),
					newFaces, ms(newNanos / frameCount), cells.size(), state.nodes().size(),
					mc.player.blockPosition().toShortString());
			frameNanos = 0;
			frameCount = 0;
			frameMost = 0;
			emitNanos = 0;
			newNanos = 0;
			newFaces = 0;
		}
	}

	static boolean on() {
		return TremorConfig.CLIENT.hollowPulsePaint.get();
	}

	private static long frameNanos, frameCount, frameMost, emitNanos, newNanos, newFaces;
	private static final int LOG_FRAMES = 300;

	private static String ms(long nanos) {
		return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
	}

	/** The front of every live beat whose front lies within sight of the player. */
	private static List<Band> bands(TremorHollowStatePayload state, double now, Vec3 player) {
		List<Band> bands = new ArrayList<>();
		// The fog reach plus the deepest tail plus a two-block margin.
		double sight = HollowFog.far() * LIGHT_REACH + 3.5 + 2.0;
		for (HollowPulse.Beat beat : HollowPulse.pulses()) {
			double age = (now - beat.time()) / 20.0;
			PathMap map = HollowPaths.map(beat.node());
			if (age < 0 || age >= 24.0 || map == null)
				continue;
			// Fronts run at 5 blocks a second, reaching 120 blocks by the 24-second limit.
			double front = 5.0 * age;
			double here = map.at(player.x, player.y + 0.5, player.z);
			// NaN means this beat's map does not reach the player.
			if (Double.isNaN(here) || Math.abs(front - here) > sight)
				continue;
			// Fades from 1 to 0.4 over 24 seconds. It ramps up over the first block of travel: at
			// age 0.1 the front is 0.5, so strength is halved.
			double strength = (1.0 - 0.6 * age / 24.0) * Math.min(1.0, front);
			bands.add(new Band(map, front, strength));
		}
		return bands;
	}

	private static boolean near(List<Band> bands, double tail, int x, int y, int z) {
		/* measured at the cell's centre */
		for (Band band : bands) {
			double d = band.map.at(x + 0.5, y + 0.5, z + 0.5);
			// The band widened by 1.5 blocks on both sides, the same window paint uses.
			if (d <= band.front + 1.5 && d >= band.front - tail - 1.5)
				return true;
		}
		return false;
	}

	/** The gradient of a beat's front, measured from whatever side is open - never through a wall. */
	private static double slope(PathMap map, int x, int y, int z, int mask,
			Direction plus, Direction minus, double here) {
		boolean p = (mask >> plus.get2DDataValue() & 1) == 0;
		boolean q = (mask >> minus.get2DDataValue() & 1) == 0;
		double dp = p ? map.at(x + plus.getStepX() + 0.5, y + 0.5, z + plus.getStepZ() + 0.5) : Double.NaN;
		double dq = q ? map.at(x + minus.getStepX() + 0.5, y + 0.5, z + minus.getStepZ() + 0.5) : Double.NaN;
		/* a neighbour that far off is reached the long way round, and a gradient must be local */
		if (!Double.isNaN(dp) && Math.abs(dp - here) > 1.5)
			dp = Double.NaN;
		if (!Double.isNaN(dq) && Math.abs(dq - here) > 1.5)
			dq = Double.NaN;
		// A central difference when both sides are open and close. Otherwise a one-sided
		// difference, or no slope when neither side can be used.
		if (!Double.isNaN(dp) && !Double.isNaN(dq))
			return (dp - dq) / 2;
		if (!Double.isNaN(dp))
			return dp - here;
		if (!Double.isNaN(dq))
			return here - dq;
		return 0;
	}

	/**
	 * Works out which texels of one face of the cell the bands light, and at what tone,
	 * into {@link #rows}. Returns whether anything was lit.
	 */
	private static boolean paint(List<Band> bands, double tail, int x, int y, int z,
			int mask, int bx, int by, int bz, Direction d) {
		Arrays.fill(lit, (byte) 0);
		boolean any = false;
		boolean floor = d == Direction.UP;
		for (Band band : bands) {
			double here = band.map.at(x + 0.5, y + 0.5, z + 0.5);
			if (Double.isNaN(here) || here > band.front + 1.5
					|| here < band.front - tail - 1.5)
				continue;
			double gx = slope(band.map, x, y, z, mask, Direction.EAST, Direction.WEST, here);
			double gz = slope(band.map, x, y, z, mask, Direction.SOUTH, Direction.NORTH, here);
			double lo = band.front - tail, hi = band.front;
			/* how much the front's distance varies across the cell */
			double spread = 0.5 * (Math.abs(gx) + Math.abs(gz)) + 1e-6;
			if (here - spread >= hi + LEAD || here + spread <= lo - LEAD)
				continue;
			Face face = face(bx, by, bz, d, x, z);
			if (face == null)
				continue; // not built yet and no budget left this frame
			float[] noise = face.numbers;
			// The fraction of the tail already passed beyond the cell's nearest point, never below
			// zero.
			double cut = PulseShade.threshold(
					Math.max(0, (band.front - here - spread - LEAD) / tail - 1e-9), !floor);
			for (short k : face.order) {
				// k = v * 16 + u, so k >> 4 is the row and 6 * k is where the texel's STRIDE
				// floats start.
				int v = k >> 4;
				int q = 6 * k;
				/* brightest first, so every texel after this one is dimmer still */
				if (noise[q + 3] * band.strength < cut)
					break;
				double along = here + gx * noise[q] + gz * noise[q + 1];
				if (along <= lo - LEAD || along >= hi + LEAD)
					continue;
				// t is 0 at the front and nears 1 at the end of the tail, shifted by the texel's
				// jitter.
				double t = (band.front - along + noise[q + 2]) / tail;
				if (t < 0 || t >= 1)
					continue;
				/* on a wall, only the rows below a height that sinks further into the band */
				if (!floor && v >= noise[q + 4] * (1 - 0.6 * t))
					continue;
				int level = PulseShade.shade(t, noise[q + 3], band.strength, !floor, noise[q + 5] != 0);
				// Where bands overlap, a texel keeps the highest level any of them gives.
				if (level > lit[k]) {
					lit[k] = (byte) level;
					any = true;
				}
			}
		}
		if (!any)
			return false;
		for (int[] r : rows)
			Arrays.fill(r, 0);
		for (int k = 0; k < 256; k++)
			if (lit[k] > 0)
				rows[lit[k] - 1][k >> 4] |= 1 << (k & 15);
		return true;
	}

	/** Above this many built faces, only those of the scanned cells are kept. */
	private static final int FACES_KEPT = 8192;
	/** Faces that may be built in one frame. */
	private static final int NEW_FACES = 24;

	/** Faces that may still be built this frame. */
	private static int budget;
	private static Long2ObjectOpenHashMap<Face> faces = new Long2ObjectOpenHashMap<>();

	/**
	 * Floats per texel: offset from the cell's centre along x and along z, jitter of the
	 * front, brightness, wall height in rows, and whether the texel is odd.
	 */
	private static final int STRIDE = 6;

	/** The face's texel data, built and kept on first use while the frame's budget lasts. */
	private static Face face(int bx, int by, int bz, Direction d, int x, int z) {
		long key = key(bx, by, bz, d);
		Face face = faces.get(key);
		// Null when the face is not built and the budget is spent. Callers skip it this frame.
		if (face != null || budget <= 0)
			return face;
		budget--;
		long n0 = System.nanoTime();
		int f = d.ordinal();
		float[] kept = new float[16 * 16 * STRIDE];
		int[] o = SwallowBlots.ORIGIN[f], a = SwallowBlots.AXIS_U[f], b = SwallowBlots.AXIS_V[f];
		for (int v = 0; v < 16; v++)
			for (int u = 0; u < 16; u++) {
				/* the texel's centre in the world */
				double px = bx + o[0] + a[0] * (u + 0.5) / 16 + b[0] * (v + 0.5) / 16;
				double py = by + o[1] + a[1] * (u + 0.5) / 16 + b[1] * (v + 0.5) / 16;
				double pz = bz + o[2] + a[2] * (u + 0.5) / 16 + b[2] * (v + 0.5) / 16;
				// Texel coordinates on the world grid, so a texel's hashes depend only on where it
				// lies.
				int tx = Mth.floor(px * 16), ty = Mth.floor(py * 16), tz = Mth.floor(pz * 16);
				int q = 6 * (v * 16 + u);
				/* offset from the cell's centre, clamped to the cell */
				kept[q] = (float) (Mth.clamp(px - x, 0, 1) - 0.5);
				kept[q + 1] = (float) (Mth.clamp(pz - z, 0, 1) - 0.5);
				/* jitter of the front, up to LEAD either way */
				kept[q + 2] = (float) ((PulseShade.hash(tx, ty, tz, 3) - 0.5) * 2 * LEAD);
				/* brightness */
				kept[q + 3] = (float) PulseShade.hash(tx, ty, tz, 1);
				/* how many rows up a wall this column may be painted */
				kept[q + 4] = (float) (2 + 3 * PulseShade.hash(tx, 0, tz, 7));
				kept[q + 5] = PulseShade.odd(kept[q + 3]) ? 1 : 0;
			}
		/* a floor paints all its texels, a wall only its lowest rows */
		int count = d == Direction.UP ? 256 : 80;
		long[] keys = new long[count];
		for (int k = 0; k < count; k++)
			keys[k] = (long) Float.floatToIntBits(kept[6 * k + 3]) << 8 | k;
		Arrays.sort(keys);
		short[] order = new short[count];
		for (int i = 0; i < count; i++)
			order[i] = (short) (keys[count - 1 - i] & 0xff);
		face = new Face(kept, order);
		faces.put(key, face);
		newNanos += System.nanoTime() - n0;
		newFaces++;
		return face;
	}

	/** Draws the lit rectangles of {@link #rows} on one face, fullbright, lifted off it. */
	private static void emit(VertexConsumer out, TextureAtlasSprite sprite, Vec3 cam,
			HollowField field, int bx, int by, int bz, Direction d) {
		int f = d.ordinal();
		int[] o = SwallowBlots.ORIGIN[f], a = SwallowBlots.AXIS_U[f], b = SwallowBlots.AXIS_V[f];
		float ox = (float) (bx - cam.x), oy = (float) (by - cam.y), oz = (float) (bz - cam.z);
		/* the ground field's height here, plus a lift that grows with distance */
		double h = field == null ? 0 : field.at(bx + 0.5, by + 0.5, bz + 0.5);
		// The lift doubles by 32 blocks: 0.002 * 2 = 0.004. It never drops below LIFT up close.
		float lift = (float) h
				+ LIFT * Math.max(1, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / LIFT_DISTANCE);
		float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
		/* every vertex samples one point of the sprite, so the colour comes from the vertices */
		float cu = sprite.getU(CORE_U), cv = sprite.getV(CORE_V);
		for (int level = 0; level < COLOURS.length; level++) {
			int colour = ARGB[level];
			int count = SwallowBlots.rects(rows[level], 0, rects);
			for (int k = 0; k < count; k++) {
				int u0 = rects[4 * k], r0 = rects[4 * k + 1], u1 = rects[4 * k + 2], r1 = rects[4 * k + 3];
				for (int j = 0; j < 4; j++) {
					// Corners run (u0, r0), (u1, r0), (u1, r1), (u0, r1).
					float ca = (j == 1 || j == 2 ? u1 : u0) / 16f;
					float cb = (j >= 2 ? r1 : r0) / 16f;
					float px = o[0] + a[0] * ca + b[0] * cb + nx * lift;
					float py = o[1] + a[1] * ca + b[1] * cb + ny * lift;
					float pz = o[2] + a[2] * ca + b[2] * cb + nz * lift;
					out.addVertex(px + ox, py + oy, pz + oz, colour, cu, cv,
							OverlayTexture.NO_OVERLAY, LightTexture.FULL_BRIGHT,
							nx, ny, nz);
				}
			}
		}
	}

	/** How strongly the pulse lights a point: 0 off every band, up to 1 at a fresh front. */
	static double glow(double x, double y, double z, double now) {
		TremorHollowStatePayload state = ClientHollow.state();
		if (state == null || state.beatTicks() <= 0 || !on())
			return 0;
		double tail = Math.min(TAIL_MOST, 2.75 * state.beatTicks() / 20.0);
		double most = 0;
		for (HollowPulse.Beat beat : HollowPulse.pulses()) {
			PathMap map = HollowPaths.map(beat.node());
			double age = (now - beat.time()) / 20.0;
			if (map == null || age < 0 || age >= 24.0)
				continue;
			// Matches the painted band without jitter or spread: 1 - t at the front, faded by age.
			double t = (5.0 * age - map.at(x, y, z)) / tail;
			if (t >= 0 && t < 1)
				most = Math.max(most, (1 - t) * (1 - 0.6 * age / 24.0));
		}
		return most;
	}
}
