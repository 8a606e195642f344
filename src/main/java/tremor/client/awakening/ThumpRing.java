package tremor.client.awakening;

import java.util.ArrayList;
import java.util.List;

import tremor.core.math.Vec3;
import tremor.core.shape.AwakeningField;
import tremor.core.shape.GroundField;
import tremor.core.shape.Ripple;
import tremor.core.shape.RippleParams;
import tremor.network.TremorStepRipplePayload;

/**
 * A ground field made of ripples spreading from the step origins the server
 * sends. Origins are kept around the first received position and dropped once
 * no payload has arrived for a while.
 */
public final class ThumpRing implements GroundField {

  /** The ripple shape of each thump. */
  private static final RippleParams RING = new RippleParams(0.5, 5.0, 2.5, 1, 0.8, 3.0);
  /** Ticks without a new payload after which all origins are dropped. */
  private static final long KEEP = 200L;
  /** The scan radius around the center; origins are accepted only if their ripple stays inside it. */
  private static final double RADIUS = 20.0;
  /**
   * The largest ripple radius. It widens the bounds checks and shrinks the radius in which new
   * origins are accepted.
   */
  private static final double REACH = Ripple.maxRadius(RING);
  /** The ripple origins and their last game times, kept in parallel. */
  private static final List<Vec3> origins = new ArrayList<>();
  private static final List<Long> times = new ArrayList<>();
  /**
   * Fixed by the first payload and kept until frame clears everything.
   */
  private static Vec3 center;
  private static long last;

  private final double seconds;
  private final List<Integer> running = new ArrayList<>();

  /**
   * Game times are ticks, and dividing by 20 gives seconds. The indices of ripples active now stay
   * valid because accept only appends, and only frame clears the lists.
   */
  private ThumpRing(double gameTime) {
    seconds = gameTime / 20.0;
    for (int i = 0; i < origins.size(); i++) {
      if (Ripple.active(RING, seconds - times.get(i) / 20.0)) {
        running.add(i);
      }
    }
  }

  /** Records a ripple origin, refreshing its time if it is already known. */
  public static void accept(TremorStepRipplePayload payload) {
    // An origin equal to a known one only refreshes its time and skips the distance check. New
    // origins must lie within RADIUS - REACH of the center, so their whole ripple stays inside the
    // scan radius.
    if (center == null) {
      center = payload.position();
    }
    last = payload.gameTime();
    int i = origins.indexOf(payload.position());
    if (i >= 0) {
      times.set(i, payload.gameTime());
    } else if (payload.position().distance(center) < RADIUS - REACH) {
      origins.add(payload.position());
      times.add(payload.gameTime());
    }
  }

  /**
   * The field for this frame, or null after clearing all origins when there is
   * no center or the last payload is more than {@link #KEEP} ticks away in
   * either direction.
   */
  public static GroundField frame(double gameTime) {
    // Clears in both directions: with last 1000, a game time of 1201 or 799 drops all origins.
    if (center == null || gameTime - last > KEEP || gameTime < last - KEEP) {
      center = null;
      origins.clear();
      times.clear();
      return null;
    }
    return new ThumpRing(gameTime);
  }

  @Override
  public double at(double x, double y, double z) {
    double height = 0;
    for (int i : running) {
      Vec3 origin = origins.get(i);
      // Only points in the band from 2 below to 1 above the origin, both ends excluded, feel the
      // ripple.
      if (y > origin.y() - 2 && y < origin.y() + 1) {
        // Overlapping ripples add their heights.
        height += Ripple.height(RING, Math.hypot(x - origin.x(), z - origin.z()), seconds - times.get(i) / 20.0);
      }
    }
    return height;
  }

  @Override
  public boolean mayRaise(double minX, double minZ, double maxX, double maxZ) {
    for (int i : running) {
      Vec3 origin = origins.get(i);
      // The box is widened by REACH on every side, because a ripple can reach that far from its
      // origin.
      if (origin.x() > minX - REACH && origin.x() < maxX + REACH
          && origin.z() > minZ - REACH && origin.z() < maxZ + REACH) {
        return true;
      }
    }
    return false;
  }

  @Override
  public double maxHeight() {
    // The bound is taken as one amplitude per running ripple.
    return RING.amplitude() * running.size();
  }

  @Override
  public double ahead(double x, double y, double z) {
    // Checks every kept origin, not only the running ones, so an inactive ripple still reports its
    // amplitude ahead. Overlapping ripples add, so each one in reach adds its amplitude.
    double height = 0;
    for (Vec3 origin : origins) {
      if (Math.hypot(x - origin.x(), z - origin.z()) < REACH
          && y > origin.y() - 2 && y < origin.y() + 1) {
        height += RING.amplitude();
      }
    }
    return height;
  }

  @Override
  public Vec3 scanCenter() {
    return center;
  }

  @Override
  public double scanRadius() {
    return RADIUS;
  }

  @Override
  public int scanHeight() {
    return 3;
  }

  @Override
  public boolean scanFollows() {
    return false;
  }

  @Override
  public List<AwakeningField.Ring> rings() {
    return List.of();
  }

  @Override
  public double ringShare(double x, double y, double z) {
    return 0;
  }

  @Override
  public List<GroundField.Heave> heaves() {
    return List.of();
  }

}
