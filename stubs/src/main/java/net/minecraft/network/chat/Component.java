// Stand-in for Minecraft's Component: text, literal or translated from the lang files on the class path.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** The text with its siblings, translated. */
    @Override
    String getString();

    /** What this component itself says, before its siblings. */
    ComponentContents getContents();

    static MutableComponent literal(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args);
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(MutableComponent.Kind.KEYBIND, name, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
