// The stand-in's own loader of world generation data (no Minecraft class of this name): at server start it reads every
// data/<ns>/worldgen/structure/*.json and worldgen/structure_set/*.json on the class path, builds each structure through
// its registered StructureType's codec, and fills the structure and structure set registries.
package net.minecraft.world.level.levelgen.structure;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class StructureLoader {
    static final Logger LOGGER = LogUtils.getLogger();

    /** The registries' keys, the same (interned) keys as Registries.STRUCTURE, STRUCTURE_TYPE, ... */
    public static final ResourceKey<Registry<Structure>> STRUCTURE = key("worldgen/structure");
    public static final ResourceKey<Registry<StructureSet>> STRUCTURE_SET = key("worldgen/structure_set");
    public static final ResourceKey<Registry<StructureType<?>>> STRUCTURE_TYPE = key("worldgen/structure_type");
    public static final ResourceKey<Registry<StructurePieceType>> STRUCTURE_PIECE = key("worldgen/structure_piece");

    /**
     * Vanilla biome tags are not on the stand-in's class path; these say which of the stand-in's own biomes (its
     * overworld is plains, its flat dimensions the void) each tag a structure may name holds.
     */
    private static final Map<String, List<String>> STAND_IN_BIOME_TAGS = Map.of(
            "minecraft:is_overworld", List.of("minecraft:plains"));

    private StructureLoader() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name));
    }

    /** Reads the structures and structure sets; call once the mods' StructureTypes are registered, before levels generate. */
    public static void load() {
        Registry<StructureType<?>> types = BuiltInRegistries.registry(STRUCTURE_TYPE);
        // Minecraft keeps structures, structure sets and biomes in the server's data-driven
        // registries, not the built-in ones; this stub reads and fills built-in registries for all
        // of them.
        Registry<Structure> structures = BuiltInRegistries.registry(STRUCTURE);
        for (Map.Entry<ResourceLocation, JsonObject> e : read("worldgen/structure").entrySet()) {
            JsonObject json = e.getValue();
            ResourceLocation typeId = ResourceLocation.parse(json.get("type").getAsString());
            StructureType<?> type = types.get(typeId);
            if (type == null) {
                LOGGER.warn("Structure {}: its type {} is not registered; skipped", e.getKey(), typeId);
                continue;
            }
            // Only type, biomes and step are read here; the spawn_overrides and terrain_adaptation
            // that a Minecraft structure JSON carries are ignored.
            Structure.StructureSettings settings = new Structure.StructureSettings(biomes(json.get("biomes")),
                    GenerationStep.Decoration.valueOf(json.get("step").getAsString().toUpperCase(Locale.ROOT)));
            structures.register(e.getKey(), Structure.decode(type.codec(), settings));
            LOGGER.info("Structure {} of type {} loaded", e.getKey(), typeId);
        }
        Registry<StructureSet> sets = BuiltInRegistries.registry(STRUCTURE_SET);
        for (Map.Entry<ResourceLocation, JsonObject> e : read("worldgen/structure_set").entrySet()) {
            JsonObject json = e.getValue();
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("structures")) {
                JsonObject entry = el.getAsJsonObject();
                ResourceLocation id = ResourceLocation.parse(entry.get("structure").getAsString());
                if (!structures.containsKey(id)) {
                    LOGGER.warn("Structure set {}: structure {} is not loaded; left out", e.getKey(), id);
                    continue;
                }
                entries.add(new StructureSet.StructureSelectionEntry(structures.holder(id), entry.get("weight").getAsInt()));
            }
            JsonObject placement = json.getAsJsonObject("placement");
            String placementType = placement.get("type").getAsString();
            // Minecraft also places structure sets with concentric_rings; here such sets are
            // skipped with a warning, as are sets none of whose structures loaded.
            if (!placementType.equals("minecraft:random_spread") || entries.isEmpty()) {
                LOGGER.warn("Structure set {}: placement {} is not a random spread the stand-in knows, or it has no structure; skipped",
                        e.getKey(), placementType);
                continue;
            }
            // Minecraft's random spread also reads frequency_reduction_method, exclusion_zone and
            // locate_offset, which this stub ignores; its defaults for spread_type and frequency
            // match Minecraft's.
            sets.register(e.getKey(), new StructureSet(List.copyOf(entries), new RandomSpreadStructurePlacement(
                    placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(),
                    placement.has("spread_type")
                            ? RandomSpreadType.valueOf(placement.get("spread_type").getAsString().toUpperCase(Locale.ROOT))
                            : RandomSpreadType.LINEAR,
                    placement.get("salt").getAsInt(),
                    placement.has("frequency") ? placement.get("frequency").getAsFloat() : 1.0F)));
            LOGGER.info("Structure set {} loaded", e.getKey());
        }
    }

    /** A structure's "biomes": one biome id, a list of ids, or "#tag". */
    private static HolderSet<Biome> biomes(JsonElement json) {
        Set<String> ids = new LinkedHashSet<>();
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                addBiomes(e.getAsString(), ids, new LinkedHashSet<>());
            }
        } else {
            addBiomes(json.getAsString(), ids, new LinkedHashSet<>());
        }
        Registry<Biome> registry = BuiltInRegistries.registry(Registries.BIOME);
        List<Holder<Biome>> holders = new ArrayList<>();
        for (String id : ids) {
            holders.add(registry.holder(ResourceLocation.parse(id)));
        }
        @SuppressWarnings("unchecked")
        Holder<Biome>[] array = holders.toArray(new Holder[0]);
        return HolderSet.direct(array);
    }

    /** Adds a biome id, or every id of a tag: from data/<ns>/tags/worldgen/biome/ on the class path, else the stand-in's. */
    private static void addBiomes(String entry, Set<String> into, Set<String> seen) {
        if (!entry.startsWith("#")) {
            into.add(ResourceLocation.parse(entry).toString());
            return;
        }
        ResourceLocation tag = ResourceLocation.parse(entry.substring(1));
        if (!seen.add(tag.toString())) {
            return;
        }
        String path = "data/" + tag.getNamespace() + "/tags/worldgen/biome/" + tag.getPath() + ".json";
        // Only the first file with this path on the class path is read, whereas Minecraft merges a
        // tag's files from every data pack.
        try (InputStream in = StructureLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    // An object entry gives only its id; its required flag is not read, so an
                    // optional entry is added like any other.
                    addBiomes(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString(), into, seen);
                }
                return;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        List<String> known = STAND_IN_BIOME_TAGS.get(tag.toString());
        if (known == null) {
            LOGGER.warn("Biome tag #{} is not on the class path and holds none of the stand-in's biomes", tag);
            return;
        }
        into.addAll(known);
    }

    /** Every data/<ns>/<dir>/**.json on the class path, by id. */
    public static Map<ResourceLocation, JsonObject> read(String dir) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = StructureLoader.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                FileSystem fs = null;
                Path base;
                if (root.getProtocol().equals("jar")) {
                    try {
                        fs = FileSystems.newFileSystem(root.toURI(), Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = null;
                    }
                    base = fs != null ? fs.getPath("data") : Path.of(root.toURI());
                } else {
                    base = Path.of(root.toURI());
                }
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path ns : namespaces.toList()) {
                        Path d = ns.resolve(dir);
                        if (!Files.isDirectory(d)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(d)) {
                            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                String rel = d.relativize(f).toString().replace('\\', '/');
                                try (InputStream in = Files.newInputStream(f)) {
                                    out.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                            rel.substring(0, rel.length() - 5)),
                                            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                                }
                            }
                        }
                    }
                } finally {
                    if (fs != null) {
                        fs.close();
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read data/*/" + dir, e);
        }
        return out;
    }
}
