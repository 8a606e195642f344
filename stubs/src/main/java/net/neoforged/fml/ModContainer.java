// Stand-in for FML's ModContainer: a loaded mod, its configs and extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public abstract class ModContainer {
    private final String modId;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    protected ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public ModInfo getModInfo() {
        return new ModInfo(modId, ModList.versionOf(modId));
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        ConfigTracker.INSTANCE.registerConfig(type, spec, this);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    /** What the mod's neoforge.mods.toml says of it. */
    public record ModInfo(String getModId, Version getVersion) {
    }

    /** A version as written in the mod's metadata. */
    public record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
