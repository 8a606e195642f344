// Stand-in for Minecraft's Item: a registered kind of item with its use (a food is eaten), bar and tooltip hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    /** The item form of each block, filled as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ResourceLocation builtInKey() {
        return BuiltInRegistries.ITEM.getKey(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = builtInKey();
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    /** A food starts being eaten, if the player may eat it; anything else does nothing by itself. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        var food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food == null) {
            return InteractionResultHolder.pass(stack);
        }
        if (!player.canEat(food.canAlwaysEat())) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Every food takes 32 ticks here, while Minecraft takes each food's own eating time from
        // its food component.
        return stack.has(net.minecraft.core.component.DataComponents.FOOD) ? 32 : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        // Always NONE in this stub; Minecraft shows the eating animation for any stack that has a
        // food component.
        return UseAnim.NONE;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        var food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return food != null ? entity.eat(level, stack, food) : stack;
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    public int getBarColor(ItemStack stack) {
        float f = Math.max(0.0F, (stack.getMaxDamage() - (float) stack.getDamageValue()) / stack.getMaxDamage());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    public boolean isEnchantable(ItemStack stack) {
        return stack.getMaxStackSize() == 1 && stack.isDamageableItem();
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Always false in this stub; Minecraft asks the stack's tool component, so a real tool can
        // be correct for a block.
        return false;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Always 1.0 in this stub; Minecraft takes the mining speed from the stack's tool
        // component when it has one.
        return 1.0F;
    }

    @Override
    public String toString() {
        ResourceLocation id = builtInKey();
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** What a tooltip is built for. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        net.minecraft.core.HolderLookup.Provider registries();

        static TooltipContext of(Level level) {
            return level == null ? EMPTY : level::registryAccess;
        }
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties() {
            components.put(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties food(net.minecraft.world.food.FoodProperties food) {
            return component(net.minecraft.core.component.DataComponents.FOOD, food);
        }

        public Properties durability(int max) {
            component(net.minecraft.core.component.DataComponents.MAX_DAMAGE, max);
            component(net.minecraft.core.component.DataComponents.MAX_STACK_SIZE, 1);
            return component(net.minecraft.core.component.DataComponents.DAMAGE, 0);
        }
    }
}
