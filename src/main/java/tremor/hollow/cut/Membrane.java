package tremor.hollow.cut;

import java.util.Arrays;

/**
 * A membrane stretched over a hollow's mouth, {@link #PIXELS} texels per block along each side. Blows cut it, and
 * {@link #cutAt(int)}/{@link #healAt(int)} say when a texel opens and when it heals; cuts weave shut after
 * {@link #WEAVE_AFTER} quiet ticks. Once the open cuts span the mouth the membrane tears.
 */
public final class Membrane {
  // Texels per block along each side.
  public static final int PIXELS = 16;
  public static final int LOOKS = 2;
  public static final int STEPPED = 16;
  public static final float NEVER = Float.POSITIVE_INFINITY;
  /// Shortest gap between two blows, see {@link #tooSoon(Long, long)}.
  public static final int BLOW_TICKS = 2;
  static final int REACH = 7;
  static final float PART = 8.0F; // ticks a cut takes to part, and to close again before it heals
  static final float GAPE = 5.2F; // field weight at which a texel opens
  static final float RAGGED = 1.3F; // how far noise may move that opening edge
  static final float LIP = 2.2F;   // weight ramp where a parted lip swells
  static final float SWELL = 4.0F; // ticks an open cell's lip takes to swell beside a fresh cut
  static final float RAW = 30.0F;  // ticks a fresh seam stays raw
  static final float SCAR = 40.0F; // ticks a healed scar fades to clay
  static final float SPREAD = 2.2F;// texels per tick a tear spreads from the cuts
  public static final int PASSABLE = 8;
  static final int FRINGE = 3;
  static final int HUG = 8;
  public static final float EDGE = 6.0F;
  public static final float BEHIND = 5.0F; // texels behind the tip a blow may land and still carry the line on
  public static final float AHEAD = 2.2F;  // steps ahead of the tip a blow may land
  public static final float STRIP = 9.0F;  // texels to either side of the line a blow may land
  static final double TURN = 0.55; // most a stroke may bend, in radians
  static final float RUNS = 4.0F;  // texels a cut runs per tick
  static final float WANDER = 1.3F;// texels the walk bends either way
  static final float LEAST = 1.5F; // shortest stroke that cuts; shorter ones only dent
  public static final float WEAVE_AFTER = 40.0F; // quiet ticks before the hand weaves
  public static final float WEAVE_RATE = 1.2F;   // texels of line woven shut per tick
  public static final float KNIT = 8.0F;

  /** Whether a blow arriving at {@code now} comes less than {@link #BLOW_TICKS} after the last one. */
  public static boolean tooSoon(Long last, long now) {
    // null means no earlier blow.
    return last != null && now - last < BLOW_TICKS;
  }

  public enum Did { NOTHING, DENT, CUT, WEAVE, TORN }

  /** One moment of the membrane's appearance; every array is texel-indexed like the grid. */
  public static final class Field {
    public final boolean[] open;  // true where the texel shows no membrane
    public final float[] lip;     // 0 kissing .. 1 parted wide, eased
    public final float[] raw;     // 1 just cut .. 0 fully healed
    public final float[] scar;    // 1 fresh scar .. 0 faded to clay
    public final float[] knit;    // 0 parted .. 1 kissing: how well a gap's lips meet

    Field(int n) {
      this.open = new boolean[n];
      this.lip = new float[n];
      this.raw = new float[n];
      this.scar = new float[n];
      this.knit = new float[n];
    }
  }

  public final int w;
  public final int h;
  public final long seed;
  public final int look;
  private final int salt;
  private final boolean[] in;
  private final int[] left;
  private final int[] right;
  private final int[] below;
  private final int[] above;
  private final float[] cutAt;
  private final float[] healAt;
  private float tornAt = Float.POSITIVE_INFINITY;
  private float[] far;
  private int side = -1;
  private float step;
  private final float[] wayU;
  private final float[] wayV;
  private int points;
  /// Index of the way point that last cut each texel; the weave closes the line from the tip back.
  private final int[] order;
  private float weaveAt = Float.POSITIVE_INFINITY;
  private float dentU;
  private float dentV;
  private float dentAt = Float.POSITIVE_INFINITY;
  private int dentPush;
  private final Field field;
  private final float[] weight;
  private final float[] before;
  private final float[] near;
  private final float[] kernel;
  private final float[] knitSum;
  private final float[] knitWeight;
  private final float[] opens;
  private byte[] stays;

  public Membrane(int blocksWide, int blocksHigh, long cells, long seed, int look) {
    w = blocksWide * PIXELS;
    h = blocksHigh * PIXELS;
    this.seed = seed;
    this.look = look;
    salt = (int) (seed ^ seed >>> 32);
    in = new boolean[w * h];
    // One bit per block, row by row; each block covers 16x16 texels.
    for (int i = 0; i < in.length; i++) {
      // Maps a texel to its block's bit. Example: with 2 blocks wide, texel (20, 17) is block
      // column 1, row 1, so bit 3. A long holds at most 64 blocks.
      int bit = i % w / 16 + (i / w / 16) * blocksWide;
      in[i] = (cells >>> bit & 1L) != 0L;
    }
    left = new int[w * h];
    right = new int[w * h];
    below = new int[w * h];
    above = new int[w * h];
    for (int i = 0; i < in.length; i++) {
      if (!in[i]) continue;
      // The pass runs upward, so the left and lower neighbours are already counted. The i % w
      // guard stops a run from wrapping onto the previous row.
      left[i] = i % w > 0 && in[i - 1] ? left[i - 1] + 1 : 0;
      below[i] = i >= w && in[i - w] ? below[i - w] + 1 : 0;
    }
    // The backward pass fills right and above in the same way, from neighbours that are already
    // done.
    for (int i = in.length - 1; i >= 0; i--) {
      if (!in[i]) continue;
      right[i] = i % w < w - 1 && in[i + 1] ? right[i + 1] + 1 : 0;
      above[i] = i < in.length - w && in[i + w] ? above[i + w] + 1 : 0;
    }
    cutAt = new float[w * h];
    healAt = new float[w * h];
    Arrays.fill(cutAt, Float.POSITIVE_INFINITY);
    Arrays.fill(healAt, Float.POSITIVE_INFINITY);
    // This bounds the way points of one line; the walk in hit() stops when the array is full.
    wayU = new float[4 * (w + h) + 8];
    wayV = new float[wayU.length];
    order = new int[w * h];
    field = new Field(w * h);
    weight = new float[w * h];
    before = new float[w * h];
    near = new float[w * h];
    knitSum = new float[w * h];
    knitWeight = new float[w * h];
    opens = new float[w * h];
    int side = REACH * 2 + 1;
    kernel = new float[side * side];
    for (int dv = -REACH; dv <= REACH; dv++) {
      for (int du = -REACH; du <= REACH; du++) {
        // A cone that is 1 at the centre and 0 at REACH. Example: (3, 4) lies 5 away, so its
        // weight is 1 − 5/7 ≈ 0.29.
        kernel[du + REACH + (dv + REACH) * side] = Math.max(0.0F, 1.0F - (float) Math.hypot(du, dv) / REACH);
      }
    }
  }

  public boolean in(int u, int v) {
    return u >= 0 && v >= 0 && u < w && v < h && in[u + v * w];
  }

  public int toEdge(int i, int side) {
    return (side == 0 ? left : side == 1 ? right : side == 2 ? below : above)[i];
  }

  public float tornAt() {
    return tornAt;
  }

  public boolean torn() {
    return tornAt != Float.POSITIVE_INFINITY;
  }

  /** The edge the current line started from, or -1 when there is no line. */
  public int side() {
    return side;
  }

  /** How many blows the line takes to cross: its width over the step between blows. */
  public int blowsAcross() {
    return side < 0 ? 0 : Math.round(span() / step);
  }

  private float span() {
    int i = (int) wayU[0] + (int) wayV[0] * w; // way[0] sits at the seam's starting cell
    return side < 2 ? left[i] + right[i] + 1 : below[i] + above[i] + 1;
  }

  /** Where the newest still-open way point of the line lies, or null when there is none. */
  public float[] tip(float now) {
    int k = tipPoint(now);
    return k < 0 ? null : new float[] { wayU[k], wayV[k] };
  }

  public float dentU() {
    return dentU;
  }

  public float dentV() {
    return dentV;
  }

  public float dentAt() {
    return dentAt;
  }

  public int dentPush() {
    return dentPush;
  }

  public float cutAt(int i) {
    return cutAt[i];
  }

  public float healAt(int i) {
    return healAt[i];
  }

  public int[] cuts() {
    int count = 0;
    for (float at : cutAt) count += at != Float.POSITIVE_INFINITY ? 1 : 0;
    int[] out = new int[count];
    int k = 0;
    for (int i = 0; i < cutAt.length; i++) {
      if (cutAt[i] != Float.POSITIVE_INFINITY) out[k++] = i;
    }
    return out;
  }

  /** Adopt a received state, keeping the given cells and dent verbatim. */
  public void sync(int[] cuts, float[] cutAts, float[] healAts, float tornAt, float dentU, float dentV, float dentAt, int dentPush) {
    Arrays.fill(cutAt, Float.POSITIVE_INFINITY);
    Arrays.fill(healAt, Float.POSITIVE_INFINITY);
    for (int k = 0; k < cuts.length; k++) {
      // Indices outside the grid are skipped. cutAts and healAts are read at the same k, so they
      // must be at least as long as cuts.
      if (cuts[k] < 0 || cuts[k] >= cutAt.length) continue;
      cutAt[cuts[k]] = cutAts[k];
      healAt[cuts[k]] = healAts[k];
    }
    this.dentU = dentU;
    this.dentV = dentV;
    this.dentAt = dentAt;
    this.dentPush = dentPush;
    // The distance field is rebuilt only when the tear time changes.
    if (tornAt != this.tornAt) {
      this.tornAt = tornAt;
      far = tornAt == Float.POSITIVE_INFINITY ? null : farFromCut(tornAt);
    }
  }

  private boolean live(int i, float now) {
    return cutAt[i] <= now && healAt[i] > now;
  }

  /**
   * One blow landing at texel {@code (u, v)}. Every blow records a dent; a blade blow near the current line's tip (or,
   * with no line, near an edge) carries the line on by a stroke scaled with {@code strength}, cutting each texel the
   * stroke passes. An axe also cuts the texel beside the line. Pending heals are postponed until the next weave.
   */
  public Did hit(float u, float v, boolean blade, boolean axe, float strength, int push, float now) {
    if (torn()) return Did.NOTHING;
    dentU = u;
    dentV = v;
    dentAt = now;
    dentPush = push;
    if (!blade) return Did.DENT;
    int tip = tipPoint(now);
    int edge = side;
    float span = 0.0F;
    float tu, tv;
    if (tip < 0) {
      // The hit point is clamped into the grid first, so blows just off the mouth still look up a
      // texel.
      int i = Math.max(0, Math.min(w - 1, (int) Math.floor(u))) + Math.max(0, Math.min(h - 1, (int) Math.floor(v))) * w;
      int least = REACH;
      // least starts at REACH, so only edges nearer than 7 texels count. A point outside the
      // membrane finds no edge and leaves edge at -1, which makes the blow a dent.
      for (int s = 0; s < 4 && in[i]; s++) {
        if (toEdge(i, s) < least) {
          least = toEdge(i, s);
          edge = s;
        }
      }
      if (edge < 0) return Did.DENT;
      span = edge < 2 ? left[i] + right[i] + 1 : below[i] + above[i] + 1;
      // A fresh line starts at the centre of the edge texel on the chosen side, in the hit's own
      // row or column.
      tu = edge == 0 ? i % w - left[i] + 0.5F : edge == 1 ? i % w + right[i] + 0.5F : i % w + 0.5F;
      tv = edge == 2 ? i / w - below[i] + 0.5F : edge == 3 ? i / w + above[i] + 0.5F : i / w + 0.5F;
    } else {
      tu = wayU[tip];
      tv = wayV[tip];
    }
    float fu = edge == 0 ? 1.0F : edge == 1 ? -1.0F : 0.0F;
    float fv = edge == 2 ? 1.0F : edge == 3 ? -1.0F : 0.0F;
    float pu = -fv, pv = fu; // sideways to the line
    float ahead = (u - tu) * fu + (v - tv) * fv;
    float aside = (u - tu) * pu + (v - tv) * pv;
    // Too far behind, ahead of, or beside the tip to carry the line on: only a dent.
    if (tip >= 0 && (ahead < -BEHIND || ahead > AHEAD * step || Math.abs(aside) > STRIP)) return Did.DENT;
    // A fresh line is split into two to four steps across; the stroke length grows with the square of the strength.
    float full = tip < 0 ? span / Math.max(2, Math.min(4, Math.round(span / 16.0F) + 1)) : step;
    // Example: on a step of 8, strength 0.5 moves 2 texels. Below about 0.43 the stroke falls
    // under LEAST and only dents.
    float forward = full * strength * strength;
    if (forward < LEAST) return Did.DENT;
    side = edge;
    step = full;
    // Bending is only allowed when the blow lands more than 2 texels ahead, and it is clamped to
    // ±TURN. Blows closer to the tip go straight on.
    double turn = ahead > 2.0F ? Math.max(-TURN, Math.min(TURN, Math.atan2(aside, ahead))) : 0.0;
    float cu = (float) (fu * Math.cos(turn) + pu * Math.sin(turn));
    float cv = (float) (fv * Math.cos(turn) + pv * Math.sin(turn));
    // Dividing by cos keeps the forward progress at `forward` even when the stroke bends.
    float length = forward / (float) Math.cos(turn);
    // Hold off every pending heal; cells already closing are set back to match how far they had closed.
    for (int k = 0; k < cutAt.length; k++) {
      if (cutAt[k] == Float.POSITIVE_INFINITY || healAt[k] <= now) continue;
      float pull = Math.min(1.0F, Math.max(0.0F, now - cutAt[k]) / PART) * Math.min(1.0F, (healAt[k] - now) / PART);
      // A cell already closing is moved back so its new age gives the same parted amount as
      // before, with no jump in look. Example: cut at 0, heal due at 102, now 100: pull = 1 × 2/8
      // = 0.25, so cutAt becomes 98 and it reads 0.25 parted again.
      if (cutAt[k] <= now && healAt[k] - now < PART) cutAt[k] = Math.max(cutAt[k], now - PART * pull);
      healAt[k] = Float.POSITIVE_INFINITY;
    }
    // Flipping the low bit gives the opposite edge: 0↔1 and 2↔3.
    int across = side ^ 1;
    // Way points after the tip are dropped; the new stroke is appended from here.
    points = tip + 1;
    // When the line goes on, the walk starts half a texel past the tip, so the tip point is not
    // added twice.
    float s = tip < 0 ? 0.0F : 0.5F;
    while (points < wayU.length) {
      float bu = tu + cu * s, bv = tv + cv * s;
      // Each way point's cell sits off the line by that point's own wander.
      float aside2 = wander(points);
      int x = (int) Math.floor(bu + pu * aside2);
      int y = (int) Math.floor(bv + pv * aside2);
      if (!in(x, y)) break;
      add(bu, bv);
      // Cuts are staggered along the stroke: a texel 8 texels in opens 2 ticks after the blow.
      float at = now + s / RUNS;
      cut(x, y, at, points - 1);
      if (axe) cut(x + (int) pu, y + (int) pv, at, points - 1);
      // The stroke only stops once its length is reached and more than half a step is left to the
      // far edge. Otherwise it runs on to the edge, so no thin sliver stays uncut.
      if (s >= length && toEdge(x + y * w, across) > step / 2.0F) break;
      s += 0.5F;
    }
    if (points == 0) {
      side = -1;
      return Did.DENT;
    }
    int last = points - 1;
    weaveAt = now + WEAVE_AFTER;
    for (int k = 0; k < cutAt.length; k++) {
      if (cutAt[k] == Float.POSITIVE_INFINITY || healAt[k] != Float.POSITIVE_INFINITY) continue;
      // The weave starts PART after weaveAt, at the tip, and moves back half a texel per way
      // point. Example: a texel cut 24 points before the last heals 12 / 1.2 = 10 ticks after the
      // tip does.
      healAt[k] = weaveAt + PART + Math.max(0, last - order[k]) * 0.5F / WEAVE_RATE;
    }
    return Did.CUT;
  }

  private void add(float u, float v) {
    wayU[points] = u;
    wayV[points] = v;
    points++;
  }

  /** How far way point {@code k} sits to the side of the line, up to {@link #WANDER} either way. */
  private float wander(int k) {
    return (noise(k * 0.085F, 3, salt + 41) - 0.5F) * 2.0F * WANDER;
  }

  private void cut(int u, int v, float at, int point) {
    if (u < 0 || v < 0 || u >= w || v >= h || !in[u + v * w]) return;
    int i = u + v * w;
    order[i] = point;
    // A texel that is still open keeps its first cut time, so a re-cut does not restart its
    // parting. Only a fresh or already healed texel is cut again; order is updated either way.
    if (cutAt[i] == Float.POSITIVE_INFINITY || healAt[i] <= at) {
      cutAt[i] = at;
      healAt[i] = Float.POSITIVE_INFINITY;
    }
  }

  /** Index of the newest way point whose cell is still cut; clears the line and returns -1 when there is none. */
  private int tipPoint(float now) {
    if (side >= 0) {
      float fu = side == 0 ? 1.0F : side == 1 ? -1.0F : 0.0F;
      float fv = side == 2 ? 1.0F : side == 3 ? -1.0F : 0.0F;
      for (int k = points - 1; k >= 0; k--) {
        float a = wander(k);
        // Rebuilds each way point's cell with the same sideways wander that hit() used (pu = -fv,
        // pv = fu). Both places must stay in step, or the tip is never found.
        int x = (int) Math.floor(wayU[k] - fv * a);
        int y = (int) Math.floor(wayV[k] + fu * a);
        if (in(x, y) && cutAt[x + y * w] != Float.POSITIVE_INFINITY && healAt[x + y * w] > now) return k;
      }
    }
    side = -1;
    points = 0;
    return -1;
  }

  /** Clears faded scars and checks for a tear or a due weave; a Did says what happened this tick. */
  public Did tick(float now) {
    if (torn()) return Did.NOTHING;
    for (int i = 0; i < cutAt.length; i++) {
      // Infinite heal times never pass this test, so only healed cells whose scar has faded are
      // cleared.
      if (healAt[i] + SCAR <= now) cutAt[i] = healAt[i] = Float.POSITIVE_INFINITY;
    }
    // The tear is checked before the weave. Once torn, tick() and hit() do nothing.
    if (spans(now)) {
      tear(now);
      return Did.TORN;
    }
    if (now >= weaveAt) {
      weaveAt = Float.POSITIVE_INFINITY;
      return Did.WEAVE;
    }
    return Did.NOTHING;
  }

  /** Whether a group of open cuts (linked within 2 texels) reaches two opposite edges across a wide enough stretch. */
  public boolean spans(float now) {
    int n = cutAt.length;
    boolean[] seen = new boolean[n];
    // Each texel is queued at most once, because seen is set before it is queued, so n slots are
    // enough.
    int[] queue = new int[n];
    for (int start = 0; start < n; start++) {
      if (seen[start] || !live(start, now)) continue;
      int size = 0, minU = w, maxU = -1, minV = h, maxV = -1;
      boolean l = false, r = false, b = false, a = false;
      queue[size++] = start;
      seen[start] = true;
      for (int q = 0; q < size; q++) {
        int i = queue[q], u = i % w, v = i / w;
        minU = Math.min(minU, u);
        maxU = Math.max(maxU, u);
        minV = Math.min(minV, v);
        maxV = Math.max(maxV, v);
        l |= left[i] <= 2;
        r |= right[i] <= 2;
        b |= below[i] <= 2;
        a |= above[i] <= 2;
        for (int y = Math.max(0, v - 2); y <= Math.min(h - 1, v + 2); y++) {
          for (int x = Math.max(0, u - 2); x <= Math.min(w - 1, u + 2); x++) {
            int j = x + y * w;
            if (!seen[j] && live(j, now)) {
              seen[j] = true;
              queue[size++] = j;
            }
          }
        }
      }
      // Narrow mouths need less width. Example: one block wide (w = 16) needs a spread of 8, not
      // 12.
      if ((l && r && maxU - minU >= Math.min(12, w / 2)) || (b && a && maxV - minV >= Math.min(12, h / 2))) return true;
    }
    return false;
  }

  private void tear(float now) {
    tornAt = now;
    far = farFromCut(now);
  }

  /** Approximate distance from each texel to the nearest open cut, with diagonal steps. */
  private float[] farFromCut(float now) {
    int n = cutAt.length;
    float[] d = new float[n];
    // 1e6 marks "no cut reached yet". The two sweeps below then lower it with straight and
    // diagonal steps.
    for (int i = 0; i < n; i++) d[i] = cutAt[i] != Float.POSITIVE_INFINITY && healAt[i] > now ? 0.0F : 1e6F;
    float diagonal = 1.414F;
    for (int v = 0; v < h; v++) {
      for (int u = 0; u < w; u++) {
        int i = u + v * w;
        float best = d[i];
        // The forward sweep reads only neighbours it has already visited: left, below, and the two
        // lower diagonals.
        best = u > 0 ? Math.min(best, d[i - 1] + 1) : best;
        best = v > 0 ? Math.min(best, d[i - w] + 1) : best;
        best = u > 0 && v > 0 ? Math.min(best, d[i - w - 1] + diagonal) : best;
        best = u < w - 1 && v > 0 ? Math.min(best, d[i - w + 1] + diagonal) : best;
        d[i] = best;
      }
    }
    for (int v = h - 1; v >= 0; v--) {
      for (int u = w - 1; u >= 0; u--) {
        int i = u + v * w;
        float best = d[i];
        best = u < w - 1 ? Math.min(best, d[i + 1] + 1) : best;
        best = v < h - 1 ? Math.min(best, d[i + w] + 1) : best;
        best = u < w - 1 && v < h - 1 ? Math.min(best, d[i + w + 1] + diagonal) : best;
        best = u > 0 && v < h - 1 ? Math.min(best, d[i + w - 1] + diagonal) : best;
        d[i] = best;
      }
    }
    return d;
  }

  /** Whether this texel stays as a ragged rim once the membrane tears; cached per texel. */
  public boolean remains(int u, int v) {
    if (!in(u, v)) return false;
    // 0 = not yet known, 1 = stays, 2 = goes. The answer depends only on shape, seed and look.
    if (stays == null) stays = new byte[w * h];
    int i = u + v * w;
    if (stays[i] == 0) stays[i] = (byte) (staysAfterTheTear(u, v, i) ? 1 : 2);
    return stays[i] == 1;
  }

  private boolean staysAfterTheTear(int u, int v, int i) {
    if (look == 1) {
      float up = (below[i] + 0.5F) / (below[i] + above[i] + 1);
      float most = (left[i] + right[i] + 1) * 0.3F;
      float hang = 3.0F + 7.0F * (float) Math.pow(up, 1.3);
      float l = Math.min(most, (int) (hang + 3.2F * noise(v / 5.0F, 1, salt + 22)) + hash(v, 3, salt) % 2);
      float r = Math.min(most, (int) (hang + 3.2F * noise(v / 5.0F, 2, salt + 23)) + hash(v, 4, salt) % 2);
      int fringe = 1 + (int) (4.0F * noise(u / 3.0F, 0, salt + 21)) + hash(u / 2, 1, salt) % 2;
      return above[i] < fringe || left[i] < l || right[i] < r;
    }
    int top = Math.min(3 + Math.max(0, 8 - Math.min(left[i], right[i])), 2 + (int) (9 * Math.pow(noise(u / 3.5F, 0, salt + 21), 1.6)) + hash(u / 2, 1, salt) % 3 + (hash(u / 2, 2, salt) % 6 == 0 ? 5 : 0));
    int l = 1 + (int) (3.2F * noise(v / 4.0F, 1, salt + 22)) + hash(v, 3, salt) % 2;
    int r = 1 + (int) (3.2F * noise(v / 4.0F, 2, salt + 23)) + hash(v, 4, salt) % 2;
    return above[i] < top || left[i] < l || right[i] < r;
  }

  /**
   * The membrane's appearance at {@code now}: each open cut's weight is blurred over the texels around it, and a texel
   * opens once that weight passes its gape; after a tear, texels that don't remain open outward from the cuts. The
   * arrays are reused, so read them before the next call.
   */
  public Field field(float now) {
    int n = cutAt.length, side = REACH * 2 + 1;
    Arrays.fill(weight, 0);
    Arrays.fill(before, 0);
    Arrays.fill(near, 0);
    Arrays.fill(knitSum, 0);
    Arrays.fill(knitWeight, 0);
    Arrays.fill(field.raw, 0);
    for (int i = 0; i < n; i++) {
      if (!live(i, now)) continue;
      int u = i % w, v = i / w;
      float age = now - cutAt[i], left = healAt[i] - now;
      float parted = Math.min(1, age / PART);
      // Rises from 0 to 1 over PART after the cut, and falls back to 0 over the last PART before
      // the heal.
      float pull = parted * Math.min(1, left / PART);
      float swell = Math.min(1, age / SWELL) * Math.min(1, left / SWELL);
      float raw = Math.max(0, 1 - age / RAW);
      float knit = Math.max(0, 1 - left / PART);
      for (int dv = -REACH; dv <= REACH; dv++) {
        int y = v + dv;
        if (y < 0 || y >= h) continue;
        for (int du = -REACH; du <= REACH; du++) {
          int x = u + du;
          float k = kernel[du + REACH + (dv + REACH) * side];
          if (x < 0 || x >= w || k <= 0) continue;
          int j = x + y * w;
          weight[j] += pull * k;
          before[j] += parted * k;
          if (Math.abs(du) <= 1 && Math.abs(dv) <= 1) near[j] = Math.max(near[j], swell);
          // Rawness reaches 4 texels out; knit is averaged over 3 texels.
          if (du * du + dv * dv <= 16) field.raw[j] = Math.max(field.raw[j], raw);
          if (du * du + dv * dv <= 9) {
            knitSum[j] += knit * k;
            knitWeight[j] += k;
          }
        }
      }
    }
    boolean torn = torn() && far != null;
    int minU = w, maxU = -1, minV = h, maxV = -1;
    for (int i = 0; i < n; i++) {
      if (!live(i, now)) continue;
      minU = Math.min(minU, i % w);
      maxU = Math.max(maxU, i % w);
      minV = Math.min(minV, i / w);
      maxV = Math.max(maxV, i / w);
    }
    // Strands run across the longer extent of the open cuts.
    boolean alongU = maxU - minU >= maxV - minV;
    for (int i = 0; i < n; i++) {
      int u = i % w, v = i / w;
      // Each texel's opening threshold lies between 3.9 and 6.5.
      float gape = GAPE + RAGGED * (rnd(u, v, salt + 7) * 2 - 1);
      // After a tear, texels open outward at SPREAD texels per tick, with up to 1.5 ticks of
      // jitter. Example: 11 texels from a cut opens about 5 ticks after the tear.
      opens[i] = torn && in[i] && !remains(u, v)
          ? tornAt + Math.max(0, far[i] / SPREAD + (rnd(u, v, salt + 9) - 0.5F) * 3.0F)
          : Float.POSITIVE_INFINITY;
      boolean gap = live(i, now) || weight[i] >= gape;
      float knit = knitWeight[i] > 0 ? knitSum[i] / knitWeight[i] : 0.0f;
      int line = alongU ? u : v;
      // Only one row or column in four can hold a strand, and only where the lips nearly meet.
      boolean strand = in[i] && (live(i, now) || before[i] >= gape) && opens[i] > now && hash(line, 13, salt) % 4 == 0
          && knit > 0.08F + 0.30F * rnd(line, 14, salt) + 0.25F * Math.max(0, Math.min(1, (before[i] - gape) / 3.0F));
      field.knit[i] = strand ? knit : 0.0F;
      field.open[i] = !in[i] || (gap && !strand) || opens[i] <= now;
      // The lip ramps from 0 at gape − LIP to 1 at gape, or swells beside a fresh cut.
      field.lip[i] = Math.max(Math.min(1, near[i]), Math.max(0, Math.min(1, (weight[i] - gape + LIP) / LIP)));
      field.scar[i] = healAt[i] <= now && now < healAt[i] + SCAR ? 1 - (now - healAt[i]) / SCAR : 0;
    }
    if (torn) {
      for (int i = 0; i < n; i++) {
        if (field.open[i]) continue;
        int u = i % w, v = i / w;
        float passed = Float.POSITIVE_INFINITY;
        for (int y = Math.max(0, v - 1); y <= Math.min(h - 1, v + 1); y++) {
          // The earliest opening time among the 3×3 neighbours.
          for (int x = Math.max(0, u - 1); x <= Math.min(w - 1, u + 1); x++) passed = Math.min(passed, opens[x + y * w]);
        }
        if (passed <= now) {
          field.lip[i] = Math.max(field.lip[i], Math.min(1, (now - passed) / 4.0F));
          field.raw[i] = Math.max(field.raw[i], Math.max(0, 1 - (now - passed) / RAW));
        }
      }
    }
    return field;
  }

  /** Where a ray hits the mouth plane, in texels from the corner, or null when it misses or is too far. */
  public static float[] aim(double[] corner, boolean alongX, double[] eye, double[] look) {
    int through = alongX ? 2 : 0, along = alongX ? 0 : 2;
    if (Math.abs(look[through]) < 1.0e-6) return null;
    // The mouth plane lies half a block in from the corner along the through axis.
    double t = (corner[through] + 0.5 - eye[through]) / look[through];
    // Only hits in front of the eye, at most 8 look-lengths away, count.
    if (t <= 0.0 || t > 8.0) return null;
    return new float[] {
        (float) ((eye[along] + look[along] * t - corner[along]) * PIXELS),
        (float) ((eye[1] + look[1] * t - corner[1]) * PIXELS),
    };
  }

  /** Integer-only hash, stable across runs. */
  static int hash(int a, int c) {
    int x = a * 73244475 ^ c * 668265261;
    x ^= x >>> 15;
    x *= 739982445;
    x ^= x >>> 12;
    // Masking the sign bit keeps the result non-negative, so the % uses elsewhere stay in range.
    return x & Integer.MAX_VALUE;
  }

  public static int hash(int a, int b, int c) {
    return hash(hash(a, b) ^ 0x5bd1e995, c);
  }

  public static float rnd(int a, int b, int c) {
    // Gives a value in [0, 0.9999].
    return hash(a, b, c) % 10000 / 10000.0F;
  }

  public static float noise(float x, int row, int seed) {
    int a = (int) Math.floor(x);
    float f = x - a;
    // Smoothstep easing, so the noise has no kinks at whole numbers.
    float e = f * f * (3 - 2 * f);
    return rnd(a, row, seed) * (1 - e) + rnd(a + 1, row, seed) * e;
  }
}
