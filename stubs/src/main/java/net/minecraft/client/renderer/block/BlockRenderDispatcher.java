// Stand-in for Minecraft's BlockRenderDispatcher: looks up block models and draws them into a level's sink or a buffer source.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Lookups go to the shaper and drawing to one ModelBlockRenderer; only MODEL shapes are drawn,
 * where Minecraft's renderSingleBlock also draws ENTITYBLOCK_ANIMATED blocks such as chests
 * through its block entity item renderer.
 */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random) {
        renderBatched(state, pos, level, poseStack, consumer, checkSides, random, ModelData.EMPTY, null);
    }

    /** The block's model as the level would draw it at pos, into one layer's sink. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
            VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data, RenderType renderType) {
        if (state.getRenderShape() == RenderShape.MODEL) {
            // Unlike Minecraft, a failure here is not wrapped in a crash report.
            modelRenderer.tesselateBlock(level, getBlockModel(state), state, pos, poseStack, consumer, checkSides, random,
                    state.getSeed(pos), net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, data, renderType);
        }
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
        renderSingleBlock(state, poseStack, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    /**
     * The block's model at one light, each of its layers into the matching sheet (solid, cutout or translucent), or
     * only the layer given.
     */
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay, ModelData data, RenderType renderType) {
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        BakedModel model = getBlockModel(state);
        for (RenderType layer : model.getRenderTypes(state, RandomSource.create(42L), data)) {
            if (renderType == null || renderType == layer) {
                // Always white, where Minecraft passes the colour its block colours give the
                // state, with no level or position.
                modelRenderer.renderModel(poseStack.last(), buffers.getBuffer(sheet(layer)), state, model, 1.0F, 1.0F, 1.0F,
                        packedLight, packedOverlay, data, layer);
            }
        }
    }

    private static RenderType sheet(RenderType layer) {
        if (layer == RenderType.solid()) {
            return Sheets.solidBlockSheet();
        }
        return layer == RenderType.translucent() || layer == RenderType.tripwire() ? Sheets.translucentItemSheet()
                : Sheets.cutoutBlockSheet();
    }
}
