// Stand-in for Minecraft's TextureAtlas: nothing to stitch, so each sprite name takes the next 16x16 cell of a 2048x2048 sheet.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace(
            "textures/atlas/particles.png");
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    private static final int SIZE = 2048;
    private static final int CELL = 16;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        getSprite(MISSING);
    }

    /**
     * An unknown name gets the next free cell here, while Minecraft gives it the missing sprite;
     * here that happens only after 128 x 128 cells.
     */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null) {
            int cell = sprites.size();
            int perRow = SIZE / CELL;
            if (cell >= perRow * perRow) {
                return sprites.get(MISSING);
            }
            sprite = new TextureAtlasSprite(location, name, SIZE, SIZE, cell % perRow * CELL, cell / perRow * CELL, CELL, CELL);
            sprites.put(name, sprite);
        }
        return sprite;
    }

    @Override
    public String toString() {
        return "TextureAtlas[" + location + ", " + sprites.size() + " sprites]";
    }
}
