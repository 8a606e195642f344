// Stand-in for Minecraft's Registry: entries kept by name, in order of registration; holders made on demand.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation name, V value) {
        // Registering a name or value again overwrites the maps here, leaves the earlier value's
        // reverse entry in place and rebinds the same holder, while Minecraft's registry throws on
        // a duplicate key or value.
        byName.put(name, value);
        byValue.put(value, name);
        holder(name).bind(value);
        return value;
    }

    public T get(ResourceLocation name) {
        return byName.get(name);
    }

    public T get(ResourceKey<T> key) {
        return byName.get(key.location());
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation name) {
        return byName.containsKey(name);
    }

    /** The holder for a name, bound now or once the entry is registered. */
    public Holder.Reference<T> holder(ResourceLocation name) {
        return holders.computeIfAbsent(name, n -> new Holder.Reference<>(ResourceKey.create(key, n)));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        Holder.Reference<T> h = holders.get(key.location());
        return h != null && h.isBound() ? Optional.of(h) : Optional.empty();
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
    }

    /** This registry as a lookup of holders by key. */
    public HolderLookup.RegistryLookup<T> asLookup() {
        return key -> getHolder(key);
    }

    @Override
    public Iterator<T> iterator() {
        return byName.values().iterator();
    }
}
