package tremor.client.depth;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import tremor.core.depth.BendsVeins;

/**
 * A full-screen overlay of {@link BendsVeins} whose strength eases toward the
 * current bends level.
 */
public final class BendsOverlay {

  public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("tremor", "depth_bends");

  /** The overlay texture size, stretched over the screen. */
  private static final int W = 256;
  private static final int H = 144;
  /** How fast the shown level follows the target in either direction, per tick of real time. */
  private static final float RISE = 0.05F;
  private static final float FALL = 0.025F;
  /** The number of levels; the texture is redrawn only when the level changes. */
  private static final int STEPS = 200;
  private static final BendsVeins VEINS = new BendsVeins(46037);

  private static DynamicTexture texture;
  private static ResourceLocation drawn;
  private static float shown;
  private static int filled = -1;

  private BendsOverlay() {
  }

  public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
    // Under the crosshair and the hotbar, over the view.
    event.registerBelow(VanillaGuiLayers.CROSSHAIR, ID, BendsOverlay::render);
  }

  /** The bends level the screen is showing. */
  public static double shown() {
    return shown;
  }

  public static void render(GuiGraphics g, DeltaTracker delta) {
    float step = delta.getRealtimeDeltaTicks();
    float target = (float) DepthClient.bends();
    // Moves at most 0.05 per tick up and 0.025 down. From 0, reaching 1 takes 20 ticks, and
    // falling back takes 40.
    shown += Mth.clamp(target - shown, -FALL * step, RISE * step);
    shown = Mth.clamp(shown, 0, 1);
    // A shown level under 0.0025 rounds to 0, and then nothing is drawn.
    int level = Math.round(shown * STEPS);
    if (level == 0) {
      return;
    }
    // Created and registered once, on the first visible frame.
    if (texture == null) {
      texture = new DynamicTexture(W, H, false);
      drawn = Minecraft.getInstance().getTextureManager().register("tremor_bends", texture);
    }
    // Because filled starts at -1, the first visible level always draws. After that, the pixels
    // are redrawn only when the rounded level changes.
    if (level != filled) {
      filled = level;
      NativeImage image = texture.getPixels();
      for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
          // Pixels are indexed row by row, from 0 to 256 * 144 - 1. The ARGB color is converted to
          // the ABGR layout NativeImage stores.
          image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(VEINS.argb(y * W + x, (double) level / STEPS)));
        }
      }
      texture.upload();
    }
    // Depth is turned off so the overlay covers the whole scene, and it is restored afterwards for
    // later GUI drawing.
    RenderSystem.disableDepthTest();
    RenderSystem.depthMask(false);
    RenderSystem.enableBlend();
    // Passing the GUI size as both the drawn size and the texture size stretches the 256 by 144
    // texture over the full screen.
    g.blit(drawn, 0, 0, -90, 0.0F, 0.0F, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
    RenderSystem.disableBlend();
    RenderSystem.depthMask(true);
    RenderSystem.enableDepthTest();
  }

}
