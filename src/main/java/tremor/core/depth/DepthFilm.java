package tremor.core.depth;

/// The demo's live switches, shared across threads.
public final class DepthFilm {
  /// Camera pose; null when unset.
  public static volatile double[] camera;
  /// The light mode, bit-packed.
  public static volatile int light;
  public static volatile boolean whole;
  /// On when the `tremor.autotest` property is set.
  public static volatile boolean pops = !System.getProperty("tremor.autotest","").isBlank();
  /// Fixed clock, or -1 when unset.
  public static volatile long clock = -1;
  public static volatile boolean snow = true;

  private DepthFilm() {}
}
