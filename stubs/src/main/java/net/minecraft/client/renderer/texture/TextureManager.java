// Stand-in for Minecraft's TextureManager: textures by location: the block and particle atlases and registered dynamic textures.
package net.minecraft.client.renderer.texture;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();
    private final Map<String, Integer> prefixRegister = new ConcurrentHashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Registers under minecraft:dynamic/NAME_N, N counting up from 1 per name. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation path = ResourceLocation.withDefaultNamespace(String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        register(path, texture);
        return path;
    }

    /** The texture at the path, made (as a plain texture) if none was registered there. */
    public AbstractTexture getTexture(ResourceLocation path) {
        return byPath.computeIfAbsent(path, SimpleTexture::new);
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
