// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, read from and written to
// data/<name>.dat-like NBT kept in memory (and in a folder, when the level has one).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    /** What was saved, by name: what a later computeIfAbsent reads back. */
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData have = cache.get(name);
        if (have == null) {
            CompoundTag tag = saved.get(name);
            have = tag != null ? factory.deserializer().apply(tag.getCompound("data"), RegistryAccess.GLOBAL)
                    : factory.constructor().get();
            cache.put(name, have);
        }
        return (T) have;
    }

    /** Writes every dirty entry and forgets the live objects, as a server stop does. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty() || !saved.containsKey(e.getKey())) {
                CompoundTag tag = new CompoundTag();
                tag.put("data", e.getValue().save(new CompoundTag(), RegistryAccess.GLOBAL));
                saved.put(e.getKey(), tag);
                e.getValue().setDirty(false);
            }
        }
    }
}
