// Stand-in for Minecraft's GameRenderer: the main camera, the far plane from the render distance, and the core shaders.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    /**
     * These shaders exist from class load here, with a name and format only, unlike Minecraft,
     * whose getters hand back shaders loaded from resources on reload.
     */
    private static final ShaderInstance POSITION = new ShaderInstance("position", DefaultVertexFormat.POSITION);
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_SOLID = new ShaderInstance("rendertype_solid", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_CUTOUT_MIPPED = new ShaderInstance("rendertype_cutout_mipped",
            DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_CUTOUT = new ShaderInstance("rendertype_cutout", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_TRANSLUCENT = new ShaderInstance("rendertype_translucent",
            DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_TRIPWIRE = new ShaderInstance("rendertype_tripwire", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_ENTITY_SOLID = new ShaderInstance("rendertype_entity_solid",
            DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_ENTITY_CUTOUT = new ShaderInstance("rendertype_entity_cutout",
            DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT_CULL = new ShaderInstance(
            "rendertype_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL = new ShaderInstance(
            "rendertype_item_entity_translucent_cull", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_LIGHTNING = new ShaderInstance("rendertype_lightning",
            DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance("rendertype_lines",
            DefaultVertexFormat.POSITION_COLOR_NORMAL);
    private static final ShaderInstance RENDERTYPE_TEXT = new ShaderInstance("rendertype_text",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** The render distance in blocks. */
    public float getRenderDistance() {
        // Read from the options on every call in this stub, unlike Minecraft, which stores this
        // value once per frame as the level renders.
        return minecraft.options.getEffectiveRenderDistance() * 16.0F;
    }

    /** The far clipping plane: four times the render distance. */
    public float getDepthFar() {
        return getRenderDistance() * 4.0F;
    }

    public static ShaderInstance getPositionShader() {
        return POSITION;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return RENDERTYPE_SOLID;
    }

    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return RENDERTYPE_CUTOUT_MIPPED;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return RENDERTYPE_CUTOUT;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return RENDERTYPE_TRANSLUCENT;
    }

    public static ShaderInstance getRendertypeTripwireShader() {
        return RENDERTYPE_TRIPWIRE;
    }

    public static ShaderInstance getRendertypeEntitySolidShader() {
        return RENDERTYPE_ENTITY_SOLID;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return RENDERTYPE_ENTITY_CUTOUT;
    }

    public static ShaderInstance getRendertypeEntityTranslucentCullShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT_CULL;
    }

    public static ShaderInstance getRendertypeItemEntityTranslucentCullShader() {
        return RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL;
    }

    public static ShaderInstance getRendertypeLightningShader() {
        return RENDERTYPE_LIGHTNING;
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return RENDERTYPE_LINES;
    }

    public static ShaderInstance getRendertypeTextShader() {
        return RENDERTYPE_TEXT;
    }
}
