package tremor.client.depth;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import tremor.core.depth.DepthFilm;

/**
 * The detached camera for {@link DepthFilm}: it eases toward an offset from the
 * player and always looks at the player's eye.
 */
final class DepthFilmCamera {

  /** The share of the remaining distance covered per tick. */
  private static final double EASE = 0.25;

  /** The camera position on the previous and the current tick. */
  private static double[] before;
  private static double[] now;
  /** The distance from the camera to the eye; negative when unset. */
  private static float distance = -1;

  private DepthFilmCamera() {
  }

  /** Moves the camera one tick toward its target, or clears it when there is none. */
  static void tick(Minecraft mc) {
    // The offsets are right, up and back, relative to the player's yaw.
    double[] want = DepthFilm.camera;
    LocalPlayer player = mc.player;
    if (want == null || player == null) {
      now = null;
      before = null;
      return;
    }
    // The target position: right, up and back offsets relative to the player's yaw.
    double yaw = Math.toRadians(player.getYRot());
    // At yaw 0 the forward vector is +Z and the right vector is -X, following the game's yaw
    // convention.
    double forwardX = -Math.sin(yaw);
    double forwardZ = Math.cos(yaw);
    double rightX = -forwardZ;
    double rightZ = forwardX;
    double x = player.getX() + rightX * want[0] - forwardX * want[2];
    double y = player.getEyeY() + want[1];
    double z = player.getZ() + rightZ * want[0] - forwardZ * want[2];
    // The first tick snaps to the target and sets before to the same array, so there is no
    // interpolation from a stale spot. Arrays are replaced, never mutated, so sharing one is fine.
    if (now == null) {
      now = new double[]{x, y, z};
      before = now;
    } else {
      before = now;
      // Covers a quarter of the gap per tick: 8 blocks away becomes 6.
      now = new double[]{
          now[0] + (x - now[0]) * EASE,
          now[1] + (y - now[1]) * EASE,
          now[2] + (z - now[2]) * EASE};
    }
  }

  /** Points the camera from its interpolated position at the player's eye and records the distance. */
  static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
    // Reset every frame, so onCameraDistance never uses a distance left over from an earlier
    // frame.
    distance = -1;
    LocalPlayer player = Minecraft.getInstance().player;
    // Both fields are read once, so the null checks and the interpolation see the same arrays.
    double[] from = before;
    double[] to = now;
    if (from == null || to == null || player == null || DepthFilm.camera == null) {
      return;
    }
    double t = event.getPartialTick();
    double cx = from[0] + (to[0] - from[0]) * t;
    double cy = from[1] + (to[1] - from[1]) * t;
    double cz = from[2] + (to[2] - from[2]) * t;
    Vec3 eye = player.getEyePosition((float) t);
    double dx = eye.x - cx;
    double dy = eye.y - cy;
    double dz = eye.z - cz;
    // The inverse of the forward vector in tick. The pitch is negated because positive pitch looks
    // down.
    event.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
    event.setPitch((float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))));
    event.setRoll(0);
    // If the camera sits exactly at the eye, this is 0, and onCameraDistance leaves the default
    // distance.
    distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /** Sets the detached camera distance to the one recorded for this frame. */
  static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
    if (distance > 0 && DepthFilm.camera != null) {
      event.setDistance(distance);
    }
  }

}
