/*
 * Keeps the readout lines last sent by the server, with their arrival time, and draws them in a
 * GUI layer registered above all others, together with a hint naming the probe's mode and kind
 * while the player holds the probe in either hand. accept stores the lines and stamps the time,
 * render reads both each frame, and logging out empties the lines and resets ProbeTool.
 */
package tremor.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import tremor.item.TremorItems;
import tremor.network.TremorDebugPayload;

/**
 * Draws the debug probe's readout sent by the server in the top left corner, plus a line
 * naming the probe's current settings while it is held.
 */
public final class DebugProbeHud {
    /** A payload stops drawing if a second passes without another. */
    private static final long STALE_NANOS = 1_000_000_000L;
    private static final int MARGIN = 2;
    private static final int LINE_HEIGHT = 10;
    private static final int BACKING = 0x90505050;
    private static final int TEXT = 0xE0E0E0;

    /**
     * Written by accept and read by render; an empty list means there is no readout to draw.
     */
    private static List<String> lines = List.of();
    private static long receivedNanos;

    private DebugProbeHud() {}

    public static void accept(TremorDebugPayload payload) {
        lines = payload.lines();
        receivedNanos = System.nanoTime();
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        lines = List.of();
        ProbeTool.forget();
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("tremor", "debug_probe"), DebugProbeHud::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is drawn while the GUI is hidden, the F3 screen is open, or no local player
        // exists.
        if (mc.options.hideGui || mc.getDebugOverlay().showDebugScreen() || player == null) {
            return;
        }
        boolean holding = player.getMainHandItem().is(TremorItems.DEBUG_PROBE.get())
                || player.getOffhandItem().is(TremorItems.DEBUG_PROBE.get());
        // The stored lines stay until logout, but stop drawing once more than a second has passed
        // since accept.
        boolean fresh = !lines.isEmpty() && System.nanoTime() - receivedNanos <= STALE_NANOS;
        if (!fresh && !holding) {
            return;
        }

        List<String> shown = new ArrayList<>();
        // The probe's settings are known on the client, so the hint is built here
        if (holding) {
            shown.add(Component.translatable("tremor.probe.hint",
                    ProbeTool.mode.label(), ProbeTool.kind.label()).getString());
        }
        if (fresh) {
            shown.addAll(lines);
        }

        Font font = mc.font;
        // Shrink the readout when its widest line doesn't fit the screen
        int widest = 0;
        for (String line : shown) {
            widest = Math.max(widest, font.width(line));
        }
        // Example: a GUI width of 320 leaves 316, so a widest line of 400 gives 316 / 402, about
        // 0.786, while one of 100 is capped at 1 and never enlarged.
        float scale = Math.min(1.0f, (graphics.guiWidth() - MARGIN * 2.0f) / (widest + (float) MARGIN));

        // The scale also shrinks the margin and line spacing, because every position is drawn
        // inside it.
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0f);
        int y = MARGIN;
        for (String line : shown) {
            graphics.fill(MARGIN - 1, y - 1, MARGIN + font.width(line) + 1, y + LINE_HEIGHT - 1, BACKING);
            graphics.drawString(font, line, MARGIN, y, TEXT, false);
            y += LINE_HEIGHT;
        }
        // Restores the pose so the scale does not carry into layers drawn after this one.
        graphics.pose().popPose();
    }
}
