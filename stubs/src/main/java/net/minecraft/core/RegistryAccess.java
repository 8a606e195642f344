// Stand-in for Minecraft's RegistryAccess: every registry, built-in and data-driven, from one global map.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess GLOBAL = new RegistryAccess();

    private RegistryAccess() {
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        Registry<E> r = (Registry<E>) BuiltInRegistries.registry((ResourceKey) key);
        return r;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> r = registryOrThrow(key);
        // This never returns an empty Optional, while Minecraft's lookup gives an empty one for a
        // registry it lacks.
        return Optional.of(r.asLookup());
    }
}
