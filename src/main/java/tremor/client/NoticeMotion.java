package tremor.client;

/**
 * The motion shared by on-screen notices, a pure function of the notice's age in ticks: it
 * settles in from slightly above and slightly enlarged, and on its way out dips, then rises
 * away while fading.
 */
public final class NoticeMotion {
	private NoticeMotion() {}

	/** Entrance length in ticks. */
	public static final double IN = 7;

	/** Exit length in ticks. */
	public static final double OUT = 10;

	public record Pose(double alpha, double dy, double scale) {}

	/** How far above its place the entrance starts, in pixels. */
	static final double DROP = 3;

	/** Extra scale at the start of the entrance. */
	static final double POP = 0.12;

	/** Breath amplitude in pixels. */
	static final double BREATH = 1.3;

	/** Breath period in ticks. */
	static final double BREATH_TICKS = 50;

	public static Pose at(double age, double length, double clock) {
		double in = clamp(age / IN);
		// out stays 0 until the last OUT ticks, then rises to 1.
		double out = clamp((age - length + OUT) / OUT);

		// Fades in quickly; fades out over the later part of the exit
		double alpha = Math.min(in * 1.5, 1) * (1 - clamp((out - 0.35) / 0.65));

		double breath = breath(clock);
		// The entrance term starts at -3 and reaches 0 with an overshoot. The exit term is about
		// -1.02 at out 7/24, 0 at 7/12 and +5 at 1.
		double dy = -DROP * (1 - backOut(in)) + 12 * out * out - 7 * out + breath;
		return new Pose(alpha, dy, 1 + POP * (1 - in) * (1 - in));
	}

	/** A slow vertical bob of {@link #BREATH} pixels with a period of {@link #BREATH_TICKS}. */
	public static double breath(double clock) {
		// Breathing runs on the clock rather than the age, so every notice bobs in step.
		return BREATH * Math.sin(Math.PI * 2 * clock / BREATH_TICKS);
	}

	/** Back-out easing with the standard overshoot. */
	public static double backOut(double t) {
		return backOut(t, 1.70158);
	}

	/** Back-out easing with overshoot c1. */
	public static double backOut(double t, double c1) {
		double u = t - 1;
		// The curve runs from 0 at t = 0 to 1 at t = 1, rising above 1 in between.
		return 1 + (c1 + 1) * u * u * u + c1 * u * u;
	}

	private static double clamp(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}
}
