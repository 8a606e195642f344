// Stand-in for Minecraft's StructureType: a kind of structure, registered by name, with the codec that builds one from
// its JSON under data/<ns>/worldgen/structure/.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
