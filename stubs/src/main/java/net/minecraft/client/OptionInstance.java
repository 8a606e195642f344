// Stand-in for Minecraft's OptionInstance: one option's current value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    /**
     * No setter exists in this stub, so an option keeps its initial value, unlike Minecraft's
     * OptionInstance, which has set.
     */
    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return caption + ": " + value;
    }
}
