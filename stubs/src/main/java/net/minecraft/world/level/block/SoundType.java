// Stand-in for Minecraft's SoundType: the sounds a block makes when broken, stepped on, placed, hit and fallen on; the vanilla
// types of the stand-in's blocks.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType STONE = of("stone");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType CHAIN = of("chain");
    public static final SoundType LANTERN = of("lantern");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType AMETHYST = of("amethyst_block");
    public static final SoundType TUFF = of("tuff");
    public static final SoundType CALCITE = of("calcite");
    public static final SoundType DRIPSTONE_BLOCK = of("dripstone_block");
    public static final SoundType POINTED_DRIPSTONE = of("pointed_dripstone");
    public static final SoundType GLOW_LICHEN = of("glow_lichen");
    public static final SoundType SPORE_BLOSSOM = of("spore_blossom");
    public static final SoundType BIG_DRIPLEAF = of("big_dripleaf");
    public static final SoundType MOSS_CARPET = of("moss_carpet");
    public static final SoundType MOSS = of("moss");
    public static final SoundType HANGING_ROOTS = of("hanging_roots");
    public static final SoundType ROOTED_DIRT = of("rooted_dirt");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = of("deepslate_tiles");
    public static final SoundType BASALT = of("basalt");
    public static final SoundType MUD = of("mud");
    public static final SoundType COBWEB = of("cobweb");
    public static final SoundType METAL = of("metal");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    /**
     * No getter reads this sound, while Minecraft's SoundType offers getFallSound.
     */
    private final SoundEvent fallSound;

    /** The vanilla sound type of a block kind: its block.<kind>.break, step, place, hit and fall sounds. */
    private static SoundType of(String kind) {
        return new SoundType(1, 1, SoundEvents.block(kind, "break"), SoundEvents.block(kind, "step"), SoundEvents.block(kind, "place"),
                SoundEvents.block(kind, "hit"), SoundEvents.block(kind, "fall"));
    }

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
