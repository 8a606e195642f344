// Stand-in for NeoForge's RegisterGuiLayersEvent: mod bus; places GUI layers among the vanilla ones; the launcher draws RegisterGuiLayersEvent.LAYERS (id → layer, bottom first) each frame.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /**
     * Every layer in drawing order, bottom first. A new event starts it again from the vanilla ids
     * (VanillaGuiLayers.ORDER), each holding a layer that draws nothing; the launcher may put its own
     * drawing under those ids (put keeps the order).
     */
    public static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new LinkedHashMap<>();

    private static final LayeredDraw.Layer NOTHING = (graphics, deltaTracker) -> {
    };

    public RegisterGuiLayersEvent() {
        LAYERS.clear();
        for (ResourceLocation id : VanillaGuiLayers.ORDER) {
            LAYERS.put(id, NOTHING);
        }
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(LAYERS.size(), id, layer);
    }

    private static int indexOf(ResourceLocation other) {
        int at = new ArrayList<>(LAYERS.keySet()).indexOf(other);
        if (at < 0) {
            throw new IllegalArgumentException("No GUI layer " + other);
        }
        return at;
    }

    private static void insert(int at, ResourceLocation id, LayeredDraw.Layer layer) {
        if (LAYERS.containsKey(id)) {
            throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        }
        List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> entries = new ArrayList<>(LAYERS.entrySet());
        entries.add(at, Map.entry(id, layer));
        LAYERS.clear();
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : entries) {
            LAYERS.put(e.getKey(), e.getValue());
        }
    }
}
