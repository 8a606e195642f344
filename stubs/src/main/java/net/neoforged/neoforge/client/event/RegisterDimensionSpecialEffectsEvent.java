// Stand-in for NeoForge's RegisterDimensionSpecialEffectsEvent: mod bus; sky and fog effects are kept by effects id in RegisterDimensionSpecialEffectsEvent.EFFECTS for the launcher.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterDimensionSpecialEffectsEvent extends Event implements IModBusEvent {
    /** Effects by the id a dimension type names, as last registered; a new event starts it empty. */
    public static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new LinkedHashMap<>();

    public RegisterDimensionSpecialEffectsEvent() {
        EFFECTS.clear();
    }

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) {
        EFFECTS.put(dimensionType, effects);
    }
}
