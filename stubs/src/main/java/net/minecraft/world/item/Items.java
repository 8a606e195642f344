// Stand-in for Minecraft's Items: the vanilla items the mod names, and the item form of the stand-in's blocks,
// registered under minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace("air"), new AirItem());
    public static final Item AMETHYST_BLOCK = block(Blocks.AMETHYST_BLOCK);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item BARRIER = block(Blocks.BARRIER);
    public static final Item BASALT = block(Blocks.BASALT);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    /**
     * The bell and the other block kinds made with register rather than block here (comparator,
     * bed, iron bars, door, sign, rail, torches, TNT, sculk blocks, soul sand and others) are
     * plain items in this stub, not block items as in Minecraft, so they are not in Item.BY_BLOCK.
     */
    public static final Item BELL = register("bell", new Item(new Item.Properties()));
    public static final Item BIG_DRIPLEAF = block(Blocks.BIG_DRIPLEAF);
    public static final Item BIG_DRIPLEAF_STEM = block(Blocks.BIG_DRIPLEAF_STEM);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item BLACKSTONE = block(Blocks.BLACKSTONE);
    public static final Item BLACK_CONCRETE = block(Blocks.BLACK_CONCRETE);
    public static final Item BLACK_DYE = register("black_dye", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_BLOCK = block(Blocks.BONE_BLOCK);
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    /**
     * No durability here, so the bow is not damageable; Minecraft gives it 384 durability.
     */
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 6.0F, false))));
    public static final Item BRICKS = block(Blocks.BRICKS);
    /**
     * No durability here; Minecraft's brush has 64.
     */
    public static final Item BRUSH = register("brush", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BUDDING_AMETHYST = block(Blocks.BUDDING_AMETHYST);
    public static final Item CALCITE = block(Blocks.CALCITE);
    public static final Item CHAIN = block(Blocks.CHAIN);
    public static final Item CLAY = block(Blocks.CLAY);
    /**
     * Stacks to 1 here, but Minecraft's clock stacks to 64, and so do its compass, filled map and
     * heart of the sea, each set to 1 below.
     */
    public static final Item CLOCK = register("clock", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COAL_ORE = block(Blocks.COAL_ORE);
    public static final Item COARSE_DIRT = block(Blocks.COARSE_DIRT);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item COMPARATOR = register("comparator", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item COPPER_ORE = block(Blocks.COPPER_ORE);
    public static final Item CRACKED_DEEPSLATE_BRICKS = block(Blocks.CRACKED_DEEPSLATE_BRICKS);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item DARK_OAK_LOG = block(Blocks.DARK_OAK_LOG);
    public static final Item DEAD_BRAIN_CORAL_BLOCK = block(Blocks.DEAD_BRAIN_CORAL_BLOCK);
    public static final Item DEAD_BUSH = block(Blocks.DEAD_BUSH);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item DEEPSLATE_DIAMOND_ORE = block(Blocks.DEEPSLATE_DIAMOND_ORE);
    public static final Item DEEPSLATE_GOLD_ORE = block(Blocks.DEEPSLATE_GOLD_ORE);
    public static final Item DEEPSLATE_IRON_ORE = block(Blocks.DEEPSLATE_IRON_ORE);
    public static final Item DEEPSLATE_REDSTONE_ORE = block(Blocks.DEEPSLATE_REDSTONE_ORE);
    public static final Item DEEPSLATE_TILES = block(Blocks.DEEPSLATE_TILES);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33))));
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item DISPENSER = block(Blocks.DISPENSER);
    public static final Item DRIPSTONE_BLOCK = block(Blocks.DRIPSTONE_BLOCK);
    public static final Item ECHO_SHARD = register("echo_shard", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new EnderpearlItem(new Item.Properties().stacksTo(16)));
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GLOW_LICHEN = block(Blocks.GLOW_LICHEN);
    public static final Item GOAT_HORN = register("goat_horn", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7))));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GRAY_BED = register("gray_bed", new Item(new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item HANGING_ROOTS = block(Blocks.HANGING_ROOTS);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item(new Item.Properties().stacksTo(1)));
    public static final Item HEAVY_CORE = register("heavy_core", new Item(new Item.Properties()));
    public static final Item IRON_BARS = register("iron_bars", new Item(new Item.Properties()));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15))));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_ORE = block(Blocks.IRON_ORE);
    /**
     * A plain item with no durability, tool or attack components, so it never wears out and mines
     * no faster; the iron sword and netherite pickaxe are the same.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LANTERN = block(Blocks.LANTERN);
    /**
     * A plain Item, not a BucketItem as in Minecraft, so a check for BucketItem does not match it.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(5))));
    public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(5))));
    public static final Item LIGHT = block(Blocks.LIGHT);
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MINECART = register("minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MOSSY_COBBLESTONE = block(Blocks.MOSSY_COBBLESTONE);
    public static final Item MOSS_BLOCK = block(Blocks.MOSS_BLOCK);
    public static final Item MOSS_CARPET = block(Blocks.MOSS_CARPET);
    public static final Item MUD = block(Blocks.MUD);
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    /**
     * Lacks the fire resistance Minecraft gives netherite items.
     */
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37))));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties().stacksTo(1)));
    public static final Item OAK_DOOR = register("oak_door", new Item(new Item.Properties()));
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OAK_SIGN = register("oak_sign", new Item(new Item.Properties()));
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item PACKED_ICE = register("packed_ice", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PODZOL = block(Blocks.PODZOL);
    public static final Item POINTED_DRIPSTONE = block(Blocks.POINTED_DRIPSTONE);
    public static final Item POLISHED_BLACKSTONE = block(Blocks.POLISHED_BLACKSTONE);
    public static final Item RAIL = register("rail", new Item(new Item.Properties()));
    public static final Item REDSTONE_BLOCK = block(Blocks.REDSTONE_BLOCK);
    public static final Item REDSTONE_TORCH = register("redstone_torch", new Item(new Item.Properties()));
    public static final Item ROOTED_DIRT = block(Blocks.ROOTED_DIRT);
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SAND = block(Blocks.SAND);
    public static final Item SCULK = register("sculk", new Item(new Item.Properties()));
    public static final Item SCULK_CATALYST = register("sculk_catalyst", new Item(new Item.Properties()));
    public static final Item SCULK_SENSOR = register("sculk_sensor", new Item(new Item.Properties()));
    /**
     * A plain item with no durability and no blocking; Minecraft's shield has 336 durability.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties()));
    public static final Item SMOOTH_BASALT = block(Blocks.SMOOTH_BASALT);
    public static final Item SNOW = block(Blocks.SNOW);
    public static final Item SNOW_BLOCK = block(Blocks.SNOW_BLOCK);
    public static final Item SOUL_SAND = register("soul_sand", new Item(new Item.Properties()));
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new ArrowItem(new Item.Properties()));
    public static final Item SPORE_BLOSSOM = block(Blocks.SPORE_BLOSSOM);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item SPRUCE_PLANKS = block(Blocks.SPRUCE_PLANKS);
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STONE = block(Blocks.STONE);
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item TNT = register("tnt", new Item(new Item.Properties()));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TORCH = register("torch", new Item(new Item.Properties()));
    /**
     * No item here sets a rarity, so each is common; in Minecraft the totem is uncommon and the
     * knowledge book epic.
     */
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook", new Item(new Item.Properties()));
    public static final Item TUFF = block(Blocks.TUFF);
    public static final Item WHITE_CONCRETE = block(Blocks.WHITE_CONCRETE);
    public static final Item WHITE_DYE = register("white_dye", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item block(Block block) {
        return BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }

    /** The empty item. */
    private static final class AirItem extends Item {
        AirItem() {
            super(new Item.Properties());
        }
    }
}
