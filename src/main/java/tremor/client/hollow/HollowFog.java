package tremor.client.hollow;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import tremor.hollow.HollowDimension;
import tremor.network.TremorHollowStatePayload;

/**
 * The hollow's short fog: a few blocks past what the player can reach, opening while they read the
 * hollow, closing in as its time runs out, and pulled in further by the darkness the server sends.
 * Worked out once a frame; the fog events and the readers take that frame's figures.
 */
public final class HollowFog {

    /** The beat's period with all the time left, and with none: the state tells the time by it. */
    static final int BEAT_SLOW = 30, BEAT_FAST = 10;

    /** The reach used when there is no player to ask. */
    static final double DEFAULT_RANGE = 4.5;

    /** The colour of the hollow's fog. */
    static final float RED = 0.06F, GREEN = 0.012F, BLUE = 0.016F;

    private static double far = FogCurve.reach(DEFAULT_RANGE);
    private static double widest = far;
    /** The most hearts the current hollow has been seen with, and its event. */
    private static int most, mostEvent;

    private HollowFog() {}

    /** The fog's far distance this frame, in blocks. */
    public static double far() {
        return far;
    }

    /** The far distance with the sight fully open and no darkness: never nearer than {@link #far()}. */
    public static double widest() {
        return widest;
    }

    /** Whether the hollow's way out shows: a heart of the hollow being in has been broken. */
    public static boolean wayOutShows() {
        TremorHollowStatePayload state = ClientHollow.state();
        return active() && state != null && state.event() == mostEvent && state.nodes().size() < most;
    }

    /** Whether the hollow's fog is on: in the hollow's level. */
    static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && HollowDimension.is(mc.level);
    }

    /** Works the frame's distances out. */
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        TremorHollowStatePayload state = ClientHollow.state();
        if (state == null) {
            most = 0;
            mostEvent = 0;
        } else if (state.event() != mostEvent) {
            mostEvent = state.event();
            most = state.nodes().size();
        } else {
            most = Math.max(most, state.nodes().size());
        }
        if (!active()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        double base = FogCurve.reach(player == null ? DEFAULT_RANGE : player.blockInteractionRange());
        double closeness = closeness(state);
        // Asked once a frame, as both ease by the time between calls.
        double open = FogCurve.open(base, base, HollowSight.open());
        far = HollowHush.tighten(FogCurve.far(open, closeness));
        widest = Math.max(far, FogCurve.far(FogCurve.open(base, base, 1), closeness));
    }

    /** 0 with all the hollow's time left, 1 once it is out; 0 with no hollow. */
    static double closeness(TremorHollowStatePayload state) {
        if (state == null || state.beatTicks() <= 0) return 0;
        // The server quickens the beat from BEAT_SLOW to BEAT_FAST as the time runs out.
        double breath = (state.beatTicks() - BEAT_FAST) / (double) (BEAT_SLOW - BEAT_FAST);
        return 1 - Math.max(0, Math.min(1, breath));
    }

    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Inside a fluid that fluid's fog stands.
        if (!active() || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        // A listener before this one that cancelled has set its own near plane; a nearer one is kept.
        double near = FogCurve.near(far, event.isCanceled() ? event.getNearPlaneDistance() : -1);
        event.setNearPlaneDistance((float) near);
        event.setFarPlaneDistance((float) far);
        event.setFogShape(FogShape.SPHERE);
        // Changed distances only take effect on a cancelled event.
        event.setCanceled(true);
    }

    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!active() || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        event.setRed(RED);
        event.setGreen(GREEN);
        event.setBlue(BLUE);
    }
}
