// Stand-in for Minecraft's PlayerTrigger: a criterion met by the player it is fired for; each advancement asking for it is granted to that player.
package net.minecraft.advancements.critereon;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerTrigger implements CriterionTrigger<PlayerTrigger> {
    public void trigger(ServerPlayer player) {
        ResourceLocation id = BuiltInRegistries.TRIGGER_TYPES.getKey(this);
        for (AdvancementHolder advancement : player.server.getAdvancements().getAllAdvancements()) {
            for (Map.Entry<String, ResourceLocation> criterion : advancement.value().criteria().entrySet()) {
                if (criterion.getValue().equals(id)) {
                    player.getAdvancements().award(advancement, criterion.getKey());
                }
            }
        }
    }
}
