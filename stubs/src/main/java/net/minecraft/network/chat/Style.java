// Stand-in for Minecraft's Style: the formats applied to a text.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public boolean isBold() {
        return formats.contains(ChatFormatting.BOLD);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, formats);
    }

    public Style withColor(ChatFormatting f) {
        // A non-colour format keeps the colour here, unlike Minecraft, where it clears it.
        return f.isColor() ? withColor(f.getColor()) : this;
    }

    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (f.isColor()) {
            return withColor(f);
        }
        Set<ChatFormatting> s = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        s.add(f);
        return new Style(color, s);
    }
}
