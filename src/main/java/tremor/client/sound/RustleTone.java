package tremor.client.sound;

import tremor.core.behavior.Stage;

/** The arithmetic of its voice. */
final class RustleTone {
    private RustleTone() {}

    /** The speed at which the rustle is at full voice. */
    static final double FULL_SPEED = 4;

    /** The amplitude at which the rustle is at its loudest. */
    static final double FULL_AMPLITUDE = 0.3;

    /** How far its fastest pace lifts its pitch above the stage's own. */
    static final double SPEED_PITCH = 0.15;

    /** The time constant of the easing toward a new voice. */
    static final double EASING_SECONDS = 0.2;

    /** How far past its range a playing rustle is still heard. */
    static final double HEARING_MARGIN = 4;

    /** The volume share of each stage. */
    static double stageVolume(Stage stage) {
        return switch (stage) {
            case DORMANT -> 0.5;
            case ALERT -> 0.35;
            case HUNTING -> 1.0;
            case AWAKENING -> 1.0;
        };
    }

    /**
     * Must name every Stage constant. A new stage needs a case here and in stageVolume.
     */
    static double stagePitch(Stage stage) {
        return switch (stage) {
            case DORMANT -> 0.7;
            case ALERT -> 0.8;
            case HUNTING -> 1.0;
            case AWAKENING -> 1.1;
        };
    }

    /**
     * The rustle's volume at this stage, speed and amplitude. The amplitude is silent at 0.05
     * and full at 0.3.
     */
    static double volume(double shareVolume, Stage stage, double speed, double amplitude) {
        // 0.05 maps to 0, 0.3 to 1, and 0.175 to 0.5. Hunting at speed 2 and amplitude 0.175 gives
        // shareVolume * 0.25.
        double height = (amplitude - 0.05) / 0.25;
        return shareVolume * stageVolume(stage) * share(speed / FULL_SPEED) * share(height);
    }

    /** The configured volume, capped so that together with a positive category volume it is at most 1. */
    static double base(double shareVolume, double ownVolume) {
        // shareVolume 2 with ownVolume 0.8 gives 1.25, and 1.25 * 0.8 = 1. An ownVolume of zero or
        // less leaves it uncapped.
        return ownVolume > 0 ? Math.min(shareVolume, 1 / ownVolume) : shareVolume;
    }

    /**
     * Whether a rustle this far away is heard: one not yet playing only within its range, one
     * already playing up to {@link #HEARING_MARGIN} past it.
     */
    static boolean inHearing(double distance, double shareVolume, boolean running) {
        // The two thresholds differ, so a rustle near the edge of its range does not start and
        // stop each tick. shareVolume serves as the range.
        return running ? distance <= shareVolume + HEARING_MARGIN : distance < shareVolume;
    }

    /** How it is pitched this tick: its stage, raised with its speed. */
    static double pitch(Stage stage, double speed) {
        // Hunting at speed 4 or more gives 1.15.
        return stagePitch(stage) + SPEED_PITCH * share(speed / FULL_SPEED);
    }

    /** Eases exponentially from the previous value toward the target over {@code dtSeconds}. */
    static double approach(double previous, double target, double dtSeconds) {
        // Independent of frame rate. After 0.2 s about 63% of the gap is closed, since 1 - e^-1 ≈
        // 0.63.
        return target + (previous - target) * Math.exp(-dtSeconds / EASING_SECONDS);
    }

    private static double share(double x) {
        return x > 0 ? Math.min(x, 1) : 0;
    }
}
