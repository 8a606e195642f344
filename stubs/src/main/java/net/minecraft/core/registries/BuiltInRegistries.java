// Stand-in for Minecraft's BuiltInRegistries: one registry per key, made on first use and filled at load.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<net.minecraft.world.item.Item> ITEM = registry(Registries.ITEM);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = registry(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = registry(Registries.PARTICLE_TYPE);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = registry(Registries.FLUID);
    public static final Registry<net.minecraft.advancements.CriterionTrigger<?>> TRIGGER_TYPES = registry(Registries.TRIGGER_TYPE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.level.gameevent.GameEvent> GAME_EVENT = registry(Registries.GAME_EVENT);

    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = registry(Registries.STRUCTURE_TYPE);
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = registry(Registries.STRUCTURE_PIECE);

    private BuiltInRegistries() {
    }

    /** The registry for a key, made empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Minecraft builds each built-in registry once in its own static field and has no lookup
        // that makes one on demand, while here any key, even one with no field below, gets a new
        // empty registry.
        return (Registry<T>) ALL.computeIfAbsent(key.location(), k -> new Registry<>(key));
    }

    /** Every registry, in the order the loader posts their RegisterEvents. */
    public static synchronized Collection<Registry<?>> all() {
        return java.util.List.copyOf(ALL.values());
    }
}
