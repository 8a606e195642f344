/*
 * Draws a thumper's collar from a standalone model, raised above the block by an offset that
 * depends on the time since the thumper's last stroke. The model has to be registered through
 * `onRegisterModels` so the model manager has it baked by the time `render` looks it up.
 */
package tremor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import tremor.block.ThumperBlockEntity;
import tremor.block.TremorBlocks;
import tremor.core.behavior.TrapRules;

/**
 * The thumper's collar, drawn from its own standalone model and lifted by
 * {@link TrapRules#collar} from the ticks since the last stroke. The rest of the thumper is the
 * block model.
 */
public final class ThumperRenderer implements BlockEntityRenderer<ThumperBlockEntity> {
    /**
     * The collar model's location, used both to register it and to fetch it when drawing.
     */
    private static final ModelResourceLocation COLLAR = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("tremor", "block/thumper_collar"));

    /** How far off the collar is still drawn. */
    private static final int VIEW_DISTANCE = 256;

    public ThumperRenderer(BlockEntityRendererProvider.Context context) {}

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TremorBlocks.THUMPER_ENTITY.get(), ThumperRenderer::new);
    }

    public static void onRegisterModels(ModelEvent.RegisterAdditional event) {
        event.register(COLLAR);
    }

    @Override
    public void render(ThumperBlockEntity thumper, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = thumper.getLevel();
        if (level == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Game ticks since the stroke, plus the partial tick so the lift moves smoothly between
        // ticks.
        double ticks = (double) (level.getGameTime() - thumper.stroke()) + partialTick;
        pose.pushPose();
        // The collar value is divided by 16, so it is read as sixteenths of a block. For example,
        // a value of 4 lifts the collar by 0.25 block.
        pose.translate(0.0, TrapRules.collar(ticks) / 16.0, 0.0);
        // The collar is drawn untinted (all colour factors 1.0), with no block state, using the
        // block entity's own light and overlay.
        mc.getBlockRenderer().getModelRenderer().renderModel(
                pose.last(), buffers.getBuffer(Sheets.solidBlockSheet()), null, mc.getModelManager().getModel(COLLAR),
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, RenderType.solid());
        // Popping undoes the lift, so it does not carry over into later draws that share this pose
        // stack.
        pose.popPose();
    }

    @Override
    public int getViewDistance() {
        return VIEW_DISTANCE;
    }
}
