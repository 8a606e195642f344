// Stand-in for Minecraft's DebugScreenOverlay: the F3 screen: vanilla's lines of place, chunk, facing, biome and target (of its many), which NeoForge's CustomizeGuiOverlayEvent.DebugText lets mods change before they are drawn.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean renderDebug;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen() {
        return renderDebug && !minecraft.options.hideGui;
    }

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        List<String> left = getGameInformation();
        List<String> right = getSystemInformation();
        NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(graphics, delta, left, right));
        int y = 2;
        for (String line : left) {
            if (!line.isEmpty()) {
                // Vanilla fills a translucent box behind each non-empty line before drawing its
                // text, while this stub draws only the text.
                graphics.drawString(minecraft.font, line, 2, y, 0xE0E0E0, false);
            }
            y += 9;
        }
        y = 2;
        for (String line : right) {
            if (!line.isEmpty()) {
                graphics.drawString(minecraft.font, line, graphics.guiWidth() - 2 - minecraft.font.width(line), y, 0xE0E0E0, false);
            }
            y += 9;
        }
    }

    /** The left side: the version, the frame rate, then the dimension, place, block, chunk, facing and biome as vanilla writes them. */
    protected List<String> getGameInformation() {
        List<String> out = new ArrayList<>();
        out.add("Minecraft 1.21.1 (stand-in)");
        // Vanilla's frame-rate line also carries the frame limit, vsync and graphics settings,
        // while this one gives only the count.
        out.add(minecraft.getFps() + " fps");
        var e = minecraft.getCameraEntity();
        if (e != null && minecraft.level != null) {
            BlockPos pos = e.blockPosition();
            int cx = pos.getX() >> 4;
            int cz = pos.getZ() >> 4;
            var facing = e.getDirection();
            // The stand-in force-loads no chunks (it has no /forceload).
            out.add(String.format(Locale.ROOT, "%s FC: %d", minecraft.level.dimension().location(), 0));
            out.add("");
            out.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", e.getX(), e.getY(), e.getZ()));
            out.add(String.format(Locale.ROOT, "Block: %d %d %d [%d %d %d]", pos.getX(), pos.getY(), pos.getZ(), pos.getX() & 15,
                    pos.getY() & 15, pos.getZ() & 15));
            out.add(String.format(Locale.ROOT, "Chunk: %d %d %d [%d %d in r.%d.%d.mca]", cx, pos.getY() >> 4, cz, cx & 31, cz & 31,
                    cx >> 5, cz >> 5));
            out.add(String.format(Locale.ROOT, "Facing: %s (%s) (%.1f / %.1f)", facing, switch (facing) {
                case NORTH -> "Towards negative Z";
                case SOUTH -> "Towards positive Z";
                case WEST -> "Towards negative X";
                case EAST -> "Towards positive X";
                default -> "Invalid";
            }, Mth.wrapDegrees(e.getYRot()), Mth.wrapDegrees(e.getXRot())));
            out.add("Biome: " + minecraft.level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"));
        }
        return out;
    }

    /** The right side: Java and memory, then the block and the fluid the camera looks at within 20 blocks. */
    protected List<String> getSystemInformation() {
        List<String> out = new ArrayList<>();
        out.add("Java: " + System.getProperty("java.version"));
        // Vanilla gives the percent used and used over maximum MB, then lines for allocation, CPU
        // and display, while this gives only the used MB.
        out.add(String.format(Locale.ROOT, "Mem: %d MB", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20));
        var e = minecraft.getCameraEntity();
        if (e != null && minecraft.level != null) {
            if (e.pick(20.0, 0.0F, false) instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                BlockPos at = hit.getBlockPos();
                out.add("");
                out.add(ChatFormatting.UNDERLINE + "Targeted Block: " + at.getX() + ", " + at.getY() + ", " + at.getZ());
                // Vanilla follows the block's id with its state properties and its tags.
                out.add(String.valueOf(BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(at).getBlock())));
            }
            if (e.pick(20.0, 0.0F, true) instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && !minecraft.level.getFluidState(hit.getBlockPos()).isEmpty()) {
                BlockPos at = hit.getBlockPos();
                out.add("");
                out.add(ChatFormatting.UNDERLINE + "Targeted Fluid: " + at.getX() + ", " + at.getY() + ", " + at.getZ());
            }
        }
        return out;
    }
}
