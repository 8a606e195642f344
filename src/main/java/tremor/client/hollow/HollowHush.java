package tremor.client.hollow;

import tremor.client.render.ShaderPack;
import tremor.network.TremorHollowDarkPayload;

/**
 * Pulls the far view distance in while in the hollow, by the darkness level the server sends,
 * eased in and out over time. Off while a shader pack is active.
 */
public final class HollowHush {

	/** The share of the far distance the view is pulled in to at full darkness. */
	static final double SHARE = 0.7;
	/** The view is never pulled in closer than this. */
	static final double FLOOR = 3.5;
	/** How fast the hush eases in and out, in seconds. */
	private static final double IN_SECONDS = 0.12, OUT_SECONDS = 0.45;

	/** The darkness level the server last sent. */
	private static float target;
	/** The eased darkness level now: 0 leaves the far distance as it is. */
	private static double shown;
	/** When {@link #tighten} last ran. */
	private static long nanos;

	private HollowHush() {}

	/** Stores the darkness level the server sent. */
	public static void accept(TremorHollowDarkPayload payload) {
		target = payload.level();
	}

	/** The far distance, pulled in by the current darkness level. */
	static double tighten(double far) {
		// Leaving the hollow state drops the target, so the hush eases back out.
		if (ClientHollow.state() == null) target = 0;
		long now = System.nanoTime();
		// The first call counts as a whole second, and longer gaps are capped at one second, so
		// after a pause the level lands almost on its goal.
		double seconds = nanos == 0 ? 1 : Math.min(1, (now - nanos) / 1e9);
		nanos = now;
		double goal = ShaderPack.active() ? 0 : target;
		// This is exponential easing, quicker in than out; after 50 ms toward a higher goal it
		// covers about 34% of the gap.
		shown += (goal - shown) * (1 - Math.exp(-seconds / (goal > shown ? IN_SECONDS : OUT_SECONDS)));
		// A far distance of 12 gives 8.4 and 4 gives 3.5; a far distance of 3 stays 3, so the view
		// is never pushed out.
		double closest = Math.min(far, Math.max(FLOOR, far * SHARE));
		// With the level at 0.5, a far distance of 12 becomes 10.2.
		return far + (closest - far) * shown;
	}
}
