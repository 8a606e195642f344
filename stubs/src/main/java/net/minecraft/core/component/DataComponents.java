// Stand-in for Minecraft's DataComponents: the item data kinds the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("minecraft:block_entity_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("minecraft:max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage");
    public static final DataComponentType<net.minecraft.world.item.Rarity> RARITY = new DataComponentType<>("minecraft:rarity");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    /**
     * Typed here as a map from name to level, while in Minecraft this component holds an
     * ItemEnchantments value.
     */
    public static final DataComponentType<java.util.Map<String, Integer>> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments");

    private DataComponents() {
    }
}
