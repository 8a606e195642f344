package tremor.core.motion;

/**
 * All the numbers a motion director needs, as a plain value object.
 *
 * @param maxSpeed              turn-rate ceiling
 * @param acceleration          turn-acceleration ceiling
 * @param normalSmoothingSeconds smoothing window over the normal
 * @param amplitude             noise sway amplitude
 * @param amplitudeSmoothingSeconds smoothing window over the amplitude
 */
public record MotionParams(
		double maxSpeed,
		double acceleration,
		double normalSmoothingSeconds,
		double amplitude,
		double amplitudeSmoothingSeconds) {

	public MotionParams {
		// Zero speed and zero smoothing windows pass, but acceleration must be strictly positive;
		// amplitude is only checked for being finite, so a negative sway is accepted.
		if (maxSpeed < 0.0 || acceleration <= 0.0 || normalSmoothingSeconds < 0.0
				|| !Double.isFinite(amplitude) || amplitudeSmoothingSeconds < 0.0)
			throw new IllegalArgumentException("MotionParams[maxSpeed=" + maxSpeed + ", acceleration=" + acceleration
					+ ", normalSmoothingSeconds=" + normalSmoothingSeconds + ", amplitude=" + amplitude
					+ ", amplitudeSmoothingSeconds=" + amplitudeSmoothingSeconds + "]");
	}
}
