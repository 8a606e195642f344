// Stand-in for Minecraft's GuiGraphics: the GUI's drawing calls over a pose stack; nothing is drawn: each string, item and texture drawn is recorded (with where it lands on the GUI after the pose) and fills are counted, per frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private static final List<String> DRAWN = new ArrayList<>();
    private static int fills;

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    // ---- the frame's record ----

    /** Starts a new frame's record. */
    public static void beginFrame() {
        DRAWN.clear();
        fills = 0;
    }

    /** What was drawn since the frame began, one line each: "x,y #AARRGGBB text", "item ...", "texture ...". */
    public static List<String> drawn() {
        return List.copyOf(DRAWN);
    }

    /** How many rectangles were filled since the frame began. */
    public static int fills() {
        return fills;
    }

    private int[] at(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        return new int[] {Math.round(v.x), Math.round(v.y)};
    }

    // ---- state ----

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    // ---- shapes ----

    public void fill(int minX, int minY, int maxX, int maxY, int colour) {
        fill(minX, minY, maxX, maxY, 0, colour);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int colour) {
        if (minX != maxX && minY != maxY && (colour >>> 24) != 0) {
            fills++;
        }
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int from, int to) {
        fill(minX, minY, maxX, maxY, from);
    }

    public void renderOutline(int x, int y, int width, int height, int colour) {
        fill(x, y, x + width, y + 1, colour);
        fill(x, y + height - 1, x + width, y + height, colour);
        fill(x, y + 1, x + 1, y + height - 1, colour);
        fill(x + width - 1, y + 1, x + width, y + height - 1, colour);
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    /** Records the string where it lands; answers the x after it, as the game does. */
    public int drawString(Font font, String text, int x, int y, int colour, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int[] p = at(x, y);
        // Like the font: an alpha below 4 draws opaque.
        int shown = (colour & 0xFC000000) == 0 ? colour | 0xFF000000 : colour;
        DRAWN.add(String.format(Locale.ROOT, "%d,%d #%08X %s", p[0], p[1], shown, text));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int colour) {
        return drawString(font, text, x, y, colour, true);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, colour, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        drawString(font, text, x - font.width(text) / 2, y, colour);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    /** A tooltip box with the lines, near the point. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int x = mouseX + 12;
        int y = mouseY - 12;
        for (Component line : lines) {
            for (String part : line.getString().split("\n", -1)) {
                drawString(font, part, x, y, 0xFFFFFFFF);
                y += font.lineHeight + 1;
            }
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    // ---- items and textures ----

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            int[] p = at(x, y);
            DRAWN.add(String.format(Locale.ROOT, "%d,%d item %s x%d", p[0], p[1], BuiltInRegistries.ITEM.getKey(stack.getItem()),
                    stack.getCount()));
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int blitOffset, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
        int[] p = at(x, y);
        DRAWN.add(String.format(Locale.ROOT, "%d,%d texture %s %dx%d", p[0], p[1], texture, width, height));
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blit(sprite, x, y, 0, 0F, 0F, width, height, width, height);
    }
}
