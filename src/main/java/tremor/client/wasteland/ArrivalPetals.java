/*
 * Draws a short gust of petals over the screen in the Wasteland. The tick handler starts a gust
 * when the blackout opacity drops to DARK or below after a dark tick, with the player within
 * AT_ARRIVAL blocks of the arrival point. It builds the petal list from PetalGust using a random
 * seed and side. Each tick it then advances a gust clock by PetalGust.rate of the player's
 * horizontal speed, and the GUI layer interpolates that clock with the partial tick. A null petal
 * list means no gust; the list is cleared on leaving the dimension, on death, or once the clock
 * passes 2.7.
 */
package tremor.client.wasteland;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Matrix4f;

import tremor.client.ClientBlackout;
import tremor.core.wasteland.PetalGust;
import tremor.network.TremorWastelandPayload;
import tremor.wasteland.Wasteland;

/**
 * A gust of cherry petals drawn over the screen when the blackout lifts on arrival in the
 * Wasteland (see {@link PetalGust}).
 */
public final class ArrivalPetals {

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("tremor", "arrival_petals");

    /** Blackout opacity above which the screen counts as dark. */
    private static final double DARK = 0.97;
    /** How close, in blocks, the player must be to the arrival point. */
    private static final double AT_ARRIVAL = 3;

    /**
     * The current gust, or null; render copies it into a local before drawing.
     */
    private static List<PetalGust.Petal> petals;
    /**
     * Either 1 or -1, passed to both PetalGust.of and PetalGust.at so the gust is built and placed
     * for the same side.
     */
    private static int side;
    /**
     * The gust clock and its value one tick earlier, kept for interpolation.
     */
    private static double time, timeBefore;

    /** Whether the screen was dark on the previous tick. */
    private static boolean wasDark;

    private ArrivalPetals() {
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ID, ArrivalPetals::render);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.level.dimension() != Wasteland.KEY
                || mc.player.isDeadOrDying()) {
            // Clearing wasDark means a later gust needs a fresh dark tick before it can start.
            petals = null;
            wasDark = false;
            return;
        }
        // While paused neither clock moves, so the gust holds still.
        if (mc.isPaused()) return;
        double dark = ClientBlackout.opacity();
        TremorWastelandPayload run = WastelandGround.state();
        // This matches only on the first tick after a dark one, so each lift starts at most one
        // gust.
        if (wasDark && dark <= DARK
                && Math.hypot(mc.player.getX() - run.arriveX(), mc.player.getZ() - run.arriveZ()) < AT_ARRIVAL) {
            // The blackout just lifted at the arrival point: start a new gust.
            side = mc.level.random.nextBoolean() ? 1 : -1;
            petals = PetalGust.of(mc.level.random.nextLong(), side);
            timeBefore = time = 0;
        }
        // Updated after the test above, so that test always sees the previous tick's darkness.
        wasDark = dark > DARK;
        if (petals == null) return;

        // The gust advances with the player's horizontal speed.
        double speed = Math.hypot(mc.player.getX() - mc.player.xo, mc.player.getZ() - mc.player.zo);
        timeBefore = time;
        // At a steady rate of 1 the clock gains 0.05 per tick and passes 2.7 after 54 ticks.
        time += PetalGust.rate(speed) / 20.0;
        if (time > 2.7) petals = null;
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        List<PetalGust.Petal> now = petals;
        if (now == null) return;
        // For example, with timeBefore 1.0, time 1.1 and partial tick 0.5, t is 1.05.
        double t = timeBefore + (time - timeBefore) * delta.getGameTimeDeltaPartialTick(false);
        float w = g.guiWidth(), h = g.guiHeight();
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_PARTICLES);
        Matrix4f pose = g.pose().last().pose();
        VertexConsumer out = g.bufferSource().getBuffer(RenderType.text(TextureAtlas.LOCATION_PARTICLES));
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[12];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = atlas.getSprite(ResourceLocation.withDefaultNamespace("cherry_" + i));
        }
        for (PetalGust.Petal p : now) {
            double[] at = PetalGust.at(p, t, side);
            if (!PetalGust.shown(p, at)) continue;
            TextureAtlasSprite s = sprites[p.sprite()];
            // at[0] and at[1] are shares of the screen's width and height, and the petal's size is
            // a share of its height.
            float cx = (float) (at[0] * w), cy = (float) (at[1] * h);
            float half = (float) (p.size() * h / 2.0);
            // The four corners add and subtract c and s2 to turn the square of half-size half by
            // at[2] degrees.
            float c = (float) Math.cos(Math.toRadians(at[2])) * half;
            float s2 = (float) Math.sin(Math.toRadians(at[2])) * half;
            int grey = (int) Math.round(255.0 * p.shade());
            // This is an opaque grey tint; for example, shade 0.5 gives grey 128 and colour
            // 0xFF808080.
            int color = 0xFF000000 | grey << 16 | grey << 8 | grey;
            corner(out, pose, cx - c + s2, cy - s2 - c, s.getU0(), s.getV0(), color);
            corner(out, pose, cx - c - s2, cy - s2 + c, s.getU0(), s.getV1(), color);
            corner(out, pose, cx + c - s2, cy + s2 + c, s.getU1(), s.getV1(), color);
            corner(out, pose, cx + c + s2, cy + s2 - c, s.getU1(), s.getV0(), color);
        }
        // Draw the batch now, before the layers above it.
        g.flush();
    }

    private static void corner(VertexConsumer out, Matrix4f pose, float x, float y, float u, float v, int color) {
        out.addVertex(pose, x, y, 0).setColor(color).setUv(u, v).setLight(0xF000F0);
    }
}
