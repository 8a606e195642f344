// Stand-in for FML's ConfigTracker: the registered configs, loaded by type from a folder.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModConfig registerConfig(ModConfig.Type type, ModConfigSpec spec, ModContainer container) {
        return registerConfig(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public ModConfig registerConfig(ModConfig.Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        return config;
    }

    /** The registered configs by type. */
    public java.util.Map<ModConfig.Type, java.util.Set<ModConfig>> configSets() {
        java.util.Map<ModConfig.Type, java.util.Set<ModConfig>> out = new java.util.EnumMap<>(ModConfig.Type.class);
        for (ModConfig c : configs) {
            out.computeIfAbsent(c.getType(), t -> new java.util.LinkedHashSet<>()).add(c);
        }
        return out;
    }

    /** Reads every config of a type from its file in the folder, writing the file back complete. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig c : configs) {
            if (c.getType() == type) {
                c.getSpec().load(dir.resolve(c.getFileName()));
            }
        }
    }
}
