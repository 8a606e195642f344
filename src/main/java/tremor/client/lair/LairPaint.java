package tremor.client.lair;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.DisplayRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

import tremor.block.TremorBlocks;
import tremor.client.render.DeformationRenderer;
import tremor.core.lair.LairRules;
import tremor.core.lair.LairStain;
import tremor.core.shape.SwallowBlots;
import tremor.fluid.TremorFluids;
import tremor.item.TremorItems;
import tremor.network.TremorLairPayload;

/**
 * Paints the oil stain of nearby lairs over the ground: black at the well, soaked outside that,
 * a wet fringe at the rim.
 */
public final class LairPaint {
	private LairPaint() {}

	private static final ResourceLocation OIL = ResourceLocation.fromNamespaceAndPath("tremor", "block/oil_still");
	/** Lifts the oil off what it lies on. */
	private static final float LIFT = 1.5F / 1000.0F;
	/** Beyond this distance the lift grows in step with it. */
	private static final float LIFT_DISTANCE = 16.0F;
	/** Keeps UVs off the sprite's edges. */
	private static final float INSET = 1.0F / 256.0F;
	/** Opacity of the soaked tone. */
	private static final float SOAKED = 0.84F;
	/** Opacity of the wet fringe. */
	private static final float DAMP = 0.60F;
	private static final int BLACK = 0, SOAK = 1, WET = 2;
	private static final float[] STRENGTH = {1.0F, SOAKED, DAMP};
	/** The margin past the drawn radius that scanning and dimming cover. */
	private static final double MORE = 6.5;
	/** How far above a column's ground the oil is laid. */
	private static final int UP = 12;
	/** How far below it. */
	private static final int DOWN = 14;
	/** How far down a wall dropping away from a ground its side faces are followed. */
	private static final int SIDE_DOWN = 14;
	/** How far below the lair the centre column's ground is searched for. */
	private static final int CENTRE_DOWN = 48;

	/**
	 * No real height is Integer.MIN_VALUE, so it marks a failed search.
	 */
	private static final int NONE = Integer.MIN_VALUE;
	/** The topmost face's flag in a side's packed facing. */
	private static final int TOPMOST = 1 << 8;
	/** Frames between rescans of the footprint. */
	private static final int SCAN_EVERY = 12;
	/** Seconds a cut face is kept before it is recut. */
	private static final double RIM_SECONDS = 0.2;
	/** One texel, in blocks. */
	private static final double TEXEL = 1.0 / 16.0;
	/** How many buckets recutting and relighting are staggered over. */
	private static final int TURNS = 16;
	/** Frames between relighting a face. */
	private static final int LIGHT_EVERY = 8;
	/** How far beyond its radius a lair is still drawn. */
	private static final double FAR = 14.0 * 16.0;
	/** The shift of a side's outer-edge bits in its packed facing. */
	private static final int OUTER = 9;
	/** How far black rectangles are grown past their texel edges, so neighbours meet without gaps. */
	private static final float HAIR = 1.0F / 1000.0F;
	/** Edge bits of a face's rounding mask. */
	private static final int U_LOW = 1, U_HIGH = 2, V_LOW = 4, V_HIGH = 8;
	private static final int[] FULL = {0, 0, 16, 16};

	/** All four edges rounded. */
	private static final int ROUND = 15;

	/** Height of an oil surface above its block's floor. */
	private static final float OIL_TOP = 16.0F / 18.0F;

	/**
	 * Two daemon threads at the lowest priority compute face stains; being daemons, they never
	 * keep the JVM alive.
	 */
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
		Thread thread = new Thread(task, "tremor-lair-stain");
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	});

	/**
	 * A face's cached stain: up to three tones, each held as rectangles in texels, with its light
	 * and stagger bucket.
	 */
	private static final class Face {
		final LairStain.Face face;
		final int turn;
		double cutAt;
		double cutRadius;
		/** The light a face is drawn in, and the frame it was taken at. */
		int light, litAt = -1000;
		final int[][] rects = {FULL, FULL, FULL};
		final int[] n = new int[3];
		/** The texels each tone counts: how much of the face it covers. */
		final int[] texels = new int[3];
		boolean cut;

		Face(LairStain.Face face, int turn) {
			this.face = face;
			this.turn = turn;
		}

		void all(int tone) {
			for (int t = 0; t < 3; t++) {
				n[t] = t == tone ? 1 : 0;
				texels[t] = t == tone ? 16 * 16 : 0;
				rects[t] = FULL;
			}
			cut = false;
		}
	}

	private record Ready(long key, LairStain.Face face) {}

	/** One lair's scanned footprint and cached faces, kept between frames. */
	static final class Kept {
		/** The scan's centre column and half-width (-1 before the first scan). */
		int cx, cz, half = -1;
		/** Each ground's column index and height. */
		int[] at = new int[0], ground = new int[0];
		/** The grounds of each column, chained from its head. */
		int[] next = new int[0], head = new int[0];
		/** Each ground's top height, and the oil level over it or NaN. */
		float[] top = new float[0], wet = new float[0];
		/** The edges along which each ground's top face drops away. */
		byte[] edges = new byte[0];
		int count;
		/** Every face laid already, so a shared one lies once. */
		final LongOpenHashSet laid = new LongOpenHashSet();
		/** Side faces: x, y, z, packed facing, and the two heights in sixteenths. */
		int[] sides = new int[0];
		int sideCount;
		/** Raised tops: x, y, z, edge bits, and height in sixteenths. */
		int[] tops = new int[0];
		int topCount;
		final Long2ObjectOpenHashMap<Face> faces = new Long2ObjectOpenHashMap<>();
		/**
		 * Keys submitted to the workers whose results have not been installed yet.
		 */
		final LongOpenHashSet asked = new LongOpenHashSet();
		final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
		/**
		 * Starting far in the past forces a scan on the first draw.
		 */
		int scanned = -1000;
		double scannedReach;
		/** The radius last drawn with, and the need read per block. */
		double shown;
		final Long2FloatOpenHashMap needs = new Long2FloatOpenHashMap();
		{
			// NaN marks a block whose need has not been read.
			needs.defaultReturnValue(Float.NaN);
		}
	}

	/** Scratch masks for the three tones. */
	private static final int[] rowsAll = new int[16], rowsSoak = new int[16], rowsBlack = new int[16];
	/** Scratch rectangles. */
	private static final int[] rects = new int[1024];
	/** The level's shade of each face direction. */
	private static final float[] shade = new float[6];
	private static int frame;
	/** The lairs drawn this frame, and whether any two of them overlap. */
	private static final List<LairClient.Seen> SHOWN = new ArrayList<>();
	private static boolean overlap;
	/** Faces already drawn this frame while joining overlapping lairs. */
	private static final LongOpenHashSet DRAWN = new LongOpenHashSet();
	/** Scratch masks for a join. */
	private static final int[][] JOIN = new int[3][16];
	/** Faces with soaked or wet tones, deferred to the darkening pass that ends the frame. */
	private static Face[] laterFace = new Face[256];
	private static int[] laterAt = new int[6 * 256];
	private static float[] laterHeight = new float[256];
	private static int later;

	/** Draws the stains after block entities. */
	static void onRenderLevelStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || LairClient.LAIRS.isEmpty() || mc.level == null) {
			return;
		}
		// Counts only frames in which stains are drawn; scans and light reads are timed by it.
		frame++;
		// Game ticks, including the partial tick.
		double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		TextureAtlasSprite sprite = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(OIL);
		for (Direction d : Direction.values()) {
			shade[d.ordinal()] = mc.level.getShade(d, true);
		}
		Vec3 cam = event.getCamera().getPosition();
		Vector3f look = event.getCamera().getLookVector();
		/* The event's matrix carries the view, so the model-view stack is identity while drawing. */
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.identity();
		RenderSystem.applyModelViewMatrix();
		MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
		Matrix4f m = event.getModelViewMatrix();
		later = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		SHOWN.clear();
		for (LairClient.Seen seen : LairClient.LAIRS.values()) {
			double radius = seen.radius(now);
			// Lairs in another level, with no radius, or more than radius + FAR (224) blocks away
			// horizontally are skipped. Their shown is zeroed so dim() ignores them.
			if (seen.level != mc.level || radius <= 0.0 || Math.hypot(cam.x - seen.p.x(), cam.z - seen.p.z()) > radius + FAR) {
				seen.kept.shown = 0.0;
				continue;
			}
			// Breathing is scaled down below radius 2, so small stains barely pulse, and the
			// result never goes below 0.
			seen.kept.shown = Math.max(0.0, radius + seen.stain.breath(now / 20.0) * Math.min(1.0, radius / 2.0));
			SHOWN.add(seen);
		}
		/* Joining faces between lairs is only needed when two of them may reach each other. */
		overlap = false;
		DRAWN.clear();
		for (int i = 0; i < SHOWN.size(); i++) {
			for (int j = i + 1; j < SHOWN.size(); j++) {
				LairClient.Seen a = SHOWN.get(i), b = SHOWN.get(j);
				// Two lairs may touch when their centres are closer than both shown radii plus a
				// 19-block margin.
				overlap |= Math.hypot(a.p.x() - b.p.x(), a.p.z() - b.p.z()) < a.kept.shown + b.kept.shown + 13.0 + 6.0;
			}
		}
		for (LairClient.Seen seen : SHOWN) {
			draw(buffers, m, mc.level, seen, seen.kept.shown, now, cam, look, sprite, pos);
		}
		// Flushing the solid layers first puts the black quads in the frame before the darkening
		// quads blend over them.
		for (RenderType layer : RenderType.chunkBufferLayers()) {
			buffers.endBatch(layer);
		}
		/* The soaked and wet tones darken what was drawn before them. */
		VertexConsumer out = buffers.getBuffer(LairType.DARKENING);
		for (int i = 0; i < later; i++) {
			Face f = laterFace[i];
			// The low three bits hold the direction, and the round mask sits from bit 8 up.
			Direction d = Direction.from3DDataValue(laterAt[6 * i + 3] & 7);
			for (int tone = SOAK; tone <= WET; tone++) {
				emit(out, m, mc.level, f, tone, laterAt[6 * i], laterAt[6 * i + 1], laterAt[6 * i + 2], d,
						laterHeight[i], laterAt[6 * i + 4], laterAt[6 * i + 5], laterAt[6 * i + 3] >> 8, cam, sprite, pos);
			}
			// Cleared so the deferred list holds no face past this frame.
			laterFace[i] = null;
		}
		buffers.endBatch(LairType.DARKENING);
		view.popMatrix();
		RenderSystem.applyModelViewMatrix();
	}

	private static void draw(MultiBufferSource.BufferSource buffers, Matrix4f m, ClientLevel level, LairClient.Seen seen, double radius,
			double now, Vec3 cam, Vector3f look, TextureAtlasSprite sprite, BlockPos.MutableBlockPos pos) {
		Kept k = seen.kept;
		/* Install the faces the workers have finished. */
		for (Ready r = k.ready.poll(); r != null; r = k.ready.poll()) {
			k.asked.remove(r.key);
			// floorMod keeps the turn in 0 to 15 even for negative keys, spreading faces evenly
			// over the stagger buckets.
			k.faces.put(r.key, new Face(r.face, Math.floorMod(r.key * 31 >> 7, TURNS)));
		}
		boolean digging = (seen.p.flags() & TremorLairPayload.DIGGING) != 0;
		// A digging lair rescans every 2 frames instead of every 12. Since a scan reaches 1.5 past
		// radius + MORE, growth also forces a rescan once the radius has gained more than 1.5
		// since the last one.
		if (frame - k.scanned >= (digging ? SCAN_EVERY / 6 : SCAN_EVERY) || radius + MORE > k.scannedReach) {
			scan(level, seen, radius + MORE + 1.5);
		}
		// Clearing drops every cached face; each is asked for again when next seen.
		if (k.faces.size() > 16000) {
			/* Bounds the cache. */
			k.faces.clear();
		}
		double seconds = now / 20.0;
		double black = black(seen, radius), soaked = soaked(seen, radius);
		int span = 2 * k.half + 1;
		VertexConsumer out = buffers.getBuffer(RenderType.solid());
		for (int n = 0; n < k.count; n++) {
			int i = k.at[n];
			// A column index is ix * span + iz. With half 3 and span 7, index 10 gives ix 1 and iz
			// 3, that is x = cx - 2, z = cz.
			int x = k.cx - k.half + i / span, z = k.cz - k.half + i % span, y = k.ground[n];
			double dx = x + 0.5 - cam.x, dy = y + 1 - cam.y, dz = z + 0.5 - cam.z;
			// The face lies more than 3 blocks behind the camera along the look direction.
			if (dx * look.x + dy * look.y + dz * look.z < -3.0) {
				/* Behind the camera: only ask, so the face is ready when turned to. */
				ask(seen, x, y, z, Direction.UP.ordinal());
				continue;
			}
			Face f = face(seen, x, y, z, Direction.UP.ordinal(), radius, soaked, black, seconds);
			if (overlap) {
				f = joined(seen, f, x, y, z, Direction.UP, seconds, level, pos);
			}
			if (f == null || f.n[BLACK] + f.n[SOAK] + f.n[WET] == 0) {
				continue;
			}
			// Black is grown out on every edge. The soaked and wet tones kept below round only at
			// the edges where the top drops away.
			emit(out, m, level, f, BLACK, x, y, z, Direction.UP, k.top[n], 0, TURNS, ROUND, cam, sprite, pos);
			keep(f, x, y, z, Direction.UP, k.top[n], 0, TURNS, k.edges[n]);
		}
		for (int n = 0; n < k.sideCount; n++) {
			int x = k.sides[6 * n], y = k.sides[6 * n + 1], z = k.sides[6 * n + 2];
			Direction d = Direction.from3DDataValue(k.sides[6 * n + 3] & 7);
			if ((x + 0.5 - cam.x) * look.x + (y + 0.5 - cam.y) * look.y + (z + 0.5 - cam.z) * look.z < -3.0) {
				ask(seen, x, y, z, d.ordinal());
				continue;
			}
			Face f = face(seen, x, y, z, d.ordinal(), radius, soaked, black, seconds);
			if (overlap) {
				f = joined(seen, f, x, y, z, d, seconds, level, pos);
			}
			if (f == null || f.n[BLACK] + f.n[SOAK] + f.n[WET] == 0) {
				continue;
			}
			// The side is clipped to rows from the neighbour's height up to its own, both in
			// sixteenths, so only the exposed part of the wall is stained.
			emit(out, m, level, f, BLACK, x, y, z, d, 1.0F, k.sides[6 * n + 4], k.sides[6 * n + 5], ROUND, cam, sprite, pos);
			keep(f, x, y, z, d, 1.0F, k.sides[6 * n + 4], k.sides[6 * n + 5],
					((k.sides[6 * n + 3] & TOPMOST) != 0 ? 8 : 0) | k.sides[6 * n + 3] >> OUTER & 15);
		}
		/* Tops of raised blocks, at their own heights. */
		for (int n = 0; n < k.topCount; n++) {
			int x = k.tops[5 * n], y = k.tops[5 * n + 1], z = k.tops[5 * n + 2];
			float h = k.tops[5 * n + 4] / 16.0F;
			if ((x + 0.5 - cam.x) * look.x + (y + h - cam.y) * look.y + (z + 0.5 - cam.z) * look.z < -3.0) {
				ask(seen, x, y, z, Direction.UP.ordinal());
				continue;
			}
			Face f = face(seen, x, y, z, Direction.UP.ordinal(), radius, soaked, black, seconds);
			if (overlap) {
				f = joined(seen, f, x, y, z, Direction.UP, seconds, level, pos);
			}
			if (f == null || f.n[BLACK] + f.n[SOAK] + f.n[WET] == 0) {
				continue;
			}
			emit(out, m, level, f, BLACK, x, y, z, Direction.UP, h, 0, TURNS, ROUND, cam, sprite, pos);
			keep(f, x, y, z, Direction.UP, h, 0, TURNS, k.tops[5 * n + 3]);
		}
	}

	/**
	 * The brightness, 0 to 255, that things at this block are drawn with under the stains. 255 is
	 * undimmed, and the common case.
	 */
	public static int dim(int x, int y, int z) {
		if (LairClient.LAIRS.isEmpty()) {
			return 255;
		}
		double dark = 0.0;
		for (LairClient.Seen seen : LairClient.LAIRS.values()) {
			Kept k = seen.kept;
			double radius = k.shown, dx = x + 0.5 - seen.p.x(), dz = z + 0.5 - seen.p.z();
			if (radius <= 0.0 || dx * dx + dz * dz > (radius + MORE) * (radius + MORE)) {
				continue;
			}
			if (!lies(seen, x, y, z)) {
				continue;
			}
			// Needs are cached per block and the cache is dropped past 20000 entries. The need is
			// sampled at the block's top centre, in sixteenths.
			long key = BlockPos.asLong(x, y, z);
			float need = k.needs.get(key);
			if (Float.isNaN(need)) {
				if (k.needs.size() > 20000) {
					k.needs.clear();
				}
				need = (float) seen.stain.need(16 * x + 8, 16 * y + 15, 16 * z + 8);
				k.needs.put(key, need);
			}
			// The darkest lair wins; a dark of 0.25 gives 191.
			dark = Math.max(dark, LairRules.dark(need, radius, soaked(seen, radius), black(seen, radius)));
		}
		return (int) Math.round(255.0 * (1.0 - dark));
	}

	/**
	 * Whether the block is within UP above or DOWN below a ground of its column, with only blocks
	 * between it and that ground.
	 */
	private static boolean lies(LairClient.Seen seen, int x, int y, int z) {
		Kept k = seen.kept;
		int column = column(k, x, z);
		// Columns outside the scan have no grounds, so the block does not lie under any.
		for (int n = column < 0 ? -1 : k.head[column]; n >= 0; n = k.next[n]) {
			int g = k.ground[n];
			int below = y + 1;
			if (y > g + UP || y < g - DOWN) {
				continue;
			}
			// Blocks at or above the ground pass at once. A block below the ground passes only
			// when every block from just above it up to the ground has a top.
			while (below <= g && top(seen.level, x, below, z, LIES_POS) > 0.0F) {
				below++;
			}
			if (below > g) {
				return true;
			}
		}
		return false;
	}

	private static final BlockPos.MutableBlockPos LIES_POS = new BlockPos.MutableBlockPos();

	private static double black(LairClient.Seen seen, double radius) {
		// This flag narrows the rims: at radius 10 black reaches at least 8.8 and soaked at least
		// 9.5.
		return (seen.p.flags() & TremorLairPayload.WORLD) != 0 ? Math.max(LairRules.black(radius), radius - 1.2)
				: LairRules.black(radius);
	}

	private static double soaked(LairClient.Seen seen, double radius) {
		return (seen.p.flags() & TremorLairPayload.WORLD) != 0 ? Math.max(LairRules.soaked(radius), radius - 0.5)
				: LairRules.soaked(radius);
	}

	/** Defers a drawn face's soaked and wet tones to the darkening pass that ends the frame. */
	private static void keep(Face f, int x, int y, int z, Direction d, float height, int v0, int v1, int round) {
		if (f.n[SOAK] + f.n[WET] == 0) {
			/* All black: nothing to darken. */
			return;
		}
		// The three deferred arrays grow together. laterAt holds six ints per face, and the arrays
		// never start empty, so doubling always makes room.
		if (later == laterFace.length) {
			laterFace = Arrays.copyOf(laterFace, 2 * later);
			laterAt = Arrays.copyOf(laterAt, 6 * 2 * later);
			laterHeight = Arrays.copyOf(laterHeight, 2 * later);
		}
		laterFace[later] = f;
		laterAt[6 * later] = x;
		laterAt[6 * later + 1] = y;
		laterAt[6 * later + 2] = z;
		laterAt[6 * later + 3] = d.get3DDataValue() | round << 8;
		laterAt[6 * later + 4] = v0;
		laterAt[6 * later + 5] = v1;
		laterHeight[later] = height;
		later++;
	}

	/** Asks the workers to compute this face's stain, once. */
	private static void ask(LairClient.Seen seen, int x, int y, int z, int f) {
		Kept k = seen.kept;
		// The key is the block's packed position with the direction ordinal, 0 to 5, in the top
		// three bits. It matches face(x, y, z, d), so the laid, DRAWN and faces sets all agree on
		// it.
		long key = BlockPos.asLong(x, y, z) ^ ((long) f << 61);
		// A face already cached or still out with the workers is not asked for again. The key
		// leaves asked only when its result is installed in draw.
		if (k.faces.containsKey(key) || !k.asked.add(key)) {
			return;
		}
		LairStain stain = seen.stain;
		// The stain is computed off the render thread, and the result comes back only through the
		// ready queue.
		WORKERS.execute(() -> k.ready.add(new Ready(key, stain.face(x, y, z, f))));
	}

	/** The face cut for the current radii, or null while it is still being computed. */
	private static Face face(LairClient.Seen seen, int x, int y, int z, int f, double radius, double soaked, double black,
			double seconds) {
		Kept k = seen.kept;
		Face face = k.faces.get(BlockPos.asLong(x, y, z) ^ ((long) f << 61));
		if (face == null) {
			ask(seen, x, y, z, f);
			return null;
		}
		LairStain.Face of = face.face;
		// The checks run from no stain, through wholly black, soaked and wet, to a face crossed by
		// a rim; only the last is cut into masks.
		if (of.bare(radius)) {
			face.n[BLACK] = face.n[SOAK] = face.n[WET] = 0;
			face.texels[BLACK] = face.texels[SOAK] = face.texels[WET] = 0;
			face.cut = false;
		} else if (of.whole(black)) {
			face.all(BLACK);
		} else if (of.bare(black) && of.whole(soaked)) {
			face.all(SOAK);
		} else if (of.bare(soaked) && of.whole(radius)) {
			face.all(WET);
		} else if (!face.cut || seconds - face.cutAt >= RIM_SECONDS || Math.abs(radius - face.cutRadius) >= 1.0 / 16.0) {
			/* Recut at most every RIM_SECONDS or texel of radius; the first cut is staggered by the face's turn. */
			face.cutAt = face.cut ? seconds : seconds - face.turn * RIM_SECONDS / TURNS;
			face.cutRadius = radius;
			/* Deeper tones are masked out of the shallower ones. */
			LairStain stain = seen.stain;
			fill(stain, of, radius, seconds, rowsAll);
			fill(stain, of, soaked, seconds, rowsSoak);
			fill(stain, of, black, seconds, rowsBlack);
			// The wet mask loses the soaked mask before that one loses black, so wet keeps only
			// what lies outside soaked.
			for (int row = 0; row < 16; row++) {
				rowsAll[row] &= ~rowsSoak[row];
				rowsSoak[row] &= ~rowsBlack[row];
			}
			cut(face, BLACK, rowsBlack);
			cut(face, SOAK, rowsSoak);
			cut(face, WET, rowsAll);
			face.cut = true;
		}
		return face;
	}

	/**
	 * Folds the other lairs' stains on this face into {@code f}, or takes one of them over; null when
	 * the face was already drawn this frame.
	 */
	private static Face joined(LairClient.Seen seen, Face f, int x, int y, int z, Direction d, double seconds,
			ClientLevel level, BlockPos.MutableBlockPos pos) {
		long key = face(x, y, z, d);
		// A face shared by several lairs is drawn once per frame, by whichever lair reaches it
		// first.
		if (!DRAWN.add(key)) {
			return null;
		}
		for (LairClient.Seen other : SHOWN) {
			if (other == seen || !other.kept.laid.contains(key)) {
				continue;
			}
			double r = other.kept.shown;
			Face o = face(other, x, y, z, d.ordinal(), r, soaked(other, r), black(other, r), seconds);
			if (o == null || o.n[BLACK] + o.n[SOAK] + o.n[WET] == 0) {
				continue;
			}
			// TURNS * TURNS is 256, the texels of a whole face. A wholly black face from another
			// lair replaces this one outright.
			if (f == null || f.n[BLACK] + f.n[SOAK] + f.n[WET] == 0 || o.texels[BLACK] == TURNS * TURNS) {
				f = o;
			} else if (f.texels[BLACK] < TURNS * TURNS) {
				/* Neither is wholly black: join their masks. */
				f = union(f, o, light(f, level, x, y, z, d, pos));
			}
		}
		return f;
	}

	/** The union of two faces' tones, the deeper tone winning where they meet. */
	private static Face union(Face a, Face b, int light) {
		// Both faces' rectangles are painted back into row masks, then the deeper tones are cut
		// out of the shallower ones.
		for (int tone = BLACK; tone <= WET; tone++) {
			Arrays.fill(JOIN[tone], 0);
			rows(a, tone, JOIN[tone]);
			rows(b, tone, JOIN[tone]);
		}
		for (int row = 0; row < 16; row++) {
			JOIN[SOAK][row] &= ~JOIN[BLACK][row];
			JOIN[WET][row] &= ~(JOIN[BLACK][row] | JOIN[SOAK][row]);
		}
		// A union is built fresh each frame and not cached, so its light is read now.
		Face u = new Face(a.face, a.turn);
		u.light = light;
		u.litAt = frame;
		for (int tone = BLACK; tone <= WET; tone++) {
			cut(u, tone, JOIN[tone]);
		}
		u.cut = true;
		return u;
	}

	private static void rows(Face face, int tone, int[] rows) {
		int[] r = face.rects[tone];
		for (int n = 0; n < face.n[tone]; n++) {
			// A rectangle is [u0, v0, u1, v1). For u0 2 and u1 5, 32 - 4 = 28 sets bits 2, 3 and
			// 4.
			int bits = (1 << r[4 * n + 2]) - (1 << r[4 * n]);
			for (int v = r[4 * n + 1]; v < r[4 * n + 3]; v++) {
				rows[v] |= bits;
			}
		}
	}

	private static void fill(LairStain stain, LairStain.Face face, double radius, double seconds, int[] rows) {
		if (face.bare(radius)) {
			Arrays.fill(rows, 0);
		} else if (face.whole(radius)) {
			// All 16 texels of each row.
			Arrays.fill(rows, 0xFFFF);
		} else {
			stain.mask(face, radius, seconds, rows, 0);
		}
	}

	/** Installs a mask as one tone's rectangles, and counts what it covers. */
	private static void cut(Face face, int tone, int[] rows) {
		int texels = 0;
		for (int row = 0; row < 16; row++) {
			texels += Integer.bitCount(rows[row]);
		}
		face.texels[tone] = texels;
		face.n[tone] = SwallowBlots.rects(rows, 0, rects);
		// rects is shared scratch, so each tone keeps its own copy.
		face.rects[tone] = Arrays.copyOf(rects, 4 * face.n[tone]);
	}

	/** Quads for one tone of a face, clipped to rows [v0, v1) and grown out at the edges set in round. */
	private static void emit(VertexConsumer out, Matrix4f m, ClientLevel level, Face face, int tone, int x, int y, int z,
			Direction d, float height, int v0, int v1, int round, Vec3 cam, TextureAtlasSprite sprite,
			BlockPos.MutableBlockPos pos) {
		if (face.n[tone] == 0) {
			return;
		}
		int f = d.ordinal();
		int light = light(face, level, x, y, z, d, pos);
		/* The lift grows with distance so far faces still clear what they lie on. */
		double ox = x - cam.x, oy = y - cam.y - (d == Direction.UP ? 1.0F - height : 0.0F), oz = z - cam.z;
		// At 32 blocks the lift doubles to 0.003.
		float off = LIFT * Math.max(1.0F, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / LIFT_DISTANCE);
		int[] r = face.rects[tone];
		float hair = tone == BLACK ? HAIR : 0.0F;
		for (int n = 0; n < face.n[tone]; n++) {
			// Rectangles wholly outside [v0, v1) are dropped.
			int r0 = Math.max(v0, r[4 * n + 1]), r1 = Math.min(v1, r[4 * n + 3]);
			if (r1 <= r0) {
				continue;
			}
			// At a rounded face edge the quad reaches 2 * off past the block. Elsewhere only black
			// grows by HAIR.
			quad(out, m, f, ox, oy, oz,
					r[4 * n] == 0 && (round & U_LOW) != 0 ? -2 * off : r[4 * n] / 16.0F - hair,
					r0 == 0 && (round & V_LOW) != 0 ? -2 * off : r0 / 16.0F - hair,
					r[4 * n + 2] == 16 && (round & U_HIGH) != 0 ? 1 + 2 * off : r[4 * n + 2] / 16.0F + hair,
					r1 == 16 && (round & V_HIGH) != 0 ? 1 + 2 * off : r1 / 16.0F + hair, 0.0F, light, STRENGTH[tone], sprite);
		}
	}

	/** The face's light, re-read every LIGHT_EVERY frames, staggered by its turn. */
	private static int light(Face face, ClientLevel level, int x, int y, int z, Direction d, BlockPos.MutableBlockPos pos) {
		if (frame - face.litAt >= LIGHT_EVERY) {
			// Light is read from the block in front of the face.
			face.light = LevelRenderer.getLightColor(level, pos.set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()));
			// The next read comes 8 + turn % 8 frames on, so faces spread their reads. The initial
			// litAt of -1000 forces a read on the first draw.
			face.litAt = frame + face.turn % LIGHT_EVERY;
		}
		return face.light;
	}

	private static void quad(VertexConsumer out, Matrix4f m, int f, double ox, double oy, double oz, float u0, float v0,
			float u1, float v1, float slide, int light, float strength, TextureAtlasSprite sprite) {
		int[] o = SwallowBlots.ORIGIN[f], a = SwallowBlots.AXIS_U[f], b = SwallowBlots.AXIS_V[f];
		Direction d = Direction.from3DDataValue(f);
		float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
		// Alpha carries the tone's strength; the grey is the level's shade for this direction.
		int g = Math.min(255, Math.round(255.0F * shade[f])), colour = Math.round(255.0F * strength) << 24 | g << 16 | g << 8 | g;
		/* UVs are clamped inside the sprite so its edges don't bleed. */
		for (int j = 0, n = 4; j < n; j++) {
			// Corners go (u0, v0), (u1, v0), (u1, v1), (u0, v1).
			float ca = j == 1 || j == 2 ? u1 : u0, cb = j >= 2 ? v1 : v0;
			double px = ox + o[0] + a[0] * ca + b[0] * cb, py = oy + o[1] + a[1] * ca + b[1] * cb,
				pz = oz + o[2] + a[2] * ca + b[2] * cb;
			// Each corner is lifted along the normal by its own distance from the camera.
			float off = LIFT * Math.max(1.0F, (float) Math.sqrt(px * px + py * py + pz * pz) / LIFT_DISTANCE);
			out.addVertex(m, (float) (px + nx * off), (float) (py + ny * off), (float) (pz + nz * off))
				.setColor(colour)
				.setUv(sprite.getU(Mth.clamp(ca, INSET, 1.0F - INSET)),
					sprite.getV(1.0F - Mth.clamp(cb - slide, INSET, 1.0F - INSET)))
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
		}
	}

	/** Rescans the ground around a lair: its columns' grounds, their side faces and raised tops. */
	private static void scan(ClientLevel level, LairClient.Seen seen, double reach) {
		Kept k = seen.kept;
		k.scanned = frame;
		k.scannedReach = reach;
		int half = (int) Math.ceil(reach) + 1, span = 2 * half + 1;
		// The scan is recentred and its column heads reallocated only when its size changes.
		if (k.half != half) {
			k.half = half;
			k.cx = Mth.floor(seen.p.x());
			k.cz = Mth.floor(seen.p.z());
			k.head = new int[span * span];
		}
		Arrays.fill(k.head, -1);
		k.count = k.sideCount = k.topCount = 0;
		k.laid.clear();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		/* The ground under the lair's centre. */
		int from = Mth.floor(seen.p.y()) + 2;
		int middle = half * span + half;
		// The first block under the centre with an empty block above it is taken as the ground.
		// When none is found within CENTRE_DOWN, nothing is placed and the scan stays empty.
		for (int y = from; y >= from - CENTRE_DOWN && k.count == 0; y--) {
			if (top(level, k.cx, y, k.cz, pos) > 0.0F && top(level, k.cx, y + 1, k.cz, pos) == 0.0F) {
				place(k, middle, y);
			}
		}
		/* Spread outward to neighbouring columns within the lobed reach. */
		for (int n = 0; n < k.count; n++) {
			int i = k.at[n], ix = i / span, iz = i % span, x = k.cx - half + ix, z = k.cz - half + iz, g = k.ground[n];
			k.top[n] = top(level, x, g, z, pos);
			k.wet[n] = wet(level, x, g, z, pos);
			for (Direction d : Direction.Plane.HORIZONTAL) {
				int jx = ix + d.getStepX(), jz = iz + d.getStepZ(), j = jx * span + jz;
				// A neighbour already holding a ground at g or g + 1 is not followed again.
				if (jx < 0 || jz < 0 || jx >= span || jz >= span || placed(k, j, g) || placed(k, j, g + 1)) {
					continue;
				}
				double ddx = x + d.getStepX() + 0.5 - seen.p.x(), ddz = z + d.getStepZ() + 0.5 - seen.p.z();
				if (Math.hypot(ddx, ddz) > reach * seen.stain.lobe(Math.atan2(ddz, ddx)) + 1.0) {
					continue;
				}
				int found = follow(level, x + d.getStepX(), z + d.getStepZ(), g, pos);
				if (found != NONE && !placed(k, j, found)) {
					place(k, j, found);
				}
			}
		}
		// Grounds' tops are laid before sides and raised tops, so a raised top on a ground is not
		// listed twice.
		for (int n = 0; n < k.count; n++) {
			int i = k.at[n];
			k.laid.add(face(k.cx - half + i / span, k.ground[n], k.cz - half + i % span, Direction.UP));
		}
		for (int n = 0; n < k.count; n++) {
			int i = k.at[n], x = k.cx - half + i / span, z = k.cz - half + i % span, g = k.ground[n];
			k.edges[n] = 0;
			for (Direction d : Direction.Plane.HORIZONTAL) {
				/* Walls dropping away beside this ground. */
				int y = g;
				for (int down = 0; down < SIDE_DOWN; down++) {
					// The wall is followed down while this column stays solid and the neighbour
					// stays lower. Only the ground's own level sets an edge bit.
					float own = down == 0 ? k.top[n] : top(level, x, y, z, pos);
					float other = top(level, x + d.getStepX(), y, z + d.getStepZ(), pos);
					if (own == 0.0F || other >= own) {
						break;
					}
					side(k, level, x, y, z, d, down == 0, other, own);
					if (down == 0) {
						k.edges[n] |= edge(d);
					}
					y--;
				}
				/* Walls facing a lower ground in the neighbouring column. */
				int jx = i / span + d.getStepX(), jz = i % span + d.getStepZ();
				for (int o = jx < 0 || jz < 0 || jx >= span || jz >= span ? -1 : k.head[jx * span + jz]; o >= 0; o = k.next[o]) {
					// Walls toward a lower neighbouring ground start below the levels already
					// followed and stay at most UP above that ground.
					for (int w = Math.min(y - 1, k.ground[o] + UP); w > k.ground[o]; w--) {
						float own = top(level, x, w, z, pos), there = top(level, x + d.getStepX(), w, z + d.getStepZ(), pos);
						if (own > there) {
							side(k, level, x, w, z, d, top(level, x, w + 1, z, pos) == 0.0F, there, own);
						}
					}
				}
			}
			/* Raised blocks above the ground: their sides, undersides and open tops. */
			int high = Math.min(g + UP, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
			for (int y = g + 2; y <= high; y++) {
				float own = top(level, x, y, z, pos);
				if (own == 0.0F) {
					continue;
				}
				boolean open = top(level, x, y + 1, z, pos) == 0.0F;
				int round = 0;
				for (Direction d : Direction.Plane.HORIZONTAL) {
					float other = top(level, x + d.getStepX(), y, z + d.getStepZ(), pos);
					if (other < own) {
						side(k, level, x, y, z, d, open, other, own);
						round |= edge(d);
					}
				}
				// A full block over empty space also gets its underside, covering the whole face.
				if (own == 1.0F && top(level, x, y - 1, z, pos) == 0.0F) {
					side(k, level, x, y, z, Direction.DOWN, false, 0.0F, 1.0F);
				}
				if (open && k.laid.add(face(x, y, z, Direction.UP))) {
					if (5 * k.topCount + 5 > k.tops.length) {
						k.tops = Arrays.copyOf(k.tops, Math.max(200, k.tops.length * 2));
					}
					int at = 5 * k.topCount++;
					k.tops[at] = x;
					k.tops[at + 1] = y;
					k.tops[at + 2] = z;
					k.tops[at + 3] = round;
					k.tops[at + 4] = Math.round(own * 16.0F);
				}
			}
		}
	}

	/**
	 * Whether column i already holds a ground at height y.
	 */
	private static boolean placed(Kept k, int i, int y) {
		for (int n = k.head[i]; n >= 0; n = k.next[n]) {
			if (k.ground[n] == y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Grounds are kept in parallel arrays, with each column's grounds in a chain from its head,
	 * newest first.
	 */
	private static void place(Kept k, int i, int y) {
		if (k.count == k.at.length) {
			int more = Math.max(256, 2 * k.count);
			k.at = Arrays.copyOf(k.at, more);
			k.ground = Arrays.copyOf(k.ground, more);
			k.next = Arrays.copyOf(k.next, more);
			k.top = Arrays.copyOf(k.top, more);
			k.wet = Arrays.copyOf(k.wet, more);
			k.edges = Arrays.copyOf(k.edges, more);
		}
		int n = k.count++;
		k.at[n] = i;
		k.ground[n] = y;
		k.next[n] = k.head[i];
		k.head[i] = n;
	}

	/** A face's key: its block's packed position with the direction folded into the top bits. */
	private static long face(int x, int y, int z, Direction d) {
		return BlockPos.asLong(x, y, z) ^ ((long) d.ordinal() << 61);
	}

	private static void side(Kept k, ClientLevel level, int x, int y, int z, Direction d, boolean topmost, float other, float own) {
		if (!k.laid.add(face(x, y, z, d))) {
			/* Laid already. */
			return;
		}
		if (6 * k.sideCount + 6 > k.sides.length) {
			k.sides = Arrays.copyOf(k.sides, Math.max(600, k.sides.length * 2));
		}
		int at = 6 * k.sideCount++;
		k.sides[at] = x;
		k.sides[at + 1] = y;
		k.sides[at + 2] = z;
		// Bits 0 to 2 hold the direction, bit 8 topmost, and bits 9 to 12 the outer edges.
		k.sides[at + 3] = d.get3DDataValue() | (topmost ? TOPMOST : 0) | outer(level, x, y, z, d) << OUTER;
		k.sides[at + 4] = Math.round(other * 16.0F);
		k.sides[at + 5] = Math.round(own * 16.0F);
	}

	/** Bits for the four edges of a face whose neighbour in the face's plane is not a full block. */
	private static int outer(ClientLevel level, int x, int y, int z, Direction d) {
		int f = d.ordinal(), bits = 0;
		// Edges 0 and 1 step along U, negative then positive, and 2 and 3 along V, matching U_LOW,
		// U_HIGH, V_LOW, V_HIGH.
		for (int e = 0; e < 4; e++) {
			int[] axis = e < 2 ? SwallowBlots.AXIS_U[f] : SwallowBlots.AXIS_V[f];
			int sign = e % 2 == 0 ? -1 : 1;
			bits |= top(level, x + sign * axis[0], y + sign * axis[1], z + sign * axis[2], OUTER_POS) < 1.0F ? 1 << e : 0;
		}
		return bits;
	}

	private static final BlockPos.MutableBlockPos OUTER_POS = new BlockPos.MutableBlockPos();

	/** The edge bit of a top face toward d. */
	private static int edge(Direction d) {
		// East takes V_HIGH.
		return d == Direction.NORTH ? U_LOW : d == Direction.SOUTH ? U_HIGH : d == Direction.WEST ? V_LOW : V_HIGH;
	}

	/**
	 * Where the ground a step sideways continues: climbing at most {@link #UP} above the given
	 * ground, or else descending at most {@link #DOWN} below it; {@link #NONE} if neither finds it.
	 */
	private static int follow(ClientLevel level, int x, int z, int g, BlockPos.MutableBlockPos pos) {
		// A covered block means the ground climbs: at most UP blocks above g are tried before
		// giving up.
		if (top(level, x, g + 1, z, pos) > 0.0F) {
			int y = g + 1;
			for (int n = 1; n < UP && top(level, x, y + 1, z, pos) > 0.0F; y++, n++) {}
			/* Still covered: no open ground within reach. */
			return top(level, x, y + 1, z, pos) > 0.0F ? NONE : y;
		}
		// Otherwise the first block with a top from g down to g - DOWN is the ground.
		for (int y = g; y >= g - DOWN; y--) {
			if (top(level, x, y, z, pos) > 0.0F) {
				return y;
			}
		}
		return NONE;
	}

	/** The height of the top the oil lies on in this block, or 0 where it lies on nothing. */
	private static float top(ClientLevel level, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		BlockState state = level.getBlockState(pos.set(x, y, z));
		/* Air, geophones and fluids other than the oil bed carry none. */
		if (state.isAir() || state.is(TremorItems.GEOPHONE.get())
				|| !state.getFluidState().isEmpty() && !state.is(TremorBlocks.OIL_BED.get())) {
			return 0.0F;
		}
		/* Nothing to stand on, unless it is snow. */
		if (state.getCollisionShape(level, pos).isEmpty() && !(state.getBlock() instanceof SnowLayerBlock)) {
			return 0.0F;
		}
		VoxelShape shape = state.getShape(level, pos);
		if (shape.isEmpty()) {
			return 0.0F;
		}
		double max = shape.max(Direction.Axis.Y);
		/* A full-height block only counts when it renders solid. */
		return state.isSolidRender(level, pos) || max < 1.0 ? (float) max : 0.0F;
	}

	/** The oil level over a ground, or NaN when it is dry. */
	private static float wet(ClientLevel level, int x, int g, int z, BlockPos.MutableBlockPos pos) {
		if (level.getBlockState(pos.set(x, g, z)).is(TremorBlocks.OIL_BED.get())) {
			return g + OIL_TOP;
		}
		int y = g;
		// At most six oil blocks above are counted. With two of them over ground 64 the level is
		// 66 + OIL_TOP.
		while (y < g + 6 && level.getFluidState(pos.set(x, y + 1, z)).is(TremorFluids.OIL_TAG)) {
			y++;
		}
		return y == g ? Float.NaN : y + OIL_TOP;
	}

	/** Block displays are drawn dimmed by the stains. */
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(EntityType.BLOCK_DISPLAY, Stained::new);
	}

	private static final class Stained extends DisplayRenderer.BlockDisplayRenderer {
		Stained(EntityRendererProvider.Context context) {
			super(context);
		}

		@Override
		public void renderInner(Display.BlockDisplay shown, Display.BlockDisplay.BlockRenderState state, PoseStack pose,
				MultiBufferSource buffers, int light, float partialTick) {
			/* Pulls the display a hair toward the camera. */
			Vec3 to = shown.position().add(0.5, 0.5, 0.5)
					.subtract(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
			// The pull grows with distance: at 100 blocks the display moves about 0.095 blocks
			// toward the camera.
			float pull = (float) (-to.length() / 104858.0);
			pose.last().pose().translateLocal((float) to.x * pull, (float) to.y * pull, (float) to.z * pull);
			int dim = LairPaint.dim(shown.getBlockX(), shown.getBlockY(), shown.getBlockZ());
			super.renderInner(shown, state, pose,
					dim == 255 ? buffers : type -> new Dimmed(buffers.getBuffer(type), dim / 255.0F), light, partialTick);
			ClosingCoat.draw(shown, pose, buffers, light);
		}
	}

	/** Scales each vertex colour channel by {@code dim}. */
	private record Dimmed(VertexConsumer to, float dim) implements VertexConsumer {
		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			to.addVertex(x, y, z);
			return this;
		}

		@Override
		public VertexConsumer setColor(int r, int g, int b, int a) {
			// Alpha is passed through unscaled.
			to.setColor(Math.round(r * dim), Math.round(g * dim), Math.round(b * dim), a);
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			to.setUv(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			to.setUv1(u, v);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			to.setUv2(u, v);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			to.setNormal(x, y, z);
			return this;
		}
	}

	/** The column's index in the scan, or -1 outside it. */
	private static int column(Kept k, int x, int z) {
		// The same index layout that scan uses.
		int ix = x - k.cx + k.half, iz = z - k.cz + k.half, span = 2 * k.half + 1;
		return ix < 0 || iz < 0 || ix >= span || iz >= span ? -1 : ix * span + iz;
	}
}
