/*
 * Registers the two entity types through a deferred register under the tremor namespace.
 * `register` must receive the mod event bus during setup so the holders resolve before anything
 * reads them.
 */
package tremor.lair;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The lair's entity types: the Sleeper and the mini tremor. Both are fire-immune and cannot be summoned.
 */
public final class LairEntities {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "tremor");

    /**
     * A half-block cube hitbox, tracked by clients within 8 chunks and sent position updates every
     * 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SleeperEntity>> SLEEPER = TYPES.register(
            "sleeper",
            () -> EntityType.Builder.of(SleeperEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .noSummon()
                    .fireImmune()
                    .build("sleeper"));

    /**
     * Larger than the sleeper and updated every tick rather than every second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MiniTremor>> MINI_TREMOR = TYPES.register(
            "mini_tremor",
            () -> EntityType.Builder.of(MiniTremor::new, MobCategory.MISC)
                    .sized(1.0F, 1.1F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSummon()
                    .fireImmune()
                    .build("mini_tremor"));

    private LairEntities() {
    }

    public static void register(IEventBus modBus) {
        // Hooks the register onto the bus; without this call neither type exists in the registry
        // and getting either holder fails.
        TYPES.register(modBus);
    }
}
