package tremor.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** The mod's block tags, under data/tremor/tags/block/. */
public final class TremorTags {
    /** Blocks the creatures never eat, smash, take or cover, though they could be broken. */
    public static final TagKey<Block> PROTECTED = block("protected");

    /** Blocks that soak vibrations up: sound through them dies, and a listener covered by one is deaf. */
    public static final TagKey<Block> CONDUCTIVITY_INSULATING = block("conductivity_insulating");

    private TremorTags() {}

    private static TagKey<Block> block(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("tremor", name));
    }
}
