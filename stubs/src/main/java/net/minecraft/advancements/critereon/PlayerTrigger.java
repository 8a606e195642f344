// Stand-in for Minecraft's PlayerTrigger: a criterion met by the player it is fired for; the stand-in keeps who has met it.
package net.minecraft.advancements.critereon;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public class PlayerTrigger implements CriterionTrigger<PlayerTrigger> {
    private final Set<UUID> met = ConcurrentHashMap.newKeySet();

    public void trigger(ServerPlayer player) {
        met.add(player.getUUID());
    }
}
