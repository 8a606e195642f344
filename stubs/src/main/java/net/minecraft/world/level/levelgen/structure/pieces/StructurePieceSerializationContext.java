// Stand-in for Minecraft's StructurePieceSerializationContext: what a piece may look up while it is saved or loaded.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}
