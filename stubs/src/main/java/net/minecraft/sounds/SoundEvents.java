// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, registered under minecraft:<name>.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AZALEA_LEAVES_BREAK = register("azalea_leaves_break");
    public static final SoundEvent BAT_HURT = register("bat_hurt");
    public static final SoundEvent BUBBLE_COLUMN_UPWARDS_AMBIENT = register("bubble_column_upwards_ambient");
    public static final SoundEvent BUBBLE_COLUMN_WHIRLPOOL_AMBIENT = register("bubble_column_whirlpool_ambient");
    public static final SoundEvent CHORUS_FLOWER_DEATH = register("chorus_flower_death");
    public static final SoundEvent COMPARATOR_CLICK = register("comparator_click");
    public static final SoundEvent DEEPSLATE_HIT = register("deepslate_hit");
    public static final SoundEvent EVOKER_FANGS_ATTACK = register("evoker_fangs_attack");
    public static final SoundEvent HONEY_BLOCK_BREAK = register("honey_block_break");
    public static final SoundEvent HONEY_BLOCK_SLIDE = register("honey_block_slide");
    public static final SoundEvent HONEY_BLOCK_STEP = register("honey_block_step");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent LAVA_EXTINGUISH = register("lava_extinguish");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("mace_smash_ground_heavy");
    public static final SoundEvent MUD_BREAK = register("mud_break");
    public static final SoundEvent MUD_FALL = register("mud_fall");
    public static final SoundEvent MUD_HIT = register("mud_hit");
    public static final SoundEvent MUD_PLACE = register("mud_place");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("player_attack_weak");
    public static final SoundEvent POINTED_DRIPSTONE_BREAK = register("pointed_dripstone_break");
    public static final SoundEvent POINTED_DRIPSTONE_FALL = register("pointed_dripstone_fall");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("pointed_dripstone_land");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final SoundEvent SCULK_BLOCK_BREAK = register("sculk_block_break");
    public static final SoundEvent SCULK_BLOCK_CHARGE = register("sculk_block_charge");
    public static final SoundEvent SCULK_BLOCK_HIT = register("sculk_block_hit");
    public static final SoundEvent SCULK_BLOCK_SPREAD = register("sculk_block_spread");
    public static final SoundEvent SCULK_CATALYST_STEP = register("sculk_catalyst_step");
    public static final SoundEvent SCULK_CLICKING = register("sculk_clicking");
    public static final SoundEvent SHIELD_BLOCK = register("shield_block");
    public static final SoundEvent SLIME_BLOCK_BREAK = register("slime_block_break");
    public static final SoundEvent SLIME_BLOCK_STEP = register("slime_block_step");
    public static final SoundEvent SLIME_SQUISH = register("slime_squish");
    public static final SoundEvent SPONGE_ABSORB = register("sponge_absorb");
    public static final SoundEvent GRAVEL_STEP = register("gravel_step");
    public static final SoundEvent SUSPICIOUS_GRAVEL_BREAK = register("suspicious_gravel_break");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WOOD_BREAK = register("wood_break");
    public static final SoundEvent WOOL_BREAK = register("wool_break");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note_block_hat");
    public static final Holder.Reference<SoundEvent> CROSSBOW_LOADING_MIDDLE = registerForHolder("crossbow_loading_middle");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        register(name);
        return BuiltInRegistries.SOUND_EVENT.holder(ResourceLocation.withDefaultNamespace(name));
    }
}
