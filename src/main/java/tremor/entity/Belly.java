package tremor.entity;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import tremor.Tremor;
import tremor.wasteland.BellyEnding;

/**
 * The saved belly, kept with the overworld: swallowed mobs, swallowed item stacks and players' own things, plus the
 * {@code /belly} command to list, clear and spit out entries.
 */
public final class Belly extends SavedData {

    public record KeptMob(String type, CompoundTag data, UUID owner, String name, String dimension,
                          Vec3 at, long time) {

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("type", this.type);
            tag.put("data", this.data);
            if (this.owner != null) tag.putUUID("owner", this.owner);
            if (this.name != null) tag.putString("name", this.name);
            tag.putString("dimension", this.dimension);
            tag.putDouble("x", this.at.x);
            tag.putDouble("y", this.at.y);
            tag.putDouble("z", this.at.z);
            tag.putLong("time", this.time);
            return tag;
        }

        static KeptMob load(CompoundTag tag) {
            // A missing owner or name reads back as null; other missing keys read as the tag's
            // defaults.
            return new KeptMob(tag.getString("type"), tag.getCompound("data"),
                    tag.hasUUID("owner") ? tag.getUUID("owner") : null,
                    tag.contains("name") ? tag.getString("name") : null,
                    tag.getString("dimension"),
                    new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")),
                    tag.getLong("time"));
        }
    }

    /**
     * A kept stack with the player it belongs to, or {@code player} null when it belongs to no one.
     */
    public record KeptItem(ItemStack stack, UUID player, long time) {

        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.put("stack", this.stack.save(registries));
            if (this.player != null) tag.putUUID("player", this.player);
            tag.putLong("time", this.time);
            return tag;
        }

        static KeptItem load(CompoundTag tag, HolderLookup.Provider registries) {
            // Throws on an unreadable stack; load catches it and drops that entry.
            ItemStack stack = ItemStack.parse(registries, tag.getCompound("stack"))
                    .orElseThrow(() -> new IllegalArgumentException("unreadable stack"));
            return new KeptItem(stack, tag.hasUUID("player") ? tag.getUUID("player") : null, tag.getLong("time"));
        }
    }

    static final String NAME = "tremor_belly";

    /** Entity types the belly keeps. */
    public static final TagKey<EntityType<?>> KEEPS = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tremor", "belly_keeps"));

    private static final SavedData.Factory<Belly> FACTORY = new SavedData.Factory<>(Belly::new, Belly::load);

    private final List<KeptMob> mobs = new ArrayList<>();
    private final List<KeptItem> items = new ArrayList<>();

    /** Players' own things, kept apart from swallowed stacks. */
    private final List<KeptItem> things = new ArrayList<>();

    /**
     * Entries held back from the lookups until released or forgotten. Not saved. Compared by identity, so two equal
     * stacks are still two entries.
     */
    private static final Set<KeptItem> HELD = Collections.newSetFromMap(new IdentityHashMap<>());

    private Belly() {
    }

    /** Holds these entries back from the lookups; {@link #release} undoes it. */
    public static void hold(List<KeptItem> entries) {
        HELD.addAll(entries);
    }

    public static void release(List<KeptItem> entries) {
        entries.forEach(HELD::remove);
    }

    private static Belly get(MinecraftServer server) {
        // One belly per server, kept in the overworld's data storage under NAME and made empty on
        // first use.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Whether this mob is kept when swallowed. */
    static boolean keeps(Mob mob) {
        return BellyRules.keepsMob(false, mob.hasCustomName(),
                mob instanceof OwnableEntity pet && pet.getOwnerUUID() != null,
                mob instanceof AbstractVillager,
                mob.getType().is(KEEPS));
    }

    /** Keeps a swallowed mob, at most 64 of them. */
    static void keep(ServerLevel level, Mob mob) {
        // Saved without the type id; it is stored apart as type and put back as "id" before the
        // mob is made again.
        CompoundTag data = mob.saveWithoutId(new CompoundTag());
        // Passengers and leash are not kept with the mob.
        data.remove("Passengers");
        data.remove("leash");

        Belly belly = get(level.getServer());
        KeptMob kept = new KeptMob(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(), data,
                mob instanceof OwnableEntity pet ? pet.getOwnerUUID() : null,
                mob.hasCustomName() ? mob.getCustomName().getString() : null,
                level.dimension().location().toString(), mob.position(), level.getGameTime());
        BellyRules.add(belly.mobs, kept, BellyRules.MAX_MOBS);
        belly.setDirty();
    }

    static void keep(ServerLevel level, ItemEntity item, UUID player) {
        keep(level, item.getItem(), player);
    }

    /** Keeps a copy of a swallowed stack, at most 256 of them; empty stacks are ignored. */
    public static void keep(ServerLevel level, ItemStack stack, UUID player) {
        if (stack.isEmpty()) return;
        Belly belly = get(level.getServer());
        // A copy, so later changes to the stack in the world do not reach the kept entry.
        BellyRules.add(belly.items, new KeptItem(stack.copy(), player, level.getGameTime()), BellyRules.MAX_ITEMS);
        belly.setDirty();
    }

    /** The kept mobs of this player or of no one. */
    public static List<KeptMob> mobsOf(MinecraftServer server, UUID player) {
        return get(server).mobs.stream()
                .filter(m -> m.owner == null || m.owner.equals(player)).toList();
    }

    /** The kept stacks of this player or of no one, and this player's own things, without held entries. Returns the
     *  entries themselves, to be passed to {@link #took} or {@link #forget}. */
    public static List<KeptItem> itemsOf(MinecraftServer server, UUID player) {
        Belly belly = get(server);
        // Stacks come before things. player must not be null, because the things filter calls
        // player.equals.
        return Stream.concat(belly.items.stream()
                        .filter(i -> i.player == null || i.player.equals(player)),
                belly.things.stream().filter(i -> player.equals(i.player)))
                .filter(i -> !HELD.contains(i)).toList();
    }

    /** Keeps copies of a player's own things; empty stacks are skipped. */
    public static void keepThings(MinecraftServer server, UUID player, List<ItemStack> stacks) {
        Belly belly = get(server);
        long time = server.overworld().getGameTime();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            // Unlike swallowed stacks and mobs, things have no cap here.
            belly.things.add(new KeptItem(stack.copy(), player, time));
            belly.setDirty();
        }
    }

    /** The player's stacks and things first, then the stacks of no one, without held entries. */
    public static List<KeptItem> forCache(MinecraftServer server, UUID player) {
        Belly belly = get(server);
        List<KeptItem> found = new ArrayList<>();
        belly.items.stream().filter(i -> player.equals(i.player)).forEach(found::add);
        belly.things.stream().filter(i -> player.equals(i.player)).forEach(found::add);
        belly.items.stream().filter(i -> i.player == null).forEach(found::add);
        // Held entries are filtered out after gathering, so the order of what is left stays the
        // same.
        found.removeIf(HELD::contains);
        return found;
    }

    /** The player's own things, without held entries. */
    public static List<KeptItem> thingsOf(MinecraftServer server, UUID player) {
        return get(server).things.stream()
                .filter(i -> player.equals(i.player) && !HELD.contains(i)).toList();
    }

    /** Removes an entry, matched by identity, from every list and from the held set. */
    public static void forget(MinecraftServer server, Object entry) {
        Belly belly = get(server);
        HELD.remove(entry);
        // Non-short-circuit | runs all three removeIf calls whatever the earlier ones return.
        if (belly.mobs.removeIf(m -> m == entry) | belly.items.removeIf(i -> i == entry)
                | belly.things.removeIf(i -> i == entry)) {
            belly.setDirty();
        }
    }

    /** Takes count items from an entry's stack and forgets the entry once it is empty. */
    public static void took(MinecraftServer server, KeptItem entry, int count) {
        // Shrinks the stored stack in place, because entry is the same object as the one in the
        // list; a count at or above its size empties it.
        entry.stack().shrink(count);
        if (entry.stack().isEmpty()) {
            forget(server, entry);
        } else {
            get(server).setDirty();
        }
    }

    /** Makes the kept mob again, with a new UUID if its old one is in use, or returns null. The mob is not added to
     *  the level. */
    public static Mob revive(ServerLevel level, KeptMob mob) {
        // A copy, so putting the id does not change the saved data. The entry stays in the belly;
        // the caller forgets it.
        CompoundTag data = mob.data.copy();
        data.putString("id", mob.type);
        if (!(EntityType.create(data, level).orElse(null) instanceof Mob made)) return null;
        // Only a UUID already present in this level causes a new one.
        if (level.getEntity(made.getUUID()) != null) made.setUUID(UUID.randomUUID());
        return made;
    }

    /** {@code /belly} with its subcommands. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("belly")
                .then(Commands.literal("list").executes(Belly::list))
                .then(Commands.literal("clear").executes(Belly::clear))
                .then(BellyFill.command())
                .then(BellyEnding.command())
                .then(Commands.literal("spit")
                        .then(Commands.argument("index", IntegerArgumentType.integer(0))
                                .executes(ctx -> spit(ctx, IntegerArgumentType.getInteger(ctx, "index")))));
    }

    /** Lists every entry. Mobs and stacks are numbered as {@code spit} takes them; players' own things have no
     *  number. */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        Belly belly = get(source.getServer());
        long now = source.getServer().overworld().getGameTime();
        source.sendSuccess(() -> Component.literal("Belly: " + belly.mobs.size() + " mobs, " + belly.items.size()
                + " stacks, " + belly.things.size() + " stacks of players' own things"), false);
        // A single count runs over mobs and then stacks, giving the same numbers spit takes.
        int index = 0;
        for (KeptMob mob : belly.mobs) {
            String line = String.format(Locale.ROOT, "%d mob %s%s owner %s, %s ago at %s %.0f %.0f %.0f",
                    index++, mob.type, mob.name != null ? " \"" + mob.name + "\"" : "", mob.owner,
                    age(now - mob.time), mob.dimension, mob.at.x, mob.at.y, mob.at.z);
            source.sendSuccess(() -> Component.literal(line), false);
        }
        for (KeptItem item : belly.items) {
            String line = String.format(Locale.ROOT, "%d item %d %s owner %s, %s ago",
                    index++, item.stack.getCount(), BuiltInRegistries.ITEM.getKey(item.stack.getItem()),
                    item.player, age(now - item.time));
            source.sendSuccess(() -> Component.literal(line), false);
        }
        // Things carry no index and cannot be spat out.
        for (KeptItem item : belly.things) {
            String line = String.format(Locale.ROOT, "thing %d %s of %s, %s ago",
                    item.stack.getCount(), BuiltInRegistries.ITEM.getKey(item.stack.getItem()), item.player,
                    age(now - item.time));
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return belly.mobs.size() + belly.items.size() + belly.things.size();
    }

    private static String age(long ticks) {
        // A negative age, from game time going back, shows as 0s. Example: 1250 ticks is 62 s,
        // shown as "1m2s".
        long seconds = Math.max(0, ticks) / 20;
        return seconds < 60 ? seconds + "s" : (seconds / 60) + "m" + (seconds % 60) + "s";
    }

    /** Empties all three lists. */
    private static int clear(CommandContext<CommandSourceStack> ctx) {
        Belly belly = get(ctx.getSource().getServer());
        int count = belly.mobs.size() + belly.items.size() + belly.things.size();
        belly.mobs.clear();
        belly.items.clear();
        belly.things.clear();
        belly.setDirty();
        ctx.getSource().sendSuccess(() -> Component.literal("Belly cleared: " + count + " entries"), false);
        return count;
    }

    /** Spits the numbered entry out at the source's position: mobs come first, then stacks. */
    private static int spit(CommandContext<CommandSourceStack> ctx, int index) {
        CommandSourceStack source = ctx.getSource();
        Belly belly = get(source.getServer());
        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();

        // Example: with 3 mobs, index 4 is stack 1.
        if (index < belly.mobs.size()) {
            KeptMob mob = belly.mobs.get(index);
            CompoundTag data = mob.data.copy();
            data.putString("id", mob.type);
            Entity entity = EntityType.create(data, level).orElse(null);
            if (entity == null) {
                source.sendFailure(Component.literal("Cannot make a " + mob.type + " of entry " + index));
                return 0;
            }
            // Keeps a new mob from clashing with a living entity's UUID.
            if (level.getEntity(entity.getUUID()) != null) entity.setUUID(UUID.randomUUID());
            entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
            level.addFreshEntity(entity);

            // Removed only after the entity was made and added; if making it fails, the entry
            // stays.
            belly.mobs.remove(index);
            belly.setDirty();
            source.sendSuccess(() -> Component.literal("Spat out " + entity.getName().getString()), false);
            return 1;
        }

        int item = index - belly.mobs.size();
        if (item < belly.items.size()) {
            KeptItem kept = belly.items.get(item);
            // A copy goes into the world, while kept.stack still gives the count and name for the
            // message below.
            ItemEntity entity = new ItemEntity(level, at.x, at.y, at.z, kept.stack.copy());
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);

            belly.items.remove(item);
            belly.setDirty();
            source.sendSuccess(() -> Component.literal("Spat out " + kept.stack.getCount() + " "
                    + kept.stack.getHoverName().getString()), false);
            return 1;
        }

        source.sendFailure(Component.literal("No entry " + index + " in the belly"));
        return 0;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag mobList = new ListTag();
        for (KeptMob mob : this.mobs) mobList.add(mob.save());
        ListTag itemList = new ListTag();
        for (KeptItem item : this.items) itemList.add(item.save(registries));
        ListTag thingList = new ListTag();
        for (KeptItem item : this.things) thingList.add(item.save(registries));
        tag.put("mobs", mobList);
        tag.put("items", itemList);
        tag.put("things", thingList);
        return tag;
    }

    private static Belly load(CompoundTag tag, HolderLookup.Provider registries) {
        Belly belly = new Belly();
        // getList with TAG_COMPOUND yields only compounds, so the cast holds; it is empty when the
        // key is missing or holds another type.
        for (Tag entry : tag.getList("mobs", Tag.TAG_COMPOUND)) {
            belly.mobs.add(KeptMob.load((CompoundTag) entry));
        }
        // Both lists are read the same way, and each entry is caught on its own.
        for (String kind : new String[]{"items", "things"}) {
            for (Tag entry : tag.getList(kind, Tag.TAG_COMPOUND)) {
                try {
                    // An unreadable stack is logged and dropped instead of failing the whole load.
                    (kind.equals("items") ? belly.items : belly.things).add(KeptItem.load((CompoundTag) entry, registries));
                } catch (RuntimeException e) {
                    Tremor.LOGGER.error("Dropping an unreadable stack of the belly {}", entry, e);
                }
            }
        }
        return belly;
    }
}
