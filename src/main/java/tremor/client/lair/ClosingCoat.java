package tremor.client.lair;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import tremor.client.hollow.VeinWeb;

/**
 * Draws blots and crack veins on a block display standing in the air of a lair
 * whose front is moving.
 */
final class ClosingCoat
{

    /** Which face each display is covering, remembered while it holds. */
    private static final Map<Display.BlockDisplay, Integer> FROM = new WeakHashMap<>();

    private ClosingCoat() { }

    static void draw(final Display.BlockDisplay shown, final PoseStack pose,
                     final MultiBufferSource buffers, final int light)
    {
        final Minecraft mc = Minecraft.getInstance();

        final int bx = shown.getBlockX();
        final int by = shown.getBlockY();
        final int bz = shown.getBlockZ();

        // The lair whose air this display stands in, if any.
        WorldLairClient.Known known = null;
        // The first lair in this level whose front is moving and whose air holds the block.
        for (final WorldLairClient.Known k : WorldLairClient.KNOWN.values())
        {
            if (k.level == mc.level && k.front > 0 && k.shape().air(bx - k.x, by - k.y, bz - k.z))
            {
                known = k;
                break;
            }
        }
        if (known == null)
        {
            return;
        }
        final int x = bx - known.x;
        final int y = by - known.y;
        final int z = bz - known.z;

        // Blots first, then the vein web on the face the display covers.
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Distance from the camera to the block centre, passed on for drawing.
        final double far = Math.sqrt(cam.distanceToSqr(bx + 0.5, by + 0.5, bz + 0.5));
        LairBlots.drawOn(known, x, y, z, pose.last(), buffers, light, far);

        // Once found, the face is kept, so it stays fixed as the display moves. The weak map drops
        // it along with the display.
        Integer from = FROM.get(shown);
        if (from == null)
        {
            from = from(shown, pose, cam);
            // A nearly centred display is not remembered, so it is tried again next frame.
            if (from < 0)
            {
                return;
            }
            FROM.put(shown, from);
        }

        // Faces come in pairs (0/1, 2/3, 4/5), so flipping the low bit gives the opposite face.
        final int side = from ^ 1;
        // The web belongs to the neighbour beyond that face, on its side facing the display.
        final int[][] web = LairVeins.web(known, x + VeinWeb.DX[from], y + VeinWeb.DY[from],
                z + VeinWeb.DZ[from], side);
        if (web == null)
        {
            return;
        }
        LairVeins.drawOn(side, web, pose.last(), buffers.getBuffer(RenderType.solid()), light,
                far);

        // A solid block the web crosses is carried along with it.
        final BlockPos at = new BlockPos(bx, by, bz);
        // Carried only when the display's own block renders solid.
        if (mc.level.getBlockState(at).isSolidRender(mc.level, at))
        {
            LairVeins.carry(known, x, y, z, side, web);
        }
    }

    /** The face the display is pushed out through, or -1 when it sits nearly centred. */
    private static int from(final Display.BlockDisplay shown, final PoseStack pose,
                            final Vec3 cam)
    {
        // The display's centre relative to the camera. Subtracting the block centre leaves how far
        // it is pushed.
        final Vector3f mid = pose.last().pose().transformPosition(0.5f, 0.5f, 0.5f, new Vector3f());
        final double dx = mid.x - (shown.getBlockX() + 0.5 - cam.x);
        final double dy = mid.y - (shown.getBlockY() + 0.5 - cam.y);
        final double dz = mid.z - (shown.getBlockZ() + 0.5 - cam.z);

        final double ax = Math.abs(dx);
        final double ay = Math.abs(dy);
        final double az = Math.abs(dz);
        final double most = Math.max(ax, Math.max(ay, az));
        // Less than 0.08 blocks off centre counts as not pushed.
        if (most < 0.08)
        {
            return -1;
        }
        // The largest axis wins, with ties going to x and then y. The numbering is 0 for −y, 1 for
        // +y, 2 for −z, 3 for +z, 4 for −x and 5 for +x.
        return ax == most ? (dx < 0 ? 4 : 5)
                : ay == most ? (dy < 0 ? 0 : 1)
                : (dz < 0 ? 2 : 3);
    }
}
