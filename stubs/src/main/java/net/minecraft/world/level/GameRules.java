// Stand-in for Minecraft's GameRules: named boolean and int rules, with the vanilla ones the mod reads.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", Category.PLAYER, IntegerValue.create(10));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        TYPES.forEach((k, t) -> rules.put(k, t.make()));
    }

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        // Each call makes a new Key, and Key keeps Object's identity equality, so a name
        // registered twice gives two rules and keysByName keeps the later; Minecraft's Key is
        // equal by id and its register throws on a duplicate.
        Key<T> key = new Key<>(name, category);
        TYPES.put(key, type);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // A key registered after this GameRules was built gets a fresh default rule here;
        // Minecraft fills its rules once at construction and returns null for such a key.
        return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).make());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    /** Every rule by name, for the /gamerule command. */
    public Map<String, Key<?>> keysByName() {
        Map<String, Key<?>> out = new LinkedHashMap<>();
        TYPES.keySet().forEach(k -> out.put(k.getId(), k));
        return out;
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        T make() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        /** Sets the rule from a command's text; text that is no value of the rule's kind is refused. */
        public abstract void setFrom(String text, MinecraftServer server);

        public abstract String serialize();
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        private final BiConsumer<MinecraftServer, BooleanValue> onChange;

        BooleanValue(boolean value, BiConsumer<MinecraftServer, BooleanValue> onChange) {
            this.value = value;
            this.onChange = onChange;
        }

        public static Type<BooleanValue> create(boolean value) {
            return create(value, (s, v) -> {
            });
        }

        public static Type<BooleanValue> create(boolean value, BiConsumer<MinecraftServer, BooleanValue> onChange) {
            return new Type<>(t -> new BooleanValue(value, onChange));
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            this.value = value;
            if (server != null) {
                onChange.accept(server, this);
            }
        }

        @Override
        public void setFrom(String text, MinecraftServer server) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("Invalid boolean, expected 'true' or 'false' but found '" + text + "'");
            }
            set(Boolean.parseBoolean(text), server);
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int value) {
            return new Type<>(t -> new IntegerValue(value));
        }

        @Override
        public void setFrom(String text, MinecraftServer server) {
            value = Integer.parseInt(text);
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }
    }
}
