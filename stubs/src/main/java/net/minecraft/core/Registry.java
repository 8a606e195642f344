// Stand-in for Minecraft's Registry: entries kept by name, in order of registration; holders made on demand.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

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
        byName.put(name, value);
        byValue.put(value, name);
        holder(name).bind(value);
        return value;
    }

    public static <T, V extends T> V register(Registry<T> registry, ResourceLocation name, V value) {
        return registry.register(name, value);
    }

    public T get(ResourceLocation name) {
        return byName.get(name);
    }

    public T get(ResourceKey<T> key) {
        return byName.get(key.location());
    }

    public Optional<T> getOptional(ResourceLocation name) {
        return Optional.ofNullable(byName.get(name));
    }

    public T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) {
            throw new IllegalStateException("Missing " + key);
        }
        return value;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation name = byValue.get(value);
        return name == null ? Optional.empty() : Optional.of(ResourceKey.create(key, name));
    }

    public boolean containsKey(ResourceLocation name) {
        return byName.containsKey(name);
    }

    public Set<ResourceLocation> keySet() {
        return byName.keySet();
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

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation name = byValue.get(value);
        return name == null ? Holder.direct(value) : holder(name);
    }

    /** Fills the entry from a supplier when it is not there yet. */
    public T computeIfAbsent(ResourceLocation name, Supplier<? extends T> value) {
        T have = byName.get(name);
        return have != null ? have : register(name, value.get());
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
