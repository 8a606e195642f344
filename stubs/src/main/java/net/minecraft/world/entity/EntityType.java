// Stand-in for Minecraft's EntityType: how to make an entity, its size and its registered name.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item",
            Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).clientTrackingRange(6).updateInterval(20));
    /**
     * Without noSummon(), PLAYER is summonable in this stub, while Minecraft's player type cannot
     * be summoned.
     */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = register("player",
            Builder.<net.minecraft.world.entity.player.Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0, 0).clientTrackingRange(10).updateInterval(1));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = register("item_display",
            Builder.<Display.ItemDisplay>of(Display.ItemDisplay::new, MobCategory.MISC).sized(0, 0).clientTrackingRange(10).updateInterval(1));
    /**
     * Cat, wolf, horse, creeper and villager keep the default tracking range of 5 here; Minecraft
     * sets 8 or 10 for them.
     */
    public static final EntityType<net.minecraft.world.entity.animal.Cat> CAT = register("cat",
            Builder.<net.minecraft.world.entity.animal.Cat>of(net.minecraft.world.entity.animal.Cat::new, MobCategory.CREATURE).sized(0.6F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = register("wolf",
            Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    /**
     * Horse width is 1.4 in this stub rather than Minecraft's 1.3964844.
     */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> HORSE = register("horse",
            Builder.<net.minecraft.world.entity.animal.horse.Horse>of(net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE).sized(1.4F, 1.6F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            Builder.<net.minecraft.world.entity.monster.Creeper>of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = register("villager",
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final int clientTrackingRange;
    private final int updateInterval;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
            boolean canSummon) {
        this(factory, category, width, height, fireImmune, canSummon, 5, 3);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
            boolean canSummon, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static java.util.Optional<EntityType<?>> byString(String id) {
        return java.util.Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)));
    }

    /** Makes the entity its saved "id" names and loads the rest of the data into it. */
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> {
            Entity e = t.create(level);
            if (e != null) {
                e.load(tag);
            }
            return e;
        });
    }

    /**
     * Only a null factory gives null here; Minecraft also returns null when the type's feature
     * flags are not enabled in the level.
     */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** How far, in chunks, clients see entities of this type. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    /** Every how many ticks the clients are told where entities of this type are. */
    public int updateInterval() {
        return updateInterval;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tag.contains(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        // An unregistered type gives "entity.unregistered" in this stub, where Minecraft gives
        // "entity.unregistered_sadface".
        return id == null ? "entity.unregistered" : id.toLanguageKey("entity");
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private boolean canSummon = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /**
         * The name is ignored here; Minecraft uses it to look up a data-fixer type.
         */
        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, width, height, fireImmune, canSummon, clientTrackingRange, updateInterval);
        }
    }
}
