// Stand-in for Minecraft's LootTable: pools of weighted item entries read from data/<ns>/loot_table/*.json, rolled with a
// seed; set_count functions are honoured, other functions are not.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Rolls ignore conditions, bonus rolls and luck, and stacks above the item's maximum size are not
 * split as Minecraft does.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private record Entry(ResourceLocation item, int weight, int min, int max) {
    }

    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {
    }

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        JsonArray ps = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement pe : ps) {
            JsonObject p = pe.getAsJsonObject();
            int[] rolls = range(p.get("rolls"), 1);
            List<Entry> entries = new ArrayList<>();
            for (JsonElement ee : p.getAsJsonArray("entries")) {
                JsonObject e = ee.getAsJsonObject();
                // Entries without a name, such as empty ones, are dropped rather than kept as
                // weight: with empty at 5 and an item at 1, Minecraft yields the item one roll in
                // six, this stub every roll.
                if (!e.has("name")) {
                    continue;
                }
                int[] count = {1, 1};
                if (e.has("functions")) {
                    for (JsonElement fe : e.getAsJsonArray("functions")) {
                        JsonObject f = fe.getAsJsonObject();
                        if (f.get("function").getAsString().endsWith("set_count")) {
                            count = range(f.get("count"), 1);
                        }
                    }
                }
                entries.add(new Entry(ResourceLocation.parse(e.get("name").getAsString()),
                        e.has("weight") ? e.get("weight").getAsInt() : 1, count[0], count[1]));
            }
            pools.add(new Pool(rolls[0], rolls[1], entries));
        }
        return new LootTable(pools);
    }

    private static int[] range(JsonElement v, int fallback) {
        if (v == null) {
            return new int[] {fallback, fallback};
        }
        if (v.isJsonPrimitive()) {
            int n = (int) Math.round(v.getAsDouble());
            return new int[] {n, n};
        }
        JsonObject o = v.getAsJsonObject();
        return new int[] {(int) Math.round(o.get("min").getAsDouble()), (int) Math.round(o.get("max").getAsDouble())};
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.minRolls() + (pool.maxRolls() > pool.minRolls() ? random.nextInt(pool.maxRolls() - pool.minRolls() + 1) : 0);
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = random.nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= e.weight();
                    if (pick < 0) {
                        Item item = BuiltInRegistries.ITEM.get(e.item());
                        if (item != null && item != Items.AIR) {
                            int n = e.min() + (e.max() > e.min() ? random.nextInt(e.max() - e.min() + 1) : 0);
                            if (n > 0) {
                                out.add(new ItemStack(item, n));
                            }
                        }
                        break;
                    }
                }
            }
        }
        return out;
    }
}
