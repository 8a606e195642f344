// Stand-in for Minecraft's DisplayRenderer: draws a display entity's content from its render state; a block display as a single block.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;

/**
 * Pushes the pose and draws the content unchanged, where Minecraft first applies the display's
 * billboard turn, its interpolated transformation and its brightness override.
 */
public abstract class DisplayRenderer<T extends Display, S> extends EntityRenderer<T> {
    protected DisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        S state = getSubState(entity);
        if (state != null) {
            poseStack.pushPose();
            renderInner(entity, state, poseStack, buffers, packedLight, partialTick);
            poseStack.popPose();
        }
    }

    protected abstract S getSubState(T entity);

    public abstract void renderInner(T entity, S state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            float partialTick);

    public static class BlockDisplayRenderer extends DisplayRenderer<Display.BlockDisplay, Display.BlockDisplay.BlockRenderState> {
        private final BlockRenderDispatcher blockRenderer;

        public BlockDisplayRenderer(EntityRendererProvider.Context context) {
            super(context);
            this.blockRenderer = context.getBlockRenderDispatcher();
        }

        @Override
        protected Display.BlockDisplay.BlockRenderState getSubState(Display.BlockDisplay entity) {
            // Always a fresh state, never null, unlike Minecraft's.
            return new Display.BlockDisplay.BlockRenderState(entity.getBlockState());
        }

        @Override
        public void renderInner(Display.BlockDisplay entity, Display.BlockDisplay.BlockRenderState state, PoseStack poseStack,
                MultiBufferSource buffers, int packedLight, float partialTick) {
            blockRenderer.renderSingleBlock(state.blockState(), poseStack, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        }
    }
}
