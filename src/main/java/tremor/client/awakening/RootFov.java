package tremor.client.awakening;

/**
 * Field of view helpers that remove the effect of a root field's slowdown from
 * the speed-based FOV modifier.
 */
final class RootFov {

  private RootFov() {}

  /** The attribute value from its base and its summed modifier amounts. */
  static double attributeValue(double base, double add, double addMultipliedBase, double multipliedTotal) {
    return (base + add) * (1.0 + addMultipliedBase) * multipliedTotal;
  }

  static double speedFactor(double speed, double walkingSpeed) {
    // Averages the speed ratio with 1, so speed 0.05 at walking speed 0.1 gives (0.5 + 1) / 2 =
    // 0.75. A zero walking speed divides by zero, which unrooted guards against.
    return (speed / walkingSpeed + 1.0) / 2.0;
  }

  /**
   * The FOV modifier with the rooted speed factor swapped for the free one.
   * <p>
   * Falls back to the given modifier when the walking speed is zero or not
   * finite, when the rooted factor is zero, or when the result is not finite.
   */
  static double unrooted(double fovModifier, double rootedSpeed, double freeSpeed, double walkingSpeed) {
    if (walkingSpeed == 0.0 || !Double.isFinite(walkingSpeed)) {
      return fovModifier;
    }
    double rooted = speedFactor(rootedSpeed, walkingSpeed);
    double free = speedFactor(freeSpeed, walkingSpeed);
    // Dividing out the rooted factor and applying the free one: modifier 0.75, rooted 0.75 and
    // free 1.0 give 1.0.
    double result = fovModifier / rooted * free;
    // A zero rooted factor, or a zero rooted factor over a zero modifier, gives an infinite or NaN
    // result, so both cases fall back.
    return rooted == 0.0 || !Double.isFinite(result) ? fovModifier : result;
  }

  /** The new FOV modifier shifted by the scaled difference between the unrooted and the original modifier. */
  static double corrected(double newFovModifier, double fovEffectScale, double fovModifier, double unrooted) {
    // A scale of 0 leaves the new modifier untouched, and 1 applies the full difference.
    return newFovModifier + fovEffectScale * (unrooted - fovModifier);
  }
}
