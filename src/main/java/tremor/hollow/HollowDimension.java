/*
 * Holds the key of the tremor:hollow dimension, and offers helpers that test a level against it or
 * fetch that level from a server.
 */
package tremor.hollow;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 *  The Hollow dimension.
 */
public final class HollowDimension {
	public static final ResourceKey<Level> KEY = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath("tremor", "hollow"));

	private HollowDimension() {}

	public static boolean is(Level level) {
		// The reference comparison works because ResourceKey.create returns interned keys.
		return level.dimension() == KEY;
	}

	/** The Hollow itself - or null while the dimension is not there. */
	public static ServerLevel level(MinecraftServer server) {
		return server.getLevel(KEY);
	}
}
