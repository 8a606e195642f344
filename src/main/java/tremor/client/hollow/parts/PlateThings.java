/*
 * Draws a shrinking item above each nearby part of kind 3 whose item is gone but still inside its
 * fading window. draw finds the point centred on top of the part's face block, samples light
 * there, and passes camera-relative offsets plus spin, tilt and rise from the age to thing. One
 * shared buffer source is fetched lazily and flushed once.
 */
package tremor.client.hollow.parts;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import tremor.hollow.parts.HollowPart;
import tremor.hollow.parts.SurfacePath;

/** An eaten item hangs above its plate, twists, tips over and sinks
 * for a while after the part is gone. */
final class PlateThings {
    private PlateThings() {}

    static void draw(List<HollowPart> parts, ClientLevel level, double now, Vec3 cam) {
        // Stays null until a part qualifies, so a frame with nothing to draw neither fetches nor
        // flushes a buffer.
        MultiBufferSource.BufferSource buf = null;
        PoseStack pose = new PoseStack();
        for (HollowPart p : parts) {
            if (p.isRemoved() || p.kind() != 3) continue;
            // 1024 is 32 squared, so parts more than 32 blocks from the camera are skipped.
            if (p.distanceToSqr(cam) > 1024) continue;
            if (buf == null) buf = Minecraft.getInstance().renderBuffers().bufferSource();
            long face = p.geom().getLong("face");
            double ex = SurfacePath.x(face) + 0.5;
            double ey = SurfacePath.y(face) + 1;
            double ez = SurfacePath.z(face) + 0.5;
            int light = LevelRenderer.getLightColor(
                    level, BlockPos.containing(ex, ey + 0.1, ez));
            ItemStack item = p.item();
            double age = p.sinceGone(now);
            if (!item.isEmpty() && p.gone() && age < 16 * 10) {
                // p01 runs from 0 to 1 across the 160-unit window; at age 80 it is 0.5, giving
                // spin 120°, tilt 35° and rise 0.15 - 0.225 = -0.075.
                double p01 = age / (16 * 10);
                thing(pose, buf, level, item,
                        ex - cam.x, ey - cam.y, ez - cam.z,
                        (float) (age * 1.5), (float) (p01 * 70),
                        0.15 - 0.45 * p01, light, 99);
            }
        }
        if (buf != null) buf.endBatch();
    }

    private static void thing(PoseStack pose, MultiBufferSource buf,
            ClientLevel level, ItemStack stack, double tx, double ty, double tz,
            float spin, float tilt, double rise, int light, int seed) {
        pose.pushPose();
        // Translate, spin, tilt, then scale: the tilt turns with the spin, and the scale applies
        // only to the item.
        pose.translate(tx, ty + rise, tz);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        pose.mulPose(Axis.XP.rotationDegrees(tilt));
        pose.scale(0.36f, 0.36f, 0.36f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack,
                ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buf, level, seed);
        // Popping undoes this item's transforms, so the shared stack does not build up across
        // parts.
        pose.popPose();
    }
}
