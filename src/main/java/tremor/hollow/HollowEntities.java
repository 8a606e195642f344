/*
 * Registers the Hollow's two entity types, the Wall Sleeper and the part entity, through one
 * deferred register under the tremor namespace. Both are in the MISC category, fire-immune, barred
 * from the summon command and tracked by clients at range 8. The part is a half-block cube that
 * sends updates every 20 ticks, where the Sleeper sends them every 4. Neither type exists until
 * register hands the register to the mod event bus.
 */
package tremor.hollow;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import tremor.hollow.parts.HollowPart;

/** The Hollow's entity types. */
public final class HollowEntities {
	private static final DeferredRegister<EntityType<?>> TYPES =
			DeferredRegister.create(Registries.ENTITY_TYPE, "tremor");

	/** The Wall Sleeper: a fire-immune, unsummonable figure of player height. */
	public static final DeferredHolder<EntityType<?>, EntityType<WallSleeper>> WALL_SLEEPER =
			TYPES.register("wall_sleeper", () -> EntityType.Builder.of(WallSleeper::new, MobCategory.MISC)
					.sized(0.5F, 2.0F)
					.clientTrackingRange(8)
					.updateInterval(4)
					.noSummon()
					.fireImmune()
					.build("wall_sleeper"));

	/** A small, rarely updated part entity ({@link HollowPart}). */
	public static final DeferredHolder<EntityType<?>, EntityType<HollowPart>> PART =
			TYPES.register("hollow_part", () -> EntityType.Builder.of(HollowPart::new, MobCategory.MISC)
					.sized(0.5F, 0.5F)
					.clientTrackingRange(8)
					.updateInterval(20)
					.noSummon()
					.fireImmune()
					.build("hollow_part"));

	private HollowEntities() {}

	public static void register(IEventBus modBus) {
		TYPES.register(modBus);
	}
}
