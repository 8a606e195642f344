// Stand-in for Minecraft's Climate: only the sampler a biome source is asked with; the stand-in's biome sources need no
// climate noise, so the sampler carries just the world seed it was made for.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public record Sampler(long seed) {
    }
}
