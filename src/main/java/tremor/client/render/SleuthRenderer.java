package tremor.client.render;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import tremor.Tremor;
import tremor.core.shape.PixelMound;
import tremor.network.TremorSleuthPayload;

/**
 * Draws the sleuths the server reports as pixel mounds on the block faces around them.
 *
 * <p>Each sleuth keeps its last two reported positions and slides between them, drawn two
 * ticks behind game time. The mound is rebuilt from the interpolated position every frame.
 * A sleuth grows in after it first appears and sinks away after it is reported gone.
 */
public final class SleuthRenderer {

	static final int GROW = 10;
	static final double DELAY = 2.0;
	private static final float T = 0.0625F;
	private static final double NEAR = 0.55;

	private static final class Sleuth {
		/** Previous and current snapshot, in game-tick time. */
		double px, py, pz, cx, cy, cz;
		long pt, ct;
		/** Game-tick time these appeared at, for the spawn growth. */
		long born;
		/** The tick they vanished at, or {@link #ALIVE}. */
		long goneAt = ALIVE;
	}

	private static final long ALIVE = Long.MIN_VALUE;

	private static final Map<Integer, Sleuth> SLEUTHS = new HashMap<>();
	private static ClientLevel owner;
	private static MultiBufferSource.BufferSource buffers;
	private static long costNanos;
	private static long costFrames;
	private static long costCuboids;

	private SleuthRenderer() {
	}

	public static void onModelBakingCompleted(ModelEvent.BakingCompleted event) {
		facesStale = true;
	}

	/** Record a frame's positions. */
	public static void accept(TremorSleuthPayload payload) {
		double[] at = payload.points();
		for (int i = 0; i < payload.ids().length; i++) {
			// ids and points run in parallel, with three coordinates per id.
			accept(payload.ids()[i], payload.gameTime(), at[3 * i], at[3 * i + 1], at[3 * i + 2]);
		}
		for (int id : payload.gone()) {
			Sleuth s = SLEUTHS.get(id);
			// Only the first gone report sets the time, so repeated reports do not restart the
			// sink; unknown ids are ignored.
			if (s != null && s.goneAt == ALIVE) {
				s.goneAt = payload.gameTime();
			}
		}
	}

	private static void accept(int id, long time, double x, double y, double z) {
		Sleuth s = SLEUTHS.get(id);
		if (s == null) {
			s = new Sleuth();
			// First sighting: both snapshots end up at the same point, two ticks apart,
			// so the sleuth starts still instead of sliding in from nowhere.
			s.born = time;
			s.cx = x;
			s.cy = y;
			s.cz = z;
			s.ct = time - 2;
			SLEUTHS.put(id, s);
		}
		s.px = s.cx;
		s.py = s.cy;
		s.pz = s.cz;
		s.pt = s.ct;
		s.cx = x;
		s.cy = y;
		s.cz = z;
		s.ct = time;
		s.goneAt = ALIVE;
	}

	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// The level is compared by reference, so leaving or changing worlds drops all sleuths and
		// cached faces.
		if (level != owner) {
			SLEUTHS.clear();
			FACES.clear();
			owner = level;
		}
		// The baking event only sets this flag; FACES itself is cleared here on the render path,
		// where faces() fills it.
		if (facesStale) {
			facesStale = false;
			FACES.clear();
		}
		if (level == null || SLEUTHS.isEmpty()) {
			return;
		}
		long start = System.nanoTime();
		// Two ticks back, so the newer snapshot is normally known before the slide ends.
		double t = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false) - 2.0;
		Vec3 cam = event.getCamera().getPosition();
		Frustum frustum = event.getFrustum();
		MultiBufferSource.BufferSource out = buffers();
		VertexConsumer vc = out.getBuffer(RenderType.solid());
		int cuboids = 0;
		for (Iterator<Sleuth> it = SLEUTHS.values().iterator(); it.hasNext(); ) {
			Sleuth s = it.next();
			// On the way in, and on the way out. Either edge can win - one that is gone
			// while still growing shrinks away from wherever it had reached.
			double grow = Math.max(0.0, Math.min(1.0, (t - s.born) / GROW));
			// The sleuth fades out over GROW ticks from goneAt and is dropped from the map once
			// fully sunk.
			double sink = s.goneAt == ALIVE ? 1.0 : 1.0 - Math.max(0.0, Math.min(1.0, (t - s.goneAt) / GROW));
			if (sink <= 0.0) {
				it.remove();
				continue;
			}
			// The factor runs 0 to 1 between the two snapshots and is clamped at both ends. With
			// pt = 100, ct = 102 and t = 101, a = 0.5.
			double a = s.ct == s.pt ? 1.0 : Math.max(0.0, Math.min(1.0, (t - s.pt) / (s.ct - s.pt)));
			double x = s.px + (s.cx - s.px) * a;
			double y = s.py + (s.cy - s.py) * a;
			double z = s.pz + (s.cz - s.pz) * a;
			// Sleuths whose two-block cube around the interpolated position is outside the view
			// are skipped without drawing.
			if (frustum.isVisible(new AABB(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1))) {
				cuboids += draw(level, mc, vc, cam, x, y, z, Math.min(grow, sink));
			}
		}
		// This source is private to the renderer, so the solid batch has to be flushed here or it
		// is never drawn.
		out.endBatch(RenderType.solid());
		costNanos += System.nanoTime() - start;
		costCuboids += cuboids;
		// Every 600 frames the averages are logged and all three counters start again from zero.
		if (++costFrames == 600) {
			Tremor.LOGGER.info(String.format(Locale.ROOT,
					"Pixel sleuths: %d drawn, %.0f pieces, %.3f ms a frame (average of %d frames)",
					SLEUTHS.size(), costCuboids / (double) costFrames,
					costNanos / 1e6 / costFrames, costFrames));
			costNanos = costCuboids = costFrames = 0;
		}
	}

	/** Every surface that is flush with a whole block facing free air, as pixel pieces. */
	private static int draw(ClientLevel level, Minecraft mc, VertexConsumer vc, Vec3 cam,
							double x, double y, double z, double scale) {
		int drawn = 0;
		// For each direction, every block plane within reach of the sleuth along that axis.
		double[] at = {x, y, z};
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int d = 0; d < DIRECTIONS.length; d++) {
			int na = N_AXIS[d];
			// These are the planes within NEAR of the sleuth along the normal axis. At y = 64.3
			// that is ceil(63.75) to floor(64.85), so only plane 64.
			for (int k = (int) Math.ceil(at[na] - NEAR);
				 k <= (int) Math.floor(at[na] + NEAR); k++) {
				// Pixels the sleuth stands in front of plane k, measured along this face's
				// direction. For UP at y = 64.3 and k = 64, over = 4.8; a negative value means the
				// sleuth is behind the plane.
				double over = (at[na] - k) * 16.0 * SIGN[d];
				// Skip planes the sleuth sits more than half a pixel behind, and planes
				// with no exposed whole-block face near it.
				if (over < -0.5 || !anyExposed(level, d, k,
						at[U_AXIS[d]], at[V_AXIS[d]], pos)) {
					continue;
				}
				// The up direction always passes a salt of 0, so every floor plane gets the same
				// salt; the other directions get one that changes with both direction and plane.
				long salt = d == Direction.UP.ordinal() ? 0L
						: (d + 1) * -7046029254386353131L ^ k * -3335678366873096957L;
				for (PixelMound.Piece p : PixelMound.pieces(at[U_AXIS[d]] * 16.0,
						at[V_AXIS[d]] * 16.0, Math.max(0, over), scale, salt)) {
					drawn += d == Direction.UP.ordinal()
							? floorPiece(level, mc, vc, cam, p, k - 1, pos)
							: facePiece(level, mc, vc, cam, p, d, k, pos);
				}
			}
		}
		return drawn;
	}

	/** Whether any whole block near (u, v) on plane k faces empty space in direction d. */
	private static boolean anyExposed(ClientLevel level, int d, int k, double u, double v,
									  BlockPos.MutableBlockPos pos) {
		int na = N_AXIS[d];
		// For a positive direction, plane k is the far face of block k - 1; for a negative
		// direction, it is the near face of block k.
		int n = SIGN[d] > 0 ? k - 1 : k;
		int[] block = new int[3];
		block[na] = n;
		double near = 0.75;
		// With near = 0.75, this covers the one or two blocks per axis that lie within three
		// quarters of a block. At u = 10.2 that is blocks 9 and 10.
		for (int bu = (int) Math.floor(u - near); bu <= (int) Math.floor(u + near); bu++) {
			for (int bv = (int) Math.floor(v - near); bv <= (int) Math.floor(v + near); bv++) {
				block[U_AXIS[d]] = bu;
				block[V_AXIS[d]] = bv;
				pos.set(block[0], block[1], block[2]);
				if (level.getBlockState(pos).isCollisionShapeFullBlock(level, pos)) {
					// This moves the shared pos in place, so callers must set pos again before
					// they use it.
					pos.move(DIRECTIONS[d]);
					if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A piece on the floor: its top from the block's top sprite, and its sides either
	 * folded down from that sprite or taken from the block's side sprite.
	 */
	private static int floorPiece(ClientLevel level, Minecraft mc, VertexConsumer vc, Vec3 cam,
								  PixelMound.Piece p, int y, BlockPos.MutableBlockPos pos) {
		int bx = Math.floorDiv(p.x(), 16);
		int bz = Math.floorDiv(p.z(), 16);
		// Only pieces standing on a whole block with free space above at this height.
		if (floorOf(level, bx, bz, y) != y) {
			return 0;
		}
		pos.set(bx, y, bz);
		BlockState state = level.getBlockState(pos);
		Faces f = faces(mc, state);
		TextureAtlasSprite fTop = f.sprite()[Direction.UP.ordinal()];
		TextureAtlasSprite fSide = f.sprite()[Direction.NORTH.ordinal()];
		int topTint = f.tint()[Direction.UP.ordinal()];
		int sideTint = f.tint()[Direction.NORTH.ordinal()];
		// Lit from the air above.
		int light = LevelRenderer.getLightColor(level, pos.above());
		int ix = p.x() - bx * 16;
		int iz = p.z() - bz * 16;
		float x0 = (float) (p.x() * T - cam.x);
		float x1 = x0 + p.w() * T;
		float z0 = (float) (p.z() * T - cam.z);
		float z1 = z0 + p.l() * T;
		float base = (float) (y + 1 - cam.y);
		// The outward offset adds 0 to 7 steps of 0.0004 blocks, at most 0.0028, picked from the
		// pixel position. This keeps neighbouring pieces of equal height off exactly the same
		// plane.
		float top = base + (float) (p.h() * T) + ((p.x() * 7 + p.z() * 13) & 7) * 4e-4f;
		TextureAtlasSprite s = fTop;
		quad(vc, x0, top, z0, x0, top, z1, x1, top, z1, x1, top, z0,
				colour(mc, level, state, pos, topTint, 1.0f),
				s.getU(ix * T), s.getV(iz * T),
				s.getU((ix + p.w()) * T), s.getV((iz + p.l()) * T),
				light, 0, 1, 0);
		// The two sprites are compared by reference. When the top sprite differs from the side
		// sprite, the sides are folded down from the top sprite; otherwise the block's side sprite
		// is used.
		if (s != fSide) {
			turfSides(vc, s, colour(mc, level, state, pos, topTint, 0.8f),
					colour(mc, level, state, pos, topTint, 0.6f),
					x0, x1, z0, z1, base, top, ix, iz, p, light);
			return 1;
		}
		TextureAtlasSprite ss = fSide;
		// Sides use the bottom rows of the side sprite, capped at one block. For h = 3, rows =
		// 0.1875, so v runs from 0.8125 to 1.
		float rows = (float) Math.min(1.0, p.h() * T);
		float sv0 = ss.getV(1 - rows);
		float sv1 = ss.getV(1f);
		int sideZ = colour(mc, level, state, pos, sideTint, 0.8f);
		int sideX = colour(mc, level, state, pos, sideTint, 0.6f);
		// The north and east sides count u from the far edge of the block, which matches the u
		// flip that sprite() applies to those faces.
		float nu0 = ss.getU((16 - ix - p.w()) * T);
		float nu1 = ss.getU((16 - ix) * T);
		float su0 = ss.getU(ix * T);
		float su1 = ss.getU((ix + p.w()) * T);
		float wu0 = ss.getU(iz * T);
		float wu1 = ss.getU((iz + p.l()) * T);
		float eu0 = ss.getU((16 - iz - p.l()) * T);
		float eu1 = ss.getU((16 - iz) * T);
		quad(vc, x1, top, z0, x1, base, z0, x0, base, z0, x0, top, z0, sideZ, nu0, sv0, nu1, sv1, light, 0, 0, -1);
		quad(vc, x0, top, z1, x0, base, z1, x1, base, z1, x1, top, z1, sideZ, su0, sv0, su1, sv1, light, 0, 0, 1);
		quad(vc, x0, top, z0, x0, base, z0, x0, base, z1, x0, top, z1, sideX, wu0, sv0, wu1, sv1, light, -1, 0, 0);
		quad(vc, x1, top, z1, x1, base, z1, x1, base, z0, x1, top, z0, sideX, eu0, sv0, eu1, sv1, light, 1, 0, 0);
		return 1;
	}

	/**
	 * These tables are indexed by Direction ordinal, with axes numbered 0 = x, 1 = y, 2 = z.
	 * N_AXIS is the face normal, SIGN its sense, and U_AXIS and V_AXIS the in-plane axes the mound
	 * uses. For UP that gives normal y, u = x and v = z.
	 */
	private static final int[] N_AXIS = {1, 1, 2, 2, 0, 0};
	private static final int[] SIGN = {-1, 1, -1, 1, -1, 1};
	private static final int[] U_AXIS = {0, 0, 0, 0, 2, 2};
	private static final int[] V_AXIS = {2, 2, 1, 1, 1, 1};
	/** The two axes spanning each direction's face plane. */
	private static final int[] A_AXIS = {0, 2, 1, 0, 2, 1};
	/**
	 * A_AXIS and B_AXIS set the corner order, and with it the winding, of each face drawn by
	 * box().
	 */
	private static final int[] B_AXIS = {2, 0, 0, 1, 1, 2};

	/** The skinned box of a piece standing out from a block face. */
	private static int facePiece(ClientLevel level, Minecraft mc, VertexConsumer vc, Vec3 cam,
								 PixelMound.Piece p, int d, int k, BlockPos.MutableBlockPos pos) {
		int ua = U_AXIS[d], va = V_AXIS[d], na = N_AXIS[d], sign = SIGN[d];
		int bu = Math.floorDiv(p.x(), 16);
		int bv = Math.floorDiv(p.z(), 16);
		// The block whose face these pixels sit on; nothing is drawn unless it is a whole
		// block facing empty space.
		int[] block = new int[3];
		block[ua] = bu;
		block[va] = bv;
		block[na] = sign > 0 ? k - 1 : k;
		pos.set(block[0], block[1], block[2]);
		BlockState state = level.getBlockState(pos);
		Direction dir = DIRECTIONS[d];
		// relative() returns a new position, so pos stays on the block for the colour lookups
		// below.
		BlockPos front = pos.relative(dir);
		if (!state.isCollisionShapeFullBlock(level, pos)
				|| !level.getBlockState(front).getCollisionShape(level, front).isEmpty()) {
			return 0;
		}
		Faces f = faces(mc, state);
		TextureAtlasSprite s = f.sprite()[d];
		int tint = f.tint()[d];
		// Lit from the air in front of the face, not from the block behind.
		int light = LevelRenderer.getLightColor(level, front);
		double[] c = {cam.x, cam.y, cam.z};
		float[] lo = new float[3], hi = new float[3];
		lo[ua] = (float) (p.x() * T - c[ua]);
		hi[ua] = lo[ua] + p.w() * T;
		lo[va] = (float) (p.z() * T - c[va]);
		hi[va] = lo[va] + p.l() * T;
		float plane = (float) (k - c[na]);
		// The piece reaches out from the plane along the face direction by its height plus the
		// same small per-pixel offset as floor pieces. The min and max below keep lo at or below
		// hi when the sign is negative.
		float out = plane + sign * ((float) (p.h() * T) + ((p.x() * 7 + p.z() * 13) & 7) * 4e-4f);
		lo[na] = Math.min(plane, out);
		hi[na] = Math.max(plane, out);
		// Where the piece sits inside its block, in pixels.
		int iu = p.x() - bu * 16, iv = p.z() - bv * 16;
		// The outer face, then the four sides, each shaded by its own direction.
		box(vc, d, lo, hi, d, iu, iv, p.w(), p.l(), s,
				colour(mc, level, state, pos, tint, level.getShade(dir, true)), light);
		// Only the outer face and the four sides are drawn; the face lying against the block is
		// never emitted.
		for (int side : new int[]{ua, va}) {
			for (int way = -1; way <= 1; way += 2) {
				Direction sideDir = Direction.fromAxisAndDirection(Direction.Axis.VALUES[side],
						way > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
				box(vc, sideDir.ordinal(), lo, hi, d, iu, iv, p.w(), p.l(), s,
						colour(mc, level, state, pos, tint, level.getShade(sideDir, true)), light);
			}
		}
		return 1;
	}

	/**
	 * One face of a piece's box, textured from face {@code d}'s sprite: side faces fold
	 * the texture over the piece's edge by the distance from the outer face.
	 */
	private static void box(VertexConsumer vc, int side, float[] lo, float[] hi,
							int d, int iu, int iv, int w, int l, TextureAtlasSprite s, int colour, int light) {
		int sa = A_AXIS[side], sb = B_AXIS[side], sn = N_AXIS[side];
		int ua = U_AXIS[d], va = V_AXIS[d];
		float[] p = new float[3];
		// A positive-facing side sits on the hi bound of its normal axis, and a negative-facing
		// side on the lo bound.
		p[sn] = SIGN[side] > 0 ? hi[sn] : lo[sn];
		float[] nrm = {0, 0, 0};
		nrm[sn] = SIGN[side];
		float[][] corner = {
				{lo[sa], lo[sb]}, {hi[sa], lo[sb]}, {hi[sa], hi[sb]}, {lo[sa], hi[sb]}
		};
		for (float[] ab : corner) {
			p[sa] = ab[0];
			p[sb] = ab[1];
			float tu = iu + (p[ua] - lo[ua]) / T;
			float tv = iv + (p[va] - lo[va]) / T;
			if (side != d) {
				int na = N_AXIS[d];
				// The distance in pixels from this corner back to the piece's outer face; the side
				// texture is folded over the edge by this much.
				float run = (SIGN[d] > 0 ? hi[na] - p[na] : p[na] - lo[na]) / T;
				if (sn == ua) {
					tu = PixelMound.fold(SIGN[side] > 0 ? iu + w : iu, run, SIGN[side]);
				} else {
					tv = PixelMound.fold(SIGN[side] > 0 ? iv + l : iv, run, SIGN[side]);
				}
			}
			float[] uv = sprite(d, tu, tv);
			vc.addVertex(p[0], p[1], p[2], colour, s.getU(uv[0] * T), s.getV(uv[1] * T),
					OverlayTexture.NO_OVERLAY, light, nrm[0], nrm[1], nrm[2]);
		}
	}

	/** The sprite texel shown at {@code (u, v)} on a face pointing in direction {@code d}. */
	private static float[] sprite(int d, float u, float v) {
		return switch (DIRECTIONS[d]) {
			case UP -> new float[]{u, v};
			case DOWN, SOUTH, WEST -> new float[]{u, 16 - v};
			case NORTH, EAST -> new float[]{16 - u, 16 - v};
		};
	}

	/** The four sides of a flat turf piece, with the top sprite folded down over its edges. */
	private static void turfSides(VertexConsumer vc, TextureAtlasSprite s, int sideZ, int sideX,
								  float x0, float x1, float z0, float z1, float base, float top,
								  int ix, int iz, PixelMound.Piece p, int light) {
		float d = (float) p.h();
		float w0 = ix, w1 = ix + p.w(), n0 = iz, n1 = iz + p.l();
		float north = PixelMound.fold(n0, d, -1), south = PixelMound.fold(n1, d, 1);
		float west = PixelMound.fold(w0, d, -1), east = PixelMound.fold(w1, d, 1);
		quad4(vc, s, sideZ, light, 0, 0, -1, x1, top, z0, w1, n0, x1, base, z0, w1, north, x0, base, z0, w0, north, x0, top, z0, w0, n0);
		quad4(vc, s, sideZ, light, 0, 0, 1, x0, top, z1, w0, n1, x0, base, z1, w0, south, x1, base, z1, w1, south, x1, top, z1, w1, n1);
		quad4(vc, s, sideX, light, -1, 0, 0, x0, top, z0, w0, n0, x0, base, z0, west, n0, x0, base, z1, west, n1, x0, top, z1, w0, n1);
		quad4(vc, s, sideX, light, 1, 0, 0, x1, top, z1, w1, n1, x1, base, z1, east, n1, x1, base, z0, east, n0, x1, top, z0, w1, n0);
	}

	private static void quad4(VertexConsumer vc, TextureAtlasSprite s, int colour, int light,
							  float nx, float ny, float nz,
							  float ax, float ay, float az, float au, float av,
							  float bx, float by, float bz, float bu, float bv,
							  float cx, float cy, float cz, float cu, float cv,
							  float dx, float dy, float dz, float du, float dv) {
		vc.addVertex(ax, ay, az, colour, s.getU(au * T), s.getV(av * T), OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(bx, by, bz, colour, s.getU(bu * T), s.getV(bv * T), OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(cx, cy, cz, colour, s.getU(cu * T), s.getV(cv * T), OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(dx, dy, dz, colour, s.getU(du * T), s.getV(dv * T), OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
	}

	/** A quad spanning one UV rectangle. */
	private static void quad(VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz,
							 float cx, float cy, float cz, float dx, float dy, float dz, int colour,
							 float u0, float v0, float u1, float v1, int light, float nx, float ny, float nz) {
		// Corners a, b, c and d take UVs (u0,v0), (u0,v1), (u1,v1) and (u1,v0) in turn.
		vc.addVertex(ax, ay, az, colour, u0, v0, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(bx, by, bz, colour, u0, v1, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(cx, cy, cz, colour, u1, v1, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
		vc.addVertex(dx, dy, dz, colour, u1, v0, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
	}

	/**
	 * The height of the first whole block with free space above it, tried at {@code y},
	 * {@code y + 1} and {@code y - 1}; {@link Integer#MIN_VALUE} when there is none.
	 */
	private static int floorOf(ClientLevel level, int bx, int bz, int y) {
		for (int dy : new int[]{0, 1, -1}) {
			BlockPos p = new BlockPos(bx, y + dy, bz);
			if (level.getBlockState(p).isCollisionShapeFullBlock(level, p)
					&& level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) {
				return y + dy;
			}
		}
		return Integer.MIN_VALUE;
	}

	/** In ordinal order: down, up, north, south, west, east. */
	private static final Direction[] DIRECTIONS = Direction.values();

	/** Everything about a state that the inner loops would otherwise ask for per pixel. */
	private record Faces(TextureAtlasSprite[] sprite, int[] tint) {
	}

	/** Per block state, the sprite and tint index of each face. */
	private static final Map<BlockState, Faces> FACES = new HashMap<>();
	private static volatile boolean facesStale;

	private static Faces faces(Minecraft mc, BlockState state) {
		return FACES.computeIfAbsent(state, s -> {
			BakedModel model = mc.getBlockRenderer().getBlockModel(s);
			TextureAtlasSprite particle = model.getParticleIcon(ModelData.EMPTY);
			TextureAtlasSprite[] sprites = new TextureAtlasSprite[DIRECTIONS.length];
			int[] tints = new int[DIRECTIONS.length];
			for (Direction d : DIRECTIONS) {
				// A fixed seed makes the chosen quad, and so the cached sprite, the same every
				// time. A face with no quads falls back to the particle sprite.
				BakedQuad quad = first(model.getQuads(s, d, RandomSource.create(42L),
						ModelData.EMPTY, null));
				sprites[d.ordinal()] = quad == null ? particle : quad.getSprite();
				// -1 for a face without a quad, which colour() draws as plain white.
				tints[d.ordinal()] = quad == null ? -1 : quad.getTintIndex();
			}
			return new Faces(sprites, tints);
		});
	}

	/** The first quad of a list, or null when it is empty. */
	private static BakedQuad first(List<BakedQuad> quads) {
		return quads.isEmpty() ? null : quads.get(0);
	}

	private static int colour(Minecraft mc, ClientLevel level, BlockState state, BlockPos pos,
							  int tintIndex, float shade) {
		// A negative tint index, or a colour of -1, means plain white. Each channel is then scaled
		// by shade and alpha is forced opaque; 0x80FF40 at 0.8 gives 102, 204, 51.
		int rgb = tintIndex < 0 ? 0xFFFFFF : mc.getBlockColors().getColor(state, level, pos, tintIndex);
		if (rgb == -1) {
			rgb = 0xFFFFFF;
		}
		int r = (int) (((rgb >> 16) & 0xFF) * shade);
		int g = (int) (((rgb >> 8) & 0xFF) * shade);
		int b = (int) ((rgb & 0xFF) * shade);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	private static MultiBufferSource.BufferSource buffers() {
		if (buffers == null) {
			// A dedicated solid buffer keeps this drawing apart from the game's shared buffers,
			// and other render types fall back to a 256-byte buffer.
			SequencedMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>();
			fixed.put(RenderType.solid(), new ByteBufferBuilder(RenderType.solid().bufferSize()));
			buffers = MultiBufferSource.immediateWithBuffers(fixed, new ByteBufferBuilder(256));
		}
		return buffers;
	}
}
