// Stand-in for Minecraft's LootContextParamSet: which parameters a kind of loot roll takes.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParamSet(String name) {
}
