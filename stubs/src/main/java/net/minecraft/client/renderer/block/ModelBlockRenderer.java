// Stand-in for Minecraft's ModelBlockRenderer: puts a model's quads into a vertex sink, flat-lit, hidden faces left out.
package net.minecraft.client.renderer.block;

import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Always lit flat, where Minecraft uses smooth ambient-occlusion lighting when it is on and the
 * model allows it, and never tinted, where Minecraft colours tinted quads from the block's colours
 * at their position; renderModel works as Minecraft's does.
 */
public class ModelBlockRenderer {
    private static final Direction[] DIRECTIONS = Direction.values();

    public void tesselateBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay, ModelData data,
            RenderType renderType) {
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        for (Direction d : DIRECTIONS) {
            random.setSeed(seed);
            List<BakedQuad> quads = model.getQuads(state, d, random, data, renderType);
            if (quads.isEmpty()) {
                continue;
            }
            next.setWithOffset(pos, d);
            if (checkSides && !shouldRenderFace(level, next)) {
                continue;
            }
            renderFlat(level, poseStack, consumer, quads, LevelRenderer.getLightColor(level, state, next), packedOverlay);
        }
        random.setSeed(seed);
        List<BakedQuad> unculled = model.getQuads(state, null, random, data, renderType);
        if (!unculled.isEmpty()) {
            renderFlat(level, poseStack, consumer, unculled, LevelRenderer.getLightColor(level, state, pos), packedOverlay);
        }
    }

    /** A face shows unless the block it faces fills its whole space and hides what is behind it. */
    private static boolean shouldRenderFace(BlockAndTintGetter level, BlockPos neighbour) {
        // Only the neighbour's isSolidRender decides here; Minecraft asks Block.shouldRenderFace,
        // which also compares face shapes and, for example, hides glass against glass.
        return !level.getBlockState(neighbour).isSolidRender(level, neighbour);
    }

    private static void renderFlat(BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer, List<BakedQuad> quads,
            int light, int packedOverlay) {
        int[] lights = {light, light, light, light};
        for (BakedQuad quad : quads) {
            float shade = level.getShade(quad.getDirection(), quad.isShade());
            float[] brightness = new float[4];
            Arrays.fill(brightness, shade);
            consumer.putBulkData(poseStack.last(), quad, brightness, 1.0F, 1.0F, 1.0F, 1.0F, lights, packedOverlay, true);
        }
    }

    /** Every quad of the model at one light; tinted quads take the colour given, the others stay white. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red,
            float green, float blue, int packedLight, int packedOverlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (Direction d : DIRECTIONS) {
            random.setSeed(42L);
            renderQuads(pose, consumer, red, green, blue, model.getQuads(state, d, random, data, renderType), packedLight,
                    packedOverlay);
        }
        random.setSeed(42L);
        renderQuads(pose, consumer, red, green, blue, model.getQuads(state, null, random, data, renderType), packedLight,
                packedOverlay);
    }

    private static void renderQuads(PoseStack.Pose pose, VertexConsumer consumer, float red, float green, float blue,
            List<BakedQuad> quads, int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            float r = quad.isTinted() ? Math.max(0, Math.min(1, red)) : 1.0F;
            float g = quad.isTinted() ? Math.max(0, Math.min(1, green)) : 1.0F;
            float b = quad.isTinted() ? Math.max(0, Math.min(1, blue)) : 1.0F;
            consumer.putBulkData(pose, quad, r, g, b, 1.0F, packedLight, packedOverlay);
        }
    }
}
