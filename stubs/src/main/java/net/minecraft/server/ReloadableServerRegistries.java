// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables, read from data/<ns>/loot_table/ on the class path.
package net.minecraft.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static final class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            // Read from the class path on first request and cached, never reloaded, where
            // Minecraft loads all tables with the data packs.
            return tables.computeIfAbsent(key, k -> {
                String path = "data/" + k.location().getNamespace() + "/loot_table/" + k.location().getPath() + ".json";
                try (InputStream in = Holder.class.getClassLoader().getResourceAsStream(path)) {
                    return in == null ? LootTable.EMPTY
                            : LootTable.fromJson(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException("Cannot read " + path, e);
                }
            });
        }
    }
}
