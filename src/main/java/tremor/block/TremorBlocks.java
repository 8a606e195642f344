/*
 * Declares every block, block entity type and block item of the "tremor" namespace, each through
 * one of three deferred registers. The static fields only hand each register a supplier; the
 * block, type or item is built when the register's registry event runs, and each holder resolves
 * only after that. The block entity and item suppliers call block holders' get(), so they depend
 * on the block registry being filled before theirs. The ground, layer and tooth helpers share one
 * property template per family, and register(IEventBus) must run for any of it to take effect.
 */
package tremor.block;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import tremor.fluid.OilEffects;
import tremor.fluid.TremorFluids;

/**
 * The mod's blocks under the "tremor" namespace, their block entity types, and the items of the blocks
 * a player carries and places: the node, the thumper and the geophone. The rest are only ever set by
 * the mod itself.
 */
public final class TremorBlocks {
    /**
     * Blocks; every DeferredBlock below stays unbound until this register is attached to the mod
     * bus and its registry event has run.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("tremor");
    /**
     * Block entity types; their suppliers call NODE.get() and the like, so they can only run after
     * the blocks exist.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tremor");
    /**
     * Items; only three blocks get one, so the rest can't be held or placed from an inventory.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tremor");

    // ---- traps ----

    public static final DeferredBlock<NodeBlock> NODE = BLOCKS.register("node",
            () -> new NodeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0F)));
    /**
     * noOcclusion makes the thumper not count as a full cube for culling, so faces of neighbouring
     * blocks beside it are still drawn.
     */
    public static final DeferredBlock<ThumperBlock> THUMPER = BLOCKS.register("thumper",
            () -> new ThumperBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F)
                    .noOcclusion()));
    /** A placed listening post. The lair paint lays no oil over it. */
    public static final DeferredBlock<Block> GEOPHONE = BLOCKS.register("geophone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.0F)
                    .noOcclusion()));

    // ---- the awakening's ground ----

    /**
     * Invisible, and drawn by its block entity's renderer as the block it stands in for. Its
     * collision follows the block entity's softness, so no shape is cached.
     */
    public static final DeferredBlock<QuicksandBlock> QUICKSAND = BLOCKS.register("quicksand",
            () -> new QuicksandBlock(BlockBehaviour.Properties.of().noOcclusion().dynamicShape()));
    /**
     * Copies every property of vanilla mud, its sound and strength included, under its own name.
     */
    public static final DeferredBlock<Block> MIRE = BLOCKS.register("mire",
            () -> new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.MUD)));

    // ---- lairs ----

    /** Invisible; cannot be broken, only touched. Its light follows the beat. */
    public static final DeferredBlock<LairHeartBlock> LAIR_HEART = BLOCKS.register("lair_heart",
            () -> new LairHeartBlock(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noOcclusion()
                    .noLootTable().lightLevel(LairHeartBlock::light)));
    /**
     * lightLevel takes a function of the block state, so the vein's light is worked out per state
     * by LairVeinBlock::light.
     */
    public static final DeferredBlock<LairVeinBlock> LAIR_VEIN = BLOCKS.register("lair_vein",
            () -> new LairVeinBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F)
                    .lightLevel(LairVeinBlock::light)));
    /**
     * A single strength value sets both hardness and blast resistance, here 1.5 each.
     */
    public static final DeferredBlock<LairGripBlock> LAIR_GRIP = BLOCKS.register("lair_grip",
            () -> new LairGripBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.5F)));
    /**
     * Hardness 1.5 and resistance 6.0, the same pair vanilla stone uses.
     */
    public static final DeferredBlock<Block> OILED_STONE = BLOCKS.register("oiled_stone",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F)));

    // ---- oil ----

    /** The oil fluid's own block. */
    public static final DeferredBlock<LiquidBlock> OIL = BLOCKS.register("oil",
            () -> new LiquidBlock(TremorFluids.OIL.get(),
                    BlockBehaviour.Properties.ofFullCopy(Blocks.WATER).mapColor(MapColor.COLOR_BLACK)));
    /**
     * Uses the oil's own sound set rather than a vanilla one.
     */
    public static final DeferredBlock<OilBedBlock> OIL_BED = BLOCKS.register("oil_bed",
            () -> new OilBedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.5F)
                    .sound(OilEffects.BED_SOUND)));
    /** Solid black oil, set and drawn as a whole block. */
    public static final DeferredBlock<Block> OIL_MASS = BLOCKS.register("oil_mass",
            () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F)));

    // ---- the hollow ----

    public static final DeferredBlock<RubbleCacheBlock> RUBBLE_CACHE = BLOCKS.register("rubble_cache",
            () -> new RubbleCacheBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.0F)
                    .sound(SoundType.GRAVEL)));
    /**
     * Both hardness and resistance are 1.0.
     */
    public static final DeferredBlock<HeartNodeBlock> HEART_NODE = BLOCKS.register("heart_node",
            () -> new HeartNodeBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F)));
    /** Walk-through, and drawn by the ear's part. */
    public static final DeferredBlock<HollowEarBlock> HOLLOW_EAR = BLOCKS.register("hollow_ear",
            () -> new HollowEarBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PINK).strength(0.5F)
                    .noCollission()));

    // ---- the wasteland ----

    public static final DeferredBlock<Block> WASTELAND_GROUND = ground("wasteland_ground", MapColor.COLOR_PINK);
    /**
     * Each ground variant pairs with the layer variant of the same suffix and map colour below.
     */
    public static final DeferredBlock<Block> WASTELAND_GROUND_PALE =
            ground("wasteland_ground_pale", MapColor.TERRACOTTA_WHITE);
    /**
     * Black on the map, as is the wet variant.
     */
    public static final DeferredBlock<Block> WASTELAND_GROUND_SOAKED =
            ground("wasteland_ground_soaked", MapColor.COLOR_BLACK);
    /**
     * Shares the black map colour of the plain soaked ground; only the name tells them apart here.
     */
    public static final DeferredBlock<Block> WASTELAND_GROUND_SOAKED_WET =
            ground("wasteland_ground_soaked_wet", MapColor.COLOR_BLACK);
    /**
     * Gray on the map, unlike the other soaked variants.
     */
    public static final DeferredBlock<Block> WASTELAND_GROUND_SOAKED_DRY =
            ground("wasteland_ground_soaked_dry", MapColor.COLOR_GRAY);
    /**
     * Layers of the same five variants, each a WastelandLayerBlock whose height comes from its
     * LAYERS state.
     */
    public static final DeferredBlock<WastelandLayerBlock> WASTELAND_LAYER = layer("wasteland_layer", MapColor.COLOR_PINK);
    /**
     * Pale, as the pale ground is.
     */
    public static final DeferredBlock<WastelandLayerBlock> WASTELAND_LAYER_PALE =
            layer("wasteland_layer_pale", MapColor.TERRACOTTA_WHITE);
    /**
     * Black on the map.
     */
    public static final DeferredBlock<WastelandLayerBlock> WASTELAND_LAYER_SOAKED =
            layer("wasteland_layer_soaked", MapColor.COLOR_BLACK);
    /**
     * Black on the map, like the plain soaked layer.
     */
    public static final DeferredBlock<WastelandLayerBlock> WASTELAND_LAYER_SOAKED_WET =
            layer("wasteland_layer_soaked_wet", MapColor.COLOR_BLACK);
    /**
     * Gray on the map, like the dry soaked ground.
     */
    public static final DeferredBlock<WastelandLayerBlock> WASTELAND_LAYER_SOAKED_DRY =
            layer("wasteland_layer_soaked_dry", MapColor.COLOR_GRAY);

    // ---- the depth ----

    /**
     * The four pale teeth: whole blocks only ever drawn, by the depth creature's maw and by the
     * hollow's trap, which cycles through all four by index.
     */
    public static final List<DeferredBlock<Block>> DEPTH_TEETH = List.of(tooth(0), tooth(1), tooth(2), tooth(3));

    // ---- block entities ----

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NodeBlockEntity>> NODE_ENTITY =
            BLOCK_ENTITIES.register("node",
                    () -> BlockEntityType.Builder.of(NodeBlockEntity::new, NODE.get()).build(null));
    /**
     * Builder.of lists the blocks that may carry this entity; build(null) passes no data fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ThumperBlockEntity>> THUMPER_ENTITY =
            BLOCK_ENTITIES.register("thumper",
                    () -> BlockEntityType.Builder.of(ThumperBlockEntity::new, THUMPER.get()).build(null));
    /**
     * Valid only on the quicksand block, whose collision follows this entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuicksandBlockEntity>> QUICKSAND_ENTITY =
            BLOCK_ENTITIES.register("quicksand",
                    () -> BlockEntityType.Builder.of(QuicksandBlockEntity::new, QUICKSAND.get()).build(null));
    /**
     * Valid only on the rubble cache block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RubbleCacheBlockEntity>> RUBBLE_CACHE_ENTITY =
            BLOCK_ENTITIES.register("rubble_cache",
                    () -> BlockEntityType.Builder.of(RubbleCacheBlockEntity::new, RUBBLE_CACHE.get()).build(null));

    // ---- block items ----

    /** A node as an item; a carried one keeps its count in its block entity data. */
    public static final DeferredItem<BlockItem> NODE_ITEM = ITEMS.register("node",
            () -> new BlockItem(NODE.get(), new Item.Properties()));
    /**
     * A plain BlockItem with default item properties.
     */
    public static final DeferredItem<BlockItem> THUMPER_ITEM = ITEMS.register("thumper",
            () -> new BlockItem(THUMPER.get(), new Item.Properties()));
    /**
     * The item whose needle property SeismographNeedle registers on the client.
     */
    public static final DeferredItem<BlockItem> GEOPHONE_ITEM = ITEMS.register("geophone",
            () -> new BlockItem(GEOPHONE.get(), new Item.Properties()));

    /**
     * Holds only statics and is never instantiated.
     */
    private TremorBlocks() {}

    /**
     * Builds one wasteland ground block; strength(0.5F) sets hardness and resistance both to 0.5.
     */
    private static DeferredBlock<Block> ground(String name, MapColor color) {
        // The colour is captured by the supplier, so each call yields a differently coloured block
        // under its own name.
        return BLOCKS.register(name, () -> new Block(BlockBehaviour.Properties.of().mapColor(color).strength(0.5F)));
    }

    /**
     * Builds one wasteland layer block of the given colour, breaking almost at once at strength
     * 0.1.
     */
    private static DeferredBlock<WastelandLayerBlock> layer(String name, MapColor color) {
        // The supplier runs later, during the registry event, not when layer() is called.
        return BLOCKS.register(name,
                () -> new WastelandLayerBlock(BlockBehaviour.Properties.of().mapColor(color).strength(0.1F)));
    }

    /**
     * Builds tooth i under the name "depth_tooth_" + i; tooth(2) gives "depth_tooth_2", so each
     * index must be passed only once.
     */
    private static DeferredBlock<Block> tooth(int i) {
        // Every tooth shares the same sand colour and strength 2.0; only the name differs.
        return BLOCKS.register("depth_tooth_" + i,
                () -> new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(2.0F)));
    }

    /**
     * Attaches the three registers to the mod event bus; call it once, while the mod is being
     * constructed, before the registry events fire.
     */
    public static void register(IEventBus modBus) {
        // Without this no block holder above ever binds.
        BLOCKS.register(modBus);
        // The block entity suppliers read block holders, so those blocks must also be registered
        // through the call above.
        BLOCK_ENTITIES.register(modBus);
        // Item suppliers likewise read NODE, THUMPER and GEOPHONE from the block register.
        ITEMS.register(modBus);
    }
}
