// Stand-in for Minecraft's StateDefinition: every combination of a block's property values, made once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final List<Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Properties are combined in the order they were added, where Minecraft sorts them by
        // name, so the order of states, and which one any() returns, can differ.
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<S> made = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            made.add(factory.create(owner, c));
        }
        for (S s : made) {
            s.link(made);
        }
        this.states = List.copyOf(made);
    }

    public S any() {
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Nothing is checked here; Minecraft rejects a property with an invalid or duplicate name
         * or fewer than two values.
         */
        public Builder<O, S> add(Property<?>... props) {
            properties.addAll(List.of(props));
            return this;
        }

        /**
         * The first argument is ignored; Minecraft builds the state codec from it.
         */
        public StateDefinition<O, S> create(Function<O, S> unused, Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
