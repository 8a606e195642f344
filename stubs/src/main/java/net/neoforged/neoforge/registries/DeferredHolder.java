// Stand-in for NeoForge's DeferredHolder: a registry entry named before it exists, resolved once registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation name) {
        return new DeferredHolder<>(ResourceKey.create(registry, name));
    }

    @SuppressWarnings("unchecked")
    private Holder.Reference<R> reference() {
        // Looked up again on every call. NeoForge's holder binds once and then keeps the
        // reference.
        Registry<R> registry = (Registry<R>) BuiltInRegistries.registry(ResourceKey.createRegistryKey(key.registry()));
        return registry.holder(key.location());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) reference().value();
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return reference().isBound();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
