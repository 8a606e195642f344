// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the stand-in's ground use, registered under
// minecraft:<name> with their vanilla sound types; most are plain full blocks, air is air, water and lava are liquids, plants
// have no collision.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Builds and registers each block in field order, so their states take ids from Block's shared
 * list in that order; strengths and shapes follow Minecraft's only in part.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.AMETHYST)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1F, 3600000F)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.BASALT)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1F, 3600000F)));
    /**
     * Minecraft's big dripleaf has collision so it can be stood on, and it does not break
     * instantly.
     */
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(Properties.of().noCollission().instabreak().sound(SoundType.BIG_DRIPLEAF)));
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(Properties.of().noCollission().instabreak().sound(SoundType.BIG_DRIPLEAF)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block BONE_BLOCK = register("bone_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.BONE_BLOCK)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block BRICKS = register("bricks", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.AMETHYST)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.CALCITE)));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block CHAIN = register("chain", new ChainBlock(Properties.of().strength(5F, 6F).noOcclusion().sound(SoundType.CHAIN)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.GRAVEL)));
    /**
     * Ores here take hardness 1.5, where Minecraft's take 3 and deepslate ores 4.5.
     */
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.GRAVEL)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6F)));
    /**
     * Minecraft's cobweb has hardness 4 rather than breaking instantly.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().instabreak().sound(SoundType.COBWEB)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE_BRICKS)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register("dead_brain_coral_block", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(Properties.of().noCollission().instabreak().replaceable().sound(SoundType.GRASS)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DEEPSLATE_TILES)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F, 0.5F).sound(SoundType.GRAVEL)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(Properties.of().strength(3.5F)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.DRIPSTONE_BLOCK)));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new GlowLichenBlock(Properties.of().noCollission().replaceable().strength(0.2F).lightLevel(s -> 7).sound(SoundType.GLOW_LICHEN)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F, 0.6F).sound(SoundType.GRASS)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F, 0.6F).sound(SoundType.GRAVEL)));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(Properties.of().noCollission().instabreak().sound(SoundType.HANGING_ROOTS)));
    public static final Block HAY_BLOCK = register("hay_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.GRASS)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().strength(3.5F).lightLevel(s -> 15).sound(SoundType.LANTERN)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().strength(100).noLootTable().lightLevel(s -> 15)));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().noCollission().replaceable().strength(-1F, 3600000F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(1.5F, 6F).lightLevel(s -> 3)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.MOSS)));
    /**
     * Moss carpet is a full block here, while Minecraft's is a thin carpet.
     */
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.MOSS_CARPET)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1F, 0F)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(0.5F, 0.5F).sound(SoundType.MUD)));
    /**
     * Logs and planks have hardness 2 in Minecraft.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50F, 1200F)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.GRAVEL)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new PointedDripstoneBlock(Properties.of().strength(1.5F, 3F).noOcclusion().sound(SoundType.POINTED_DRIPSTONE)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().strength(5, 6).sound(SoundType.METAL)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.ROOTED_DIRT)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F, 0.5F).sound(SoundType.SAND)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.BASALT)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().strength(0.1F).replaceable().sound(SoundType.SNOW)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.SNOW)));
    public static final Block SPORE_BLOSSOM = register("spore_blossom", new Block(Properties.of().noCollission().instabreak().sound(SoundType.SPORE_BLOSSOM)));
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.WOOD)));
    /**
     * No block here needs the right tool to drop, as stone and the ores do in Minecraft.
     */
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6F)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F, 6F).sound(SoundType.TUFF)));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100).noLootTable()));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(Properties.of().strength(1.5F, 6F)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
