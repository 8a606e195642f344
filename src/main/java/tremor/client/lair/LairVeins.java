package tremor.client.lair;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

import tremor.Tremor;
import tremor.block.LairVeinBlock;
import tremor.block.TremorBlocks;
import tremor.client.hollow.VeinWeb;
import tremor.client.render.DeformationRenderer;
import tremor.core.depth.DepthFilm;
import tremor.core.lair.LairShape;
import tremor.core.path.PathMap;
import tremor.core.shape.SwallowBlots;

/**
 * Draws the vein web on the stone of the known lairs, the pulses running along
 * it, and the beating heart.
 *
 * <p>The mesh is split into cells of up to {@link #PART} faces within a cube of
 * sixteen blocks. Cells are culled against the frustum, and a cell whose faces
 * have not changed draws its resting quads out of a vertex buffer kept on the
 * video card; the pulses are laid over them every frame.
 */
public final class LairVeins {

	private LairVeins() {
	}

	private static final ResourceLocation FLESH =
			ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein");
	/** The texture of the weaker pulse texels. */
	private static final ResourceLocation DIM = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_dim");
	/** The texture of the brightest pulse texels. */
	private static final ResourceLocation LIT = ResourceLocation.fromNamespaceAndPath("tremor", "block/lair_vein_lit");

	/** How fast a pulse runs along the veins, in blocks a second. */
	public static final double SPEED = 8.0;
	/** The length of a pulse along the vein, in blocks. */
	private static final float TAIL = 2.4f;
	/** Beyond this distance the web is not drawn at all. */
	private static final double FAR = 72.0;
	/** Beyond this distance only the pulses are drawn, not the resting web. */
	private static final double REST_FAR = 48.0;
	/** The dimmer rim quads are drawn only within this distance. */
	private static final double RIM_FAR = 24.0;
	/** How far ahead of a Node carrier the outward pulses reach, in blocks. */
	private static final double OUT_AHEAD = 16.0;
	/** Ticks between two outward pulses. */
	private static final int OUT_EVERY = 30;
	/** How many blocks of vein a won lair dries up in a day of game time. */
	private static final float DRY_PACE = 7.0F;
	/** How far the web sits off the stone, to keep clear of z-fighting. */
	private static final float LIFT = 0.003f;
	/** Beyond this distance the lift grows with the distance. */
	private static final float LIFT_DISTANCE = 16.0f;
	/** Frames between two checks of the blocks of a face. */
	private static final int LOOK_EVERY = 20;
	/** The tone of the rim quads. */
	private static final float RIM = 0.55f;

	/** The half-extents of the box in which the path from the player is walked. */
	private static final int SEE_XZ = 32, SEE_Y = 16;
	/** How near a lair must be for the path to be walked, and how far its start may be looked for. */
	private static final int SEE_REACH = 24;
	/** How much longer than the straight line the path to a face may be for it to be drawn. */
	private static final double SEE_RATIO = 1.45, SEE_SLACK = 2.5;

	private static int frame;

	/** Whether quads are drawn without the slight overlap at their outer edges. */
	public static boolean edgeless;
	/** The camera's look vector of this frame. */
	private static Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F);

	/** The shade of each face direction, read once a frame. */
	private static final float[] shade = new float[6];
	/** Scratch rows of lit texels, sixteen for each of the three glow levels, and the rectangles cut from them. */
	private static final int[] LIT_ROWS = new int[48];
	private static final int[] LIT_RECTS = new int[1024];
	private static final List<GarbageCollectorMXBean> COLLECTORS =
			ManagementFactory.getGarbageCollectorMXBeans();

	private static final Map<WorldLairClient.Known, Cell[]> CELLS = new IdentityHashMap<>();
	/** The cells that have kept quads to draw this frame. */
	private static final List<Cell> KEPT = new ArrayList<>();
	/** Whether the solid shader has a model-view uniform, so kept cells can be drawn displaced. */
	private static boolean moving;
	private static final double BUILD_AHEAD = 12.0;
	/** The most faces in one cell. */
	private static final int PART = 96;

	private static final class Cell {
		final WorldLairClient.Known known;
		final List<VeinMesh.Face> faces;
		final float least, most;
		VertexBuffer gpu;
		boolean built, stale;
		// The quad offsets of each face's middle and rim quads in the vertex buffer.
		final int[] middle, rim;
		// Runs of quads to draw from the vertex buffer this frame, as pairs of from and to.
		final IntArrayList bright = new IntArrayList(), dark = new IntArrayList();
		Cell(WorldLairClient.Known known, int x, int y, int z, List<VeinMesh.Face> faces) {
			this.known = known;
			this.x = x;
			this.y = y;
			this.z = z;
			this.faces = faces;
			// These are prefix offsets: the quads of face i run from [i] to [i + 1], and the last
			// entry is the total.
			middle = new int[faces.size() + 1];
			rim = new int[faces.size() + 1];
			float least = Float.MAX_VALUE, most = -Float.MAX_VALUE;
			for (VeinMesh.Face face : faces) {
				least = Math.min(least, face.least);
				most = Math.max(most, face.most);
			}
			this.least = least;
			this.most = most;
		}

		final int x, y, z;

		int show(int i, boolean rims) {
			return run(bright, middle[i], middle[i + 1]) + (rims ? run(dark, rim[i], rim[i + 1]) : 0);
		}
		int move(int i, boolean rims, DeformationRenderer.Copy copy, float off) {
			moved.add(i);
			moved.add(rims ? 1.0f : 0.0f);
			moved.add((float) copy.dx());
			moved.add((float) copy.dy());
			moved.add((float) copy.dz());
			moved.add(1.0f + 2.0f * copy.grow());
			moved.add(off);
			// This returns the face's quad count, although those quads are drawn later in
			// drawKept.
			return middle[i + 1] - middle[i] + (rims ? rim[i + 1] - rim[i] : 0);
		}
		/** Adds the run from to to, merging it with the last run if they touch; returns its length. */
		private static int run(IntArrayList rang, int from, int to) {
			// For example, a run of 0 to 5 followed by 5 to 9 becomes the single run 0 to 9, which
			// is then drawn with one call.
			int n = rang.size();
			if (from == to)
				return 0;
			if (n > 0 && rang.getInt(n - 1) == from)
				rang.set(n - 1, to);
			else {
				rang.add(from);
				rang.add(to);
			}
			return to - from;
		}
		/** The squared distance from the camera to the cell's cube. */
		double far(Vec3 cam) {
			// Each axis gives the distance outside the 16-block cube, and zero inside it, so the
			// result is zero when the camera is in the cell.
			double dx = Math.max(0.0, Math.max((known.x + 16 * x - cam.x), cam.x - known.x - 16 * x - 16.0));
			double dy = Math.max(0.0, Math.max((known.y + 16 * y - cam.y), cam.y - known.y - 16 * y - 16.0));
			double dz = Math.max(0.0, Math.max((known.z + 16 * z - cam.z), cam.z - known.z - 16 * z - 16.0));
			return dx * dx + dy * dy + dz * dz;
		}
		// Seven floats for each displaced face: index, rims, dx, dy, dz, scale and lift.
		final FloatArrayList moved = new FloatArrayList();
	}

	/** The cost of the web, logged every 300 frames that drew any quads. */
	private static long logNanos, logMost, logQuads, logFrames;

	static void onRenderLevelStage(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
			return;
		// Release the buffers of lairs that are no longer known.
		CELLS.entrySet().removeIf(e -> !WorldLairClient.KNOWN.containsValue(e.getKey()) && close(e.getValue()));
		CARRIED.keySet().removeIf(k -> !WorldLairClient.KNOWN.containsValue(k));
		if (WorldLairClient.KNOWN.isEmpty() || mc.level == null)
			return;
		frame++;
		double now = mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
		TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
		TextureAtlasSprite flesh = atlas.getSprite(FLESH);
		TextureAtlasSprite dim = atlas.getSprite(DIM);
		TextureAtlasSprite lit = atlas.getSprite(LIT);
		// A new atlas invalidates every built cell.
		if (flesh != builtWith) {
			CELLS.values().forEach(LairVeins::close);
			CELLS.clear();
			builtWith = flesh;
		}
		boolean whole = DepthFilm.whole;
		ShaderInstance solid = GameRenderer.getRendertypeSolidShader();
		moving = solid != null && solid.MODEL_VIEW_MATRIX != null;
		for (Direction d : Direction.values())
			shade[d.ordinal()] = mc.level.getShade(d, true);
		Vec3 cam = event.getCamera().getPosition();
		see(mc.level, cam);
		Object stirred = VineStir.frame(mc.level.getGameTime());
		if (stirred != null)
			((Cell) stirred).stale = true;
		look = event.getCamera().getLookVector();
		Frustum frustum = event.getFrustum();
		Matrix4fStack view = RenderSystem.getModelViewStack();
		view.pushMatrix();
		view.set(event.getModelViewMatrix());
		RenderSystem.applyModelViewMatrix();
		MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
		Matrix4f m = event.getModelViewMatrix();
		VertexConsumer out = buffers.getBuffer(RenderType.solid());
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		long began = System.nanoTime();
		long collected = collections();
		int quads = 0;
		for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
			if (known.level != mc.level || !known.near(cam.x, cam.y, cam.z, FAR))
				continue;
			VeinMesh mesh = known.veins();
			if (mesh == null)
				continue;
			PathMap ways = seenIn == known ? seen : null;
			double outFrom = carrier(mc, known, mesh);
			// The shift right is arithmetic, so it floors toward negative infinity. A camera 20.3
			// blocks below the origin floors to -21, which lands in cell -2.
			int cx = (int) Math.floor(cam.x - known.x) >> 4, cy = (int) Math.floor(cam.y - known.y) >> 4, cz =
					(int) Math.floor(cam.z - known.z) >> 4;
			// ceil(72 / 16) gives 5 cells in each direction.
			int reach = (int) Math.ceil(FAR / 16);
			for (Cell cell : CELLS.computeIfAbsent(known, k -> cells(k, mesh))) {
				int x = cell.x, y = cell.y, z = cell.z;
				if (Math.abs(x - cx) > reach || Math.abs(y - cy) > reach || Math.abs(z - cz) > reach)
					continue;
				// The box has a block of margin on every side, so quads that reach slightly past
				// the cube are not culled along with it.
				if (!frustum.isVisible(new AABB(known.x + 16 * x - 1, known.y + 16 * y - 1, known.z + 16 * z - 1,
						known.x + 16 * x + 17, known.y + 16 * y + 17, known.z + 16 * z + 17)))
					continue;
				// Far cells are skipped unless an outward pulse or a heartbeat may still reach them.
				double away = cell.far(cam);
				// Cells more than 3 blocks away are skipped when there is no path map, because
				// draw then shows only faces within two blocks. With a map, a cell is skipped only
				// when it is over 49 blocks away, no Node carrier is near, and the beat has
				// already passed its farthest face by a whole tail. At 8 blocks a second a pulse
				// takes 2.5 ticks a block, so a cell whose nearest face is 10 blocks along is
				// reached 25 ticks after the beat.
				if (ways == null ? away > 9.0
						: away > 2401.0 && Double.isNaN(outFrom)
								&& known.sinceBeat(now - cell.least * (20.0 / SPEED)) * 8.0 / 20.0 > TAIL
										+ (cell.most - cell.least))
					continue;
				// While DepthFilm.whole is set, nothing is drawn from vertex buffers and nothing
				// is built.
				boolean kept = !whole && cell.built && !cell.stale;
				for (int i = 0; i < cell.faces.size(); i++)
					quads += draw(out, mc.level, cell, i, kept, now, cam, flesh, dim, lit, pos, ways, outFrom);
				if (!cell.bright.isEmpty() || !cell.dark.isEmpty() || !cell.moved.isEmpty())
					KEPT.add(cell);
			}
			quads += carried(out, mc.level, known, cam, flesh, pos);
		}
		// Pull the web slightly toward the camera so it wins over the stone it lies on.
		VineStir.begin(mc.level.getGameTime());
		// The polygon offset covers both the batched quads and the kept cells, so both must be
		// drawn before it is turned off.
		RenderSystem.enablePolygonOffset();
		RenderSystem.polygonOffset(0.0f, -4.0f);
		buffers.endBatch(RenderType.solid());
		drawKept(m, cam);
		RenderSystem.polygonOffset(0.0f, 0.0f);
		RenderSystem.disablePolygonOffset();
		// The heart and the grips carry the view matrix in their own poses.
		view.identity();
		// The heart and grip poses already multiply in m, so keeping the view matrix here would
		// apply it twice.
		RenderSystem.applyModelViewMatrix();
		out = buffers.getBuffer(RenderType.solid());
		for (WorldLairClient.Known known : WorldLairClient.KNOWN.values()) {
			if (known.level == mc.level && known.near(cam.x, cam.y, cam.z, FAR)) {
				heart(out, m, mc.level, known, now, cam);
				LairGrip.draw(out, m, mc.level, known, now, cam);
			}
		}
		buffers.endBatch(RenderType.solid());
		LairGrip.drawCracking();
		view.popMatrix();
		RenderSystem.applyModelViewMatrix();
		// At most one cell is built a frame.
		if (!whole)
			buildNearest(mc.level, cam, flesh, pos);
		long spent = System.nanoTime() - began;
		// The last argument tells whether a garbage collection ran during this frame.
		WorldLairClient.drawn(quads, spent, collections() != collected);
		if (quads > 0) {
			logNanos += spent;
			logMost = Math.max(logMost, spent);
			logQuads += quads;
			if (++logFrames == 300) {
				// logNanos / 300e6 is the total in nanoseconds divided by 300 frames and by a
				// million, which gives milliseconds a frame.
				Tremor.LOGGER.info("Lair web: {} ms a frame on average, {} ms at most, {} quads a frame",
						String.format(Locale.ROOT, "%.3f", logNanos / 300e6), String.format(Locale.ROOT, "%.3f", logMost / 1e6),
						logQuads / 300);
				logFrames = logQuads = logMost = logNanos = 0;
			}
		}
	}

	/** The total number of garbage collections so far. */
	private static long collections() {
		long n = 0;
		for (GarbageCollectorMXBean c : COLLECTORS)
			n += c.getCollectionCount();
		return n;
	}

	/**
	 * The path map from the player through the air of the nearest lair, walked in
	 * the background whenever the player enters another block.
	 */
	private static WorldLairClient.Known seenIn;
	private static PathMap seen;
	/** The distance from the player to the start of the walk. */
	private static double seenGap;
	private static CompletableFuture<Object[]> seeing;
	private static int seenX = Integer.MIN_VALUE, seenY, seenZ;

	private static void see(ClientLevel level, Vec3 cam) {
		if (seeing != null && seeing.isDone()) {
			Object[] walked = seeing.join();
			seenIn = (WorldLairClient.Known) walked[0];
			seen = (PathMap) walked[1];
			seenGap = (Double) walked[2];
			seeing = null;
		}
		int px = (int) Math.floor(cam.x), py = (int) Math.floor(cam.y), pz = (int) Math.floor(cam.z);
		// Only one walk runs at a time. A move made during a walk is picked up after it finishes,
		// because seenX still holds the old block.
		if (seeing != null || px == seenX && py == seenY && pz == seenZ)
			return;
		seenX = px;
		seenY = py;
		seenZ = pz;
		WorldLairClient.Known near = null;
		double nearest = Double.MAX_VALUE;
		for (WorldLairClient.Known known : WorldLairClient.KNOWN.values())
			if (known.level == level && known.near(cam.x, cam.y, cam.z, SEE_REACH)) {
				double d = (known.x - cam.x) * (known.x - cam.x) + (known.y - cam.y) * (known.y - cam.y)
						+ (known.z - cam.z) * (known.z - cam.z);
				if (d < nearest) {
					nearest = d;
					near = known;
				}
			}
		if (near == null) {
			seenIn = null;
			seen = null;
			return;
		}
		WorldLairClient.Known known = near;
		LairShape shape = known.shape();
		int lx = px - known.x, ly = py - known.y, lz = pz - known.z;
		// The level is read here, on the render thread. The background walk reads only the shape
		// and the captured values.
		boolean open = level.canSeeSky(new BlockPos(px, py, pz)) && shape.air(0, 0, 0);
		seeing = CompletableFuture.supplyAsync(() -> {
			int sx = lx, sy = shape.air(lx, ly, lz) ? ly : ly - 1, sz = lz;
			double gap = 0;
			if (!shape.air(sx, sy, sz) && open) {
				// Under the open sky the walk starts at the lair's origin.
				sx = sy = sz = 0;
				// This gap is added to the path allowance in draw, so faces are not hidden just
				// because the walk starts away from the camera.
				gap = Math.sqrt((double) lx * lx + (double) ly * ly + (double) lz * lz);
			} else if (!shape.air(sx, sy, sz)) {
				// Otherwise it starts at the nearest air of the lair within reach.
				double best = SEE_REACH * (double) SEE_REACH;
				for (long key : shape.air.keySet()) {
					int[] c = LairShape.cell(key);
					double d = (c[0] - lx) * (c[0] - lx) + (c[1] - ly) * (c[1] - ly)
							+ (double) (c[2] - lz) * (c[2] - lz);
					if (d < best) {
						best = d;
						sx = c[0];
						sy = c[1];
						sz = c[2];
					}
				}
				if (!shape.air(sx, sy, sz))
					return new Object[] { known, null, 0.0 };
				gap = Math.sqrt(best);
			}
			PathMap.Cells air = shape::air;
			return new Object[] { known,
					PathMap.walk(air, sx - SEE_XZ, sy - SEE_Y, sz - SEE_XZ, sx + SEE_XZ, sy + SEE_Y, sz + SEE_XZ,
							sx, sy, sz), gap };
		}, Util.backgroundExecutor());
	}

	/** The scratch buffer for building cells, reused between builds. */
	private static ByteBufferBuilder building;
	/** The sprite the cells were built with. */
	private static TextureAtlasSprite builtWith;

	/** Draws one face of a cell; returns the number of quads it drew or queued. */
	private static int draw(VertexConsumer out, ClientLevel level, Cell cell, int index, boolean kept, double now,
			Vec3 cam, TextureAtlasSprite flesh, TextureAtlasSprite dim, TextureAtlasSprite lit, BlockPos.MutableBlockPos pos,
			PathMap ways, double outFrom) {
		WorldLairClient.Known known = cell.known;
		VeinMesh.Face face = cell.faces.get(index);
		int side = face.side;
		int wx = known.x + face.x, wy = known.y + face.y, wz = known.z + face.z;
		// This is the centre of the face: the block's centre moved half a block along the side's
		// normal.
		double cx = wx + 0.5 + 0.5 * VeinWeb.DX[side] - cam.x;
		double cy = wy + 0.5 + 0.5 * VeinWeb.DY[side] - cam.y;
		double cz = wz + 0.5 + 0.5 * VeinWeb.DZ[side] - cam.z;
		double far = cx * cx + cy * cy + cz * cz;
		if (far > FAR * FAR)
			return 0;
		// Faces turned away from the camera.
		if (cx * VeinWeb.DX[side] + cy * VeinWeb.DY[side] + cz * VeinWeb.DZ[side] > 0.01)
			return 0;
		double ticksPerBlock = 20.0 / SPEED;
		boolean rest = far <= REST_FAR * REST_FAR;
		double sinceNear = known.sinceBeat(now - face.least * ticksPerBlock);
		// The face is in a beat while the time since the beat reached its nearest arc, counted in
		// blocks, is within the tail plus the span of its arcs.
		boolean beat = sinceNear * 8.0 / 20.0 <= TAIL + (face.most - face.least);
		// The outward pulses run from the mouth toward a player carrying a Node.
		double gap = outFrom - face.out;
		double since = now - gap * ticksPerBlock;
		// This is the phase within the OUT_EVERY cycle, turned into a fraction of the tail. With
		// since at 35 ticks the phase is 5 ticks, which is 2 blocks, or 0.83 of the tail, so the
		// face is lit. At 45 ticks the phase is 15 ticks and the fraction is 2.5, so it is dark.
		double outAlong = (since - OUT_EVERY * Math.floor(since / OUT_EVERY)) * 8.0 / 20.0 / TAIL;
		// When no carrier is found, outFrom is NaN and so is gap, which makes every comparison
		// false and keeps the outward pulse off.
		boolean outBeat = gap > 0 && gap <= OUT_AHEAD && outAlong < 1;
		double outStrength = outBeat ? VeinWeb.strength(gap) : 0;
		if (!rest && !beat && !outBeat)
			return 0;
		double dist = Math.sqrt(far);
		// Faces whose path from the player is much longer than the straight line are hidden.
		if (dist > 2) {
			double way = ways == null ? Double.NaN
					: ways.at(face.x + VeinWeb.DX[side] + 0.5, face.y + VeinWeb.DY[side] + 0.5,
							face.z + VeinWeb.DZ[side] + 0.5);
			// A NaN path length fails this test, so without a path map only faces within two
			// blocks are drawn. For example, at a straight distance of 10 with no start gap, a
			// path of up to 17 blocks (1.45 * 10 + 2.5) is still shown.
			if (!(way <= SEE_RATIO * dist + SEE_SLACK + seenGap))
				return 0;
		}
		// A face whose blocks changed marks its cell for a rebuild. This face is then written out
		// directly this frame instead of coming from the outdated buffer.
		if (frame - face.looked >= LOOK_EVERY && look(level, known, face, pos)) {
			cell.stale = true;
			kept = false;
		}
		if (!face.shown)
			return 0;
		if (VineStir.looking && rest)
			VineStir.offer(face, cell, cx, cy, cz, look.x(), look.y(), look.z());
		DeformationRenderer.Copy copy = DeformationRenderer.copy(wx, wy, wz);
		// The lift grows past 16 blocks. At 32 blocks it is 0.003 * 2 = 0.006.
		float off = LIFT * Math.max(1.0f, (float) dist / LIFT_DISTANCE);
		double ox = wx - cam.x, oy = wy - cam.y, oz = wz - cam.z;
		// A kept cell draws from its vertex buffer, displaced through the shader if the
		// block is deformed; otherwise the resting quads are written out here.
		int n = 0;
		// There are three ways to draw: from the buffer when the block is undeformed, through the
		// shader when it is deformed and the shader has a model-view uniform, and otherwise
		// written out here.
		if (rest && kept && copy == null)
			n += cell.show(index, far <= RIM_FAR * RIM_FAR);
		else if (rest && kept && moving)
			n += cell.move(index, far <= RIM_FAR * RIM_FAR, copy, off);
		else {
			if (rest) {
				int[] middle = face.restMiddle, rim = face.restRim;
				for (int i = 0; i < middle.length; i += 4)
					quad(out, side, ox, oy, oz, middle, i, off, face.light, 1.0f, flesh, copy);
				n += middle.length / 4;
				if (far <= RIM_FAR * RIM_FAR) {
					for (int i = 0; i < rim.length; i += 4)
						quad(out, side, ox, oy, oz, rim, i, off, face.light, RIM, flesh, copy);
					n += rim.length / 4;
				}
			}
		}
		// A deformed block gets skirts along the raised edges and copies at its seams.
		if (rest && copy != null) {
			float[] proud = DeformationRenderer.proud(wx, wy, wz, side, copy);
			boolean rims = far <= RIM_FAR * RIM_FAR;
			n += skirts(out, side, ox, oy, oz, face.restMiddle, off, face.light, 1.0f, flesh, copy, proud);
			if (rims)
				n += skirts(out, side, ox, oy, oz, face.restRim, off, face.light, RIM, flesh, copy, proud);
			for (DeformationRenderer.Copy seam : DeformationRenderer.seams(wx, wy, wz)) {
				for (int i = 0; i < face.restMiddle.length; i += 4)
					quad(out, side, ox, oy, oz, face.restMiddle, i, off, face.light, 1.0f, flesh, seam);
				for (int i = 0; rims && i < face.restRim.length; i += 4)
					quad(out, side, ox, oy, oz, face.restRim, i, off, face.light, RIM, flesh, seam);
				n += face.restMiddle.length / 4 + (rims ? face.restRim.length / 4 : 0);
			}
		}
		if (!beat && !outBeat)
			return n;
		// Gather the lit texels into rows for each glow level, then draw them as rectangles.
		boolean any = false;
		int own = face.texels.length;
		for (int i = 0; i < own + face.extra.length; i++) {
			int t = i < own ? face.texels[i] : face.extra[i - own];
			// Extra texels borrow the arc and strength of the own texel named by extraOf.
			int at = i < own ? i : face.extraOf[i - own];
			if (i < own && !face.shows(i))
				continue;
			double behind = known.sinceBeat(now - face.arcs[at] * ticksPerBlock) * 8.0 / 20.0;
			double along = behind / TAIL;
			double strength = face.strengths[at];
			// The outward pulse lights a texel only where the beat does not.
			if (outBeat && !(along >= 0 && along < 1)) {
				along = outAlong;
				strength = outStrength;
			}
			if (!(along >= 0 && along < 1))
				continue;
			int glow = VeinWeb.level(along, t, strength);
			if (glow <= 0)
				continue;
			// Each row is a 16-bit mask of u for one v. Glow 5 and above goes to block 0 (lit), 3
			// to 4 to block 1 (dim), and 1 to 2 to block 2 (flesh at rim tone).
			LIT_ROWS[16 * (glow >= 5 ? 0 : glow >= 3 ? 1 : 2) + VeinWeb.v(t)] |= 1 << VeinWeb.u(t);
			any = true;
		}
		for (int look = 0; any && look < 3; look++) {
			int count = SwallowBlots.rects(LIT_ROWS, 16 * look, LIT_RECTS);
			for (int k = 0; k < count; k++)
				quad(out, side, ox, oy, oz, LIT_RECTS, 4 * k, 2 * off, 15728880,
						look < 2 ? 1.0f : RIM, look == 0 ? lit : look == 1 ? dim : flesh, copy);
			n += count;
		}
		return n;
	}

	/**
	 * The path distance from the mouth to the first player carrying a Node, or NaN
	 * if there is none or the lair has no mouth.
	 */
	private static double carrier(Minecraft mc, WorldLairClient.Known known, VeinMesh mesh) {
		if (known.front <= 0 || mesh.mouth == null)
			return Double.NaN;
		for (Player p : mc.level.players()) {
			// For the local player the whole inventory is searched; for other players only the two
			// hands.
			boolean has = p == mc.player
					? p.getInventory().contains(s -> s.is(TremorBlocks.NODE_ITEM.get()))
					: p.getMainHandItem().is(TremorBlocks.NODE_ITEM.get())
					|| p.getOffhandItem().is(TremorBlocks.NODE_ITEM.get());
			double d = has
					? mesh.mouth.at(p.getX() - known.x, Math.floor(p.getY()) - known.y + 0.5,
							p.getZ() - known.z)
					: Double.NaN;
			if (!Double.isNaN(d))
				return d;
		}
		return Double.NaN;
	}

	/**
	 * Reads again whether a face is shown, its light, its cut edges and its drying;
	 * returns whether any of it changed.
	 */
	private static boolean look(ClientLevel level, WorldLairClient.Known known, VeinMesh.Face face,
			BlockPos.MutableBlockPos pos) {
		int side = face.side, wx = known.x + face.x, wy = known.y + face.y, wz = known.z + face.z;
		int light = face.light;
		boolean shown = face.shown;
		// Spread the next look over the frames by the block's position.
		face.looked = frame - Math.floorMod(BlockPos.asLong(wx, wy, wz) * 31L, LOOK_EVERY);
		boolean solid = level.getBlockState(pos.set(wx, wy, wz)).isSolidRender(level, pos);
		pos.set(wx + VeinWeb.DX[side], wy + VeinWeb.DY[side], wz + VeinWeb.DZ[side]);
		face.shown = solid && !level.getBlockState(pos).isSolidRender(level, pos);
		face.light = LevelRenderer.getLightColor(level, pos);
		int cut = face.shown ? cut(level, known, face, pos) : face.cut;
		float dry = dry(known, level.getGameTime());
		boolean dries = face.shown && dry != face.dry && face.dried(dry) != face.dried;
		// Light, cut edges and drying count as changes only while the face is shown.
		boolean changed = face.shown != shown || face.shown && (face.light != light || cut != face.cut || dries);
		if (cut != face.cut)
			face.cut(cut);
		if (dries)
			face.dry(dry);
		return changed;
	}

	/** How far along the veins the blood still reaches in a won lair; infinite if it is not won. */
	private static float dry(WorldLairClient.Known known, long now) {
		VeinMesh mesh = known.veins();
		return known.wonAt == Long.MIN_VALUE || mesh == null ? Float.POSITIVE_INFINITY
				: mesh.far - DRY_PACE * Math.max(0L, now - known.wonAt) / 24000;
	}

	private static Cell[] cells(WorldLairClient.Known known, VeinMesh mesh) {
		List<Cell> cells = new ArrayList<>(mesh.cells.size());
		mesh.cells.forEach((key, faces) -> {
			int[] c = LairShape.cell(key);
			// Faces are split into runs of at most PART. Because from stays below size, every cell
			// holds at least one face.
			for (int from = 0; from < faces.size(); from += PART) {
				cells.add(new Cell(known, c[0], c[1], c[2],
						faces.subList(from, Math.min(faces.size(), from + PART))));
			}
		});
		// The cells are sorted by x, y and z so their order stays the same between builds.
		cells.sort(Comparator.comparingInt((Cell c) -> c.x).thenComparingInt(c -> c.y).thenComparingInt(c -> c.z));
		return cells.toArray(new Cell[0]);
	}

	/** Drops all cells and their buffers. */
	static void forgetCells() {
		CELLS.values().forEach(LairVeins::close);
		CELLS.clear();
	}

	private static boolean close(Cell[] cells) {
		for (Cell cell : cells) {
			if (cell.gpu != null) {
				cell.gpu.close();
				cell.gpu = null;
			}
			cell.built = false;
		}
		return true;
	}

	/**
	 * Draws the queued runs of the kept cells from their vertex buffers, the
	 * displaced faces each with its own model-view matrix.
	 */
	private static void drawKept(Matrix4f view, Vec3 cam) {
		if (KEPT.isEmpty())
			return;
		RenderType solid = RenderType.solid();
		solid.setupRenderState();
		ShaderInstance shader = RenderSystem.getShader();
		VertexFormat.IndexType type = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS).type();
		WorldLairClient.Known at = null;
		Matrix4f lair = new Matrix4f(), face = new Matrix4f();
		for (Cell cell : KEPT) {
			if (shader != null && cell.gpu != null) {
				// KEPT is filled lair by lair, so the uniforms are set once for each lair rather
				// than once for each cell.
				if (cell.known != at) {
					// The cells are built relative to their lair's origin.
					at = cell.known;
					lair.set(view).translate((float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z));
					shader.setDefaultUniforms(VertexFormat.Mode.QUADS, lair, RenderSystem.getProjectionMatrix(),
							Minecraft.getInstance().getWindow());
					shader.apply();
				}
				cell.gpu.bind();
				runs(cell.bright, type);
				runs(cell.dark, type);
				float[] m = cell.moved.elements();
				for (int k = 0; shader.MODEL_VIEW_MATRIX != null && k < cell.moved.size(); k += 7) {
					int i = (int) m[k];
					VeinMesh.Face f = cell.faces.get(i);
					float nx = VeinWeb.DX[f.side], ny = VeinWeb.DY[f.side], nz = VeinWeb.DZ[f.side];
					float x = f.x + 0.5f, y = f.y + 0.5f, z = f.z + 0.5f;
					float grown = m[k + 5], off = m[k + 6];
					// Move and scale about the block's centre, replacing the built lift by this one.
					face.set(lair).translate(x + m[k + 2] + nx * off, y + m[k + 3] + ny * off,
							z + m[k + 4] + nz * off).scale(grown).translate(-x - nx * LIFT, -y - ny * LIFT,
							-z - nz * LIFT);
					shader.MODEL_VIEW_MATRIX.set(face);
					shader.MODEL_VIEW_MATRIX.upload();
					range(cell.middle[i], cell.middle[i + 1], type);
					if (m[k + 1] != 0)
						range(cell.rim[i], cell.rim[i + 1], type);
				}
				// This puts the lair matrix back so the next cell of the same lair, which skips
				// the uniform setup, is drawn undisplaced.
				if (shader.MODEL_VIEW_MATRIX != null && !cell.moved.isEmpty()) {
					shader.MODEL_VIEW_MATRIX.set(lair);
					shader.MODEL_VIEW_MATRIX.upload();
				}
			}
			// The runs are cleared even for cells that drew nothing, so they never carry over into
			// the next frame.
			cell.bright.clear();
			cell.dark.clear();
			cell.moved.clear();
		}
		if (shader != null)
			shader.clear();
		VertexBuffer.unbind();
		solid.clearRenderState();
		KEPT.clear();
	}
	private static void runs(IntArrayList rang, VertexFormat.IndexType type) {
		for (int k = 0; k < rang.size(); k += 2)
			range(rang.getInt(k), rang.getInt(k + 1), type);
	}
	private static void range(int from, int to, VertexFormat.IndexType type) {
		// 4 is GL_TRIANGLES; each quad is six indices.
		if (from < to)
			GlStateManager._drawElements(4, 6 * (to - from), type.asGLType,
					6L * from * type.bytes);
	}

	/** Builds the vertex buffer of the nearest cell that is unbuilt or stale. */
	private static void buildNearest(ClientLevel level, Vec3 cam, TextureAtlasSprite flesh, BlockPos.MutableBlockPos pos) {
		Cell nearest = null;
		// (12 * 5) squared is 3600, so only cells within 60 blocks are built.
		double best = BUILD_AHEAD * BUILD_AHEAD * 25;
		for (Cell[] cells : CELLS.values())
			for (Cell cell : cells) {
				if (cell.built && !cell.stale || cell.known.level != level)
					continue;
				double far = cell.far(cam);
				if (far < best) {
					best = far;
					nearest = cell;
				}
			}
		if (nearest == null)
			return;
		if (building == null)
			building = new ByteBufferBuilder(1 << 18);
		BufferBuilder buffer = new BufferBuilder(building, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
		List<VeinMesh.Face> faces = nearest.faces;
		int n = faces.size(), quads = 0;
		// Every face is looked at again first, so the buffer matches the current blocks.
		for (VeinMesh.Face face : faces)
			look(level, nearest.known, face, pos);
		// All middle quads first, then all rim quads, so each face's quads are contiguous runs.
		for (int i = 0; i < n; i++) {
			nearest.middle[i] = quads;
			quads += rest(buffer, faces.get(i), faces.get(i).restMiddle, 1.0f, flesh);
		}
		nearest.middle[n] = quads;
		for (int i = 0; i < n; i++) {
			nearest.rim[i] = quads;
			quads += rest(buffer, faces.get(i), faces.get(i).restRim, RIM, flesh);
		}
		nearest.rim[n] = quads;
		MeshData mesh = buffer.build();
		// A build with no quads yields no mesh, and then the old buffer is released.
		if (mesh == null && nearest.gpu != null) {
			nearest.gpu.close();
			nearest.gpu = null;
		} else if (mesh != null) {
			if (nearest.gpu == null)
				nearest.gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
			nearest.gpu.bind();
			nearest.gpu.upload(mesh);
			VertexBuffer.unbind();
		}
		// The cell is marked built even when empty, so it is not tried again every frame.
		nearest.built = true;
		nearest.stale = false;
	}

	// The resting quads of a shown face, relative to the lair's origin.
	private static int rest(VertexConsumer out, VeinMesh.Face face, int[] rects, float tone, TextureAtlasSprite flesh) {
		if (!face.shown)
			return 0;
		for (int i = 0; i < rects.length; i += 4)
			quad(out, face.side, face.x, face.y, face.z, rects, i, LIFT, face.light, tone, flesh, null);
		return rects.length / 4;
	}

	/**
	 * Bit e of the result is set if the web does not continue past edge e of the
	 * face, along {@link SwallowBlots#AXIS_U} for the first two edges and
	 * {@link SwallowBlots#AXIS_V} for the last two.
	 */
	private static int cut(ClientLevel level, WorldLairClient.Known known, VeinMesh.Face face,
			BlockPos.MutableBlockPos pos) {
		VeinMesh mesh = known.veins();
		int s = face.side, nx = VeinWeb.DX[s], ny = VeinWeb.DY[s], nz = VeinWeb.DZ[s], cut = 0;
		for (int e = 0; e < 4; e++) {
			int[] axis = e < 2 ? SwallowBlots.AXIS_U[s] : SwallowBlots.AXIS_V[s];
			int sign = e % 2 == 0 ? -1 : 1, dx = sign * axis[0], dy = sign * axis[1], dz = sign * axis[2];
			int x = face.x, y = face.y, z = face.z;
			// The neighbouring face is on an inner corner, on the same plane, or around an outer corner.
			VeinMesh.Face on = solid(level, known, x + nx + dx, y + ny + dy, z + nz + dz, pos)
					? mesh.at(x + nx + dx, y + ny + dy, z + nz + dz, side(-dx, -dy, -dz))
					: solid(level, known, x + dx, y + dy, z + dz, pos) ? mesh.at(x + dx, y + dy, z + dz, s)
							: mesh.at(x, y, z, side(dx, dy, dz));
			if (on == null)
				cut |= 1 << e;
		}
		return cut;
	}

	private static boolean solid(ClientLevel level, WorldLairClient.Known known, int x, int y, int z, BlockPos.MutableBlockPos pos) {
		return level.getBlockState(pos.set(known.x + x, known.y + y, known.z + z)).isSolidRender(level, pos);
	}

	/** The side index of a unit direction. */
	private static int side(int dx, int dy, int dz) {
		int k = 0;
		// The direction must match one of the six table entries, or the search runs past the end.
		while (VeinWeb.DX[k] != dx || VeinWeb.DY[k] != dy || VeinWeb.DZ[k] != dz)
			k++;
		return k;
	}

	/** Writes one rectangle of texels on a side of the block at ox, oy, oz as a quad. */
	private static void quad(VertexConsumer out, int side, double ox, double oy, double oz, int[] r, int i, float off, int light,
			float tone, TextureAtlasSprite sprite, DeformationRenderer.Copy copy) {
		int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
		float nx = VeinWeb.DX[side], ny = VeinWeb.DY[side], nz = VeinWeb.DZ[side];
		float grown = 1;
		if (copy != null) {
			ox += copy.dx();
			oy += copy.dy();
			oz += copy.dz();
			grown = 1.0f + 2.0f * copy.grow();
		}
		// For example, a shade of 0.8 with tone 0.55 gives round(112.2) = 112.
		int g = Math.min(255, Math.round(255 * shade[side] * tone));
		int colour = 0xff000000 | g << 16 | g << 8 | g;
		// Quads on the block's edges reach slightly past them, to close the gap to the next face.
		float over = edgeless ? 0 : off + 0.001f;
		for (int j = 0; j < 4; j++) {
			// r holds u0, v0, u1 and v1 in sixteenths. The vertices go (u0,v0), (u1,v0), (u1,v1),
			// (u0,v1).
			int ru = j != 1 && j != 2 ? r[i] : r[i + 2], rv = j >= 2 ? r[i + 3] : r[i + 1];
			float u = ru / 16.0f, v = rv / 16.0f;
			float pu = u + (ru == 0 ? -over : ru == 16 ? over : 0), pv = v + (rv == 0 ? -over : rv == 16 ? over : 0);
			double x = 0.5 + (o[0] + a[0] * pu + b[0] * pv - 0.5) * grown + nx * off;
			double y = 0.5 + (o[1] + a[1] * pu + b[1] * pv - 0.5) * grown + ny * off;
			double z = 0.5 + (o[2] + a[2] * pu + b[2] * pv - 0.5) * grown + nz * off;
			out.addVertex((float) (ox + x), (float) (oy + y), (float) (oz + z), colour, sprite.getU(u), sprite.getV(v),
					OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		}
	}

	/**
	 * The skirts that close the gap between a deformed block's raised web and its
	 * neighbours, along the edges of the rectangles that lie on the block's edges.
	 */
	private static int skirts(VertexConsumer out, int side, double ox, double oy, double oz, int[] r, float off, int light,
			float tone, TextureAtlasSprite sprite, DeformationRenderer.Copy copy, float[] proud) {
		int quads = 0;
		float grown = 1.0f + 2.0f * copy.grow();
		for (int i = 0; i < r.length; i += 4) {
			for (int e = 0; e < 4; e++) {
				// An edge takes a skirt only when its rectangle touches the block edge: u0 at 0,
				// u1 at 16, v0 at 0 or v1 at 16.
				boolean on = e == 0 ? r[i] == 0 : e == 1 ? r[i + 2] == 16 : e == 2 ? r[i + 1] == 0 : r[i + 3] == 16;
				if (!on || proud[e] < 0.002f)
					continue;
				float from = (e < 2 ? r[i + 1] : r[i]) / 16.0f, to = (e < 2 ? r[i + 3] : r[i + 2]) / 16.0f;
				DeformationRenderer.skirt(side, e, from, to, proud[e], grown, off, SKIRT, SKIRT_UV);
				// A skirt is shaded as a face pointing out over the edge.
				int[] axis = e < 2 ? SwallowBlots.AXIS_U[side] : SwallowBlots.AXIS_V[side];
				int sign = e % 2 == 0 ? -1 : 1;
				int g = Math.min(255, Math.round(255 * shade[LairBlots.side(sign * axis[0], sign * axis[1], sign * axis[2])] * tone));
				int colour = 0xff000000 | g << 16 | g << 8 | g;
				double bx = ox + copy.dx(), by = oy + copy.dy(), bz = oz + copy.dz();
				for (int k = 0; k < 8; k++)
					out.addVertex((float) (bx + SKIRT[3 * k]), (float) (by + SKIRT[3 * k + 1]),
							(float) (bz + SKIRT[3 * k + 2]), colour, sprite.getU(SKIRT_UV[2 * k]),
							sprite.getV(SKIRT_UV[2 * k + 1]), OverlayTexture.NO_OVERLAY, light,
							sign * axis[0], sign * axis[1], sign * axis[2]);
				// Each skirt is two quads, written as eight vertices.
				quads += 2;
			}
		}
		return quads;
	}

	// Scratch space for the eight vertices of two skirt quads.
	private static final float[] SKIRT = new float[24];
	private static final float[] SKIRT_UV = new float[16];

	/** The web of faces no longer in the mesh, kept while their block still stands, by block key. */
	private static final Map<WorldLairClient.Known, Long2ObjectOpenHashMap<int[][]>> CARRIED = new IdentityHashMap<>();

	/** How long the torn heart takes to fly apart, in ticks. */
	private static final double TEAR_TICKS = 8;

	/** The resting web on a side of a block, as middle rectangles, rim rectangles and the side; null if none. */
	static int[][] web(WorldLairClient.Known known, int x, int y, int z, int side) {
		VeinMesh mesh = known.veins();
		VeinMesh.Face face = mesh == null ? null : mesh.at(x, y, z, side);
		if (face != null)
			return face.restMiddle.length + face.restRim.length == 0 ? null
					: new int[][] { face.restMiddle, face.restRim, { side } };
		Long2ObjectOpenHashMap<int[][]> carried = CARRIED.get(known);
		int[][] kept = carried == null ? null : carried.get(LairShape.key(x, y, z));
		return kept != null && kept[2][0] == side ? kept : null;
	}

	/** Keeps the web of a block drawn after its face has left the mesh. */
	static void carry(WorldLairClient.Known known, int x, int y, int z, int side, int[][] web) {
		// putIfAbsent keeps the first web carried for a block.
		CARRIED.computeIfAbsent(known, k -> new Long2ObjectOpenHashMap<>()).putIfAbsent(LairShape.key(x, y, z),
				new int[][] { web[0], web[1], { side } });
	}

	/** Draws a web from {@link #web} in the given pose. */
	static void drawOn(int side, int[][] web, PoseStack.Pose pose, VertexConsumer out, int light, double far) {
		TextureAtlasSprite flesh = builtWith;
		// builtWith is null until the first frame has drawn. Here far is a plain distance, not a
		// squared one.
		if (flesh == null || far > REST_FAR)
			return;
		float lift = (float) (0.004 * Math.max(1.0, far / LIFT_DISTANCE));
		for (int i = 0; i < web[0].length; i += 4)
			on(out, side, web[0], i, 1.0f, pose, light, flesh, lift);
		if (!(far <= RIM_FAR))
			return;
		for (int i = 0; i < web[1].length; i += 4)
			on(out, side, web[1], i, RIM, pose, light, flesh, lift);
	}

	private static void on(VertexConsumer out, int side, int[] r, int i, float tone, PoseStack.Pose pose, int light,
			TextureAtlasSprite sprite, float lift) {
		int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
		float nx = VeinWeb.DX[side], ny = VeinWeb.DY[side], nz = VeinWeb.DZ[side];
		int g = Math.min(255, Math.round(255 * shade[side] * tone));
		int colour = 0xff000000 | g << 16 | g << 8 | g;
		for (int j = 0; j < 4; j++) {
			float u = (j != 1 && j != 2 ? r[i] : r[i + 2]) / 16.0f, v = (j >= 2 ? r[i + 3] : r[i + 1]) / 16.0f;
			out.addVertex(pose, o[0] + a[0] * u + b[0] * v + nx * lift, o[1] + a[1] * u + b[1] * v + ny * lift,
					o[2] + a[2] * u + b[2] * v + nz * lift).setColor(colour).setUv(sprite.getU(u), sprite.getV(v))
					.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
		}
	}

	// Draws the carried webs, dropping those whose block is gone or covered.
	private static int carried(VertexConsumer out, ClientLevel level, WorldLairClient.Known known, Vec3 cam,
			TextureAtlasSprite flesh, BlockPos.MutableBlockPos pos) {
		Long2ObjectOpenHashMap<int[][]> carried = CARRIED.get(known);
		if (carried == null || carried.isEmpty())
			return 0;
		int n = 0;
		for (var it = carried.long2ObjectEntrySet().iterator(); it.hasNext();) {
			Long2ObjectMap.Entry<int[][]> e = it.next();
			int[] c = LairShape.cell(e.getLongKey());
			int[][] web = e.getValue();
			int side = web[2][0];
			int wx = known.x + c[0], wy = known.y + c[1], wz = known.z + c[2];
			// A carried web is dropped for good once its block is no longer solid or the block in
			// front of the side covers it.
			if (!level.getBlockState(pos.set(wx, wy, wz)).isSolidRender(level, pos))
				it.remove();
			else {
				pos.set(wx + VeinWeb.DX[side], wy + VeinWeb.DY[side], wz + VeinWeb.DZ[side]);
				if (level.getBlockState(pos).isSolidRender(level, pos))
					it.remove();
				else {
					double ox = wx - cam.x, oy = wy - cam.y, oz = wz - cam.z;
					double cx = ox + 0.5 + 0.5 * VeinWeb.DX[side];
					double cy = oy + 0.5 + 0.5 * VeinWeb.DY[side];
					double cz = oz + 0.5 + 0.5 * VeinWeb.DZ[side];
					double far = cx * cx + cy * cy + cz * cz;
					if (far > REST_FAR * REST_FAR)
						continue;
					if (cx * VeinWeb.DX[side] + cy * VeinWeb.DY[side] + cz * VeinWeb.DZ[side] > 0.01)
						continue;
					int light = LevelRenderer.getLightColor(level, pos);
					float off = LIFT * Math.max(1.0f, (float) Math.sqrt(far) / LIFT_DISTANCE);
					DeformationRenderer.Copy copy = DeformationRenderer.copy(wx, wy, wz);
					for (int i = 0; i < web[0].length; i += 4)
						quad(out, side, ox, oy, oz, web[0], i, off, light, 1.0f, flesh, copy);
					n += web[0].length / 4;
					if (far <= RIM_FAR * RIM_FAR) {
						for (int i = 0; i < web[1].length; i += 4)
							quad(out, side, ox, oy, oz, web[1], i, off, light, RIM, flesh, copy);
						n += web[1].length / 4;
					}
				}
			}
		}
		return n;
	}

	// The lumps of the heart: x, y, z, size, yaw, pitch and the delay of its beat in ticks.
	private static final float[][] HEART = { { 0.0f, 0.52f, 0.0f, 0.92f, 0.6f, 0.15f, 0.0f },
			{ 0.36f, 0.88f, 0.12f, 0.58f, 1.9f, -0.3f, 1.5f },
			{ -0.34f, 0.3f, -0.26f, 0.54f, 2.7f, 0.35f, 1.0f }, { 0.10f, 0.2f, 0.42f, 0.44f, 0.2f, -0.2f, 2.0f },
			{ -0.2f, 1.13f, -0.12f, 0.3f, 1.1f, 0.5f, 2.5f },
			{ 0.26f, 1.27f, -0.06f, 0.22f, 2.2f, -0.4f, 3.0f }, { -0.42f, 0.84f, 0.3f, 0.26f, 0.9f, 0.3f, 2.0f } };

	/**
	 * The beating heart: seven lumps that swell as each beat reaches them, a second
	 * time in a slow rhythm, and fly apart for a moment after the heart block is gone.
	 */
	private static void heart(VertexConsumer out, Matrix4f m, ClientLevel level, WorldLairClient.Known known, double now,
			Vec3 cam) {
		int[] at = known.shape().heartAt;
		BlockPos pos = new BlockPos(known.x + at[0], known.y + at[1], known.z + at[2]);
		if (!level.isLoaded(pos))
			return;
		BlockState heart = level.getBlockState(pos);
		// tornAt is set only once, on the first frame the heart block is gone. torn then runs from
		// 0 to 1 over TEAR_TICKS.
		if (heart.is(TremorBlocks.LAIR_HEART.get())) {
			known.heart = heart;
			known.tornAt = Double.NaN;
		} else if (known.heart != null && Double.isNaN(known.tornAt))
			known.tornAt = now;
		double torn = Double.isNaN(known.tornAt) ? 0.0
				: (now - known.tornAt) / TEAR_TICKS;
		if (known.heart != null && !(torn >= 1.0)) {
			heart = known.heart;
			double since = known.sinceBeat(now);
			// A slow heart (period of 24 ticks or more) beats a second time 6 ticks later, at 0.7
			// strength.
			boolean twice = known.period >= 24;
			BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
			PoseStack pose = new PoseStack();
			pose.mulPose(m);
			double[] sag = LairGrip.sag(known, now);
			pose.translate(pos.getX() + 0.5 - cam.x + sag[0], pos.getY() - cam.y + sag[1], pos.getZ() + 0.5 - cam.z + sag[2]);
			// The yaw comes from the low eight bits of the seed.
			pose.mulPose(Axis.YP.rotation((known.seed & 0xFF) / 255.0f * 6.283f));
			for (int i = 0; i < HEART.length; i++) {
				float[] lump = HEART[i];
				double swell = Math.min(1.0,
						thump(since - lump[6]) + (twice ? 0.7 * thump(since - lump[6] - 6.0) : 0.0));
				// A swelling lump shows as a pulsing vein; otherwise the first four are heart, the rest vein.
				BlockState flesh = swell > 0.4
						? TremorBlocks.LAIR_VEIN.get().defaultBlockState().setValue(LairVeinBlock.PULSE, 1)
						: i < 4 ? heart : TremorBlocks.LAIR_VEIN.get().defaultBlockState().setValue(LairVeinBlock.PULSE, 2);
				float size = lump[3] * (1.0f + 0.13f * (float) swell) * (float) (1.0 - torn);
				double apart = (1.0 + 0.10 * swell) * (1.0 + 2.5 * torn);
				pose.pushPose();
				// The lumps rise and then fall as they tear: 0.2 at torn = 0.5 and -0.4 at torn =
				// 1.
				pose.translate(lump[0] * apart, lump[1] + 0.03 * swell + torn * (1.2 - 1.6 * torn),
						lump[2] * apart);
				pose.mulPose(Axis.YP.rotation(lump[4]));
				pose.mulPose(Axis.XP.rotation(lump[5]));
				pose.scale(size, size, size);
				pose.translate(-0.5, -0.5, -0.5);
				cube(out, pose.last(), dispatcher.getBlockModel(flesh), flesh, 15728880);
				pose.popPose();
			}
		}
	}

	/** The pulse of a lump: a sharp rise and a slow letting down. */
	private static double thump(double ticks) {
		// After the rise the value falls to about 0.37 at 4.1 ticks.
		return ticks < 0 ? 0 : ticks < 1.5 ? ticks / 1.5 : Math.exp(-(ticks - 1.5) / 2.6);
	}

	static void cube(VertexConsumer out, PoseStack.Pose pose, BakedModel model, BlockState state, int light) {
		RandomSource random = RandomSource.create(42);
		// f = 6 stands for the null direction, the model's quads that are not tied to a side.
		for (int f = 0; f <= 6; f++) {
			Direction d = f < 6 ? Direction.from3DDataValue(f) : null;
			// Each side is shaded the way the world shades it.
			float tone = d == null ? 1.0f : shade[f];
			// The seed is reset for each side so the model's random choices are the same every
			// frame.
			random.setSeed(42L);
			for (BakedQuad quad : model.getQuads(state, d, random, ModelData.EMPTY, RenderType.solid()))
				out.putBulkData(pose, quad, tone, tone, tone, 1.0f, light, OverlayTexture.NO_OVERLAY);
		}
	}
}
