package tremor.fluid;

import net.neoforged.neoforge.fluids.FluidType;

/**
 * The oil's fluid type. Everything it is (dense, viscous, swimmable, drowning) comes from the
 * properties TremorFluids gives it; its look on the client is registered by OilClient.
 */
public final class OilType extends FluidType {
	public OilType(FluidType.Properties properties) {
		super(properties);
	}
}
