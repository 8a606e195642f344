// Stand-in for Minecraft's ItemBlockRenderTypes: a block's layer from what it is: liquids translucent, see-through blocks cutout, the rest solid.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;

public class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static RenderType getChunkRenderType(BlockState state) {
        if (state.liquid()) {
            return RenderType.translucent();
        }
        return state.canOcclude() ? RenderType.solid() : RenderType.cutout();
    }

    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        return ChunkRenderTypeSet.of(getChunkRenderType(state));
    }
}
