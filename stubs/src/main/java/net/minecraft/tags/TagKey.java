// Stand-in for Minecraft's TagKey: a named set of registry entries, read from data/<ns>/tags/<registry>/<name>.json on
// the class path (the mod's own and the stand-in's vanilla ones).
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> LOADED = new ConcurrentHashMap<>();
    private static final Pattern ENTRY = Pattern.compile("\"(#?[a-z0-9_.\\-]+:[a-z0-9_./\\-]+)\"");

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Whether a registered value is in this tag. */
    public boolean contains(T value) {
        Registry<T> reg = BuiltInRegistries.registry(registry);
        ResourceLocation id = reg.getKey(value);
        return id != null && members(registry.location().getPath(), location).contains(id);
    }

    private static Set<ResourceLocation> members(String dir, ResourceLocation tag) {
        String key = dir + "/" + tag;
        Set<ResourceLocation> have = LOADED.get(key);
        if (have != null) {
            return have;
        }
        Set<ResourceLocation> out = new HashSet<>();
        LOADED.put(key, out);
        String path = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
        // Only the first such file on the class path is read and its "replace" flag is ignored;
        // Minecraft merges tag files of one name from all data packs.
        try (InputStream in = TagKey.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    String entry = m.group(1);
                    if (entry.startsWith("#")) {
                        out.addAll(members(dir, ResourceLocation.parse(entry.substring(1))));
                    } else {
                        out.add(ResourceLocation.parse(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        return out;
    }
}
