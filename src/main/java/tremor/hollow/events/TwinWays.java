package tremor.hollow.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The blueprint of a twins round, in cells relative to the way's mouth:
 * one cave that every twins round carves.
 */
public final class TwinWays {

	private TwinWays() {}

	/** Seconds allowed for so many steps, with a break and some slack. */
	public static int seconds(int steps) {
		// For example, the 11 round steps give 11 / 4.3 ≈ 2.56, plus 3.75 and 2.5, which is 8.81,
		// rounded up to 9 seconds.
		return (int) Math.ceil(steps / PACE + BREAK + SLACK);
	}

	public record Plan(List<int[]> dug, int[] twin, int[] box, int steps,
			List<int[]> walk) {}

	/** The cave, cells relative to the mouth (forward, aside, up). */
	public static Plan plan() {
		List<int[]> dug = new ArrayList<>();
		int end = 8;
		dug.add(new int[]{2, 0, 1}); // tunnel-height neck
		for (int s = 0; s <= 1; s++) {
			dug.add(new int[]{1, 0, s});
			dug.add(new int[]{1, 1, s});
			for (int f = 1; f <= 4; f++) {
				dug.add(new int[]{f, 2, s});
			}
			dug.add(new int[]{4, 1, s});
			for (int f = 3; f < end; f++) {
				dug.add(new int[]{f, 0, s});
			}
		}
		// The walker's line through the round, up to the cell before the
		// twin.
		List<int[]> walk = new ArrayList<>(List.of(
				new int[]{1, 0, 0}, new int[]{1, 1, 0},
				new int[]{1, 2, 0}, new int[]{2, 2, 0},
				new int[]{3, 2, 0}, new int[]{4, 2, 0},
				new int[]{4, 1, 0}));
		for (int f = 4; f < end; f++) {
			walk.add(new int[]{f, 0, 0});
		}
		// The twin sits one cell past the walk's last cell. box is read by whole() as the forward
		// reach, then an aside range from -1 to 3.
		return new Plan(dug, new int[]{end, 0, 0},
				new int[]{end + 1, -1, 3}, ROUND_STEPS, walk);
	}

	public static final int ROUND_TUNNEL = 4;
	/**
	 * Must equal the size of the plan's walk: the seven listed cells plus forward 4 to 7.
	 */
	public static final int ROUND_STEPS = 11;
	public static final double PACE = 4.3;
	public static final double BREAK = 3.75;
	public static final double SLACK = 2.5;
	public static final double TURNS = 6.0;
}
