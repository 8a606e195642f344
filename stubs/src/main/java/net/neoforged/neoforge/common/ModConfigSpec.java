// Stand-in for NeoForge's ModConfigSpec: a tree of typed values with defaults, ranges and comments, read from and
// written to a TOML file (through night-config) by the stand-in's ConfigTracker.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

public class ModConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> all;
    private final CommentedConfig comments;
    private Path file;

    private ModConfigSpec(Config values, List<ConfigValue<?>> all, CommentedConfig comments) {
        this.values = values;
        this.all = all;
        this.comments = comments;
        for (ConfigValue<?> v : all) {
            v.spec = this;
        }
    }

    /** Every value by its dotted path, with the sections as nested configs. */
    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    /** Reads the file (missing keys and bad values keep their defaults), then writes it back complete. */
    public void load(Path file) {
        this.file = file;
        CommentedConfig read = CommentedConfig.inMemory();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(r);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        for (ConfigValue<?> v : all) {
            v.load(read.get(v.path));
        }
        save();
    }

    /** Writes every value, with its comment, to the file last loaded. */
    public void save() {
        if (file == null) {
            return;
        }
        CommentedConfig out = CommentedConfig.copy(comments);
        for (ConfigValue<?> v : all) {
            out.set(v.path, v.raw());
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                new TomlWriter().write(out, w);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    public static class Builder {
        private final Config values = Config.inMemory();
        private final CommentedConfig comments = CommentedConfig.inMemory();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private String[] comment;

        public Builder comment(String... lines) {
            this.comment = lines;
            return this;
        }

        /**
         * The key is ignored in this stub, whereas NeoForge keeps it as the value's translation
         * key for config screens.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                comments.setComment(List.copyOf(current), " " + String.join("\n ", comment));
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) {
                current.remove(current.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V value, String range) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(path);
            String text = (comment == null ? "" : " " + String.join("\n ", comment)) + (range == null ? "" : "\n " + range);
            if (!text.isBlank()) {
                comments.setComment(value.path, text.strip().isEmpty() ? null : text);
            }
            comment = null;
            values.set(value.path, value);
            all.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(defaultValue), null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(name, new EnumValue<>(defaultValue), "Allowed Values: "
                    + String.join(", ", Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, List.copyOf(all), comments);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        ModConfigSpec spec;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        /**
         * Before any load this stub returns the default, whereas NeoForge throws when a value is
         * read before its config is loaded.
         */
        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Writes the spec's file with this value as it now is. */
        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        /** How the value is written to the file. */
        Object raw() {
            return value;
        }

        /** Takes a value read from the file, or the default when it is missing or not valid. */
        void load(Object read) {
            T parsed = read == null ? null : convert(read);
            value = parsed != null && validator.test(parsed) ? parsed : defaultValue;
        }

        @SuppressWarnings("unchecked")
        T convert(Object read) {
            return defaultValue.getClass().isInstance(read) ? (T) read : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, v -> v instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Integer convert(Object read) {
            return read instanceof Number n && n.doubleValue() == n.intValue() ? n.intValue() : null;
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }

        @Override
        Double convert(Object read) {
            return read instanceof Number n ? n.doubleValue() : null;
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(T defaultValue) {
            super(defaultValue, v -> v != null);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object read) {
            for (T c : type.getEnumConstants()) {
                if (c.name().equalsIgnoreCase(String.valueOf(read))) {
                    return c;
                }
            }
            return null;
        }

        @Override
        Object raw() {
            return get().name();
        }
    }
}
