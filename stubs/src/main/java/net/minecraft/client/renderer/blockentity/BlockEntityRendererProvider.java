// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from what renderers may use.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Unlike Minecraft's, its Context holds only two renderers and offers no getters.
 */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;

        public Context(BlockRenderDispatcher blockRenderDispatcher, ItemRenderer itemRenderer) {
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
        }
    }
}
