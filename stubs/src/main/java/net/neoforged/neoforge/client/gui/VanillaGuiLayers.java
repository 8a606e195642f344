// Stand-in for NeoForge's VanillaGuiLayers: the ids of the game's own GUI layers, which mod layers are placed above or below.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation BOSS_OVERLAY = ResourceLocation.withDefaultNamespace("boss_overlay");
    public static final ResourceLocation DEBUG_OVERLAY = ResourceLocation.withDefaultNamespace("debug_overlay");
    public static final ResourceLocation OVERLAY_MESSAGE = ResourceLocation.withDefaultNamespace("overlay_message");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");

    /** The vanilla layers in drawing order, bottom first (the stand-in's RegisterGuiLayersEvent starts from it). */
    public static final List<ResourceLocation> ORDER = List.of(CROSSHAIR, HOTBAR, BOSS_OVERLAY, DEBUG_OVERLAY,
            OVERLAY_MESSAGE, CHAT);

    private VanillaGuiLayers() {
    }
}
