package tremor.core.depth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/// The serpent: one continuous solid.
///
/// Nothing here renders anything. It is the creature's volume ([#inside]) and its skin cells
/// ([#build]), expressed once in a body frame of doubles.
///
/// Body frame: `u` runs from the nose along the spine, `v` up, `w` across. Cells take
/// `j = floor(v)`, `k = floor(w)`.
public final class DepthBody {
  /// Spine length.
  public static final int LENGTH = 800;

  /// Section outline along the spine: head radius and the stations where head, neck, body and
  /// tail begin, with the body's half-heights.
  public static final double RADIUS = 142, HEAD = 70, NECK = 140, BODY_V = 112, BODY_W = 92, BODY = 260, TAIL = 520;
  /// Half-sizes the section tapers to at the tail tip.
  static final double END_V = 8, END_W = 4;

  /// Length of the ragged tail tip.
  static final double TORN = 24;
  /// How far the section centre shifts as the body narrows behind the neck.
  static final double CURL = 0.95;

  /// Dorsal plating starts at CREST_FROM.
  static final double CREST_MOST = 0.75, CREST_FROM = 165;

  /// Ventral plating starts here.
  static final double KEEL_FROM = 420;

  /// The frayed tail end: its length and the most it juts out.
  static final double FRAY = 70, FRAY_MOST = 7;

  /// The eye: its station along the spine and its k offset.
  public static final double EYE_U = HEAD + 5;
  public static final int EYE_K = (int) -RADIUS;
  /// The eye's azimuth about the spine.
  public static final double EYE_THETA = Math.PI;

  /// open-direction bits: which of the six neighbours of a solid cell are air.
  public static final int DOWN = 1, UP = 2, NORTH = 4, SOUTH = 8, WEST = 16, EAST = 32;

  /// The skin's lumps: a fixed stack of sinusoids along and around the spine.
  private static final int WAVES = 22;
  private static final double BROAD = 0.3;
  private static final double[] AMP = new double[WAVES], FREQ = new double[WAVES], PHASE = new double[WAVES];
  /**
   * Whole numbers of turns, so every lump meets itself at theta = ±π and the skin has no seam
   * there.
   */
  private static final int[] TURNS = new int[WAVES];
  /// Amplitudes of the ring ridges and the lengthwise ridges.
  private static final double RING = 1, ALONG = 0.8;
  /// The most the lumps can add to a section's radius.
  private static final double BUMPS;
  /// Plates as `{u, length, rise, half width, offset, index, side}`.
  private static final double[][] PLATES;
  /// Plate index covering each unit station, dorsal and ventral, or -1.
  private static final int[] TOP, UNDER;
  static final int HALF;
  private static final int SIDE;
  /// Angular samples per cross-section.
  private static final int BINS = 2048;
  private static final double BREATH_MARGIN = 0.3;
  private static final int[][] STEP;

  static {
    // Large rolling lumps first, a fine small grain after; their summed amplitude bounds how far
    // the surface can stand off its section.
    Random rng = new Random(14587713L);
    double norm = 0;
    for (int k = 0; k < WAVES; k++) {
      // Waves 0 to 13 are broad lumps (wavelength 34 to 204, 3 to 32 turns); waves 14 to 21 are
      // the fine grain (wavelength 10 to 28, 35 to 79 turns).
      boolean fair = k >= 14;
      AMP[k] = fair ? 0.45 + 0.45 * rng.nextDouble() : 0.96 / (1 + k * 0.22) * (0.6 + 0.8 * rng.nextDouble());
      double away = fair ? 10 + 18 * rng.nextDouble() : 34 + 170 * rng.nextDouble();
      FREQ[k] = 2 * Math.PI / away * (rng.nextBoolean() ? 1 : -1);
      TURNS[k] = fair ? 35 + rng.nextInt(45) : 3 + rng.nextInt(30);
      PHASE[k] = 2 * Math.PI * rng.nextDouble();
      norm += AMP[k];
    }
    // The lump sum in radius() never exceeds this: each wave stays within ±AMP[k], ce³ and sw⁴ lie
    // in 0..1, and the scale applied afterwards is at most 1.
    BUMPS = norm + RING + ALONG;

    // The plates: raised patches laid one after another along the back and the belly.
    List<double[]> plates = new ArrayList<>();
    TOP = new int[LENGTH + 1];
    UNDER = new int[LENGTH + 1];
    Arrays.fill(TOP, -1);
    Arrays.fill(UNDER, -1);
    for (int side = 1; side >= -1; side -= 2) {
      // Each row has its own seed, so the ventral layout does not depend on how many draws the
      // dorsal row took.
      rng = new Random(side > 0 ? 798295 : 20193);
      double length;
      // Each plate is followed by a gap of 3 to 12 stations, so the station ranges of consecutive
      // plates never overlap; no plate starts at or past LENGTH - 12.
      for (double u = side > 0 ? CREST_FROM : KEEL_FROM; u < LENGTH - 12; u += length + 3 + 9 * rng.nextDouble()) {
        length = 14 + 18 * rng.nextDouble();
        // Dorsal rise eases from 0.35 at CREST_FROM up to 1 over the next 140 stations; ventral
        // plates keep 0.6.
        double rise = side > 0 ? 0.35 + 0.65 * smooth((u - CREST_FROM) / 140) : 0.6;
        double reach = (0.35 + 0.4 * rng.nextDouble()) * rise;
        // Fields: start, length 14 to 32, reach (at most 0.75 of the rise), half width as a
        // fraction 0.06 to 0.09 of hw, lateral offset -2.5 to 2.5, own index, and +1 dorsal or -1
        // ventral.
        plates.add(new double[]{u, length, reach, 0.06 + 0.03 * rng.nextDouble(), 5 * (rng.nextDouble() - 0.5), plates.size(), side});
        int[] masks = side > 0 ? TOP : UNDER;
        // The masks have LENGTH + 1 entries, so a plate running past the tail still stops at index
        // LENGTH.
        for (int c = (int) Math.ceil(u); c <= Math.min(LENGTH, u + length); c++) masks[c] = plates.size() - 1;
      }
    }
    PLATES = plates.toArray(new double[0][]);

    // The grid's half size covers the widest section plus the most the lumps can add.
    HALF = (int) Math.ceil(Math.max(RADIUS, 196) + BUMPS) + 2;
    SIDE = 2 * HALF;

    // Row d is the unit step for open bit d: -v, +v, -w, +w, +u, -u. Opposite directions differ
    // only in bit 0, and d >> 1 is the axis.
    STEP = new int[][]{{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}};
  }

  private DepthBody() {}

  /// Smooth 0..1 ramp.
  private static double smooth(double x) {
    double t = Math.max(0, Math.min(1, x));
    return t * t * (3 - 2 * t);
  }

  /// Half-size at `u`: a round head, a constant neck, an eased change to the body size and a
  /// taper to `end` over the tail. `p` shapes the tail's fall.
  private static double half(double u, double body, double end, double p) {
    if (u <= 0 || u >= LENGTH) return 0;
    if (u < HEAD) {
      // Circular nose: 0 at u = 0, RADIUS at u = HEAD.
      double t = 1 - u / HEAD;
      return RADIUS * Math.sqrt(1 - t * t);
    }
    if (u <= NECK) return RADIUS;
    if (u < BODY) return RADIUS + (body - RADIUS) * smooth((u - NECK) / (BODY - NECK));
    if (u <= TAIL) return body;
    double t = (u - TAIL) / (LENGTH - TAIL);
    // Equals body at t = 0 with zero slope there, since the derivative of (1 - t)^p (1 + p t) at 0
    // is -p + p = 0; reaches end at t = 1.
    return end + (body - end) * Math.pow(1 - t, p) * (1 + p * t);
  }
  public static double halfV(double u) {
    return half(u, BODY_V, END_V, 1.2);
  }
  public static double halfW(double u) {
    return half(u, BODY_W, END_W, 2);
  }

  /// The lateral centre at `u`: zero through head and neck, then shifted as the body narrows.
  public static double centerW(double u) {
    // Continuous at NECK because halfW is RADIUS there; over the body it is -0.95 * (142 - 92) =
    // -47.5.
    return u <= NECK ? 0 : -CURL * (RADIUS - halfW(u));
  }

  /// One over the eye, easing to zero around it; the skin's lumps are suppressed where it is one.
  public static double eyeMask(double u, double theta) {
    // Angle from the eye's azimuth, wrapped into 0..π so that both sides of theta = ±π measure
    // alike.
    double va = Math.abs(Math.IEEEremainder(theta - Math.PI, 2 * Math.PI));
    // 75.0 equals EYE_U; the angular gap becomes arc length at RADIUS.
    double r = Math.hypot(u - 75.0, RADIUS * va);
    // 1 within a distance of 12, 0 beyond 22.
    double k = Math.max(0, Math.min(1, (22 - r) / 10));
    return k * k * (3 - 2 * k);
  }

  /// Lid half-width at `a` along the eye axis.
  public static double eyeHalf(double a, double width) {
    double t = 2 * a / width;
    // A parabola: width * 7/24 at the middle, zero at a = ±width / 2.
    return width * 7 / 24 * (1 - t * t);
  }

  /// The body's hard surface at `theta` radians about the spine at station `u`.
  public static double radius(double u, double theta) {
    double hv = halfV(u), hw = halfW(u);
    double cu = Math.cos(theta), su = Math.sin(theta);
    // the ragged tip: past LENGTH - TORN the tail ends at a noisy station.
    if (hv <= 0 || (u > LENGTH - TORN && u > LENGTH - 24 * DepthLook.noise3(9 + 2.2 * cu, 2.2 * su, 0.5, 71)))
      return 0;
    // Elliptic section, then the lumps on top of it.
    double base = 1 / Math.sqrt(cu / hw * (cu / hw) + su / hv * (su / hv));
    double amp = 0;
    for (int k = 0; k < WAVES; k++)
      amp += AMP[k] * Math.sin(FREQ[k] * u + TURNS[k] * theta + PHASE[k]);
    double ce = 0.5 + 0.5 * Math.sin(2 * Math.PI * u / 37 + 0.8 * Math.sin(3 * theta + u / 90)),
        sw = 0.5 + 0.5 * Math.sin(7 * theta + u / 60);
    amp += RING * ce * ce * ce + ALONG * Math.pow(sw, 4);
    // Lumps shrink with the section once its mean half-size drops below RADIUS, and they vanish on
    // the eye.
    double r = base + amp * Math.min(1, Math.sqrt(hv * hw) / RADIUS) * (1 - eyeMask(u, theta));
    // the frayed tail end.
    if (u > LENGTH - FRAY) {
      double t = (u - LENGTH + FRAY) / FRAY;
      // Only noise above 0.45 pushes outward, and the push grows as t² toward the tip.
      r += FRAY_MOST * t * t * Math.max(0, DepthLook.noise3(u / 2.6, 3.1 * cu, 3.1 * su, 72) - 0.45) / 0.55;
    }
    // Plates on the upper side come from the dorsal row, on the lower side from the ventral row.
    return Math.max(r, plate(su > 0 ? TOP : UNDER, u, cu, su, hv, hw, r));
  }

  /// One plate row's contribution to the radius at (u, theta): a raised scale over the patch, or 0.
  private static double plate(int[] masks, double u, double cu, double su, double hv, double hw, double r) {
    // u == LENGTH is allowed because the masks have LENGTH + 1 entries.
    int pi = u >= 0 && u <= LENGTH ? masks[(int) Math.floor(u)] : -1;
    if (pi < 0) return 0;
    double[] pl = PLATES[pi];
    double track = (u - pl[0]) / pl[1];
    if (track <= 0 || track >= 1) return 0;
    // Climbs to 1 at 70% of the plate's length and falls linearly to 0 at its end.
    double rise = track < 0.7 ? Math.pow(track / 0.7, 0.7) : (1 - track) / 0.3;
    // Rough along the plate's length.
    double scoop = 0.68 + 0.32 * DepthLook.noise3(u / 5.0, 7.1 * pl[5], 0, 73);
    // hw is floored at 32.2 and the half width at 1.6, so plates keep some width on the thin tail.
    double reach = hv * (1 + pl[2] * rise * scoop), halfRad = Math.max(1.6, pl[3] * Math.max(hw, 32.199999999999996));
    double apart = reach * cu - pl[4];
    // A soft edge about 1.2 wide around the plate's half width.
    double coverage = Math.max(0, Math.min(1, (halfRad - Math.abs(apart)) / 1.2 + 0.5));
    // Plates apply only where |sin theta| ≥ 0.5; grid() relies on this for its tighter bound
    // beside the body.
    if (coverage <= 0 || Math.abs(su) < 0.5) return 0;
    // Blends from the plain radius to the plate's reach; radius() keeps the larger value, so a
    // plate never carves in.
    return r + (reach - r) * coverage;
  }

  /// Whether the cell `(i, j, k)` has its centre inside the body.
  public static boolean inside(int i, int j, int k) {
    return outside(i + 0.5, j + 0.5, k + 0.5) < 0;
  }

  /// Signed distance to the creature at a body-frame point, negative inside.
  public static double outside(double u, double v, double w) {
    double local = w - centerW(u);
    // The gap is measured along the ray from the shifted section centre.
    return Math.hypot(v, local) - radius(u, Math.atan2(v, local));
  }

  /// Cell int `(j + 512) | (k + 512) << 10 | open << 20`.
  public static int pack(int j, int k, int open) {
    // Needs j and k in -512..511 and open in 0..63; e.g. pack(-1, 2, 5) = 511 | 514 << 10 | 5 <<
    // 20.
    return j + 512 | (k + 512) << 10 | open << 20;
  }
  public static int j(int column) {
    return (column & 0x3ff) - 512;
  }
  public static int k(int column) {
    return ((column >>> 10) & 0x3ff) - 512;
  }
  public static int open(int column) {
    return (column >>> 20) & 0x3f;
  }

  /// The first index at or past `j` in a j-sorted cell list.
  public static int firstRow(int[] columns, int j) {
    // Lower bound: returns columns.length when every j is smaller.
    int lo = 0, hi = columns.length;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (j(columns[mid]) < j) lo = mid + 1;
      else hi = mid;
    }
    return lo;
  }

  /// Per unit station along the spine: the skin cells, the solid cells just under the skin, each
  /// skin cell's packed shift and its packed normal.
  public static int[][][] build() {
    // Each station gets {skin, under, mixed, normals}; the last two are filled in by the later
    // passes.
    int[][][] out = new int[LENGTH][][];
    boolean[][] plane = new boolean[5][];
    boolean[][] side = new boolean[3][];
    for (int c = 0; c < 5; c++) plane[c] = grid(c - 4);
    for (int c = 0; c < 3; c++) side[c] = new boolean[SIDE * SIDE];
    // Starting at -1 marks the skin of station 0 before station 0 is collected.
    for (int u = -1; u <= LENGTH; u++) {
      // a rolling window of five solid planes and three skin planes.
      System.arraycopy(plane, 1, plane, 0, 4);
      // After the shift, plane[i] holds station u + i - 2.
      plane[4] = grid(u + 2);
      boolean[] last = side[0];
      System.arraycopy(side, 1, side, 0, 2);
      side[2] = last;
      // side[2] becomes the skin of station u + 1, which needs solid planes u to u + 2; side[0]
      // and side[1] hold u - 1 and u. The recycled array is fully overwritten.
      markSkin(plane[2], plane[3], plane[4], side[2]);
      if (u < 0 || u >= LENGTH) continue;
      int[] skin = collectSkin(plane[1], plane[2], plane[3]);
      // collectUnder needs the skin of u - 1, u and u + 1, which is why the window runs a station
      // ahead.
      out[u] = new int[][]{skin, collectUnder(plane[2], side), null, null};
    }
    // The shift toward the smooth surface, and the smooth surface's normal beside it.
    for (int u = 0; u < LENGTH; u++) {
      int[] skin = out[u][0];
      int[] mixed = new int[skin.length], normals = new int[skin.length];
      for (int c = 0; c < skin.length; c++) {
        double[] g = normal(u + 0.5, j(skin[c]) + 0.5, k(skin[c]) + 0.5);
        mixed[c] = shift(u, j(skin[c]), k(skin[c]), open(skin[c]), g);
        normals[c] = packNormal(g);
      }
      out[u][2] = mixed;
      out[u][3] = normals;
    }
    // The side bits resolve only after every cell has its shift.
    for (int u = 0; u < LENGTH; u++) {
      int[] skin = out[u][0];
      int[] stagger = out[u][2];
      // Updated in place: sides() reads only the drawn, face and shift bits of its neighbours,
      // which it never changes, so cell order does not matter.
      for (int c = 0; c < skin.length; c++) stagger[c] = sides(out, u, j(skin[c]), k(skin[c]), stagger[c]);
    }
    return out;
  }

  /// Bit 3: the cell is drawn shifted on its face.
  public static boolean drawn(int mixed) {
    return (mixed & 8) != 0;
  }
  /// The face (STEP index) the cell is drawn on, bits 0-2.
  public static int face(int mixed) {
    return mixed & 7;
  }
  /// The directions (STEP index bits) whose side of the cell is hidden.
  public static int hidden(int mixed) {
    return (mixed >>> 4) & 0x3f;
  }
  /// The shift along the face's axis, in 1/1024 steps.
  public static double shift(int mixed) {
    // Stored as (alpha + 2) * 1024 with alpha in -1..1, so the field holds 1024..3072; e.g. 2304
    // decodes to 0.25.
    return ((mixed >>> 10) & 0xfff) / 1024.0 - 2;
  }

  /// Outward smooth-surface normal at a body-frame point: the central-difference gradient of
  /// [#outside].
  public static double[] normal(double u, double v, double w) {
    // Half-cell step; the result is not unit length, and packNormal normalises it.
    double d = 0.5;
    return new double[]{
        (outside(u + d, v, w) - outside(u - d, v, w)) / (2 * d),
        (outside(u, v + d, w) - outside(u, v - d, w)) / (2 * d),
        (outside(u, v, w + d) - outside(u, v, w - d)) / (2 * d)};
  }

  /// The face the cell is drawn on and, if that face is open, how far along it the smooth surface
  /// lies, found by a few secant steps from the cell centre.
  static int shift(int u, int j, int k, int open, double[] normal) {
    double su = u + 0.5, sj = j + 0.5, sk = k + 0.5;
    // The normal's dominant axis and its sign.
    int axis = Math.abs(normal[0]) >= Math.abs(normal[1]) && Math.abs(normal[0]) >= Math.abs(normal[2]) ? 0
        : Math.abs(normal[1]) >= Math.abs(normal[2]) ? 1 : 2;
    // Face indices follow STEP: +u 4, -u 5, +v 1, -v 0, +w 3, -w 2.
    int face = axis == 0 ? (normal[0] > 0 ? 4 : 5) : axis == 1 ? (normal[1] > 0 ? 1 : 0) : (normal[2] > 0 ? 3 : 2);
    // A face whose neighbour is solid comes back without bit 3, so it is not drawn shifted.
    if ((open & (1 << face)) == 0) return face;
    // start with one Newton step, then refine by secant.
    int[] dir = STEP[face];
    double dist = outside(su, sj, sk), dist0 = dist, t0 = 0;
    // The 0.3 floor limits the first step when the normal leans away from this axis.
    double t = -dist / Math.max(0.3, Math.abs(normal[axis]));
    for (int it = 0; it < 4; it++) {
      dist = outside(su + dir[0] * t, sj + dir[1] * t, sk + dir[2] * t);
      // Also stops on an unchanged distance, which would divide by zero below.
      if (Math.abs(dist) < 1e-4 || dist == dist0) break;
      double n = t - dist * (t - t0) / (dist - dist0);
      t0 = t;
      dist0 = dist;
      // Steps stay within two cells of the centre.
      t = Math.max(-2, Math.min(2, n));
    }
    // t is measured from the cell centre and the face lies 0.5 out, so alpha is the offset from
    // the face, kept in -1..1.
    double alpha = Math.max(-1, Math.min(1, t - 0.5));
    return 8 | face | (int) Math.round((alpha + 2) * 1024) << 10;
  }

  /// Unit normal packed into an int: y in bits 1-15 with the sign of x in bit 0, z in bits 16-31.
  static int packNormal(double[] g) {
    // The floor avoids dividing by a zero gradient.
    double scale = Math.max(1e-9, Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]));
    // y maps to 0..32766 in bits 1-15; x keeps only its sign, and its size follows from unit
    // length on decoding.
    int u = (int) Math.round((g[1] / scale + 1) * 16383) << 1 | (g[0] < 0 ? 1 : 0);
    // z maps to 0..65534; shifted into bits 16-31 it may make the int negative, which the
    // decoder's >>> undoes.
    int v = (int) Math.round((g[2] / scale + 1) * 32767);
    return u | v << 16;
  }

  /// Decode into a reused scratch vector so the caller's hot path stays allocation-free.
  public static void normal(int packed, double[] out) {
    double u = ((packed & 0xffff) >>> 1) / 16383.0 - 1, v = (packed >>> 16) / 32767.0 - 1;
    // max(0, ...) absorbs rounding that pushes u² + v² past 1.
    double x = Math.sqrt(Math.max(0, 1 - u * u - v * v));
    out[0] = (packed & 1) != 0 ? -x : x;
    out[1] = u;
    out[2] = v;
  }

  /// Adds the hidden sides (bits 4-9), the sides that drop back (bits 22-27) and the largest drop
  /// in quarter cells (bits 28-31) to a drawn cell.
  private static int sides(int[][][] out, int u, int j, int k, int mixed) {
    if (!drawn(mixed)) return mixed;
    int face = face(mixed);
    // The side opposite the face is always hidden.
    int hide = 1 << (face ^ 1), lower = 0;
    double drop = 0;
    int[] dir = STEP[face];
    double own = shift(mixed);
    for (int d = 0; d < 6; d++) {
      // Skips the face's own axis, so only the four sides around it are tested.
      if (d >> 1 == face >> 1) continue;
      int[] s = STEP[d];
      int peer = find(out, u + s[0], j + s[1], k + s[2]);
      if (peer != 0 && drawn(peer) && face(peer) == face && shift(peer) >= own + 0.3)
        hide |= 1 << d;
      // How far the neighbour on this side sits below this cell.
      double setback;
      if (peer != 0 && drawn(peer) && face(peer) == face) setback = own - shift(peer);
      else {
        // No drawn neighbour there: if it is air, compare with the cell one step in from it.
        if (peer != 0 || inside(u + s[0], j + s[1], k + s[2])) setback = 0;
        else {
          // The neighbour is air, so the cell one step back against the face may carry the
          // surface; it sits a whole cell lower, hence the + 1.
          int on = find(out, u + s[0] - dir[0], j + s[1] - dir[1], k + s[2] - dir[2]);
          setback = on != 0 && drawn(on) && face(on) == face ? own - shift(on) + 1 : 1 + Math.max(0, own);
        }
      }
      // Setbacks up to 0.02 count as level.
      if (setback > 0.02) {
        lower |= 1 << d;
        drop = Math.max(drop, setback);
      }
    }
    // Drop in quarter cells, rounded up and capped at 15 (3.75 cells).
    return mixed | hide << 4 | lower << 22 | (int) Math.min(15, Math.ceil(drop * 4)) << 28;
  }

  /// The sides (bit = STEP order) whose neighbour sits lower than this cell.
  public static int lowerSides(int mixed) {
    return (mixed >>> 22) & 0x3f;
  }

  public static double drop(int mixed) {
    return ((mixed >>> 28) & 0xf) / 4.0;
  }

  /// The packed shift of the skin cell at (u, j, k), or 0: the cells are sorted, so a binary
  /// search finds it.
  private static int find(int[][][] out, int u, int j, int k) {
    if (u < 0 || u >= LENGTH) return 0;
    int[] skin = out[u][0];
    // Same order as collectSkin produced, j then k; k stays well within ±1024, so j * 2048 + k
    // preserves that order.
    int key = j * 2048 + k;
    int lo = 0, hi = skin.length - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      int at = j(skin[mid]) * 2048 + k(skin[mid]);
      // Returns the cell's mixed word, not its packed skin cell.
      if (at == key) return out[u][2][mid];
      else if (at < key) lo = mid + 1;
      else hi = mid - 1;
    }
    return 0;
  }

  /// The section's solid mask at station `u` over the grid's cells, from the radius sampled at
  /// BINS angles.
  private static boolean[] grid(int u) {
    boolean[] out = new boolean[SIDE * SIDE];
    if (u < 0 || u >= LENGTH) return out;
    double su = u + 0.5, center = centerW(su);
    double least = Double.MAX_VALUE, most = 0, most0 = 0;
    // BINS + 1 samples, so ray[a + 1] exists for a = BINS - 1; theta spans -π..π like atan2.
    double[] ray = new double[BINS + 1];
    for (int ai = 0; ai <= BINS; ai++) {
      double theta = -Math.PI + 2 * Math.PI * ai / BINS;
      ray[ai] = radius(su, theta);
      least = Math.min(least, ray[ai]);
      most = Math.max(most, ray[ai]);
      // Beside the body, where |sin| < 0.5, plate() adds nothing.
      if (Math.abs(Math.sin(theta)) < 0.5) most0 = Math.max(most0, ray[ai]);
    }
    // cells inside the smallest radius are solid, cells past the largest are empty; only the ring
    // between them is interpolated. Beside the body (where plates cannot reach) the bound is tighter.
    least = (least - 0.01) * (least - 0.01);
    most = most * most;
    most0 = (most0 + 0.01) * (most0 + 0.01);
    for (int j = 0; j < SIDE; j++) {
      double v = j - HALF + 0.5;
      for (int k = 0; k < SIDE; k++) {
        // Below, 4v² < 0.99 r² places the cell in that side sector, with a slight margin, where
        // most0 bounds the radius.
        double w = (k - HALF + 0.5) - center, r2 = v * v + w * w;
        if (r2 < least) out[j * SIDE + k] = true;
        else if (r2 >= most || (r2 >= most0 && 4 * v * v < r2 * 0.99)) continue;
        else {
          double ap = (Math.atan2(v, w) + Math.PI) / (2 * Math.PI) * BINS;
          // Clamped so that theta = π interpolates to ray[BINS] with f = 1.
          int a = Math.min(BINS - 1, (int) ap);
          double f = ap - a;
          out[j * SIDE + k] = Math.sqrt(r2) < ray[a] + (ray[a + 1] - ray[a]) * f;
        }
      }
    }
    return out;
  }

  private static boolean at(boolean[] plane, int j, int k) {
    // Cells off the grid count as air.
    return j >= 0 && k >= 0 && j < SIDE && k < SIDE && plane[j * SIDE + k];
  }

  /// Open directions of the cell `(j, k)` on the middle plane: the neighbours that are not solid.
  private static int open(boolean[] u0, boolean[] u1, boolean[] u2, int j, int k) {
    int open = 0;
    if (!at(u1, j - 1, k)) open |= DOWN;
    if (!at(u1, j + 1, k)) open |= UP;
    if (!at(u1, j, k - 1)) open |= NORTH;
    if (!at(u1, j, k + 1)) open |= SOUTH;
    if (!at(u2, j, k)) open |= WEST;
    if (!at(u0, j, k)) open |= EAST;
    return open;
  }

  /// Marks the middle plane's solid cells that have an open neighbour.
  private static void markSkin(boolean[] u0, boolean[] u1, boolean[] u2, boolean[] out) {
    for (int c = 0; c < SIDE * SIDE; c++) out[c] = u1[c] && open(u0, u1, u2, c / SIDE, c % SIDE) != 0;
  }

  private static int[] collectSkin(boolean[] u0, boolean[] u1, boolean[] u2) {
    int[] out = new int[64];
    int count = 0;
    for (int c = 0; c < SIDE * SIDE; c++) {
      if (!u1[c]) continue;
      int open = open(u0, u1, u2, c / SIDE, c % SIDE);
      if (open == 0) continue;
      if (count == out.length) out = Arrays.copyOf(out, count * 2);
      // Scanning c in order yields cells sorted by j then k, which firstRow() and find() rely on.
      out[count++] = pack(c / SIDE - HALF, c % SIDE - HALF, open);
    }
    return Arrays.copyOf(out, count);
  }

  /// Solid cells that are not skin but touch skin, with the directions toward it.
  private static int[] collectUnder(boolean[] u1, boolean[][] dilated) {
    int[] out = new int[64];
    int count = 0;
    boolean[] plane = dilated[1];
    for (int c = 0; c < SIDE * SIDE; c++) {
      if (!u1[c] || plane[c]) continue;
      int j = c / SIDE, k = c % SIDE;
      // Bits point toward skin neighbours: WEST from station u + 1, EAST from u - 1.
      int open = (at(plane, j - 1, k) ? DOWN : 0) | (at(plane, j + 1, k) ? UP : 0) | (at(plane, j, k - 1) ? NORTH : 0) | (at(plane, j, k + 1) ? SOUTH : 0) | (dilated[2][c] ? WEST : 0) | (dilated[0][c] ? EAST : 0);
      if (open == 0) continue;
      if (count == out.length) out = Arrays.copyOf(out, count * 2);
      out[count++] = pack(j - HALF, k - HALF, open);
    }
    return Arrays.copyOf(out, count);
  }
}
