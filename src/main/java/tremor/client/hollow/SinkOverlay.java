package tremor.client.hollow;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The floor closing over the view as the player sinks: a dark band rising from the bottom of the
 * screen with a ragged, slowly heaving edge, covering the whole view at a full sink.
 */
public final class SinkOverlay {

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "sink");

    /** Below this sink nothing is drawn. */
    static final double SHOWN_FROM = 0.002;
    /** Width of one column of the ragged edge, in GUI pixels. */
    static final int COLUMN = 4;
    /** How far the edge heaves, in GUI pixels. */
    static final double HEAVE = 6.0;
    /** The band, and its darker rim. */
    static final int FLESH = 0xFF1A0709, RIM = 0xFF0B0304;

    private SinkOverlay() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Under the crosshair and the hotbar, over the view.
        event.registerBelow(VanillaGuiLayers.CROSSHAIR, ID, SinkOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui) return;
        double sink = HollowSink.at(delta.getGameTimeDeltaPartialTick(false));
        if (!(sink > SHOWN_FROM)) return;
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        // The eye goes under at a full sink, so the band covers the whole screen there; the curve
        // holds it low at first. Example: sink 0.5 covers 35% of the height.
        double s = Math.min(1, sink);
        double cover = s * (0.4 + 0.6 * s) * (height + HEAVE * 2);
        double time = (mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false)) / 20.0;
        for (int x = 0; x < width; x += COLUMN) {
            // Two slow waves along the edge, out of step, so it heaves rather than slides.
            double edge = cover - HEAVE * (0.5 + 0.3 * Math.sin(x * 0.045 + time * 1.3)
                    + 0.2 * Math.sin(x * 0.11 - time * 0.7));
            int top = height - (int) Math.round(Math.max(0, edge));
            if (top >= height) continue;
            int right = Math.min(width, x + COLUMN);
            graphics.fill(x, Math.max(0, top), right, height, FLESH);
            graphics.fill(x, Math.max(0, top), right, Math.min(height, Math.max(0, top) + 2), RIM);
        }
    }
}
