package tremor.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import tremor.core.depth.DepthBody;
import tremor.core.depth.DepthGaze;
import tremor.core.depth.DepthLook;
import tremor.core.depth.Tumble;

/**
 * The eyes set into the depth's body: the open eye's black, its iris and pupils, and the swarm of cubes wheeling
 * around it.
 *
 * <p>Everything is placed in the funnel's own body frame ({@link #frame}), so the eye goes wherever the funnel is
 * set down.</p>
 *
 * <p>Nothing here is drawn while the funnel is shut ({@code open <= 0.02} is the guard).</p>
 */
final class DepthEyes {
  private DepthEyes() {}

  /**
   * How far the big eye has opened at time {@code t}, eased from 0 to 1.
   *
   * <p>It opens over 0.3 from 51 and closes over 1 from 63.</p>
   */
  static double open(double t) {
    // Opens from 0 at t=51 to 1 at t=51.3 and closes over 63..64; the product is smoothstepped, so
    // t=51.15 gives o=0.5 and 0.5*0.5*(3-1) = 0.5.
    double opened = Math.max(0, Math.min(1, (t - 51.0) / STARE_OPENS));
    double closed = Math.max(0, Math.min(1, (t - 56.5 - STARE_STAYS) / 1.0));
    double o = opened * (1 - closed);
    return o * o * (3 - 2 * o);
  }

  /** The big eye's reach. */
  static double reach() {
    return 18.25;
  }

  /**
   * How far the eye's stare travels: a fixed crawl between 52.7 and 56.5, unbounded otherwise.
   */
  static double travel(double t) {
    // Infinity means no limit on the stare's travel outside [52.7, 56.5); the upper bound is
    // exclusive.
    return t < 52.7 || t >= 56.5
      ? Double.POSITIVE_INFINITY
      : STARE_CRAWL;
  }

  /**
   * Where the funnel is seen from the camera for the look point {@code lu, lv, lw}, or {@code beside} when
   * nothing is seen.
   */
  static double[] place(double[] beside, boolean shut, double lu, double lv, double lw) {
    // Only the distance beyond 142 in the v,w plane counts: at 150 the gap is 8 and the open
    // radius is hypot(8, 5) ≈ 9.43, while anywhere within 142 it stays 5.
    double gap = Math.max(0, Math.hypot(DepthRenderer.sv, DepthRenderer.sw) - 142.0);
    double[] seen = DepthLook.funnelSeen(DepthRenderer.su, DepthRenderer.sv, DepthRenderer.sw,
      lu, lv, lw, shut ? STARE_OPENS_WITHIN : Math.hypot(gap, STARE_KEEPS));
    return seen != null ? seen : beside;
  }

  // The body frame, refreshed every frame by frame().
  private static final double[] MID = new double[3];
  private static final double[] A = {1, 0, 0};
  private static final double[] B = new double[3];
  private static final double[] N = new double[3];
  private static double swarmClock;

  // Timing and sizes of the stare.
  private static final double STARE_OPENS = 0.3;
  private static final double STARE_STAYS = 6.5;
  private static final double STARE_CRAWL = 2.5;
  private static final double STARE_OPENS_WITHIN = 28;
  private static final double STARE_KEEPS = 5.0;
  private static final double STARE_BLACK = 1.65;
  private static double lift;

  // THE OPEN EYE:

  /** The funnel's dent depth at radius {@code r}, measured in socket radii. */
  static double dent(double r, double open, double throat) {
    return DepthLook.funnelDepth(r / STARE_SOCKET, open, throat);
  }

  /** Advances the body frame, the swarm clock and the stare. Call once per frame, at world render time. */
  static void update(double t, double dt) {
    // frame() must come first: stare() goes through at() and toward(), which read B and N.
    frame(t);
    // The swarm clock runs up to 1.8 times faster as the renderer's lit value rises.
    swarmClock += dt * (1 + 0.8 * DepthRenderer.lit);
    stare(t, dt);
  }

  private static final int IRIS_BLOCKS = 84;

  /** The eye's own mesh: the swarm ring and the black. */
  static void solid(VertexConsumer out, double t) {
    if (DepthRenderer.funnelOpen <= 0.02) return;
    double s = BIG;
    // the swarm wheeling around the eye, drawn tighter as the gaze lights up
    ring(out, 120, 3.8 * s, 2.6 * s, 0.4, 0.6, 0.8, 1 - 0.1 * gaze.lit(), 500);
    // the black itself, as an honest volume of blocks
    black(out, t, s * STARE_BLACK, blackMid(s));
  }

  /**
   * The black, as two layers of blocks: an ellipse whose edge breaks along {@code DepthLook.voidEdge}. Blocks deep
   * inside the ellipse are only drawn on every other grid point, since their neighbours hide the rest.
   */
  private static void black(VertexConsumer out, double t, double s, double[] mid) {
    double grow = DepthRenderer.smooth(DepthRenderer.funnelOpen);
    double a = 2 * s, b = 2.5 * s;
    // Half-unit grid steps, plus one spare cell each way. With s = 1.6*1.65 = 2.64, a = 5.28 and
    // na = ceil(10.56)+1 = 12, giving 25 by 31 cells.
    int na = (int) Math.ceil(2 * a) + 1, nb = (int) Math.ceil(2 * b) + 1;
    double[][] size = new double[2 * na + 1][2 * nb + 1];
    for (int i = -na; i <= na; i++) for (int j = -nb; j <= nb; j++) {
      double x = i * 0.5, y = j * 0.5;
      // e is the elliptic radius: 1 on the ellipse, below 1 inside.
      double e = Math.sqrt(x * x / (a * a) + y * y / (b * b));
      // Turns the gap to the broken edge into grid steps along a, so sizes fade from 1 to 0 across
      // about one step at the rim.
      size[i + na][j + nb] = Math.max(0, Math.min(1, (DepthLook.voidEdge(Math.atan2(y, x), t) - e) * a / 0.5));
    }
    // A second pass, because whole() reads neighbours that must already be sized.
    for (int i = -na; i <= na; i++) for (int j = -nb; j <= nb; j++) {
      double one = size[i + na][j + nb];
      if (one <= 0.01) continue;
      // Only full blocks at an odd i or j with all eight neighbours full are dropped. Even-even
      // blocks always stay, so no hole opens.
      if (one >= 1 && (i % 2 != 0 || j % 2 != 0) && whole(size, i + na, j + nb)) continue;
      for (int layer = 0; layer < 2; layer++)
        cube(out, DepthRenderer.oilMesh, at(mid, i * 0.5 * grow, j * 0.5 * grow, -layer), one * grow, 0, null);
    }
  }

  private static boolean whole(double[][] size, int i, int j) {
    for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
      int x = i + di, y = j + dj;
      // Cells on the grid border count as not whole, so the outermost ring is always drawn.
      if (x < 0 || y < 0 || x >= size.length || y >= size[0].length || size[x][y] < 1) return false;
    }
    return true;
  }

  /** The black's centre, sunk under the body's surface as the funnel opens. */
  private static double[] blackMid(double s) {
    return DepthLook.under(DepthRenderer.funnelU, DepthRenderer.funnelTheta, 2.5 * s * DepthRenderer.funnelOpen);
  }

  private static final double STARE_SOCKET = 1.9;
  private static final double STARE_RISE = 2.9;
  // The stare's pupils, the light at each of them, and the iris cubes' tumbles.
  private static DepthGaze gaze;
  private static double[] gazeLight;
  private static Tumble[] irisTumbles;

  /** The body frame: {@code B} and {@code N} the twist's basis at the funnel's angle, {@code MID} the body's surface point there. */
  private static void frame(double t) {
    double s = Math.sin(DepthRenderer.funnelTheta), c = Math.cos(DepthRenderer.funnelTheta);
    // B and N are orthonormal and both perpendicular to the axis, so toward() undoes at() exactly.
    N[1] = s; N[2] = c;
    B[1] = c; B[2] = -s;
    // the surface radius, breath included
    double r = DepthBody.radius(DepthRenderer.funnelU, DepthRenderer.funnelTheta)
      + DepthLook.breath(DepthRenderer.funnelU, DepthRenderer.funnelTheta * 142, t);
    MID[0] = DepthRenderer.funnelU;
    MID[1] = r * s;
    MID[2] = r * c;
  }

  /** A point offset from {@code o} by {@code x} along the axis and {@code y},{@code z} along the twist's own basis. */
  private static double[] at(double[] o, double x, double y, double z) {
    return new double[] {o[0] + x, o[1] + y * B[1] + z * N[1], o[2] + y * B[2] + z * N[2]};
  }

  /**
   * The direction from {@code o} to {@code p} in the body's own coordinates: {@code x} along the axis, {@code y},{@code z}
   * along the twist's basis.
   */
  private static double[] toward(double[] o, double[] p) {
    double du = p[0] - o[0], dv = p[1] - o[1], dw = p[2] - o[2];
    return new double[] {du, dv * B[1] + dw * B[2], dv * N[1] + dw * N[2]};
  }

  private static double len(double[] v) {
    return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }

  /** Builds the gaze on first use, then advances it toward the camera and samples the light at each pupil. */
  private static void stare(double t, double dt) {
    double s = BIG;
    if (gaze == null) {
      // Width and height match black()'s a = 2*s*STARE_BLACK and b = 2.5*s*STARE_BLACK; change
      // them together.
      gaze = new DepthGaze(DepthLook.starePupils(), 2 * s * STARE_BLACK, 2.5 * s * STARE_BLACK, DepthLook.stareRoll(), 31);
      gazeLight = new double[gaze.count()];
    }
    if (irisTumbles == null) {
      irisTumbles = new Tumble[IRIS_BLOCKS];
      for (int n = 0; n < IRIS_BLOCKS; n++) irisTumbles[n] = new Tumble(n * 19 + 3001, 0.05, 0.9);
    }
    // Returns before the tumbles advance, so they stay put while the funnel is shut, and lift
    // restarts from 0.
    if (DepthRenderer.funnelOpen <= 0) {
      gaze.shut();
      lift = 0;
      return;
    }
    for (Tumble tumble : irisTumbles) tumble.advance(t, dt);

    double[] who = {DepthRenderer.su, DepthRenderer.sv, DepthRenderer.sw};
    // the black's centre
    double[] mid = blackMid(s);
    // the camera in the body frame; the lower it looks in from, the further the pupils lift
    double[] c = toward(mid, who);
    // c[2]/len is the cosine between the camera direction and N; max guards a camera at the
    // black's centre. A cosine of 0.75 gives an argument of 0, and 0.3 gives 1.
    double low = DepthRenderer.smooth(((0.75 - c[2] / Math.max(1e-6, len(c))) / 0.45));
    // eases toward its target
    lift += (STARE_RISE * s * low - lift) * (1 - Math.exp(-dt / 0.5));

    // sample the light where each pupil sits
    for (int n = 0; n < gaze.count(); n++) {
      double[] p = gaze.at(n);
      double[] w = at(mid, p[0], p[1], pupilOut(n));
      double level = DepthRenderer.blockAt(DepthRenderer.cu - w[0], w[1] - DepthRenderer.cv, w[2] - DepthRenderer.cw);
      // A light level of 2.5 maps to 0 and 8.5 maps to 1.
      gazeLight[n] = DepthRenderer.smooth((level - 2.5) / 6);
    }
    // The target sits 1.0 plus the current lift below the camera along N.
    gaze.advance(t, dt, c[0], c[1], c[2] - 1.0 - lift, gazeLight);
  }

  /**
   * The eye's iris: tumbling cubes ringed around the gaze's opening, lit by the block light and by the glow of the
   * pupils near them.
   */
  private static void iris(VertexConsumer out, double t, double s) {
    double open = DepthRenderer.funnelOpen;
    double grow = DepthRenderer.smooth(open);
    double[] mid = blackMid(s);
    double[] o = gaze.opening();
    for (int n = 0; n < IRIS_BLOCKS; n++) {
      // each piece wakes at its own share of the opening
      double rise = DepthRenderer.smooth((open * 1.5 - 0.5 * unit(n, 170)) / 0.5);
      if (rise <= 0.01) continue;
      double size = (0.4 + 0.42 * unit(n, 171)) * Math.pow(s / BIG, 0.5);
      double far = unit(n, 172);
      double[] d = Tumble.drift(t, 4000 + n, 0.16, 0.3);
      double a = 2 * Math.PI * (n + 0.9 * unit(n, 173)) / IRIS_BLOCKS + 0.04 * t * (unit(n, 174) - 0.5);
      // noise around the opening makes the rim lumpy
      double lump = 1.1 * s / BIG
        * Math.pow(DepthLook.noise(1.7 * Math.cos(a) + 0.05 * t + 31, 1.7 * Math.sin(a) + 17), 2);
      // the farthest third of the pieces sit further out
      double beyond = 0.35 * size + lump + (far > 0.66 ? 1.6 * (far - 0.66) / 0.34 * s / BIG : 0) + d[0];
      double px = (o[0] + beyond) * Math.cos(a), py = (o[1] + beyond) * Math.sin(a);
      // lifted by its own size and sunk back while it rises
      double[] p = at(mid, px * grow, py * grow, 0.55 + size / 2 + 0.5 * unit(n, 175) + 0.5 * d[2] - 1.4 * (1 - rise));
      double[] lit = at(p, 0, 0, 2.5 * s * open);
      double light = DepthRenderer.blockAt(DepthRenderer.cu - lit[0], lit[1] - DepthRenderer.cv, lit[2] - DepthRenderer.cw);
      double glow = 0;
      // the pupils as soft point lights
      for (int m = 0; m < gaze.count(); m++) {
        double[] q = gaze.at(m);
        double dx = q[0] - px, dy = q[1] - py, dz = pupilOut(m) - 0.55 - size / 2;
        // Inverse-square falloff; the 0.6 keeps a pupil at zero distance finite, with glow
        // 0.5*size²/0.6.
        glow += 0.5 * gaze.size(m) * gaze.size(m) / (0.6 + dx * dx + dy * dy + dz * dz);
      }
      // the brighter of the block light and the pupils' glow
      int shade = (int) Math.round(255 * Math.max(DepthRenderer.smooth((light - 1) / 8), Math.min(0.9, glow) * rise));
      // 15728880 is FULL, 0x00F000F0; the shade goes into the tone, so the packed light is held at
      // its fullest.
      ownCube(out, p, size * rise, irisTumbles[n].matrix(), 0xff000000 | shade << 16 | shade << 8 | shade, 15728880, 0.45);
    }
  }

  /** How far pupil {@code n} stands out of the black. */
  private static double pupilOut(int n) {
    // lift is included here, so the pupils and the light sampled for them rise together.
    return 0.6 + gaze.size(n) / 2 + gaze.at(n)[2] + lift;
  }

  /** The pupils: fully lit blocks turned by the gaze. */
  private static void pupils(VertexConsumer out, double s) {
    double open = DepthRenderer.funnelOpen;
    double grow = DepthRenderer.smooth(open);
    double[] mid = blackMid(s);
    for (int n = 0; n < gaze.count(); n++) {
      double rise = DepthRenderer.smooth((open * 1.4 - 0.4 * unit(n, 136)) / 0.6);
      if (rise <= 0.01) continue;
      double[] p = gaze.at(n);
      // Colour -1 is opaque white, so ownCube shades it only by facing.
      ownCube(out, at(mid, p[0] * grow, p[1] * grow, pupilOut(n) - 1.2 * (1 - rise)), gaze.size(n) * rise,
        emitted(gaze.matrix(n)), -1, 15728880, 0.5);
    }
  }

  /**
   * A pupil's rotation carried from the body frame into world axes: row 0 along the (mirrored) axis, rows 1-2
   * through the twist's basis, with the first column flipped.
   */
  private static double[][] emitted(double[][] m) {
    double[][] e = new double[3][3];
    for (int c = 0; c < 3; c++) {
      // Column 0 and row 0 are negated, matching the mirrored first axis (cu - p[0]) that every
      // vertex position uses.
      double s = c == 0 ? -1 : 1;
      e[0][c] = -m[0][c] * s;
      e[1][c] = (m[1][c] * B[1] + m[2][c] * N[1]) * s;
      e[2][c] = (m[1][c] * B[2] + m[2][c] * N[2]) * s;
    }
    return e;
  }

  /**
   * A centred cube turned by {@code m}, every face written straight to {@code out}. With {@code dimmest} &ge; 0 the
   * colour carries its own shade from how squarely each face looks at the camera, and the normals all point up.
   */
  private static void ownCube(VertexConsumer out, double[] p, double size, double[][] m, int colour, int light, double dimmest) {
    float cx = (float) (DepthRenderer.cu - p[0]), cy = (float) (p[1] - DepthRenderer.cv), cz = (float) (p[2] - DepthRenderer.cw);
    double h = size / 2, far = Math.max(1e-6, Math.sqrt(cx * cx + cy * cy + cz * cz));
    for (int f = 0; f < 6; f++) {
      int axis = f / 2;
      double sign = f % 2 == 0 ? -1 : 1;
      double[] n = new double[3], u = new double[3], v = new double[3];
      // u and v are the next two axes in cyclic order, so u × v equals the positive face's normal.
      n[axis] = sign; u[(axis + 1) % 3] = 1; v[(axis + 2) % 3] = 1;
      double[] nr = turn(m, n), ur = turn(m, u), vr = turn(m, v);
      int tone = colour;
      float nx = (float) nr[0], ny = (float) nr[1], nz = (float) nr[2];
      if (dimmest >= 0) {
        // Facing is 1 when a face looks straight at the camera and 0 when it is edge-on or turned
        // away. With dimmest 0.45, a face seen edge-on keeps 45% of the colour.
        double facing = Math.max(0, -(nr[0] * cx + nr[1] * cy + nr[2] * cz) / far);
        tone = colour(colour & 0xffffff, dimmest + (1 - dimmest) * Math.pow(facing, 0.7));
        // The normals all point the same way, so the shader's own lighting is even and the faces
        // differ only by tone.
        nx = 0F; ny = 1F; nz = 0F;
      }
      // corners as (u offset, v offset, texture u, texture v)
      double[][] corner = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
      // faces on the negative side are wound the other way round
      boolean flip = sign < 0;
      for (int c = 0; c < 4; c++) {
        // Reversing the corner order flips the winding, so faces on the negative side still face
        // outward.
        double[] q = corner[flip ? 3 - c : c];
        float x = (float) (cx + (nr[0] + ur[0] * q[0] + vr[0] * q[1]) * h);
        float y = (float) (cy + (nr[1] + ur[1] * q[0] + vr[1] * q[1]) * h);
        float z = (float) (cz + (nr[2] + ur[2] * q[0] + vr[2] * q[1]) * h);
        out.addVertex(x, y, z, tone, (float) q[2], (float) q[3], OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
      }
    }
  }

  private static double[] turn(double[][] m, double[] v) {
    return new double[] {
      m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
      m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
      m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]
    };
  }

  // THE SWARM:

  /**
   * A swarm of spinning cubes wheeling about the body point on epicycles, each with its own direction, speed,
   * radius, tilt and size, and each rising into place as the funnel opens.
   *
   * <p>They all live in the body frame, so where the body sits is where they are.</p>
   */
  private static void ring(VertexConsumer out, int count, double inner, double spread, double size0,
                           double sizeSpread, double speed, double tight, int salt) {
    ring(out, MID, count, inner, spread, size0, sizeSpread, speed, tight, salt, DepthRenderer.funnelOpen);
  }

  private static void ring(VertexConsumer out, double[] o, int count, double inner, double spread,
                           double size0, double sizeSpread, double speed, double tight, int salt, double open) {
    for (int n = 0; n < count; n++) {
      int m = n + salt;
      // each cube wakes at its own share of the opening
      double rise = DepthRenderer.smooth((open * 1.5 - 0.5 * unit(m, 20)) / 0.5);
      if (rise <= 0.01) continue;
      double c = swarmClock * speed;
      double out01 = unit(m, 24);
      // Cubes whose unit(m, 22) is below 0.3 wheel the other way.
      double turn = (0.5 + 1.6 * unit(m, 21)) * (unit(m, 22) < 0.3 ? -1 : 1);
      double phase = 2 * Math.PI * unit(m, 23);
      double a = phase + turn * c;
      double radius = (inner + spread * out01) * tight + 0.35 * Math.sin(c * (1.3 + unit(m, 25)) + phase * 3);
      double tilt = (unit(m, 26) - 0.5) * 0.7;
      double epi = 0.25 + 0.4 * unit(m, 27);
      double ea = c * (3 + 3 * unit(m, 28)) + phase;
      double x = radius * Math.cos(a) + epi * Math.cos(ea);
      double y = radius * Math.sin(a) * 1.1 + epi * Math.sin(ea);
      double z = 0.4 + radius * Math.sin(a) * tilt * 0.4 + 0.5 * unit(m, 29) + 0.3 * Math.sin(ea * 0.7);
      // risen from behind the eye as the cube wakes
      double[] p = at(o, x, y, -1.2 + (z + 1.2) * rise);
      cube(out, DepthRenderer.skin(m, 3, 902), p,
        (size0 + sizeSpread * out01 * (0.6 + 0.4 * unit(m, 30))) * rise, 1, spin(c * (0.6 + 1.4 * unit(m, 31)), m));
    }
  }

  // THE EYE'S OWN BUFFERS:

  /** The eye's texel cubes: the iris and the pupils, each in its own batch. */
  static void texels(double t) {
    if (DepthRenderer.funnelOpen <= 0.02) return;
    MultiBufferSource.BufferSource buffers = DeformationRenderer.buffers();
    iris(DepthRenderer.turned(
      buffers.getBuffer(RenderType.entitySolid(IRIS))), t, BIG);
    // Each batch is flushed before the next buffer is fetched, so the iris and the pupils are
    // drawn separately.
    buffers.endBatch();
    pupils(DepthRenderer.turned(
      buffers.getBuffer(RenderType.entitySolid(WHITE))), BIG);
    buffers.endBatch();
  }

  // THE ONE CUBE, for every depth tissue:

  /**
   * A cube at a body point, lit from the block light where the point sits. {@code dim} scales the shade with the
   * light; a negative {@code dim} is used as the shade as it is.
   */
  static void cube(VertexConsumer out, VertexList mesh, double[] p, double size, double dim, double[][] spin) {
    cube(out, mesh, p, size, dim, spin, p, 0);
  }

  /**
   * Same cube, lit at {@code litAt} instead of where it sits.
   *
   * @param least the brightness floor
   */
  static void cube(VertexConsumer out, VertexList mesh, double[] p, double size, double dim,
                   double[][] spin, double[] litAt, double least) {
    if (size <= 0.01) return;
    // The 0.5 shift puts the mesh's corner at the cell's corner; Spun adds it back to turn about
    // the centre.
    double x = DepthRenderer.cu - p[0] - 0.5, y = p[1] - DepthRenderer.cv - 0.5, z = p[2] - DepthRenderer.cw - 0.5;
    // The light is boosted by 1.3 and capped at 15, then raised to at least least.
    double light = Math.min(15, DepthRenderer.blockAt(DepthRenderer.cu - litAt[0],
      litAt[1] - DepthRenderer.cv, litAt[2] - DepthRenderer.cw) * 1.3);
    light = Math.max(light, least);
    // A light of 0 gives 10% of dim and a light of 5 or more gives full dim; a negative dim is
    // used as the shade as it is.
    float shade = (float) (dim < 0 ? -dim : dim * Math.min(1, 0.1 + 0.9 * light / 5));
    VertexConsumer to = spin == null ? out
      : new Spun(out, (float) x + 0.5F, (float) y + 0.5F, (float) z + 0.5F, spin);
    // The growth is (size-1)/2: a size of 1 grows by 0, and 0.5 shrinks by 0.25.
    mesh.emitLitGrown(to, (float) x, (float) y, (float) z, (float) ((size - 1) / 2), (int) Math.round(light * 16), shade);
  }

  /**
   * A tumbling rotation for cube {@code salt} at angle {@code a}: a turn about one axis composed with a turn about
   * another at the cube's own rate.
   */
  private static double[][] spin(double a, int salt) {
    double b = a * (0.6 + 0.8 * unit(salt, 70)) + salt;
    double ca = Math.cos(a + salt), sa = Math.sin(a + salt), cb = Math.cos(b), sb = Math.sin(b);
    // This is Rz(a+salt) times Rx(b). It is orthonormal, so Spun can turn normals with it without
    // rescaling them.
    return new double[][] {
      {ca, -sa * cb, sa * sb},
      {sa, ca * cb, -ca * sb},
      {0, sb, cb}
    };
  }

  /** A vertex sink that turns every position and normal about the block's centre when it lands. */
  private static final class Spun implements VertexConsumer {
    private final VertexConsumer to;
    private final float cx, cy, cz;
    private final double[][] m;

    Spun(VertexConsumer to, float cx, float cy, float cz, double[][] m) {
      this.to = to;
      this.cx = cx;
      this.cy = cy;
      this.cz = cz;
      this.m = m;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
      float px = x - cx, py = y - cy, pz = z - cz;
      to.addVertex(cx + (float) (m[0][0] * px + m[0][1] * py + m[0][2] * pz),
        cy + (float) (m[1][0] * px + m[1][1] * py + m[1][2] * pz),
        cz + (float) (m[2][0] * px + m[2][1] * py + m[2][2] * pz),
        color, u, v, overlay, light,
        (float) (m[0][0] * nx + m[0][1] * ny + m[0][2] * nz),
        (float) (m[1][0] * nx + m[1][1] * ny + m[1][2] * nz),
        (float) (m[2][0] * nx + m[2][1] * ny + m[2][2] * nz));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      // Only the full addVertex call is passed on. Any mesh written through Spun must use it,
      // since the piecewise setters throw.
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      throw new UnsupportedOperationException();
    }
  }

  // HELPERS:

  private static double[] body(double[] e) {
    return new double[] {e[0], e[1] * B[1] + e[2] * N[1], e[1] * B[2] + e[2] * N[2]};
  }

  /** {@code rgb}'s channels scaled by k, clamped and made fully opaque. */
  private static int colour(int rgb, double k) {
    int r = (int) Math.round((rgb >> 16 & 255) * k), g = (int) Math.round((rgb >> 8 & 255) * k), b = (int) Math.round((rgb & 255) * k);
    return 0xff000000 | Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
  }

  private static double unit(int n, int salt) {
    return DepthLook.unit(n, salt, 0, 77);
  }

  /** The big eye's scale. */
  static final double BIG = 1.6;

  private static final int FULL = 0x00F000F0;
  private static final ResourceLocation WHITE
    = ResourceLocation.fromNamespaceAndPath("tremor", "textures/entity/depth/pupil_block.png");
  private static final ResourceLocation IRIS
    = ResourceLocation.fromNamespaceAndPath("tremor", "textures/entity/depth/iris_block.png");
}
