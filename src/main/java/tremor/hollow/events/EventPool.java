package tremor.hollow.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * How many events a run gets and which they are: as many as the marks ask for, capped at
 * {@value #MOST_BY_MARKS}, plus one per extra heart, dealt from a seeded shuffle; nightmare
 * deals the hardest first.
 */
public final class EventPool {
	/** All the events. */
	public static final List<EventKind> POOL =
			List.of(EventKind.OVERGROWN, EventKind.SEAM, EventKind.PLATE, EventKind.THROAT,
					EventKind.KNOT, EventKind.TEETH, EventKind.GRIP, EventKind.TWINS, EventKind.TRAP);

	/** At most this many events from the marks. */
	public static final int MOST_BY_MARKS = 5;

	private EventPool() {
	}

	/** How many events a run gets: the marks, capped at {@link #MOST_BY_MARKS}, and one more
	 *  for each heart past the first. */
	public static int count(int depth, int hearts) {
		// A negative depth counts as zero, and one heart or none adds nothing. Depth 7 with 3
		// hearts gives 5 + 2 = 7.
		return Math.min(MOST_BY_MARKS, Math.max(0, depth)) + Math.max(0, hearts - 1);
	}

	/**
	 * The order events are dealt in: seeded, so it can be replayed, without duplicates, and
	 * without events that need items unless the run carries some. Nightmare sorts the hardest
	 * first, the shuffle breaking ties.
	 */
	public static List<EventKind> order(List<EventKind> pool, boolean nightmare, boolean carries, long seed) {
		List<EventKind> hand = new ArrayList<>();
		for (EventKind event : pool) {
			// && binds before ||: item events are skipped only when nothing is carried, and
			// repeats are always skipped.
			if (!carries && event.needsItems || hand.contains(event)) {
				continue;
			}
			hand.add(event);
		}
		// The same seed always gives the same order.
		Collections.shuffle(hand, new Random(seed * 0x9E3779B97F4A7C15L + 7146057691288625177L));
		if (nightmare) {
			// List.sort is stable, so events of equal hardness keep their shuffled order.
			hand.sort(Comparator.comparingInt(e -> -e.hardness));
		}
		return hand;
	}

	/**
	 * Walks the hand, asks each card whether it has a place, takes it if it does, moves on if
	 * not, until the count is made or the hand runs out.
	 */
	public static List<EventKind> pick(int wanted, List<EventKind> hand, Predicate<EventKind> hasChair) {
		List<EventKind> taken = new ArrayList<>();
		for (EventKind card : hand) {
			// Checked before the test, so hasChair is never asked once the count is made. A wanted
			// of zero or less takes nothing.
			if (taken.size() >= wanted) {
				break;
			}
			if (hasChair.test(card)) {
				taken.add(card);
			}
		}
		return taken;
	}
}
