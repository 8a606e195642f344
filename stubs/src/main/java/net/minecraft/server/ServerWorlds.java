// Stand-in for the world the server loads: the overworld and every dimension found under data/<ns>/dimension/ on the
// class path, each over flat layered ground, plus the data-driven registry entries (damage types, enchantments).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.StructureLoader;

final class ServerWorlds {
    private ServerWorlds() {
    }

    /** Builds the server's levels: the overworld first, then the data pack dimensions. */
    static void createLevels(MinecraftServer server) {
        // The overworld here is flat ground, not Minecraft's noise-generated terrain.
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, overworldGround()));
        for (Map.Entry<ResourceLocation, JsonObject> e : StructureLoader.read("dimension").entrySet()) {
            JsonObject dim = e.getValue();
            ResourceLocation typeId = ResourceLocation.parse(dim.get("type").getAsString());
            JsonObject typeJson = StructureLoader.read("dimension_type").get(typeId);
            DimensionType type = typeJson == null ? DimensionType.OVERWORLD : dimensionType(typeJson);
            JsonObject gen = dim.getAsJsonObject("generator");
            String biome = gen != null && gen.has("settings") && gen.getAsJsonObject("settings").has("biome")
                    ? gen.getAsJsonObject("settings").get("biome").getAsString() : "minecraft:plains";
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, e.getKey()), type, ground(gen, type),
                    ResourceKey.create(Registries.BIOME, ResourceLocation.parse(biome))));
        }
    }

    /** Registers the data-driven entries the mod looks up: its damage types, and the vanilla enchantments. */
    static void registerData() {
        var damage = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        for (Map.Entry<ResourceLocation, JsonObject> e : StructureLoader.read("damage_type").entrySet()) {
            if (!damage.containsKey(e.getKey())) {
                JsonObject j = e.getValue();
                // Scaling, effects and death message type are not read, and exhaustion defaults to
                // 0.1 where Minecraft requires it.
                damage.register(e.getKey(), new DamageType(j.get("message_id").getAsString(),
                        j.has("exhaustion") ? j.get("exhaustion").getAsFloat() : 0.1F));
            }
        }
        var enchantments = BuiltInRegistries.registry(Registries.ENCHANTMENT);
        for (String name : new String[] {"silk_touch", "efficiency", "fortune"}) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            if (!enchantments.containsKey(id)) {
                enchantments.register(id, new Enchantment(name, name.equals("silk_touch") ? 1 : name.equals("fortune") ? 3 : 5));
            }
        }
    }

    private static DimensionType dimensionType(JsonObject j) {
        // Of Minecraft's many dimension type fields, only skylight, ceiling, height range, ambient
        // light and effects are read.
        return new DimensionType(j.get("has_skylight").getAsBoolean(), j.get("has_ceiling").getAsBoolean(),
                j.get("min_y").getAsInt(), j.get("height").getAsInt(),
                j.has("ambient_light") ? j.get("ambient_light").getAsFloat() : 0,
                ResourceLocation.parse(j.has("effects") ? j.get("effects").getAsString() : "minecraft:overworld"));
    }

    /** The overworld's flat ground: bedrock, stone, dirt, grass up to y 63. */
    private static IntFunction<BlockState> overworldGround() {
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState(), stone = Blocks.STONE.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState(), grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        return y -> y == -64 ? bedrock : y < 60 ? stone : y < 63 ? dirt : y == 63 ? grass : air;
    }

    /** A flat generator's layers, bottom up from the dimension's minimum y. */
    private static IntFunction<BlockState> ground(JsonObject generator, DimensionType type) {
        List<BlockState> layers = new ArrayList<>();
        // Only flat layers are read, so any other generator, such as noise, gives a column of air.
        if (generator != null && generator.has("settings") && generator.getAsJsonObject("settings").has("layers")) {
            for (JsonElement l : generator.getAsJsonObject("settings").getAsJsonArray("layers")) {
                JsonObject layer = l.getAsJsonObject();
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.get("block").getAsString()));
                BlockState state = block == null ? Blocks.STONE.defaultBlockState() : block.defaultBlockState();
                for (int i = 0; i < layer.get("height").getAsInt(); i++) {
                    layers.add(state);
                }
            }
        }
        BlockState[] column = layers.toArray(new BlockState[0]);
        BlockState air = Blocks.AIR.defaultBlockState();
        int minY = type.minY();
        return y -> y - minY >= 0 && y - minY < column.length ? column[y - minY] : air;
    }
}
