package tremor.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import tremor.network.TremorBlackoutPayload;

/**
 * The screen fading into a colour and back, as the server asks (a taking, a passage between
 * places). The fade runs on the wall clock, so it goes on through loading screens and without a
 * level. It is drawn over the world under the hotbar; over screens that only show a loading
 * message; and at the end of the frame when neither of those drew it (the hud hidden with F1).
 */
public final class ClientBlackout {

    /** Milliseconds per game tick. */
    private static final long TICK_MILLIS = 50;

    /** The opacity the fade started from and the one it goes to. */
    private static double from;
    private static double to;
    /** When the fade started and how long it takes, in milliseconds. */
    private static long start;
    private static long length;
    /** The colour, as 0xRRGGBB. */
    private static int rgb;

    /** Whether the cover was drawn in this frame already. */
    private static boolean drawn;

    private ClientBlackout() {}

    /** Fades toward the payload's opacity (dark) or back to clear, from wherever the fade is now. */
    public static void accept(TremorBlackoutPayload payload) {
        fade(payload.dark() ? Math.max(0, Math.min(1, payload.opacity())) : 0, payload.fadeTicks(),
                payload.rgb());
    }

    /** How much of the screen is covered now, 0 to 1. */
    public static double opacity() {
        if (length <= 0) return to;
        double t = (Util.getMillis() - start) / (double) length;
        return t >= 1 ? to : from + (to - from) * Math.max(0, t);
    }

    private static void fade(double target, int ticks, int colour) {
        from = opacity();
        to = target;
        start = Util.getMillis();
        length = Math.max(0, ticks) * TICK_MILLIS;
        rgb = colour & 0xFFFFFF;
    }

    /** Clear at once. */
    private static void clear() {
        from = to = 0;
        length = 0;
    }

    /** At the end of the frame: draws the cover if nothing else drew it in this frame. */
    public static void onRenderFrame(RenderFrameEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!drawn && mc.level != null && mc.screen == null && opacity() > 0) {
            GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            cover(graphics);
            graphics.flush();
        }
        drawn = false;
    }

    /** Over the world, before the hud's layers. Last of all listeners, so one that cancels goes first. */
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        cover(event.getGuiGraphics());
    }

    /** The same when another listener cancelled the hud: the world is still covered. */
    public static void onRenderGuiCancelled(RenderGuiEvent.Pre event) {
        if (event.isCanceled()) cover(event.getGuiGraphics());
    }

    /**
     * Over a screen with nothing to press (the loading screens of a passage between places), so
     * the black holds through it. Menus stay in sight.
     */
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        if (screen.children().isEmpty()) cover(event.getGuiGraphics());
    }

    /** A new player after a death starts in the clear; one carried to another place keeps the cover. */
    public static void onRespawn(ClientPlayerNetworkEvent.Clone event) {
        if (event.getOldPlayer() != null && event.getOldPlayer().isDeadOrDying()) clear();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        drawn = false;
    }

    private static void cover(GuiGraphics graphics) {
        double opacity = opacity();
        if (opacity <= 0) return;
        drawn = true;
        int alpha = (int) Math.round(Math.min(1, opacity) * 255);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), alpha << 24 | rgb);
    }
}
