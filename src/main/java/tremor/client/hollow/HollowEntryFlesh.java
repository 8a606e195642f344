package tremor.client.hollow;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import tremor.Tremor;
import tremor.client.ClientBlackout;
import tremor.client.render.DeformationRenderer;
import tremor.core.shape.FleshDrain;
import tremor.core.shape.SwallowBlots;
import tremor.hollow.HollowCommands;
import tremor.hollow.HollowDimension;

/**
 * Flesh drawn over the faces around the player on entering the hollow, laid out once per level and
 * drained away step by step on the client.
 *
 * <p>The faces are found on the main thread, cut and meshed on a worker, and uploaded and drawn on
 * the render thread.
 */
public final class HollowEntryFlesh {

	/** How many blocks from the player's block the search for faces reaches. */
	private static final int REACH = 21;
	/** The search stops once this many faces have been found. */
	private static final int MOST_FACES = 30_000;
	/** The drain does not start while the blackout is at least this opaque. */
	private static final double START_OPACITY = 0.12;
	/** How many steps of first appearance each standing ring mesh covers. */
	private static final int RING = 4;
	/** The sprite of each tone. */
	private static final String[] TEXTURES = { "lair_vein_dim", "lair_vein_dim", "lair_vein_lit" };
	/** The brightness of each tone. */
	private static final float[] TONES = { 0.55F, 0.9F, 0.62F };
	/** How far off the face the strips stand. */
	private static final float LIFT = 0.0015F;
	/** {@link Direction#values()}, cached. */
	private static final Direction[] DIRECTIONS = Direction.values();

	/** One face covered in flesh. */
	private static final class Face {
		/** The block the face belongs to, and which side of it, as a {@link Direction} ordinal. */
		final int x, y, z, side;
		/** How many of the sixteen rows of the face are drawn. */
		final int rows;
		/** How far below the top of the block the top face of a low block sits. */
		final float drop;
		/** The packed light of the air cell in front of the face. */
		final int light;
		/** Per texel data filled in by {@link FleshDrain#face}. */
		final byte[] tone = new byte[256], at = new byte[256];
		/** The first and last step this face has flesh on. */
		int first, last;
		/** The step {@link #rects} were cut at. */
		int cut = Integer.MIN_VALUE;
		/** The rectangles of each tone at step {@link #cut}. */
		final int[][] rects = new int[3][];
		/** How many rectangles of each tone are in {@link #rects}. */
		final int[] count = new int[3];

		Face(int x, int y, int z, int side, int rows, float drop, int light) {
			this.x = x; this.y = y; this.z = z; this.side = side;
			this.rows = rows; this.drop = drop; this.light = light;
		}
	}

	/** A mesh built on a worker, with how long building it took. */
	private record Built(ByteBufferBuilder bytes, MeshData mesh, int quads, int shown, long nanos) {}

	/** One laying out of the flesh for one level. */
	private static final class Job {
		ClientLevel level;
		/** The block it was laid out around, and the style of the drain. */
		int ox, oy, oz, style;
		List<Face> faces;
		/** The faces of each block, keyed by {@link BlockPos#asLong}. */
		final Map<Long, List<Face>> byBlock = new HashMap<>();
		TextureAtlasSprite[] sprites;
		final float[] shade = new float[6];
		CompletableFuture<Built[]> working;
		CompletableFuture<Built> next;
		/** The standing meshes, one per ring, taken down once the drain has passed them. */
		VertexBuffer[] rings;
		int[] ringQuads;
		/** The mesh of the faces the drain is currently in. */
		VertexBuffer live;
		int liveQuads;
		/** The step the drain is on, or -1 before it started. */
		int step = -1;
		/** The step of the live mesh being drawn. */
		int shown = -1;
		/** The last step any face has flesh on. */
		int last;
		/** Figures for the log line written on close. */
		long layNanos, workNanos, frameNanos, frameMost, meshNanos, meshMost;
		int frames, wholeQuads, liveMost, sent, lateTicks, ridden, riddenMost;
	}

	private static Job job;
	/** The level the flesh was already laid out for, so it is laid out once per level. */
	private static ClientLevel doneFor;
	/** The last seen {@link HollowCommands#entryReplays}; a change lays the flesh out again. */
	private static int replays;

	private HollowEntryFlesh() {}

	/** Starts the flesh on entering the hollow, steps the drain, and takes it down on leaving. */
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// A job from another level, or from no level, is closed before anything else so its
		// buffers are released even when the player has left the hollow.
		if (job != null && job.level != mc.level) close();
		// Forgetting the level once it changes lets the flesh be laid out again on the next entry.
		if (doneFor != mc.level) doneFor = null;
		if (mc.level == null || mc.player == null || !HollowDimension.is(mc.level)) return;
		// A changed replay count closes the running job and clears doneFor, so the flesh is laid
		// out afresh on the next tick.
		if (replays != HollowCommands.entryReplays()) {
			replays = HollowCommands.entryReplays();
			close();
			doneFor = null;
		}
		if (job == null) {
			if (doneFor != mc.level && ClientHollow.toldDrawn()) {
				doneFor = mc.level;
				start(mc, mc.level);
			}
			return;
		}
		// The drain does not step until the ring meshes have been uploaded on the render thread.
		if (job.rings == null) return;
		// The drain waits until the blackout has faded.
		if (job.step < 0 && ClientBlackout.opacity() >= START_OPACITY) return;
		job.step++;
		// Build the next live mesh on a worker, unless the previous one has not arrived yet.
		if (job.next == null) {
			// The job and the step are captured here, so the worker builds for this job and step
			// even if the static job is replaced or the step moves on.
			Job j = job;
			int shown = j.step;
			job.next = CompletableFuture.supplyAsync(() -> live(j, shown), Util.backgroundExecutor());
		} else job.lateTicks++;
	}

	/** Lays the faces out around the player's eye and starts building the ring meshes. */
	private static void start(Minecraft mc, ClientLevel level) {
		Job j = new Job();
		long began = System.nanoTime();
		Vec3 eye = mc.player.getEyePosition();
		j.level = level;
		// Math.floor keeps negative coordinates in the right block; a plain cast would turn -0.5
		// into 0 instead of -1.
		j.ox = (int) Math.floor(eye.x);
		j.oy = (int) Math.floor(eye.y);
		j.oz = (int) Math.floor(eye.z);
		j.style = HollowCommands.entryPixels() ? 1 : 0;
		j.faces = lay(level, j.ox, j.oy, j.oz);
		// The faces are grouped by block so ride can find them from a copied block's key.
		for (Face f : j.faces) j.byBlock.computeIfAbsent(BlockPos.asLong(f.x, f.y, f.z), k -> new ArrayList<>(3)).add(f);
		// The sprites and shades are read here so the worker does not have to.
		TextureAtlas atlas = mc.getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
		j.sprites = new TextureAtlasSprite[TEXTURES.length];
		for (int t = 0; t < TEXTURES.length; t++)
			j.sprites[t] = atlas.getSprite(ResourceLocation.fromNamespaceAndPath("tremor", "block/" + TEXTURES[t]));
		for (Direction d : DIRECTIONS) j.shade[d.ordinal()] = level.getShade(d, true);
		j.layNanos = System.nanoTime() - began;
		// The seed is fixed for the whole job, so every mesh built from it cuts the faces the same
		// way.
		long seed = level.getGameTime() * -7046029254386353131L ^ Double.doubleToLongBits(eye.x + 31.0 * eye.z);
		j.working = CompletableFuture.supplyAsync(() -> work(j, eye, seed), Util.backgroundExecutor());
		job = j;
	}

	/** The faces of solid or low blocks that face the air reachable from {@code (cx, cy, cz)}. */
	private static List<Face> lay(ClientLevel level, int cx, int cy, int cz) {
		// Breadth-first search through non-solid cells within a ball of radius REACH.
		final int g = REACH * 2 + 1;
		// The grid is 43 cells a side (79,507 cells), and each cell is queued at most once, so the
		// queue cannot overflow.
		boolean[] seen = new boolean[g * g * g];
		int[] queue = new int[g * g * g];
		int i = 0, n = 0;
		// This is the index of the centre cell at offset (0, 0, 0).
		int idx = ((REACH * g) + REACH) * g + REACH;
		seen[idx] = true;
		queue[n++] = idx;
		List<Face> out = new ArrayList<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos around = new BlockPos.MutableBlockPos();
		// The limit is only checked between cells, and one cell can add up to six faces, so the
		// list can pass MOST_FACES by up to five.
		while (i < n && out.size() < MOST_FACES) {
			int cell = queue[i++];
			// Each cell index is decoded back into offsets from -REACH to REACH.
			int x = cell / (g * g) - REACH, y = cell / g % g - REACH, z = cell % g - REACH;
			around.set(cx + x, cy + y, cz + z);
			// The light of this cell, read once and only when a face needs it.
			int vary = -1;
			for (Direction d : DIRECTIONS) {
				int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
				// Neighbours outside the ball are skipped, which also keeps every index inside the
				// grid.
				if (nx * nx + ny * ny + nz * nz > REACH * REACH) continue;
				pos.set(cx + nx, cy + ny, cz + nz);
				BlockState block = level.getBlockState(pos);
				boolean whole = block.isCollisionShapeFullBlock(level, pos);
				float drop = whole || block.isAir() ? 0 : drop(block.getShape(level, pos));
				if (whole || drop > 0) {
					if (vary < 0) {
						int light = LevelRenderer.getLightColor(level, around);
						// Block light is raised to at least 2, so faces in unlit spots are not
						// drawn black; sky light is kept as it is.
						vary = LightTexture.pack(Math.max(LightTexture.block(light), 2), LightTexture.sky(light));
					}
					Direction side = d.getOpposite();
					// Sides of a low block are cut to its height and its top is lowered to it.
					boolean top = side == Direction.UP, flat = side.getAxis() != Direction.Axis.Y;
					// A slab with drop 0.5 gets 8 side rows and a top lowered by 0.5; whole blocks
					// and the up and down faces keep all 16 rows.
					out.add(new Face(pos.getX(), pos.getY(), pos.getZ(), side.ordinal(), whole || !flat ? 16 : Math.round(drop * 16), whole || !top ? 0 : 1 - drop, vary));
				}
				int ni = ((nx + REACH) * g + ny + REACH) * g + nz + REACH;
				// Only whole blocks stop the search; air and low blocks are walked through, and
				// low blocks still give faces.
				if (!whole && !seen[ni]) {
					seen[ni] = true;
					queue[n++] = ni;
				}
			}
		}
		return out;
	}

	/**
	 * The height of a shape that covers the whole floor of its block and stops short of its top,
	 * or 0 for any other shape.
	 */
	private static float drop(VoxelShape shape) {
		// A bottom slab gives 0.5 and a carpet gives 0.0625, which becomes one row of its sides.
		// Anything that does not start at the floor, reaches the top, or leaves part of the floor
		// uncovered gives 0.
		return shape.isEmpty() || shape.min(Direction.Axis.Y) > 1e-4 || shape.max(Direction.Axis.Y) > 0.9999
				|| shape.min(Direction.Axis.X) > 1e-4 || shape.max(Direction.Axis.X) < 0.9999
				|| shape.min(Direction.Axis.Z) > 1e-4 || shape.max(Direction.Axis.Z) < 0.9999
			? 0 : (float) shape.max(Direction.Axis.Y);
	}

	/** Cuts every face in parallel with {@link FleshDrain}, then builds one mesh per ring. */
	private static Built[] work(Job j, Vec3 eye, long seed) {
		long began = System.nanoTime();
		j.faces.parallelStream().forEach(f -> {
			int span = FleshDrain.face(f.x, f.y, f.z, f.side, f.rows, eye.x, eye.y, eye.z, REACH, seed, j.style, f.tone, f.at);
			// The span packs the first step above bit 8 and the last step in the low 8 bits, so
			// last is at most 255.
			f.first = span >> 8;
			f.last = span & 0xff;
		});
		int last = 0;
		for (Face f : j.faces) last = Math.max(last, f.last);
		j.last = last;
		// A last step of 10 gives 3 rings, covering first steps 0 to 3, 4 to 7 and 8 to 11.
		Built[] rings = new Built[last / RING + 1];
		for (int r = 0; r < rings.length; r++) {
			int ring = r;
			// Each face goes into exactly one ring, chosen by its first step.
			rings[r] = mesh(j, -1, f -> f.first / RING == ring);
		}
		j.workNanos = System.nanoTime() - began;
		return rings;
	}

	/** The mesh of the faces whose ring has been taken down and that still have flesh at {@code shown}. */
	private static Built live(Job j, int shown) {
		// The first part must match the take-down test in onRenderLevelStage. Faces whose last
		// step is at or before the shown step have no flesh left.
		return mesh(j, shown, f -> f.first / RING * RING <= shown && f.last > shown);
	}

	/** Builds a mesh of the faces {@code which} keeps, as they are at step {@code shown}. */
	private static Built mesh(Job j, int shown, Predicate<Face> which) {
		long began = System.nanoTime();
		ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
		BufferBuilder buffer = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
		// A 16 by 16 face has at most 256 rectangles of four ints each.
		int[] rows = new int[16], out = new int[1024];
		int quads = 0;
		for (Face f : j.faces) {
			if (!which.test(f)) continue;
			for (byte t = 0; t < 3; t++)
				if (FleshDrain.rows(f.tone, f.at, shown, t, rows) > 0) quads += emit(buffer, null, j, f, t, out, SwallowBlots.rects(rows, 0, out), f.x - j.ox, f.y - j.oy, f.z - j.oz, LIFT, null);
		}
		MeshData mesh = buffer.build();
		// An empty buffer builds no mesh; its bytes are released here.
		if (mesh == null) bytes.close();
		// The bytes are only kept together with a mesh; send and free check the mesh before
		// touching them.
		return new Built(mesh == null ? null : bytes, mesh, quads, shown, System.nanoTime() - began);
	}

	/**
	 * Emits one tone of a face's rectangles into {@code to}, offset by {@code (ox, oy, oz)}, through
	 * {@code m} when given, and moved and grown with {@code copy} when given.
	 */
	private static int emit(VertexConsumer to, Matrix4f m, Job j, Face f, int t, int[] r, int count, float ox, float oy, float oz, float lift, DeformationRenderer.Copy copy) {
		int side = f.side;
		Direction d = DIRECTIONS[side];
		int[] o = SwallowBlots.ORIGIN[side], a = SwallowBlots.AXIS_U[side], b = SwallowBlots.AXIS_V[side];
		float grown = 1;
		if (copy != null) {
			ox += (float) copy.dx();
			oy += (float) copy.dy();
			oz += (float) copy.dz();
			// A grow of 0.05 scales the face by 1.1 about the block's centre.
			grown = 1 + 2 * copy.grow();
		}
		// With a lift of 0.0015 the spread is 1.003, so a full strip overhangs each edge of the
		// face by 0.0015.
		float spread = 1 + 2 * lift;
		// The grey is clamped to 255; tone 0.9 at shade 1.0 gives 230.
		int g = Math.min(255, Math.round(255 * TONES[t] * j.shade[side]));
		int colour = 0xff000000 | (g << 16) | (g << 8) | g;
		float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
		TextureAtlasSprite sprite = j.sprites[t];
		for (int k = 0; k < count; k++) {
			int u0 = r[4 * k], v0 = r[4 * k + 1], u1 = r[4 * k + 2], v1 = r[4 * k + 3];
			for (int c = 0; c < 4; c++) {
				// The corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1), walking around the rectangle
				// as one quad.
				float ca = (c == 1 || c == 2 ? u1 : u0) / 16f, cb = (c >= 2 ? v1 : v0) / 16f;
				// Spread slightly from the face's centre and lifted off it along the normal.
				float sa = 0.5f + (ca - 0.5f) * spread, sb = 0.5f + (cb - 0.5f) * spread;
				float px = ox + 0.5f + (o[0] + a[0] * sa + b[0] * sb - 0.5f) * grown + nx * lift;
				// Only the y axis takes the drop, which is non-zero only on the top of a low
				// block.
				float py = oy + 0.5f + (o[1] + a[1] * sa + b[1] * sb - f.drop - 0.5f) * grown + ny * lift;
				float pz = oz + 0.5f + (o[2] + a[2] * sa + b[2] * sb - 0.5f) * grown + nz * lift;
				float u = sprite.getU(ca), v = sprite.getV(1 - cb);
				// Standing meshes pass no matrix and are transformed when drawn; ride passes the
				// view so the vertices are transformed here.
				if (m == null) to.addVertex(px, py, pz, colour, u, v, OverlayTexture.NO_OVERLAY, f.light, nx, ny, nz);
				else to.addVertex(m, px, py, pz).setColor(colour).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(f.light).setNormal(nx, ny, nz);
			}
		}
		return count;
	}

	/**
	 * Draws the flesh of the faces whose blocks {@link DeformationRenderer} currently draws a copy of,
	 * following the copy. Returns how many quads were drawn.
	 */
	private static int ride(Job j, Matrix4f view, Vec3 cam) {
		// The model-view is set to identity because ride's vertices already carry the view matrix;
		// it is restored after the batch.
		Matrix4fStack stack = RenderSystem.getModelViewStack();
		stack.pushMatrix();
		stack.identity();
		RenderSystem.applyModelViewMatrix();
		MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
		VertexConsumer to = buffers.getBuffer(RenderType.solid());
		int[] rows = new int[16], out = new int[1024];
		int[] quads = { 0 };
		DeformationRenderer.copied(key -> {
			List<Face> on = j.byBlock.get(key);
			if (on == null) return;
			for (Face f : on) {
				if (f.last <= j.shown) continue;
				DeformationRenderer.Copy copy = DeformationRenderer.copy(f.x, f.y, f.z);
				if (copy == null) continue;
				// The rectangles are only cut again when the drain has stepped.
				if (f.cut != j.shown) {
					f.cut = j.shown;
					for (byte t = 0; t < 3; t++) {
						f.count[t] = FleshDrain.rows(f.tone, f.at, j.shown, t, rows) == 0 ? 0 : SwallowBlots.rects(rows, 0, out);
						// Each tone keeps its own copy because out is reused for the next tone.
						f.rects[t] = Arrays.copyOf(out, 4 * f.count[t]);
					}
				}
				// Camera-relative, with the lift growing with distance.
				float ox = (float) (f.x - cam.x), oy = (float) (f.y - cam.y), oz = (float) (f.z - cam.z);
				// Past 16 blocks the lift grows with distance; at 48 blocks it is 0.0045.
				float lift = LIFT * Math.max(1, (float) Math.sqrt(ox * ox + oy * oy + oz * oz) / 16);
				for (int t = 0; t < 3; t++)
					quads[0] += emit(to, view, j, f, t, f.rects[t], f.count[t], ox, oy, oz, lift, copy);
			}
		});
		RenderSystem.enablePolygonOffset();
		// The batch must be flushed while the offset is on, and this offset is stronger than the
		// -2 used for the standing meshes.
		RenderSystem.polygonOffset(0, -4);
		buffers.endBatch(RenderType.solid());
		RenderSystem.polygonOffset(0, 0);
		RenderSystem.disablePolygonOffset();
		stack.popMatrix();
		RenderSystem.applyModelViewMatrix();
		return quads[0];
	}

	/** Uploads finished meshes and draws the flesh after the block entities. */
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		Job j = job;
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || j == null) return;
		long began = System.nanoTime();
		if (j.rings == null) {
			// getNow keeps the frame from waiting on the worker; nothing is drawn until the rings
			// arrive.
			Built[] made = j.working.getNow(null);
			if (made == null) return;
			j.rings = new VertexBuffer[made.length];
			j.ringQuads = new int[made.length];
			for (int r = 0; r < made.length; r++) {
				// A ring whose mesh came out empty stays null and is skipped when drawing.
				j.rings[r] = send(null, made[r]);
				j.ringQuads[r] = made[r].quads;
				j.wholeQuads += made[r].quads;
			}
		}
		Built next = j.next == null ? null : j.next.getNow(null);
		if (next != null) {
			j.next = null;
			// The live buffer is reused for each new step, and closed when the new mesh is empty.
			j.live = send(j.live, next);
			j.liveQuads = next.quads;
			j.liveMost = Math.max(j.liveMost, next.quads);
			j.shown = next.shown;
			j.sent++;
			j.meshNanos += next.nanos;
			j.meshMost = Math.max(j.meshMost, next.nanos);
			// The rings the live mesh now covers are taken down.
			for (int r = 0; r < j.rings.length && r * RING <= j.shown; r++)
				if (j.rings[r] != null) {
					j.rings[r].close();
					j.rings[r] = null;
				}
			// Once the shown step reaches the last step, no face has flesh left, so the job closes
			// and this frame draws nothing.
			if (j.shown >= j.last) { close(); return; }
		}
		// The local job is used from here on, since close clears the static one.
		draw(j, event.getModelViewMatrix(), event.getCamera().getPosition());
		int ridden = ride(j, event.getModelViewMatrix(), event.getCamera().getPosition());
		j.ridden += ridden;
		j.riddenMost = Math.max(j.riddenMost, ridden);
		// Frames are only timed once the drain has started.
		if (j.step >= 0) {
			long spent = System.nanoTime() - began;
			j.frames++;
			j.frameNanos += spent;
			j.frameMost = Math.max(j.frameMost, spent);
		}
	}

	/**
	 * Uploads a built mesh into {@code kept}, or a new buffer when there is none, and releases its
	 * bytes; an empty mesh closes {@code kept} and gives null.
	 */
	private static VertexBuffer send(VertexBuffer kept, Built built) {
		if (built.mesh == null) {
			if (kept != null) kept.close();
			return null;
		}
		// Buffers are reused only for whole replacements, never streamed.
		if (kept == null) kept = new VertexBuffer(VertexBuffer.Usage.STATIC);
		kept.bind();
		kept.upload(built.mesh);
		VertexBuffer.unbind();
		built.bytes.close();
		return kept;
	}

	private static void draw(Job j, Matrix4f view, Vec3 cam) {
		RenderType state = RenderType.solid();
		state.setupRenderState();
		ShaderInstance shader = RenderSystem.getShader();
		if (shader != null) {
			// Pulled toward the camera so the strips win against the faces they lie on.
			RenderSystem.enablePolygonOffset();
			RenderSystem.polygonOffset(0, -2);
			// This translation matches the origin-relative positions the meshes were built with.
			Matrix4f at = new Matrix4f(view).translate((float) (j.ox - cam.x), (float) (j.oy - cam.y), (float) (j.oz - cam.z));
			for (VertexBuffer ring : j.rings) if (ring != null) {
				ring.bind();
				ring.drawWithShader(at, RenderSystem.getProjectionMatrix(), shader);
			}
			if (j.live != null) {
				j.live.bind();
				j.live.drawWithShader(at, RenderSystem.getProjectionMatrix(), shader);
			}
			VertexBuffer.unbind();
			RenderSystem.polygonOffset(0, 0);
			RenderSystem.disablePolygonOffset();
		}
		state.clearRenderState();
	}

	/** Takes the flesh down, releases its buffers, including those still being built, and logs the figures. */
	private static void close() {
		Job j = job;
		// The static job is cleared first, so later ticks and frames no longer see this job.
		job = null;
		if (j == null) return;
		if (j.rings != null) Arrays.stream(j.rings).filter(r -> r != null).forEach(VertexBuffer::close);
		else j.working.thenAccept(made -> Arrays.stream(made).forEach(HollowEntryFlesh::free));
		if (j.live != null) j.live.close();
		// A step mesh that is still being built, or done but not yet sent, is freed when it
		// completes.
		if (j.next != null) j.next.thenAccept(HollowEntryFlesh::free);
		// The figures are only logged once the drain has started.
		if (j.step >= 0) Tremor.LOGGER.info(String.format(Locale.ROOT,
			"Hollow entry flesh (%s): %d faces found in %.1f ms on the main thread, laid in %.1f ms on a worker, %d quads whole in %d rings; drained in %d ticks to step %d of %d (%s): %d frames, %.3f ms a frame on average, %.3f ms at most (drawing and sending); %d step meshes sent, %d quads at most, %.2f ms each on a worker on average, %.2f at most; %d ticks a mesh was late; on the ground's copies %d quads a frame on average, %d at most; everything let go",
			j.style == 1 ? "pixels" : "strands", j.faces.size(), j.layNanos / 1e6, j.workNanos / 1e6,
			j.wholeQuads, j.rings == null ? 0 : j.rings.length,
			j.step, j.shown, j.last, j.shown >= j.last ? "all of it" : "CUT SHORT, the level left",
			j.frames, j.frameNanos / 1e6 / Math.max(1, j.frames), j.frameMost / 1e6,
			j.sent, j.liveMost, j.meshNanos / 1e6 / Math.max(1, j.sent), j.meshMost / 1e6, j.lateTicks,
			j.ridden / Math.max(1, j.frames), j.riddenMost));
	}

	private static void free(Built built) {
		// An empty build holds no bytes, since mesh closed them already.
		if (built.mesh != null) {
			built.mesh.close();
			built.bytes.close();
		}
	}
}
