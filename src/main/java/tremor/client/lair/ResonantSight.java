package tremor.client.lair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import tremor.item.ResonantHelmetItem;

/**
 * The resonant sight the resonant helmet grants: how much of what stirs under the ground the local
 * player sees, eased in as the helmet goes on and out as it comes off; and the cracks a struck
 * body shows, drawn from the block-breaking stages.
 */
public final class ResonantSight {

    /** Seconds the sight takes to come, and to go. */
    static final double IN_SECONDS = 0.6, OUT_SECONDS = 0.3;

    /** How far the cracks stand off the faces they cover. */
    static final float OUT = 0.002F;

    /** The breaking stages, 0 (first crack) to 9 (about to break). */
    private static final ResourceLocation[] STAGES = new ResourceLocation[10];

    static {
        for (int i = 0; i < STAGES.length; i++) {
            STAGES[i] = ResourceLocation.withDefaultNamespace("block/destroy_stage_" + i);
        }
    }

    /** The six faces of the unit cube: the corners of each, wound outward, and its normal. */
    private static final float[][] FACES = {
            {0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0},
            {0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, -1},
            {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1},
            {0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, -1, 0, 0},
            {1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0},
    };
    /** The texture corner of each face corner. */
    private static final float[][] UV = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

    private static double shown;
    private static long nanos;

    private ResonantSight() {}

    /** The sight this frame, 0 to 1. */
    public static float sight() {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean worn = player != null && ResonantHelmetItem.worn(player);
        long now = System.nanoTime();
        // The first call, and any gap of a second or more, lands on the goal.
        double seconds = nanos == 0 ? 1 : Math.min(1, (now - nanos) / 1e9);
        nanos = now;
        double goal = worn ? 1 : 0;
        shown += (goal - shown) * (1 - Math.exp(-seconds / (goal > shown ? IN_SECONDS : OUT_SECONDS)));
        if (Math.abs(goal - shown) < 1e-3) shown = goal;
        return (float) shown;
    }

    /**
     * The cracks of breaking stage {@code stage} (0 to 9) over the unit cube at {@code pose}, lit by
     * {@code light}. The buffer must take block-atlas cutout quads.
     */
    public static void cracks(VertexConsumer out, PoseStack.Pose pose, int stage, int light) {
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite sprite = atlas.getSprite(STAGES[Math.max(0, Math.min(9, stage))]);
        for (float[] f : FACES) {
            for (int c = 0; c < 4; c++) {
                // Pushed out from the cube's centre so the cracks lie over the faces, not in them.
                float x = 0.5F + (f[3 * c] - 0.5F) * (1 + 2 * OUT);
                float y = 0.5F + (f[3 * c + 1] - 0.5F) * (1 + 2 * OUT);
                float z = 0.5F + (f[3 * c + 2] - 0.5F) * (1 + 2 * OUT);
                out.addVertex(pose, x, y, z)
                        .setColor(255, 255, 255, 255)
                        .setUv(sprite.getU(UV[c][0]), sprite.getV(UV[c][1]))
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, f[12], f[13], f[14]);
            }
        }
    }
}
