// Stand-in for Minecraft's DimensionDataStorage: a level's SavedData by name, read from and written to <name>.dat in the
// level's data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData have = cache.get(name);
        if (have == null) {
            Path file = dataFolder.resolve(name + ".dat");
            try {
                have = Files.exists(file) ? factory.deserializer().apply(NbtIo.readCompressed(file).getCompound("data"), RegistryAccess.GLOBAL)
                        : factory.constructor().get();
            } catch (IOException e) {
                // Minecraft logs a failed read and starts from a new instance; here the read ends
                // in an exception.
                throw new UncheckedIOException("Could not read " + file, e);
            }
            cache.put(name, have);
        }
        return (T) have;
    }

    /** Writes every dirty entry to its file, as a server stop does. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (e.getValue().isDirty()) {
                CompoundTag tag = new CompoundTag();
                tag.put("data", e.getValue().save(new CompoundTag(), RegistryAccess.GLOBAL));
                try {
                    NbtIo.writeCompressed(tag, dataFolder.resolve(e.getKey() + ".dat"));
                } catch (IOException x) {
                    // Minecraft logs a write error and carries on; here it ends the loop and later
                    // dirty entries stay unsaved.
                    throw new UncheckedIOException(x);
                }
                e.getValue().setDirty(false);
            }
        }
    }
}
