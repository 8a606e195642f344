// Stand-in for Minecraft's Component: text, literal or translated from the lang files on the class path.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    /** The text with its siblings, translated. */
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** What this component itself says, before its siblings. */
    ComponentContents getContents();

    default MutableComponent copy() {
        return MutableComponent.copyOf(this);
    }

    default MutableComponent plainCopy() {
        return literal(getString());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        MutableComponent c = translatable(key, args);
        return Language.has(key) ? c : new MutableComponent(MutableComponent.Kind.LITERAL, String.format(fallback, args), args);
    }

    static MutableComponent keybind(String name) {
        return new MutableComponent(MutableComponent.Kind.KEYBIND, name, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }
}
