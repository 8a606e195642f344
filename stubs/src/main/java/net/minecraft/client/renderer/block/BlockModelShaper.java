// Stand-in for Minecraft's BlockModelShaper: each block state's model, baked on first use from its shape and a sprite named after the block.
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BlockModelShaper {
    private final ModelManager modelManager;
    private final Map<BlockState, BakedModel> models = new ConcurrentHashMap<>();

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, this::bake);
    }

    public TextureAtlasSprite getParticleIcon(BlockState state) {
        return getBlockModel(state).getParticleIcon();
    }

    /** Blocks not drawn as a model get no quads; the rest one box per box of their shape, or a full cube if shapeless. */
    private BakedModel bake(BlockState state) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = modelManager.getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(key == null
                ? ResourceLocation.withDefaultNamespace("missingno")
                : ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath()));
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
            return SimpleBakedModel.boxes(List.of(), sprite);
        }
        List<AABB> boxes = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
        return SimpleBakedModel.boxes(boxes.isEmpty() ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : boxes, sprite);
    }
}
