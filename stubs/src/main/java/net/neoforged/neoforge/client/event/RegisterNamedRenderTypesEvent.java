// Stand-in for NeoForge's RegisterNamedRenderTypesEvent: mod bus; render types that block models name are kept by name in RegisterNamedRenderTypesEvent.RENDER_TYPES for the launcher.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.RenderTypeGroup;

public class RegisterNamedRenderTypesEvent extends Event implements IModBusEvent {
    /** The registered groups by name; a new event starts it empty. */
    public static final Map<ResourceLocation, RenderTypeGroup> RENDER_TYPES = new LinkedHashMap<>();

    public RegisterNamedRenderTypesEvent() {
        RENDER_TYPES.clear();
    }

    public void register(ResourceLocation key, RenderType blockRenderType, RenderType entityRenderType) {
        register(key, blockRenderType, entityRenderType, entityRenderType);
    }

    public void register(ResourceLocation key, RenderType blockRenderType, RenderType entityRenderType,
                         RenderType fabulousEntityRenderType) {
        if (RENDER_TYPES.containsKey(key)) {
            throw new IllegalStateException("Render type " + key + " is already registered");
        }
        RENDER_TYPES.put(key, new RenderTypeGroup(blockRenderType, entityRenderType, fabulousEntityRenderType));
    }
}
