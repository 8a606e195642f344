// Stand-in for Minecraft's Font: the default font's advances (most glyphs 6 pixels, a few narrower or wider), line height 9, word wrapping; it draws nothing itself: GuiGraphics records the strings.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> advance(codePoint) + (style.isBold() ? 1 : 0));

    public Font() {
    }

    /** The advance of one character in the default font. */
    static float advance(int c) {
        return switch (c) {
            case ' ', 't', 'I', '[', ']' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '(', ')', '{', '}', '<', '>', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }

    public int width(String text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public String plainSubstrByWidth(String text, int width) {
        return splitter.plainHeadByWidth(text, width, Style.EMPTY);
    }
}
