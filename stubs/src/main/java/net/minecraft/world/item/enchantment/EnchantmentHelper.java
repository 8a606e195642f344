// Stand-in for Minecraft's EnchantmentHelper: an item's level of an enchantment.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        Map<String, Integer> e = stack.getOrDefault(DataComponents.ENCHANTMENTS, Map.of());
        // A holder without a key gives 0 here; Minecraft matches the holder itself.
        return enchantment.unwrapKey().map(k -> e.getOrDefault(k.location().toString(), 0)).orElse(0);
    }
}
