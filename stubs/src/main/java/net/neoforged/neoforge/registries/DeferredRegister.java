// Stand-in for NeoForge's DeferredRegister: entries named at class load and registered when RegisterEvent comes.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return register(name, key -> sup.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> func) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        // Nothing checks for a repeated name or for a call after registration. NeoForge throws on
        // a duplicate name and on any entry added once RegisterEvent has fired.
        entries.put(holder, () -> func.apply(id));
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        return DeferredHolder.create(registryKey, id);
    }

    /**
     * Each call adds another listener. NeoForge throws if the same register is added to an event
     * bus a second time.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
                event.register(registryKey, e.getKey().getId(), () -> e.getValue().get());
            }
        });
    }

    /** Blocks, handed out as {@link DeferredBlock}s. */
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {
        protected Blocks(String namespace) {
            super(net.minecraft.core.registries.Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends net.minecraft.world.level.block.Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
            return (DeferredBlock<B>) super.register(name, sup);
        }

        @Override
        protected <I extends net.minecraft.world.level.block.Block> DeferredHolder<net.minecraft.world.level.block.Block, I> createHolder(
                ResourceKey<? extends Registry<net.minecraft.world.level.block.Block>> registryKey, ResourceLocation id) {
            return DeferredBlock.createBlock(ResourceKey.create(registryKey, id));
        }
    }

    /** Items, handed out as {@link DeferredItem}s. */
    public static class Items extends DeferredRegister<net.minecraft.world.item.Item> {
        protected Items(String namespace) {
            super(net.minecraft.core.registries.Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends net.minecraft.world.item.Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        protected <I extends net.minecraft.world.item.Item> DeferredHolder<net.minecraft.world.item.Item, I> createHolder(
                ResourceKey<? extends Registry<net.minecraft.world.item.Item>> registryKey, ResourceLocation id) {
            return DeferredItem.createItem(ResourceKey.create(registryKey, id));
        }
    }
}
