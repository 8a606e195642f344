// Stand-in for Minecraft's DimensionType: the few facts of a dimension the mod reads, loaded from dimension_type JSON.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, float ambientLight,
        net.minecraft.resources.ResourceLocation effectsLocation) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 0,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));

    /** Where a dimension is saved: the world folder itself for the overworld, dimensions/<namespace>/<path> in it for others. */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key,
            java.nio.file.Path world) {
        return key.equals(net.minecraft.world.level.Level.OVERWORLD) ? world
                : world.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath());
    }
}
