package tremor.awakening;

import tremor.core.math.Vec3;

/**
 * The fixed rules of an awakening: when a bump has reached a player, how the swallow runs and
 * where it can still be escaped, and whose darkness a player wears.
 */
public final class AwakeningRules {

	/** Seconds of build-up before the ground gives way, before the difficulty scales them. */
	public static final int BUILDUP_SECONDS = 4;

	/** The chance that an awakening is an ambush, before the difficulty scales it. */
	public static final double AMBUSH_CHANCE = 0.35;

	/** Ticks the awakened tremor takes to rise round the player. */
	public static final int EMERGE_TICKS = 40;

	/** Ticks the ground takes to pull the player under. */
	public static final int PULL_TICKS = 80;

	/** The share of the pull after which the player can no longer get out. */
	public static final double ESCAPE = 0.45;

	/** The radius of the quicksand of an ambush, in blocks. */
	public static final double SAND_RADIUS = 2.5;

	/** The least reach sideways at which an awakened bump takes a player; a wider bump reaches its width. */
	public static final double TAKE_REACH = 2.0;

	/** How far ahead of its bump, sideways, a player has outrun an awakening that is still building up. */
	public static final double OUTRUN = 16.0;

	/** How far above or below the bump the feet may be and still be reached. */
	public static final double REACH_UP = 2.0;

	/** Ticks of slack in telling one's own darkness from another's. */
	static final int DARKNESS_SLACK = 2;

	private AwakeningRules() {}

	/** Whether the bump has the feet within reach: sideways within the reach, and not far above or below. */
	public static boolean reaches(Vec3 bump, Vec3 feet, double reach) {
		// With reach 3, feet 2 blocks aside and 1 above are reached; 4 aside or 3 above are not.
		return Math.hypot(bump.x() - feet.x(), bump.z() - feet.z()) <= reach
				&& Math.abs(bump.y() - feet.y()) <= REACH_UP;
	}

	/**
	 * Whether the darkness a player has, with this much left, is the one given to end at
	 * {@code darknessEnd}: another source would end at another tick.
	 */
	public static boolean ownDarkness(int remainingDuration, long darknessEnd, long now) {
		// Given at 100 for 80 ticks, it ends at 180: at 130 it has 50 left, and 130 + 50 = 180.
		return Math.abs(now + remainingDuration - darknessEnd) <= DARKNESS_SLACK;
	}

	/** How far a phase of this many ticks has run, from 0 to 1. */
	public static double progress(long elapsed, int ticks) {
		return ticks <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (double) elapsed / ticks));
	}

	/** Whether a pull this far along can still be escaped. */
	public static boolean escapable(double progress) {
		return progress < ESCAPE;
	}

	/** How far to push a held player under: nothing up to the escape point, all of it at the end. */
	public static double push(double progress) {
		// With ESCAPE 0.45, progress 0.725 is halfway from the escape point to the end: 0.5.
		return progress <= ESCAPE ? 0.0 : Math.min(1.0, (progress - ESCAPE) / (1.0 - ESCAPE));
	}
}
