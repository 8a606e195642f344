/*
 * Registers the oil fluid: one NeoForge fluid type with its physical properties, plus a source
 * fluid and a flowing fluid that share a property set built by properties(). Each entry is created
 * lazily by its deferred register supplier, so properties() can name the holders OIL_TYPE, OIL and
 * FLOWING_OIL even though they are fields of the same class. Nothing exists until register hands
 * both registers to the mod event bus.
 */
package tremor.fluid;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import tremor.block.TremorBlocks;

public final class TremorFluids {
	private static final DeferredRegister<FluidType> TYPES =
			DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "tremor");
	private static final DeferredRegister<Fluid> FLUIDS =
			DeferredRegister.create(Registries.FLUID, "tremor");

	/** The oil fluid tag. */
	public static final TagKey<Fluid> OIL_TAG = TagKey.create(Registries.FLUID,
			ResourceLocation.fromNamespaceAndPath("tremor", "oil"));

	/** Oil: dense and viscous, swimmable and drowning, never forming new sources. */
	public static final DeferredHolder<FluidType, FluidType> OIL_TYPE = TYPES.register("oil", () -> new OilType(
			FluidType.Properties.create()
					.descriptionId("block.tremor.oil")
					.canSwim(true)
					.canDrown(true)
					.canExtinguish(true)
					.canConvertToSource(false)
					.supportsBoating(false)
					.fallDistanceModifier(0F)
					.motionScale(0.014)
					.density(1500)
					.viscosity(3000)
					.pathType(PathType.WATER)
					.adjacentPathType(null)));

	/**
	 * The source and the flowing variant each build their own Properties, and each set names both
	 * variants, the type and the block TremorBlocks.OIL, which is how they find each other.
	 */
	public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> OIL =
			FLUIDS.register("oil", () -> new BaseFlowingFluid.Source(properties()));
	public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_OIL =
			FLUIDS.register("flowing_oil", () -> new BaseFlowingFluid.Flowing(properties()));

	private TremorFluids() {}

	/**
	 * A level drop of two per block makes a flow run out in fewer blocks than a drop of one. A
	 * tick rate of six makes it spread more slowly than a shorter rate would.
	 */
	private static BaseFlowingFluid.Properties properties() {
		return new BaseFlowingFluid.Properties(OIL_TYPE, OIL, FLOWING_OIL)
				.block(TremorBlocks.OIL)
				.slopeFindDistance(2)
				.levelDecreasePerBlock(2)
				.tickRate(6)
				.explosionResistance(100f);
	}

	/**
	 * Both registers must be handed the mod bus, or lookups of OIL_TYPE, OIL and FLOWING_OIL fail.
	 */
	public static void register(IEventBus modBus) {
		TYPES.register(modBus);
		FLUIDS.register(modBus);
	}
}
