// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from what renderers may use.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Only the block dispatcher is exposed here; Minecraft's context offers many more services.
     */
    class Context {
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;

        public Context(BlockRenderDispatcher blockRenderDispatcher, ItemRenderer itemRenderer) {
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
        }

        public BlockRenderDispatcher getBlockRenderDispatcher() {
            return blockRenderDispatcher;
        }
    }
}
