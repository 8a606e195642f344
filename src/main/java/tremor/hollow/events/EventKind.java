package tremor.hollow.events;

import java.util.Locale;

/**
 * Arguments run hardness, seconds, needsItems, atHeart. Hardness sets the nightmare dealing order.
 */
public enum EventKind {
	OVERGROWN(1, 6,     false, false),
	SEAM(1, 2,    false, false),
	PLATE(2, 8,    false, false),
	THROAT(3,  5,  false, false),
	KNOT(3,    5,  false, false),
	TEETH(2,   4,  false, false),
	/** Cords seize the heart and hold it until each lets go. */
	GRIP(4,    9,  false, true),
	TWINS(5,   8,  false, true),
	/** Bites whoever stands on it, then rests. */
	TRAP(2,    2,  false, false);

	public final int hardness;
	/** Seconds to solve this. */
	public final double seconds;
	/** Can only be answered with gathered items. */
	public final boolean needsItems;
	/** Placed at a heart. */
	public final boolean atHeart;

	EventKind(int hardness, double seconds, boolean needsItems, boolean atHeart) {
		this.hardness = hardness;
		this.seconds = seconds;
		this.needsItems = needsItems;
		this.atHeart = atHeart;
	}

	/**
	 * The constant's name in lower case, root locale. Renaming a constant changes its id.
	 */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
