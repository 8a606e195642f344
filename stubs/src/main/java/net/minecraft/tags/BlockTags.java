// Stand-in for Minecraft's BlockTags: the vanilla block tags the mod reads; their members are JSON under stubs' resources.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only twelve of Minecraft's block tags are defined here, and any other vanilla tag field is
 * absent.
 */
public final class BlockTags {
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_NETHER = create("base_stone_nether");
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> CAVE_VINES = create("cave_vines");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE = create("replaceable");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SAPLINGS = create("saplings");
    public static final TagKey<net.minecraft.world.level.block.Block> TERRACOTTA = create("terracotta");

    private BlockTags() {
    }

    private static TagKey<net.minecraft.world.level.block.Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
