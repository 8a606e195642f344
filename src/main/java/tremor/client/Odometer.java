package tremor.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Odometer-style digit columns for a fractional value: the ones column rolls continuously, and
 * each higher column turns only while the places below it pass from nine to zero.
 */
final class Odometer {
	private Odometer() {}

	/** Digits needed to write max, at least one. */
	static int places(int max) {
		// A negative max still gives one place.
		return Math.max(1, String.valueOf(Math.max(0, max)).length());
	}

	record Glyph(int place, int digit, double offset) {}

	/** The digits in view for value, per place, with their vertical offset in lines. */
	static List<Glyph> glyphs(double value, int places) {
		double v = Math.max(0, value);
		List<Glyph> out = new ArrayList<>();
		for (int k = 0; k < places; k++) {
			double unit = Math.pow(10, k);
			double whole = Math.floor(v / unit);
			double below = v - whole * unit;

			// Higher places turn only during the last unit before the places below wrap
			double turn = k == 0 ? below : Math.max(0, below - (unit - 1));
			double at = whole + turn;
			long first = (long) Math.floor(at);
			for (long n = first; n <= first + 1; n++) {
				double offset = n - at;
				// At most two neighboring digits are in view. One a whole line away is dropped.
				if (Math.abs(offset) >= 1) continue;
				// No leading zeros in the higher places
				if (k > 0 && n == 0) continue;
				out.add(new Glyph(k, (int) (n % 10), offset));
			}
		}
		return out;
	}
}
