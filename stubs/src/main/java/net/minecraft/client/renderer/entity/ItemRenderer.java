// Stand-in for Minecraft's ItemRenderer: a block item drawn as its block, any other item as a flat two-sided card with its sprite.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final BlockRenderDispatcher blockRenderer;
    private final ModelManager modelManager;

    public ItemRenderer(BlockRenderDispatcher blockRenderer, ModelManager modelManager) {
        this.blockRenderer = blockRenderer;
        this.modelManager = modelManager;
    }

    /**
     * Ignores the display context, level and seed, unlike Minecraft, which applies the model's
     * transform for that context; here a block item draws as its block's default state, and any
     * other item as two opposite-facing quads of its item sprite.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // Centred on the pose's origin.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        if (stack.getItem() instanceof BlockItem block) {
            blockRenderer.renderSingleBlock(block.getBlock().defaultBlockState(), poseStack, buffers, packedLight, packedOverlay);
        } else {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            TextureAtlasSprite sprite = modelManager.getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(key == null
                    ? ResourceLocation.withDefaultNamespace("missingno")
                    : ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "item/" + key.getPath()));
            VertexConsumer out = buffers.getBuffer(Sheets.cutoutBlockSheet());
            PoseStack.Pose pose = poseStack.last();
            card(out, pose, sprite, 0.5F, 1, packedLight, packedOverlay);
            card(out, pose, sprite, 0.5F, -1, packedLight, packedOverlay);
        }
        poseStack.popPose();
    }

    private static void card(VertexConsumer out, PoseStack.Pose pose, TextureAtlasSprite sprite, float z, int facing, int light,
            int overlay) {
        float[][] corners = facing > 0 ? new float[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}} : new float[][] {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (float[] c : corners) {
            out.addVertex(pose, c[0], c[1], z).setColor(-1).setUv(sprite.getU(c[0]), sprite.getV(1 - c[1])).setOverlay(overlay)
                    .setLight(light).setNormal(pose, 0, 0, facing);
        }
    }
}
