// Stand-in for NeoForge's RegisterClientExtensionsEvent: mod bus; client extensions are kept per block in RegisterClientExtensionsEvent.BLOCKS and per fluid type in FLUID_TYPES for the launcher.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /** Block extensions by block; a new event starts it empty. */
    public static final Map<Block, IClientBlockExtensions> BLOCKS = new LinkedHashMap<>();
    /** Fluid type extensions by fluid type; a new event starts it empty. */
    public static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {
        BLOCKS.clear();
        FLUID_TYPES.clear();
    }

    public void registerBlock(IClientBlockExtensions extensions, Block... blocks) {
        for (Block block : blocks) {
            if (BLOCKS.putIfAbsent(block, extensions) != null) {
                throw new IllegalStateException("Block " + block + " already has client extensions");
            }
        }
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) {
            if (FLUID_TYPES.putIfAbsent(type, extensions) != null) {
                throw new IllegalStateException("Fluid type " + type + " already has client extensions");
            }
        }
    }
}
