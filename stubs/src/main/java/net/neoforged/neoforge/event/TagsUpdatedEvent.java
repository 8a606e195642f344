// Stand-in for NeoForge's TagsUpdatedEvent: tags were (re)loaded.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/**
 * There are no getters in this stub, whereas NeoForge exposes the registry access and the update
 * cause.
 */
public class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;
    private final boolean fromServer;

    public TagsUpdatedEvent(RegistryAccess registryAccess, boolean fromServer) {
        this.registryAccess = registryAccess;
        this.fromServer = fromServer;
    }
}
