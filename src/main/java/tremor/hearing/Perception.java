package tremor.hearing;

/**
 * What one tremor made of one {@link Vibration}: how loud it arrived, whether that was enough to
 * be heard, and what the tremor did about it. The debug probe shows it to the player who made the
 * vibration.
 *
 * @param heard      whether it arrived at or above the hearing threshold
 * @param perceived  how loud it arrived at the tremor
 * @param distance   how far the tremor was from the source, in blocks
 * @param angerAdded the anger it gave the tremor (0 when not heard)
 * @param reaction   what the tremor did, in a few words, e.g. "turns to it"
 */
public record Perception(boolean heard, double perceived, double distance, double angerAdded,
                         String reaction) {
}
