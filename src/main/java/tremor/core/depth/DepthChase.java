package tremor.core.depth;

/// The chase: the head advances along the route behind the prey, and the poses the body is
/// placed at.
public final class DepthChase {
  /// Head advance per second along the route.
  public static final double SPEED = 3.2;
  /// How far behind the route's first point the head starts.
  public static final double BEHIND = 36;
  /// How close a point must come to the head to be caught.
  public static final double CATCH = 3;
  public static final double MAW_NEAR = 40;
  /// Seconds over which the maw opens.
  public static final double MAW_SECONDS = 2;
  /// Seconds after the head reaches a route point over which that point fades out.
  public static final double BREAK = 1;

  private DepthChase() {}

  /// Head arclength after `seconds`, capped at the route's length.
  public static double head(DepthRoute r, double seconds) {
    // Starts BEHIND before route point 1, and negative seconds count as 0; e.g. at 10 s the head
    // is 36 - 32 = 4 short of point 1.
    return Math.min(r.length(), r.s(1) - BEHIND + SPEED * Math.max(0, seconds));
  }

  /// Seconds until the head reaches route point `i`.
  public static double reaches(DepthRoute r, int i) {
    // Inverse of head() without its cap: a point 64 past point 1 is reached after (64 + 36) / 3.2
    // = 31.25 s.
    return (r.s(i) - (r.s(1) - BEHIND)) / SPEED;
  }

  /// How much of route point `at` is left: 1 until the head reaches it, falling to 0 over [#BREAK].
  public static double left(DepthRoute r, int at, double seconds) {
    // E.g. half a second after the head arrives, 0.5 is left.
    return Math.max(0, Math.min(1, 1 - (seconds - reaches(r, at)) / BREAK));
  }

  /// The maw's opening, eased over [#MAW_SECONDS].
  public static double maw(double since) {
      // Smoothstep: 0.5 after one second.
      double t = Math.max(0, Math.min(1, since / MAW_SECONDS)); return t * t * (3 - 2 * t); }

  /// The head's pose on the route, with a slow vertical heave.
  public static Pose pose(DepthRoute r, double seconds) {
    double s = head(r, seconds);
    double[] p = r.point(s);
    double[] f = r.heading(s);
    // Heave of ±0.8 with an 11 s period.
    return Pose.facing(p[0], p[1] + 0.8 * Math.sin(2 * Math.PI * seconds / 11), p[2], f);
  }

  public static Pose scene(double t, double px, double py, double pz, double vis) {
    return scene(t, px, py, pz, vis, false, 1, 0);
  }

  /// A pose beside the point (px, py, pz), facing along (wx, 0, wz).
  public static Pose scene(double t, double px, double py, double pz, double vis, boolean up, double wx, double wz) {
    double a = DepthBody.EYE_U + DepthMotion.along(t, up);
    // Sideways offset: head radius plus gap plus a ±0.8 sway over 13 s.
    double off = DepthBody.RADIUS + DepthMotion.gap(t, vis, up) + 0.8 * Math.sin(2 * Math.PI * t / 13 + 0.4);
    // (-wz, wx) is the sideways direction in the ground plane.
    return Pose.facing(px + wx * a - wz * off, DepthMotion.axisY(t, py), pz + wz * a + wx * off,
        new double[]{wx, 0, wz});
  }

  /// A body pose: position and the three body axes, ready for [#body] maps.
  public record Pose(double x, double y, double z, double[] f, double[] up, double[] side) {
    /// Pose facing along `f`, with up taken from world up.
    public static Pose facing(double x, double y, double z, double[] f) {
      // up: component of world-up orthogonal to the tangent.
      double d = f[1];
      // World up minus its projection on f; this needs f to be unit length and not vertical,
      // otherwise un is 0.
      double ux = -f[0] * d,
          uy = 1 - f[1] * d,
          uz = -f[2] * d;
      double un = Math.sqrt(ux * ux + uy * uy + uz * uz);
      double[] u = {ux / un, uy / un, uz / un};
      // side = f × up.
      double[] w = {f[1] * u[2] - f[2] * u[1], f[2] * u[0] - f[0] * u[2], f[0] * u[1] - f[1] * u[0]};
      return new Pose(x, y, z, f, u, w);
    }

    /// From a world position to body coordinates.
    public double[] body(double x, double y, double z) {
      double dx = x - this.x,
          dy = y - this.y,
          dz = z - this.z;
      // u is minus the projection on f, so points ahead of the head have negative u, as the body
      // frame runs back from the nose.
      return new double[]{-(dx * f[0] + dy * f[1] + dz * f[2]), dx * up[0] + dy * up[1] + dz * up[2],
          dx * side[0] + dy * side[1] + dz * side[2]};
    }

    /// Whether a world point is within [#CATCH] of the head: the rounded nose in front, the body's
    /// own surface behind it.
    public boolean catches(double x, double y, double z) {
      double[] c = body(x, y, z);
      // 142 equals RADIUS.
      double rr = Math.hypot(c[1], c[2]), hv = 142;
      double ss = Math.min(1, rr / hv);
      // Inverts the nose profile of half(): the station where the nose surface reaches radius rr.
      double hull = DepthBody.HEAD * (1 - Math.sqrt(1 - ss * ss));
      // Ahead of the nose surface, a point is caught when it lies less than CATCH in front of it
      // along the spine.
      if (c[0] < hull) return hull - c[0] < CATCH;
      // Points behind station HEAD are never caught.
      return c[0] < DepthBody.HEAD && DepthBody.outside(c[0], c[1], c[2]) < CATCH;
    }
  }
}
