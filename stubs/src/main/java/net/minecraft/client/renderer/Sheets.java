// Stand-in for Minecraft's Sheets: the entity-style render types over the block atlas.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Only four of Minecraft's sheet getters, each over the block atlas.
 */
public class Sheets {
    private Sheets() {
    }

    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentItemSheet() {
        return RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
