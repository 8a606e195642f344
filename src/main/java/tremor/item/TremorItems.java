package tremor.item;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import tremor.block.TremorBlocks;
import tremor.entity.ResonanceArrows;

/**
 * The mod's items under the "tremor" namespace. The items of blocks are registered with their blocks
 * in {@link TremorBlocks}.
 */
public final class TremorItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tremor");

    public static final DeferredItem<BellyLureItem> BELLY_LURE = ITEMS.register("belly_lure",
            () -> new BellyLureItem(new Item.Properties().durability(BellyLureItem.USES)));
    public static final DeferredItem<DebugProbeItem> DEBUG_PROBE = ITEMS.register("debug_probe",
            () -> new DebugProbeItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> LAMP = ITEMS.register("lamp",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /** Fired from bows, crossbows and dispensers; every arrow it makes is marked a resonance arrow. */
    public static final DeferredItem<ArrowItem> RESONANCE_ARROW = ITEMS.register("resonance_arrow",
            () -> new ResonanceArrowItem(new Item.Properties()));
    public static final DeferredItem<ResonantHelmetItem> RESONANT_HELMET = ITEMS.register("resonant_helmet",
            () -> new ResonantHelmetItem(new Item.Properties()));
    public static final DeferredItem<Item> SHARD = ITEMS.register("shard",
            () -> new Item(new Item.Properties()));
    public static final DeferredItem<UvLampItem> UV_LAMP = ITEMS.register("uv_lamp",
            () -> new UvLampItem(new Item.Properties().stacksTo(1)));

    /**
     * The geophone is a block a player places; this is its block holder, which also stands for its
     * item wherever an item is asked for ({@code asItem()}).
     */
    public static final DeferredBlock<Block> GEOPHONE = TremorBlocks.GEOPHONE;

    private TremorItems() {}

    /**
     * Must be called once with the mod event bus. Until then the holders are unbound, and calling
     * get() on them throws.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** An arrow item whose arrows, shot or dispensed, carry the resonance mark. */
    private static final class ResonanceArrowItem extends ArrowItem {
        ResonanceArrowItem(Properties properties) {
            super(properties);
        }

        @Override
        public AbstractArrow createArrow(Level level, ItemStack ammo, LivingEntity shooter, ItemStack weapon) {
            // Picking the arrow up gives a resonance arrow back.
            return ResonanceArrows.mark(new ResonanceArrowEntity(level, shooter));
        }

        @Override
        public Projectile asProjectile(Level level, Position pos, ItemStack stack, Direction direction) {
            ResonanceArrowEntity arrow = new ResonanceArrowEntity(level, pos.x(), pos.y(), pos.z());
            arrow.pickup = AbstractArrow.Pickup.ALLOWED;
            return ResonanceArrows.mark(arrow);
        }
    }
}
