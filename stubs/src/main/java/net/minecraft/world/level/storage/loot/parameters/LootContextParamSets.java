// Stand-in for Minecraft's LootContextParamSets.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Only CHEST here; Minecraft defines many more sets.
 */
public final class LootContextParamSets {
    public static final LootContextParamSet CHEST = new LootContextParamSet("chest");

    private LootContextParamSets() {
    }
}
