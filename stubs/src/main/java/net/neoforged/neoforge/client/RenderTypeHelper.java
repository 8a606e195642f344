// Stand-in for NeoForge's RenderTypeHelper: the entity-sheet render type that draws a block layer's quads in an entity or block-entity renderer.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** Translucent goes to a translucent sheet (culled or not), cutout layers to the cutout sheet, the rest to the solid one. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent()) {
            return cull ? Sheets.translucentCullBlockSheet() : Sheets.translucentItemSheet();
        }
        if (chunkRenderType == RenderType.cutout() || chunkRenderType == RenderType.cutoutMipped()) {
            return Sheets.cutoutBlockSheet();
        }
        return Sheets.solidBlockSheet();
    }
}
