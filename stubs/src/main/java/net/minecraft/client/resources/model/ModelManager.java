// Stand-in for Minecraft's ModelManager: the atlases and baked models; with no model files, a model by location is a cube with its sprite.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

public class ModelManager {
    private final TextureManager textureManager;
    private final BlockModelShaper blockModelShaper;
    private final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missingModel;

    public ModelManager(TextureManager textureManager) {
        this.textureManager = textureManager;
        this.blockModelShaper = new BlockModelShaper(this);
        this.missingModel = cube(ResourceLocation.withDefaultNamespace("missingno"));
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textureManager.getTexture(location);
    }

    /**
     * An unknown location gets a new full cube textured by the sprite named after its id, then
     * cached; Minecraft returns the missing model instead.
     */
    public BakedModel getModel(ModelResourceLocation location) {
        return models.computeIfAbsent(location, l -> cube(l.id()));
    }

    private BakedModel cube(ResourceLocation sprite) {
        return SimpleBakedModel.boxes(List.of(new AABB(0, 0, 0, 1, 1, 1)),
                getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(sprite));
    }
}
