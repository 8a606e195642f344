// Stand-in for Minecraft's ItemStack: an item, a count and a map of data components; saved as NBT.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new HashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item.components());
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public void consume(int n, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.getAbilities().instabuild)) {
            shrink(n);
        }
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = new ItemStack(item, count);
        out.components.clear();
        components.forEach((k, v) -> out.components.put(k, v));
        return out;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return tag.contains(getItem());
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        Object v = components.get(type);
        return v == null ? fallback : (T) v;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamageableItem() {
        // The unbreakable component is ignored here, so an unbreakable stack with damage data
        // counts as damageable, unlike in Minecraft.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public Rarity getRarity() {
        Rarity base = getOrDefault(DataComponents.RARITY, Rarity.COMMON);
        // When enchanted, common rises to uncommon and uncommon to rare, and rare stays rare;
        // Minecraft raises common and uncommon to rare and rare to epic.
        return isEnchanted() && base.ordinal() < Rarity.RARE.ordinal() ? Rarity.values()[base.ordinal() + 1] : base;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // The item_name component is skipped here; Minecraft shows it, when there is no custom
        // name, before falling back to the item's own name.
        return custom != null ? custom : getItem().getName(this);
    }

    public boolean isEnchanted() {
        Map<String, Integer> e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        Map<String, Integer> e = new HashMap<>(getOrDefault(DataComponents.ENCHANTMENTS, Map.of()));
        // The given level always replaces the stored one, even a higher one; Minecraft keeps the
        // higher of the two.
        e.put(enchantment.unwrapKey().map(k -> k.location().toString()).orElse(String.valueOf(enchantment.value())), level);
        set(DataComponents.ENCHANTMENTS, e);
    }

    /** The lines a tooltip shows: the name, what the item adds, then whatever ItemTooltipEvent's listeners add. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, net.minecraft.world.entity.player.Player player,
            TooltipFlag flag) {
        // Only the name, the item's own lines and the event's lines are built here; Minecraft also
        // adds lines for enchantments, attributes and other components.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // ---- use ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public void releaseUsing(Level level, LivingEntity entity, int remaining) {
        getItem().releaseUsing(this, level, entity, remaining);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    // ---- comparing and saving ----

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // An empty stack gives an empty tag here, while Minecraft throws when asked to encode an
        // empty stack.
        if (isEmpty()) {
            return tag;
        }
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        // Only these four components are written, and the custom name as plain text without
        // styling; Minecraft writes every component that differs from the item's defaults.
        CompoundTag comps = new CompoundTag();
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            comps.put("minecraft:custom_data", custom.copyTag());
        }
        CustomData be = get(DataComponents.BLOCK_ENTITY_DATA);
        if (be != null) {
            comps.put("minecraft:block_entity_data", be.copyTag());
        }
        if (has(DataComponents.DAMAGE)) {
            comps.putInt("minecraft:damage", getDamageValue());
        }
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            comps.putString("minecraft:custom_name", name.getString());
        }
        if (!comps.isEmpty()) {
            tag.put("components", comps);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(c.getString("id")));
        if (item == null || item == Items.AIR) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        CompoundTag comps = c.getCompound("components");
        if (comps.contains("minecraft:custom_data")) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound("minecraft:custom_data")));
        }
        if (comps.contains("minecraft:block_entity_data")) {
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(comps.getCompound("minecraft:block_entity_data")));
        }
        if (comps.contains("minecraft:damage")) {
            stack.setDamageValue(comps.getInt("minecraft:damage"));
        }
        if (comps.contains("minecraft:custom_name")) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(comps.getString("minecraft:custom_name")));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
