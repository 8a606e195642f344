// Stand-in for NeoForge's RegisterKeyMappingsEvent: mod bus; the mod's key mappings are kept in RegisterKeyMappingsEvent.MAPPINGS (in order) for the launcher to add to the options.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** What the last posted event registered, in order; a new event starts it empty. */
    public static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
        MAPPINGS.clear();
    }

    public void register(KeyMapping key) {
        MAPPINGS.add(key);
    }
}
