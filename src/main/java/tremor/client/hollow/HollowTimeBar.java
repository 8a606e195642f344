package tremor.client.hollow;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import tremor.hollow.HollowDimension;
import tremor.network.TremorHollowStatePayload;

/**
 * The hollow's time at the top of the screen: a thin bar that empties as the time runs out, read
 * from the quickening beat, one pip per heart still beating, and the bar's pulse on each beat.
 * Once the time is out the bar shows how far the floor has taken the player.
 */
public final class HollowTimeBar {

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "hollow_time");

    static final int WIDTH = 120, HEIGHT = 3, TOP = 12, PIP = 3, PIP_GAP = 2;
    static final int BACK = 0x90000000, TIME = 0xFFB02A2A, LOW = 0xFFE04040, SUNK = 0xFF3A0C0C, HEART = 0xFFD8B0A8;
    /** Ticks a beat lights the bar for. */
    static final double BEAT_GLOW = 6.0;

    private HollowTimeBar() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, ID, HollowTimeBar::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        TremorHollowStatePayload state = ClientHollow.state();
        if (mc.level == null || mc.options.hideGui || state == null || !HollowDimension.is(mc.level)) return;
        double left = 1 - HollowFog.closeness(state);
        int x0 = (graphics.guiWidth() - WIDTH) / 2;
        graphics.fill(x0 - 1, TOP - 1, x0 + WIDTH + 1, TOP + HEIGHT + 1, BACK);
        if (state.sink() > 0 && left <= 0) {
            // Out of time: the floor's hold fills the bar instead.
            graphics.fill(x0, TOP, x0 + (int) Math.round(WIDTH * Math.min(1, state.sink())), TOP + HEIGHT, SUNK);
        } else {
            double now = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
            var beats = HollowPulse.beats();
            double since = beats.isEmpty() ? Double.POSITIVE_INFINITY : now - beats.get(beats.size() - 1);
            boolean lit = since >= 0 && since < BEAT_GLOW;
            graphics.fill(x0, TOP, x0 + (int) Math.round(WIDTH * left), TOP + HEIGHT, lit || left < 0.25 ? LOW : TIME);
        }
        // A pip per heart still beating, centred under the bar.
        int hearts = state.nodes().size();
        int span = hearts * PIP + Math.max(0, hearts - 1) * PIP_GAP;
        int px = (graphics.guiWidth() - span) / 2;
        for (int i = 0; i < hearts; i++) {
            int x = px + i * (PIP + PIP_GAP);
            graphics.fill(x, TOP + HEIGHT + 3, x + PIP, TOP + HEIGHT + 3 + PIP, HEART);
        }
    }
}
