// Stand-in for Minecraft's TicketType: a named reason to keep chunks loaded.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    /**
     * Both overloads drop the comparator and timeout, which Minecraft keeps.
     */
    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name);
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int timeout) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
