// Stand-in for Minecraft's ServerAdvancementManager: the advancements, read at server start from data/<ns>/advancement/ on the class path, and their tree.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.StructureLoader;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final AdvancementTree tree = new AdvancementTree();

    /** Reads every advancement file afresh. */
    public void load() {
        advancements.clear();
        tree.clear();
        for (Map.Entry<ResourceLocation, JsonObject> e : StructureLoader.read("advancement").entrySet()) {
            advancements.put(e.getKey(), new AdvancementHolder(e.getKey(), advancement(e.getValue())));
        }
        tree.addAll(advancements.values());
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public AdvancementTree tree() {
        return tree;
    }

    /**
     * Description, rewards, requirements, the hidden flag and the toast setting are not read, and
     * each criterion keeps only its trigger, unlike Minecraft.
     */
    private static Advancement advancement(JsonObject json) {
        Map<String, ResourceLocation> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
            criteria.put(c.getKey(), ResourceLocation.parse(c.getValue().getAsJsonObject().get("trigger").getAsString()));
        }
        Optional<DisplayInfo> display = Optional.empty();
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            Item icon = BuiltInRegistries.ITEM.get(ResourceLocation.parse(d.getAsJsonObject("icon").get("id").getAsString()));
            display = Optional.of(new DisplayInfo(icon == null ? ItemStack.EMPTY : new ItemStack(icon), component(d.get("title")),
                    d.has("frame") ? d.get("frame").getAsString() : "task",
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean()));
        }
        return new Advancement(json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty(),
                display, criteria);
    }

    /** A text component: a plain string, or an object that translates a key or gives its text. */
    private static Component component(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        JsonObject o = json.getAsJsonObject();
        // Only plain text or a bare translate key is read, so arguments, styling and extra parts
        // are lost.
        return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.get("text").getAsString());
    }
}
