package tremor.client.lair;

import java.util.Arrays;
import java.util.Random;

import tremor.Tremor;
import tremor.client.hollow.VeinWeb;

/**
 * The "moving" web in close-up.
 *
 * <p>Once in a while a nearby web trembles as if its vines were alive.
 * Two kinds of stir exist: the web grows a short vine from one of its
 * tips and pulls it back again (A), or a short strand of it glides one
 * texel to one side and back (B).
 *
 * <p>Both are built as a list of frames, each a set of extra texels and
 * a set of hidden texel indices, handed to the face with
 * {@link VeinMesh.Face#stir}. {@link #dev} is the probe seam that picks
 * the kind or forces the next stir.
 */
public final class VineStir {

	/** Probe modes. */
	static final int OFF = 0, GROW = 1, RIPPLE = 2, BOTH = 3;
	static int mode = BOTH;

	/** Ticks between stirs, and how close a scan must find the web. */
	static final int GAP = 20 * 20, GAP_MORE = 20 * 20;
	static final double SIGHT = 12.0, NOW_SIGHT = 5.0;

	private static final int OFFERS = 16;

	/**
	 * The eight steps go around in order, so (d + 4) % 8 is the opposite step and d ± 1 is a
	 * 45-degree turn.
	 */
	private static final int[] DU = {1, 1, 0, -1, -1, -1, 0, 1};
	private static final int[] DV = {0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] NONE = new int[0];

	private static final Random R = new Random();

	/** Tick the next stir may begin at; {@link #at} forces the next one
	 *  close by and right away. */
	private static long due = Long.MIN_VALUE;
	private static boolean at;

	/** Set by {@link #frame} when {@link #begin} may start a stir after
	 *  this scan. */
	static boolean looking;

	/** The offers of the current scan, and the best aim score so far
	 *  of a forced stir. */
	private static final VeinMesh.Face[] offered = new VeinMesh.Face[OFFERS];
	private static final Object[] offeredCell = new Object[OFFERS];
	private static int offers;
	private static double nearest;

	/** The face the stir runs on, and its frames that still wait. */
	private static VeinMesh.Face face;
	private static Object cell;
	private static int[][] extras;
	private static int[][] hiddens;
	private static long[] when;
	private static int step;

	private VineStir() {
	}

	/**
	 * The probe seam — mode flip, or force the next stir. Resets the
	 * wait for the next stir.
	 */
	public static String dev(final String what) {
		switch (what) {
			case "a" -> mode = GROW;
			case "b" -> mode = RIPPLE;
			case "ab" -> mode = BOTH;
			case "off" -> mode = OFF;
			case "now" -> at = true;
			default -> throw new IllegalArgumentException("vine-a|vine-b|vine-ab|vine-off|vine-now");
		}
		due = Long.MIN_VALUE;
		return "probe: the web's stir "
				+ (mode == GROW ? "A (grows)"
				: mode == RIPPLE ? "B (ripples)"
				: mode == BOTH ? "A and B" : "off")
				+ (at ? ", the next one now" : "");
	}

	/**
	 * The stitch, every frame. Waits out the random gap between stirs,
	 * and plays whatever frames are due.
	 *
	 * @return the cell whose face changed, to rebuild — or {@code null}
	 */
	static Object frame(final long now) {
		looking = false;
		if (face == null) {
			if (mode == OFF && !at) {
				return null;
			}
			// Schedule the next stir once; a forced one is due at once.
			if (due == Long.MIN_VALUE) {
				// 400 to 800 ticks from now, since GAP_MORE + 1 makes the bound inclusive.
				due = at ? now : now + GAP + R.nextInt(GAP_MORE + 1);
			}
			looking = now >= due;
			offers = 0;
			nearest = Double.MAX_VALUE;
			return null;
		}
		boolean any = false;
		// Catches up on every frame whose time has passed, so one call may play several.
		while (face != null && now >= when[step]) {
			face.stir(extras[step], hiddens[step]);
			any = true;
			if (++step == when.length) {
				face = null;
				// The wait is counted from the last frame, not from the start.
				due = at ? now : now + GAP + R.nextInt(GAP_MORE + 1);
			}
		}
		final Object done = cell;
		if (face == null) {
			cell = null;
		}
		return any ? done : null;
	}

	/**
	 * One offer of the current scan — normally reservoir-sampled; for a
	 * forced stir the face most in line with the look direction wins.
	 */
	static void offer(final VeinMesh.Face f, final Object c,
							 final double dx, final double dy, final double dz,
							 final double lx, final double ly, final double lz) {
		final double d2 = dx * dx + dy * dy + dz * dz;
		if (d2 > SIGHT * SIGHT || f.cut != 0 || f.dried != 0) {
			return;
		}
		if (at && d2 > NOW_SIGHT * NOW_SIGHT) {
			return;
		}
		if (at) {
			// One minus the cosine between the offset and the look direction, taking the look
			// vector as unit length: 0 dead ahead, 2 straight behind. The 1E-9 keeps a zero offset
			// from dividing by zero.
			final double off = 1.0 - (dx * lx + dy * ly + dz * lz)
					/ Math.sqrt(d2 + 1E-9);
			if (off < nearest) {
				nearest = off;
				// The new best goes first; earlier picks shift back
				// as fallbacks.
				System.arraycopy(offered, 0, offered, 1, 15);
				System.arraycopy(offeredCell, 0, offeredCell, 1, 15);
				offered[0] = f;
				offeredCell[0] = c;
				offers = Math.min(OFFERS, offers + 1);
			}
			return;
		}
		// Reservoir sampling: each face seen so far stays with chance 16 / offers, and the count
		// goes past 16 on purpose.
		final int k = offers < OFFERS ? offers : R.nextInt(offers + 1);
		offers++;
		if (k < OFFERS) {
			offered[k] = f;
			offeredCell[k] = c;
		}
	}

	/**
	 * Starts one stir behind the scan: picks the kind, tries it on each
	 * offer in turn until one fits, and plans the frame times.
	 */
	static void begin(final long now) {
		if (!looking) {
			return;
		}
		looking = false;
		// OFF only gets here on a forced stir, which then grows.
		boolean grow = mode == GROW
				|| (mode == BOTH && R.nextBoolean())
				|| mode == OFF;
		outer:
		for (int i = 0; i < Math.min(offers, OFFERS); i++) {
			final VeinMesh.Face f = offered[i];
			final int[][][] frames = grow ? grow(f.texels, R) : ripple(f.texels, R);
			offered[i] = null;
			if (frames != null) {
				extras = frames[0];
				hiddens = frames[1];
				when = new long[extras.length];
				long t = now;
				for (int k = 0; k < when.length; k++) {
					when[k] = t;
					t += grow ? growTicks(k, when.length)
							: 3 + R.nextInt(4);
				}
				face = f;
				cell = offeredCell[i];
				step = 0;
				// If no offer fits, at and the passed due stay as they are, so the next scan tries
				// again.
				at = false;
				Tremor.LOGGER.info("Lair web stir: {} at {} {} {} side {}, {} frames over {} ticks",
						grow ? "A grows" : "B ripples",
						f.x, f.y, f.z, f.side, when.length, t - now);
				break outer;
			}
		}
		// Clears every slot, used or not, so no face is held past this scan.
		Arrays.fill(offered, null);
		Arrays.fill(offeredCell, null);
	}

	/**
	 * The timing of an A event: a quick creep out, a long hold at full
	 * length, then the retreat.
	 */
	private static int growTicks(final int k, final int n) {
		// For n = 2 * len this gives short gaps while growing, a 60 to 160 tick hold after the
		// full-length frame, then short gaps while shrinking.
		final int out = n / 2;
		if (k < out - 1) {
			return 8 + R.nextInt(17);
		} else if (k == out - 1) {
			return 60 + R.nextInt(101);
		}
		return 6 + R.nextInt(15);
	}

	/**
	 * An A event: a chain of two to four new vine cells grows from a
	 * tip of the given texels, each step free and not touching the rest
	 * of the web. The frames are the outward crawl and the retreat.
	 *
	 * @return {extra texels per frame, hidden texel indices per frame},
	 * or null if no tip fits in the tries
	 */
	static int[][][] grow(final int[] texels, final Random r) {
		final boolean[] on = grid(texels);
		// The length check keeps nextInt from getting zero.
		for (int tries = 0; tries < 24 && texels.length > 0; tries++) {
			final int t = texels[r.nextInt(texels.length)];
			final int u = VeinWeb.u(t);
			final int v = VeinWeb.v(t);
			// A tip needs two texels of margin inside the 16 by 16 grid.
			if (u < 2 || u > 13 || v < 2 || v > 13) {
				continue;
			}
			int count = 0, from = 0;
			for (int d = 0; d < 8; d++) {
				if (on(on, u + DU[d], v + DV[d])) {
					count++;
					from = d;
				}
			}
			if (count != 1) {
				continue; // not a tip
			}
			int dir = (from + 4) % 8; // away from the only neighbour
			final int n = 2 + r.nextInt(3);
			final int[] path = new int[n];
			// A fresh copy per try, so a failed walk leaves no trace.
			boolean[] grown = on.clone();
			int len = 0, pu = u, pv = v, qu0 = u, qv0 = v;
			while (len < n) {
				final int turn = r.nextInt(10) < 3
						? (r.nextBoolean() ? 1 : -1) : 0;
				boolean stepped = false;
				// The random turn is tried first, then straight on, then the other turn; with no
				// turn all three are straight.
				for (final int s : new int[]{turn, 0, -turn}) {
					final int d = ((dir + s) % 8 + 8) % 8;
					final int qu = pu + DU[d], qv = pv + DV[d];
					if (qu < 0 || qu > 15 || qv < 0 || qv > 15
							|| grown[qv * 16 + qu]
							|| touches(grown, qu, qv, pu, pv, qu0, qv0)) {
						continue;
					}
					grown[qv * 16 + qu] = true;
					final int shade = len == n - 1 ? 1
							: Math.max(1, VeinWeb.shade(t) - r.nextInt(2));
					// Bits 0 to 9 of the tip texel are replaced: u in bits 0 to 3, v in bits 4 to
					// 7, shade from bit 8; higher bits are kept.
					path[len++] = (t & ~0x3FF) | qu | (qv << 4) | (shade << 8);
					qu0 = pu;
					qv0 = pv;
					pu = qu;
					pv = qv;
					dir = d;
					stepped = true;
					break;
				}
				if (!stepped) {
					break; // walled in — shorter count, or nothing
				}
			}
			if (len < 2) {
				continue;
			}
			final int[][] extras = new int[2 * len][];
			final int[][] hiddens = new int[2 * len][];
			for (int k = 0; k < 2 * len; k++) {
				// Frame k shows the first k + 1 path cells while growing, then one fewer per
				// frame; for len = 3 the sizes run 1, 2, 3, 2, 1, 0, and the empty last frame
				// takes the vine away.
				extras[k] = Arrays.copyOf(path, k < len ? k + 1 : 2 * len - 1 - k);
				hiddens[k] = NONE;
			}
			return new int[][][]{extras, hiddens};
		}
		return null;
	}

	/**
	 * A B event: an unforked strand (four to six cells) glides one texel
	 * to one side; each moved texel is hidden at its old place while
	 * shown at the new one. The move runs along the strand, two cells
	 * per frame, and the last frame puts everything back.
	 *
	 * @return as {@link #grow}, or null
	 */
	static int[][][] ripple(final int[] texels, final Random r) {
		final boolean[] on = grid(texels);
		final int[] index = new int[256];
		for (int i = 0; i < texels.length; i++) {
			// Only read for chain cells, which always hold a texel.
			index[VeinWeb.v(texels[i]) * 16 + VeinWeb.u(texels[i])] = i;
		}
		for (int tries = 0; tries < 24 && texels.length > 0; tries++) {
			final int s = texels[r.nextInt(texels.length)];
			final int length = 4 + r.nextInt(3);
			final int[] chain = new int[length];
			int n = 0, prev = -1;
			int c = VeinWeb.v(s) * 16 + VeinWeb.u(s);
			while (n < length && c >= 0) {
				final int u = c & 15, v = c >> 4;
				// A start with more than two neighbours yields n = 0 and a new try.
				if (u < 1 || u > 14 || v < 1 || v > 14
						|| neighbours(on, u, v) > 2) {
					break; // a fork — the strand ends here
				}
				chain[n++] = c;
				int next = -1;
				for (int d = 0; d < 8 && next < 0; d++) {
					final int q = (v + DV[d]) * 16 + u + DU[d];
					if (on(on, u + DU[d], v + DV[d]) && q != prev
							&& !has(chain, n, q)) {
						next = q;
					}
				}
				prev = c;
				c = next;
			}
			if (n < 4) {
				continue;
			}
			// One side, square onto the strand's chord.
			final int du = (chain[n - 1] & 15) - (chain[0] & 15);
			final int dv = (chain[n - 1] >> 4) - (chain[0] >> 4);
			final int side = r.nextBoolean() ? 1 : -1;
			// A step square to the chord; a chord of du = 3, dv = 0 gives (0, ±1).
			final int pu = -Integer.signum(dv) * side;
			final int pv = Integer.signum(du) * side;
			final int[] target = new int[n];
			int good = 0;
			for (int k = 0; k < n; k++) {
				final int u = (chain[k] & 15) + pu, v = (chain[k] >> 4) + pv;
				boolean free = u >= 0 && u <= 15 && v >= 0 && v <= 15
						&& !on[v * 16 + u];
				for (int d = 0; free && d < 8; d++) {
					// A target may touch the strand itself but no other part of the web.
					free = !on(on, u + DU[d], v + DV[d])
							|| has(chain, n, (v + DV[d]) * 16 + u + DU[d]);
				}
				target[k] = free ? v * 16 + u : -1;
				good += free ? 1 : 0;
			}
			if (good < 3) {
				continue;
			}
			final int[][] extras = new int[n + 2][];
			final int[][] hiddens = new int[n + 2][];
			// Each frame lists only its own moved cells, so cell j is shown displaced in frames j
			// and j + 1; for n = 4 the frames move {0}, {0, 1}, {1, 2}, {2, 3}, {3}, then nothing.
			for (int k = 0; k <= n + 1; k++) {
				// Frame k moves strand cells k - 1 and k, where they
				// have a free target; the last frame moves nothing.
				final int[] e = new int[2], h = new int[2];
				int m = 0;
				for (int j = k - 1; j <= k; j++) {
					if (j < 0 || j >= n || k > n || target[j] < 0) {
						continue;
					}
					final int i = index[chain[j]];
					h[m] = i;
					// Only u and v are replaced, so the moved texel keeps its shade and other high
					// bits.
					e[m++] = (texels[i] & ~0xFF) | (target[j] & 15)
							| ((target[j] >> 4) << 4);
				}
				extras[k] = Arrays.copyOf(e, m);
				hiddens[k] = Arrays.copyOf(h, m);
			}
			return new int[][][]{extras, hiddens};
		}
		return null;
	}

	private static boolean[] grid(final int[] texels) {
		final boolean[] on = new boolean[256];
		for (final int t : texels) {
			on[VeinWeb.v(t) * 16 + VeinWeb.u(t)] = true;
		}
		return on;
	}

	private static boolean on(final boolean[] on, final int u, final int v) {
		return u >= 0 && u <= 15 && v >= 0 && v <= 15 && on[v * 16 + u];
	}

	private static int neighbours(final boolean[] on, final int u, final int v) {
		int n = 0;
		for (int d = 0; d < 8; d++) {
			n += on(on, u + DU[d], v + DV[d]) ? 1 : 0;
		}
		return n;
	}

	private static boolean touches(final boolean[] on, final int u, final int v,
										  final int pu, final int pv, final int bu, final int bv) {
		for (int d = 0; d < 8; d++) {
			final int qu = u + DU[d], qv = v + DV[d];
			if (on(on, qu, qv) && !(qu == pu && qv == pv)
					&& !(qu == bu && qv == bv)) {
				return true;
			}
		}
		return false;
	}

	private static boolean has(final int[] cells, final int n, final int c) {
		for (int k = 0; k < n; k++) {
			if (cells[k] == c) {
				return true;
			}
		}
		return false;
	}

}
