// Stand-in for Minecraft's MutableComponent: a text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    enum Kind {
        LITERAL, TRANSLATABLE, KEYBIND
    }

    private final Kind kind;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Kind kind, String text, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.args = args;
    }

    /** This text alone, without siblings. */
    public String ownText() {
        return switch (kind) {
            case LITERAL -> text;
            case KEYBIND -> {
                // A client's key mapping of that name shows its bound key; with none, the name is translated.
                var mapping = net.minecraft.client.KeyMapping.byName(text);
                yield mapping != null ? mapping.getTranslatedKeyMessage().getString() : Language.get(text);
            }
            case TRANSLATABLE -> {
                Object[] shown = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
                }
                String pattern = Language.get(text);
                try {
                    // The pattern goes through String.format, so any Java conversion works, unlike
                    // Minecraft, which accepts only %s, %n$s and %%.
                    yield shown.length == 0 ? pattern : String.format(pattern, shown);
                } catch (java.util.IllegalFormatException e) {
                    yield pattern;
                }
            }
        };
    }

    @Override
    public ComponentContents getContents() {
        return switch (kind) {
            case LITERAL -> net.minecraft.network.chat.contents.PlainTextContents.create(text);
            case TRANSLATABLE -> new net.minecraft.network.chat.contents.TranslatableContents(text, null, args);
            case KEYBIND -> new net.minecraft.network.chat.contents.KeybindContents(text);
        };
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(ownText());
        for (Component c : siblings) {
            b.append(c.getString());
        }
        return b.toString();
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return this;
    }

    @Override
    public String toString() {
        // Gives the plain text, unlike Minecraft, whose toString describes the contents, style and
        // siblings.
        return getString();
    }
}
