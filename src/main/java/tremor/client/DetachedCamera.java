package tremor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ViewportEvent;

import tremor.Tremor;

/**
 * Sets how far the detached camera sits from its entity, by moving the camera itself through its private members.
 */
public final class DetachedCamera {
    // Requested distance for the next camera update; negative means none was asked for.
    private static double distance = -1;

    private static Method setPosition;
    private static Method setRotation;
    private static Method move;
    private static Method maxZoom;
    private static Field eyeHeight;
    private static Field eyeHeightOld;
    private static boolean resolved;

    private DetachedCamera() {
    }

    /** Asks, for the next camera update, that the view sit {@code blocks} away from its entity. */
    public static void distance(double blocks) {
        distance = blocks;
    }

    /**
     * Re-seats the camera at the requested distance behind the entity's interpolated eye position, clipped by the
     * camera's own maximum zoom. Without the private members in reach, the game's own distance stands.
     */
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        double blocks = distance;
        // The request is cleared before any early return, so it applies to this update only and
        // must be asked for again before the next one.
        distance = -1;
        Camera camera = event.getCamera();
        Entity entity = camera.getEntity();
        // The negative check comes first, so the members are only looked up once a distance has
        // actually been requested.
        if (blocks < 0 || !camera.isDetached() || entity == null || !resolve()) {
            return;
        }
        float partialTick = (float) event.getPartialTick();
        try {
            // Eye height is blended between its old and current values by the partial tick so the
            // view matches the frame being drawn.
            float eye = Mth.lerp(partialTick, eyeHeightOld.getFloat(camera), eyeHeight.getFloat(camera));
            setPosition.invoke(camera,
                    Mth.lerp(partialTick, entity.xo, entity.getX()),
                    Mth.lerp(partialTick, entity.yo, entity.getY()) + eye,
                    Mth.lerp(partialTick, entity.zo, entity.getZ()));
            // Rotation is set before the move, because the move is made relative to where the
            // camera now faces.
            setRotation.invoke(camera, event.getYaw(), event.getPitch());
            // The request is clipped by maxZoom and then negated to back the camera away. For
            // example, a request of 4 clipped to 2.5 moves it by -2.5.
            move.invoke(camera, -(Double) maxZoom.invoke(camera, blocks), 0.0, 0.0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Disables further attempts.
            setPosition = null;
            Tremor.LOGGER.warn("Cannot set the detached camera's distance ({}); it stays at the game's own", e.toString());
        }
    }

    private static boolean resolve() {
        if (!resolved) {
            // This is marked before the attempt, so a failed lookup is never retried on later
            // frames.
            resolved = true;
            try {
                setPosition = method("setPosition", "m_90584_", double.class, double.class, double.class);
                setRotation = method("setRotation", "m_90572_", float.class, float.class);
                move = method("move", "m_90568_", double.class, double.class, double.class);
                maxZoom = method("getMaxZoom", "m_90566_", double.class);
                eyeHeight = field("eyeHeight", "f_90562_");
                eyeHeightOld = field("eyeHeightOld", "f_90563_");
            } catch (ReflectiveOperationException | RuntimeException e) {
                setPosition = null;
                Tremor.LOGGER.warn("Cannot reach the camera ({}); the detached view stays at the game's own distance", e.toString());
            }
        }
        // A null setPosition is the single "unusable" flag. Both failure paths clear it, so every
        // later call returns false.
        return setPosition != null;
    }

    /**
     * Tries the mcp name, then the srg name. If both are absent, the second lookup's
     * NoSuchMethodException propagates.
     */
    private static Method method(String mcp, String srg, Class<?>... parameters) throws NoSuchMethodException {
        Method method;
        try {
            method = Camera.class.getDeclaredMethod(mcp, parameters);
        } catch (NoSuchMethodException missing) {
            method = Camera.class.getDeclaredMethod(srg, parameters);
        }
        // The members are private, so access must be forced before invoke works.
        method.setAccessible(true);
        return method;
    }

    /**
     * Same fallback as method: mcp name first, then srg, and the second failure propagates.
     */
    private static Field field(String mcp, String srg) throws NoSuchFieldException {
        Field found;
        try {
            found = Camera.class.getDeclaredField(mcp);
        } catch (NoSuchFieldException missing) {
            found = Camera.class.getDeclaredField(srg);
        }
        found.setAccessible(true);
        return found;
    }
}
