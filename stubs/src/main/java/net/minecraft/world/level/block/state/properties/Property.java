// Stand-in for Minecraft's Property: a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * No equals or hashCode here, so two properties compare by identity, unlike Minecraft, which
 * compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return type;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T v : getPossibleValues()) {
            if (getName(v).equals(text)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    /**
     * Minecraft's toString lists the name, value class and values, not just the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
