/*
 * Draws a quicksand block entity as the block it holds in `original()`. For each frame, `render`
 * bakes nothing itself: it fetches that block's baked model, reseeds one shared random from the
 * block's position seed, and tesselates the model once per render type the model reports. Each
 * pass goes through the entity version of that render type. `onRegisterRenderers` must run during
 * renderer registration for any of this to be used.
 */
package tremor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import tremor.block.QuicksandBlockEntity;
import tremor.block.TremorBlocks;

/**
 * The quicksand, drawn as the block it took the place of: the original block's own model, with
 * its own render types and seed, through the entity render types.
 */
public final class QuicksandRenderer implements BlockEntityRenderer<QuicksandBlockEntity> {
    /** How far off the quicksand is still drawn. */
    private static final int VIEW_DISTANCE = 256;

    /** The model's random, reseeded from the block's position for each draw. */
    private final RandomSource random = RandomSource.create();

    /**
     * The context is not needed; every draw reads the block renderer from the client instance.
     */
    public QuicksandRenderer(BlockEntityRendererProvider.Context context) {}

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TremorBlocks.QUICKSAND_ENTITY.get(), QuicksandRenderer::new);
    }

    @Override
    public void render(QuicksandBlockEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState original = entity.original();
        Level level = entity.getLevel();
        // Originals whose render shape is not MODEL have no baked model to draw, so nothing is
        // drawn for them.
        if (level == null || original.getRenderShape() != RenderShape.MODEL) return;
        BlockPos pos = entity.getBlockPos();
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = blocks.getBlockModel(original);
        // The seed depends on both the block and its position, so a model with random variants
        // picks the same variant here as the block itself would at that spot.
        long seed = original.getSeed(pos);
        ModelData data = model.getModelData(level, pos, original, ModelData.EMPTY);
        // The random is shared by every block this renderer draws. Reseeding it before the render
        // types are read and before each tesselation keeps the choice steady from frame to frame.
        this.random.setSeed(seed);
        for (RenderType type : model.getRenderTypes(original, this.random, data)) {
            // Block render types can't be used in a block entity's buffers directly, so each one
            // is mapped to its entity counterpart.
            var consumer = buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false));
            // Passing true asks for faces hidden by neighbouring blocks to be skipped, as chunk
            // rendering would.
            blocks.getModelRenderer().tesselateBlock(
                    level, model, original, pos, pose, consumer, true, this.random, seed, overlay, data, type);
        }
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }
}
